/*
 * Runs the server life cycle. The constructor loads the configuration, deploys every socklet, then
 * blocks in the subclass's accept, and repeats all three if a restart was flagged meanwhile.
 * Deployment registers the system command socklet first, then class-based socklets from the
 * configuration, then one script socklet per matching file, then an optional Default. Each goes
 * into one Hashtable under its name, and a later registration with the same name replaces the
 * earlier one. Links added during init are deployed recursively with the same class loader.
 * Control methods take the calling system socklet, which subclasses verify with
 * checkSystemCommandSocklet.
 */
package jp.belrelio.gpss.system;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.alrivia.socklet.util.security.AccessController;
import jp.belrelio.gpss.Progress;
import jp.belrelio.gpss.Socklet;
import jp.belrelio.gpss.SockletDeployInfo;
import jp.belrelio.gpss.SockletDeployingException;

import org.apache.log4j.PropertyConfigurator;

/**
 * サーバー本体の基底クラス。
 * コンストラクタで設定を読み込み、Sockletを配備してaccept()を呼び出します。
 * 再起動が要求されていれば、accept()から戻った後に同じ処理を繰り返します。
 */
public abstract class ExecutableBase{
	private Configuration config;
	private Progress progress;
	/** 配備名-&gt;Socklet */
	private Hashtable socklets=new Hashtable();
	private SystemCommandSocklet syscom;
	/**
	 * Set while accept is running and read once accept returns, to decide whether to run another
	 * pass.
	 */
	private boolean restartAfterShutdown;
	/** スクリプトSocklet用のクラスローダー */
	protected SockletLoader scriptLoader;

	/**
	 * サーバーを実行します。accept()はこのコンストラクタの中で呼ばれるので、
	 * サブクラスのフィールドはaccept()の中で設定してください。
	 */
	protected ExecutableBase(Configuration config){
		this.config=config;
		progress=new Progress(config);
		do{
			// Cleared first, so only a restart requested during this pass's accept repeats the
			// loop.
			restartAfterShutdown=false;
			try{
				loadConfig();
			}catch(ConfigurationError e){
				System.out.println(e.getMessage());
				// A configuration error ends the constructor, on the first pass or after a
				// restart, with the message on standard output.
				return;
			}
			deploySocklets();
			accept();
		}while(restartAfterShutdown);
	}

	/**
	 * 定義ファイルを読み込み、log4jを設定します。
	 */
	void loadConfig() throws ConfigurationError{
		config.loadConfig();
		PropertyConfigurator.configure(config.getLogProperties());
	}

