/*
 * Starts the server from a configuration file and, as the default server, accepts sockets on one
 * port and runs each admitted client on its own thread. main loads the configuration once and
 * reflectively constructs the configured executable class. That constructor runs the whole server
 * through ExecutableBase, so main returns only after the final accept ends. shutdown closes the
 * server socket, which ends the blocked accept. restart sets the restart flag first, so
 * ExecutableBase loops back into loading, deploying and accepting.
 */
package jp.belrelio.gpss.system;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;

import jp.belrelio.gpss.Progress;
import jp.belrelio.gpss.Socklet;
import jp.belrelio.gpss.SockletDeployInfo;
import jp.belrelio.gpss.SockletDeployingException;

/**
 * プログラム用メインクラス。
 * 設定ファイルのexecutableで指定されたサーバーを起動します。指定がなければこのクラスが
 * 接続ごとにスレッドを起動するサーバーとして動作します。
 */
public class Main extends ExecutableBase{

	private ServerSocket serverSocket;

	/**
	 * プログラムのメインメソッド。
	 *
	 * @param args コマンドライン引数。
	 */
	public static void main(String[] args) throws Exception{
		// Only the first argument is used.
		if(args.length==0){
			System.out.println("Usage : ");
			System.out.println("  java jp.belrelio.gpss.system.Main config.xml");
			System.out.println("    config.xml - 初期設定ファイル");
			return;
		}
		File configfile=new File(args[0]);
		if(!configfile.exists()){
			System.out.println("初期設定ファイルが見つかりません。");
			System.out.println("File : "+configfile.getAbsolutePath());
			return;
		}
		Configuration config=new Configuration(configfile);
		try{
			// Loaded here to find the executable class; ExecutableBase loads it again in its
			// constructor.
			config.loadConfig();
		}catch(ConfigurationError e){
			System.out.println(e.getMessage());
			return;
		}
		// The executable class needs a constructor taking exactly one Configuration; setAccessible
		// lets a non-public one be used.
		Constructor constructor=config.getExecutable().getDeclaredConstructor(new Class[]{Configuration.class});
		constructor.setAccessible(true);
		// The instance is not kept, because its constructor runs the server and returns only when
		// it stops.
		constructor.newInstance(new Object[]{config});
	}

	/**
	 * コンストラクタ。
	 * @param config 設定情報。
	 */
	public Main(Configuration config){
		super(config);
	}

	/**
	 * 各クライアントの接続要求を受け付け、接続ごとにスレッドを起動する。
	 */
	public void accept(){
		System.out.println("Starting server...");
		try{
			// A new ServerSocket is opened on each pass, on the port from the configuration just
			// loaded.
			serverSocket=new ServerSocket(getPort());
			while(true){
				// Blocks until a connection arrives or shutdown closes the socket; the close
				// throws, and the catch then skips the error log.
				Socket socket=serverSocket.accept();
				getProgress().syslog("Create Client... "+socket.getInetAddress().getHostAddress());
				// 初期タイムアウト値の設定。
				socket.setSoTimeout(getInitialTimeout());
				SocketProcessorImpl client=new SocketProcessorImpl(this,socket,getEncoding(),getMessagesBufferSize());
				// exit runs on rejection too, so a checker that counted the client during enter
				// releases it.
				if(!getSecurityController().enter(client)){
					getProgress().syslog("Connection Rejected... "+client.getIPAddress());
					getSecurityController().exit(client);
					socket.close();
					continue;
				}
				getProgress().syslog("Welcome "+client.getIPAddress()+"! (ID:"+client.getClientID()+")");
				// The client runs on its own thread named after its ID, and this loop keeps no
				// reference to it.
				new Thread(client,"client-"+client.getClientID()).start();
			}
		}catch(IOException e){
			// shutdownでサーバーソケットが閉じられた場合もここに来る。
			if(serverSocket==null||!serverSocket.isClosed())
				getProgress().errlog("入出力エラーが発生しました。",e);
		}finally{
			// Runs on every way out; closing an already closed ServerSocket does nothing.
			try{
				if(serverSocket!=null) serverSocket.close();
			}catch(IOException e){
			}
		}
	}

