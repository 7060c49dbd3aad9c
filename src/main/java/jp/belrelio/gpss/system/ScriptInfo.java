/*
 * Holds one script runtime entry, checked and filled by setInfomation. It records the file
 * extension to match, the source encoding (UTF-8 by default), the directory to scan and the
 * socklet class loaded by name. On a false return the fields keep their earlier values.
 */
package jp.belrelio.gpss.system;

/**
 * スクリプト実行環境の情報。拡張子、スクリプトの文字コード、配置ディレクトリ、実行するSockletクラス。
 */
public class ScriptInfo{
	private String extention;
	private String encoding;
	private String dir;
	private Class jsclass;

	/**
	 * 拡張子かクラスがない、またはクラスを読み込めない場合はfalse
	 */
	public boolean setInfomation(String ext,String enc,String dir,String className){
		if(ext==null||ext.length()==0||className==null||className.length()==0){
			System.out.println("スクリプトの拡張子またはクラスが指定されていません。");
			return false;
		}
		try{
			// Class.forName uses this class's own loader, not a SockletLoader, so the class must
			// be reachable from it.
			jsclass=Class.forName(className);
		}catch(Throwable e){
			System.out.println("スクリプト実行クラス("+className+")が見つかりません。");
			return false;
		}
		extention=ext;
		encoding=(enc==null||enc.length()==0)?"UTF-8":enc;
		this.dir=dir;
		return true;
	}
	public String getExtention(){
		return extention;
	}
	public String getEncoding(){
		return encoding;
	}
	public String getDir(){
		return dir;
	}
	public Class getJSClass(){
		return jsclass;
	}
}