	private void deploySocklets(){
		// Clearing drops every previous registration, so a restart redeploys from the current
		// configuration only.
		socklets.clear();
		syscom=new SystemCommandSocklet();
		syscom.setMain(this);
		// The system command socklet gets a throwaway link list, so nothing it adds is deployed.
		syscom.init(config.getSyscomInfo(),new ArrayList(),progress);
		socklets.put(syscom.getName(),syscom);
		try{
			scriptLoader=new SockletLoader(config.getClasspath());
		}catch(Exception e){
			progress.errlog("クラスローダーの生成に失敗しました。",e);
		}

		Iterator it=config.getInformations().iterator();
		while(it.hasNext()){
			SockletDeployInfo info=(SockletDeployInfo)it.next();
			progress.syslog("Socklet\""+info.getName()+"\"("+info.getClassname()+")を配備します。");
			try{
				// A failure is logged and the loop goes on, so one bad entry does not stop the
				// others.
				deployNewSocklet(info,"BySystemServer",null);
			}catch(SockletDeployingException e){
				progress.errlog("Sockletの配備に失敗しました。",e);
			}
		}

		it=config.getScriptInfomations().iterator();
		while(it.hasNext()){
			ScriptInfo sinfo=(ScriptInfo)it.next();
			String suffix="."+sinfo.getExtention();
			// listFiles returns null for a missing or unreadable directory, and the loop condition
			// then skips it.
			File[] files=Configuration.getAbsolutePath(sinfo.getDir()).listFiles();
			for(int i=0;files!=null&&i<files.length;i++){
				String fileName=files[i].getName();
				if(!fileName.endsWith(suffix)) continue;
				// The deploy name is the file name minus the suffix: "chat.js" with extension "js"
				// becomes "chat".
				String name=fileName.substring(0,fileName.length()-suffix.length());
				progress.syslog("Socklet\""+name+"\"("+files[i].getPath()+")を配備します。");
				try{
					deployScriptSocklet(name,sinfo,files[i]);
				}catch(SockletDeployingException e){
					progress.errlog("Sockletの配備に失敗しました。",e);
				}
			}
		}

		// Default is added only when enabled and when no configured or script socklet already took
		// that name; it gets the server-wide timeout.
		if(config.isUsingDefault()&&getSocklet("Default")==null){
			SockletDeployInfo info=new SockletDeployInfo("Default");
			info.setClassname(DefaultSocklet.class.getName());
			info.setTimeout(getInitialTimeout());
			try{
				deployNewSocklet(info,"BySystemServer",null);
			}catch(SockletDeployingException e){
				progress.errlog("Sockletの配備に失敗しました。",e);
			}
		}
	}

	/**
	 * スクリプトファイルをスクリプトSockletとして配備します。
	 */
	Socklet deployScriptSocklet(String name,ScriptInfo sinfo,File file) throws SockletDeployingException{
		// Starts from a copy of the configured parameters for this name, then appends source and
		// sourceEncoding. A configured source therefore stays first and is what getInitParam
		// returns.
		SockletDeployInfo info=getScriptSockletInformation(name);
		info.addInitParam("source",file.getAbsolutePath());
		info.addInitParam("sourceEncoding",sinfo.getEncoding());
		info.setClassname(sinfo.getJSClass().getName());
		Socklet socklet=deployNewSocklet(info,"BySystemServer",scriptLoader);
		// Extension and file are set only after init has run, so init cannot read them through
		// getExtention or getScriptFile.
		if(socklet instanceof ScriptSocklet){
			((ScriptSocklet)socklet).setExtention(sinfo.getExtention());
			((ScriptSocklet)socklet).setScriptFile(file);
		}
		return socklet;
	}

	/**
	 * Sockletを生成・初期化して登録し、初期化で追加されたリンク先も配備します。
	 * @param loader nullならクラス配置ディレクトリを読む新しいローダー
	 */
	Socklet deployNewSocklet(SockletDeployInfo info,String deployedBy,SockletLoader loader) throws SockletDeployingException{
		Socklet socklet;
		List links=new ArrayList();
		try{
			// A fresh loader made here is also passed to every link below.
			if(loader==null) loader=new SockletLoader(config.getClasspath());
			// The class needs an accessible no-argument constructor and must implement Socklet, or
			// the cast fails.
			socklet=(Socklet)loader.loadClass(info.getClassname()).getDeclaredConstructor().newInstance();
			socklet.setMain(this);
			socklet.deployedBy(this,deployedBy);
			socklet.init(info,links,progress);
		}catch(Throwable e){
			SockletDeployingException de=new SockletDeployingException("Socklet\""+info.getName()+"\"("+info.getClassname()+")を配備できません。");
			de.initCause(e);
			throw de;
		}
		// Registered before its links are deployed, so a link can find it with getSocklet; an
		// existing entry with the same name is replaced.
		socklets.put(info.getName(),socklet);

		Map linked=new HashMap();
		Iterator it=links.iterator();
		while(it.hasNext()){
			SockletDeployInfo link=(SockletDeployInfo)it.next();
			progress.syslog("Socklet\""+link.getName()+"\"("+link.getClassname()+")を配備します。");
			// A failing link throws out of this method after the parent is already registered, and
			// the parent's afterDeployedLinks is then not called.
			Socklet linkedSocklet=deployNewSocklet(link,info.getName(),loader);
			// Every link is registered in the table, but only those that accept the parent are
			// handed to it.
			if(linkedSocklet.allowAccessFromOtherSocklet(socklet)) linked.put(link.getName(),linkedSocklet);
		}
		socklet.afterDeployedLinks(linked);
		return socklet;
	}