	/**
	 * サーバーシャットダウンメソッド。<br>
	 * @param sys このメソッドの呼び出し元となるインスタンス。
	 */
	void shutdown(SystemCommandSocklet sys){
		// Ignored unless called by the current system command socklet.
		if(!checkSystemCommandSocklet(sys)) return;

		getProgress().syslog("Shutdown server...");
		// Every socklet, including the system socklet, is destroyed but left registered; the next
		// pass's deploySocklets clears the table.
		Iterator it=getSocklets();
		while(it.hasNext()){
			Socklet app=(Socklet)it.next();
			app.disconnectAllClients("Good by...");
			app.destroy();
		}
		try{
			// Closing makes the blocked accept throw, which ends accept and so this server pass.
			serverSocket.close();
		}catch(IOException ioe){
			getProgress().syslog("Shutdown Failed!");
			return;
		}
		getProgress().syslog("Shutdown successfully!");
	}

	/**
	 * サーバー再起動メソッド。<br>
	 * シャットダウン後、設定を読み直してサーバーを再開する。
	 * @param sys このメソッドの呼び出し元となるインスタンス。
	 */
	void restart(SystemCommandSocklet sys){
		if(!checkSystemCommandSocklet(sys)) return;
		// The flag must be set before shutdown closes the socket, because the constructor reads it
		// as soon as accept returns.
		setRestartAfterShutdown();
		shutdown(sys);
	}

	/**
	 * Sockletの再起動メソッド。<br>
	 * スクリプトSockletはスクリプトファイルを、それ以外は設定の配備情報を使って配備しなおす。
	 * @param sys このメソッドの呼び出し元となるインスタンス。
	 * @param name 再起動するSocklet名
	 * @return 成功時は true, 失敗時は false
	 */
	boolean restartSocklet(SystemCommandSocklet sys,String name){
		if(!checkSystemCommandSocklet(sys)) return false;

		getProgress().syslog("Restart socklet \""+name+"\"");
		Socklet socklet=getSocklet(name);
		ScriptInfo scrinfo=null;
		File scriptFile=null;
		SockletDeployInfo info=null;
		// A script socklet is rebuilt from its stored file and the current script info for its
		// extension; any other name, an unknown one included, is looked up in the configuration.
		if(socklet instanceof ScriptSocklet){
			scrinfo=getScriptInfomation(((ScriptSocklet)socklet).getExtention());
			scriptFile=((ScriptSocklet)socklet).getScriptFile();
		}else{
			info=getSockletInformation(name);
		}
		// Returns before anything is stopped, so the running socklet stays in place; a deleted
		// script file, for example, ends here with false.
		if(info==null&&(scrinfo==null||scriptFile==null||!scriptFile.exists())){
			getProgress().syslog("Socket \""+name+"\"'s infomation is not found.",Progress.ERROR);
			return false;
		}

		// terminateSocklet ignores null, so a configured name that is not running is simply
		// deployed.
		terminateSocklet(socklet,"Good by...");
		try{
			// A load or init failure here leaves the name unregistered, since the old socklet is
			// already removed.
			if(info!=null) deployNewSocklet(info,"BySystemServer",null);
			else deployScriptSocklet(name,scrinfo,scriptFile);
		}catch(SockletDeployingException e){
			getProgress().errlog("Sockletの配備に失敗しました。",e);
			return false;
		}
		return true;
	}

	/**
	 * 初期設定リロードメソッド。<br>
	 * @param sys このメソッドの呼び出し元となるインスタンス。
	 * @return 成功時は true, 失敗時は false
	 */
	boolean reloadConfig(SystemCommandSocklet sys){
		if(!checkSystemCommandSocklet(sys)) return false;

		System.out.println("Reload config...");
		try{
			// Reloads the files and log4j settings, but only the system socklet takes its new info
			// here; other socklets and the port keep their settings until a restart.
			loadConfig();
		}catch(ConfigurationError e){
			getProgress().errlog("初期設定ファイルの再読込に失敗しました。",e);
			return false;
		}
		reloadSystemCommandInfo();
		System.out.println("Reload config successfully!");
		return true;
	}
}
