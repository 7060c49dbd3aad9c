/*
 * Holds one socklet's deployment settings on top of the inherited multi-valued init parameter
 * store. These are the deploy name used as the registration key, the class name to load, the
 * timeout, and four log settings kept as plain strings for other code to read. The name can be set
 * only through a constructor or setInformation.
 */
package jp.belrelio.gpss;

import jp.belrelio.gpss.system.InitParamContainerImpl;

/**
 * <b>Sockletの配備情報</b>
 *<br>
 *配備名、クラス名、タイムアウト(ミリ秒、0はタイムアウトなし)、初期化パラメータ、ロガー設定を保持します。
 */
public class SockletDeployInfo extends InitParamContainerImpl{
	private String name,classname;
	private int timeout;
	private String logMode,logFile,logEncoding,logPattern;

	public SockletDeployInfo(){}
	public SockletDeployInfo(String name){
		this.name=name;
	}

	/**
	 * タイムアウトが未指定か数値でなければ0
	 */
	public void setInformation(String name,String classname,String timeout){
		this.name=name;
		this.classname=classname;
		try{
			// Any number that parses is kept as is, including a negative one such as "-5".
			this.timeout=Integer.parseInt(timeout);
		}catch(Exception e){
			this.timeout=0;
		}
	}
	public String getName(){return name;}
	public String getClassname(){return classname;}
	public void setClassname(String s){classname=s;}
	public int getTimeout(){return timeout;}
	public void setTimeout(int i){timeout=i;}

	/**
	 * The four values are stored unchecked and unused here.
	 */
	public void setLoggerInfo(String mode,String file,String encoding,String layoutPattern){
		logMode=mode;
		logFile=file;
		logEncoding=encoding;
		logPattern=layoutPattern;
	}
	public String getLogMode(){return logMode;}
	public String getLogFile(){return logFile;}
	public String getLogEncoding(){return logEncoding;}
	public String getLogPattern(){return logPattern;}
}
