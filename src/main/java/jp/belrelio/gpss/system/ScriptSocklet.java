/*
 * Adds to the base socklet the script file and extension it was deployed from. The server sets
 * them after deployment and reads them again to redeploy the socklet on restart. copyInfo builds
 * deploy info for another socklet that inherits this one's timeout and init parameters.
 */
package jp.belrelio.gpss.system;

import java.io.File;

import jp.belrelio.gpss.GeneralSocklet;
import jp.belrelio.gpss.SockletDeployInfo;

/**
 * スクリプトファイルで動作するSockletの基底クラス
 */
public abstract class ScriptSocklet extends GeneralSocklet{
	private String extention;
	private File scriptFile;

	public String getExtention(){
		return extention;
	}
	public void setExtention(String extention){
		this.extention=extention;
	}
	public File getScriptFile(){
		return scriptFile;
	}
	public void setScriptFile(File scriptFile){
		this.scriptFile=scriptFile;
	}
	/**
	 * このSockletのタイムアウトと初期化パラメータを引き継いだ配備情報
	 */
	public SockletDeployInfo copyInfo(String name,String className){
		SockletDeployInfo copy=new SockletDeployInfo(name);
		copy.setClassname(className);
		copy.setTimeout(getTimeout());
		// Reads the inherited info field, so init must have run; the copy includes the source and
		// sourceEncoding added at deployment.
		copy.addInitParams(info);
		return copy;
	}
}
