/*
 * Administrative socklet that accepts connections only from IP addresses listed in the "allow"
 * init parameter and maps text commands to server operations: reloading the configuration,
 * restarting one named socklet, listing socklets, shutting down, or restarting the whole server.
 * checkConnection answers with +OK or a refusal. doCommand checks the address again for each
 * command, replies with lines starting with + or -, and returns false when the caller should
 * disconnect. The client list is created in init and guarded by the instance lock.
 */
package jp.belrelio.gpss.system;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.belrelio.gpss.Progress;
import jp.belrelio.gpss.SocketProcessor;
import jp.belrelio.gpss.Socklet;
import jp.belrelio.gpss.SockletDeployInfo;
import jp.belrelio.gpss.util.Finder;

import org.apache.log4j.Priority;

/**
 * システムコントロールソケットレット
 * allow 指定の initparam により接続を許可するIPアドレスを指定可能
 * サーバ側での動的リロード・再起動の要求を行う窓口
 */
final class SystemCommandSocklet implements Socklet {

	private SockletDeployInfo info;
	private ExecutableBase server;
	/**
	 * Becomes true when any client passes checkConnection and is not reset anywhere here;
	 * doCommand needs both it and the client's own address check.
	 */
	private boolean allow;
	private Progress progress;

	private ArrayList clients;

	public static final String RESTART = "restart";
	public static final String SHUTDOWN = "shutdown";
	public static final String RELOAD = "reload";
	public static final String GETLIST = "getSockletsList";

	public final void setInfo(ExecutableBase server, SockletDeployInfo info) {
		// Only info is stored here; the server argument serves as a null check and is not kept.
		if(server == null) {return;}
		if(info != null) {
			this.info = info;
		}
	}
	public final void setMain(ExecutableBase server) {
		if(server != null) {
			this.server = server;
		}
	}
	public final String getName() {
		return info.getName();
	}
	public final int getTimeout() {
		return info.getTimeout();
	}
	public final void setTimeout(int timeout) {
		info.setTimeout(timeout);
	}
	public final List getInitParams(String key) {
		return info.getInitParams(key);
	}
	public final synchronized void addClient(SocketProcessor client) {
		clients.add(client);
	}
	public final synchronized void removeClient(SocketProcessor client) {
		clients.remove(client);
	}
	public final int countClients() {
		return clients.size();
	}
	public final void sendAllToClients(String message) {
		Iterator i;
		//追加・削除と同じロックの中で複製する
		synchronized(this) {
			i = new ArrayList(clients).iterator();
		}
		while(i.hasNext()) {
			SocketProcessor client = (SocketProcessor)i.next();
			if(!client.send(message)) {
				client.terminate();
			}
		}
	}
	public final synchronized void disconnectAllClients(String message) {
		// Iterates over a copy because terminate can lead to removeClient changing the list during
		// the loop.
		Iterator i = new ArrayList(clients).iterator();
		while(i.hasNext()) {
			((SocketProcessor)i.next()).terminate();
		}
	}
	/**
	 * These Socklet hooks and broadcast methods have empty bodies here.
	 */
	public void preRemoveClient(SocketProcessor client) {}
	public void afterDeployedLinks(Map linkedSocklets) {}
	public void destroy() {}
	public String deployedBy() {return "BySystemServer";}
	public void deployedBy(ExecutableBase server, String name) {}
	public void sendToAllClients(String message) {}
	public void sendToClients(String message, Finder finder) {}
	public void sendToClients(String message, String condition) {}

	public final boolean allowAccessFromOtherSocklet(Socklet from) {
		//他のSockletからの呼び出しを許可しない
		return false;
	}

	public final void init(SockletDeployInfo info, List links, Progress progress)
	{
		clients = new ArrayList();
		this.info = info;
		this.progress = progress;
	}
	public void init(){}

	private boolean isAllowedAddress(SocketProcessor client) {
		// Each listed value must equal the client's address string exactly; an empty parameter
		// list allows no one.
		Iterator it = getInitParams("allow").iterator();
		while(it.hasNext()) {
			if(client.getIPAddress().equals(it.next())) {
				return true;
			}
		}
		return false;
	}

	public boolean checkConnection(SocketProcessor client) {
		//接続ごとに許可を判定する
		boolean allowed = isAllowedAddress(client);
		if(allowed) {
			allow = true;
		}
		// The reply is written before returning, so a refused client receives the reason before
		// its connection is ended.
		client.send(allowed ? "+OK" : "-Your connection is not allowed.");
		return allowed;
	}

	public boolean doCommand(SocketProcessor client, String command){
		if(!allow || !isAllowedAddress(client)) {
			return false;
		}

		// A null command gets a farewell and the connection is closed.
		if(command == null) {
			client.terminate("+God bye...");
			return false;
		}

		if(command.equals(RELOAD)) {
			if(server.reloadConfig(this)) {
				client.send("+Reload config successfully!");
			}
			else {
				client.send("-Reload config failure...");
			}
			return true;
		}

		int restartlen = RESTART.length();
		// Example: "restart foo" has length 11, which meets the minimum of 9, and the name is the
		// text from index 8, "foo"; the character after the prefix is skipped whatever it is.
		// Plain "restart" is too short here and reaches the whole-server restart below.
		if(command.length() >= restartlen + 2 &&
			command.substring(0, restartlen).equals(RESTART)) {
			String sockletname = command.substring(restartlen + 1);
			if(server.restartSocklet(this, sockletname)) {
				client.send(new StringBuffer("+Restart socklet \"").append(
					sockletname).append("\" successfully!").toString());
			}
			else {
				client.send(new StringBuffer("-Restart socklet \"").append(
					sockletname).append("\" failure...").toString());
			}
			return true;
		}
		if(command.equals(GETLIST)) {
			client.send(server.getSockletsList());
			return true;
		}
		if(command.equals(SHUTDOWN)) {
			// The requesting client is terminated before the server call, and false is returned so
			// the caller also treats it as disconnected.
			client.terminate();
			server.shutdown(this);
			return false;
		}
		if(command.equals(RESTART)) {
			client.terminate();
			server.restart(this);
			return false;
		}
		// An unknown command is answered with an error line and the connection stays open.
		client.send(new StringBuffer("-").append(command).append(
			" is not found.").toString());
		return true;
	}
	public void log(Object message,
		Priority priority, Throwable throwable){}
}