	/**
	 * Sockletのクライアントを切断して破棄し、登録を外します。
	 */
	void terminateSocklet(Socklet socklet,String message){
		if(socklet==null) return;
		// Order: clients are disconnected, then the socklet is destroyed, then its name is
		// unregistered.
		socklet.disconnectAllClients(message);
		socklet.destroy();
		socklets.remove(socklet.getName());
	}

	public Socklet getSocklet(String name){
		return (Socklet)socklets.get(name);
	}
	/**
	 * 配備中のSocklet(コピー)
	 */
	public Iterator getSocklets(){
		// Copies the values, so callers may deploy or remove socklets while iterating.
		return new ArrayList(socklets.values()).iterator();
	}
	public SockletDeployInfo getSockletInformation(String name){
		return config.getInformation(name);
	}
	public ScriptInfo getScriptInfomation(String extention){
		return config.getScriptInfomation(extention);
	}
	/**
	 * スクリプトSocklet用の配備情報(設定の初期化パラメータのコピー)
	 */
	public SockletDeployInfo getScriptSockletInformation(String name){
		SockletDeployInfo info=new SockletDeployInfo(name);
		info.addInitParams(config.getScriptApplicationInfo(name));
		return info;
	}

	boolean checkSystemCommandSocklet(SystemCommandSocklet sys){
		// Identity comparison, so only the instance created in the current deploySocklets pass
		// passes; one from before a restart fails.
		return sys!=null&&sys==syscom;
	}
	void reloadSystemCommandInfo(){
		// Only the system socklet gets the reloaded info; other socklets keep theirs until
		// redeployed.
		syscom.setInfo(this,config.getSyscomInfo());
	}
	SystemCommandSocklet getSystemCommandSocklet(){
		return syscom;
	}
	void setRestartAfterShutdown(){
		restartAfterShutdown=true;
	}

	public int getPort(){
		return config.getPort();
	}
	public String getEncoding(){
		return config.getEncoding();
	}
	public int getMessagesBufferSize(){
		return config.getMessagesBufferSize();
	}
	/**
	 * システム全体のタイムアウト
	 */
	public int getInitialTimeout(){
		return config.getTimeout();
	}
	public AccessController getSecurityController(){
		return config.getSecurityController();
	}
	public String getCrossDomainPolicy(){
		return config.getCrossDomainPolicy();
	}
	public Progress getProgress(){
		return progress;
	}

	/**
	 * 「+」に続けて「配備名:接続数」を「,」区切りで並べたもの
	 */
	public String getSockletsList(){
		// For A with 2 clients and B with 0 this gives "+A:2,B:0", in Hashtable order, which is
		// not fixed; with nothing deployed it gives just "+".
		StringBuffer sb=new StringBuffer("+");
		Iterator it=getSocklets();
		while(it.hasNext()){
			Socklet socklet=(Socklet)it.next();
			sb.append(socklet.getName()).append(':').append(socklet.countClients());
			if(it.hasNext()) sb.append(',');
		}
		return sb.toString();
	}

	public abstract void accept();
	/**
	 * Each control method receives its caller so implementations can reject anything but the
	 * current system socklet.
	 */
	abstract void shutdown(SystemCommandSocklet sys);
	abstract void restart(SystemCommandSocklet sys);
	abstract boolean restartSocklet(SystemCommandSocklet sys,String name);
	abstract boolean reloadConfig(SystemCommandSocklet sys);
}
