/*
 * Defines the contract between the server and a deployed handler. At deployment the server sets
 * itself as main, records the deployer, and calls init with the deploy info and a list the socklet
 * may fill. It then deploys the entries added to that list and passes the accepted ones to
 * afterDeployedLinks. Connections whose first command names the socklet are then added as clients.
 */
package jp.belrelio.gpss;

import java.util.List;
import java.util.Map;

import jp.belrelio.gpss.system.ExecutableBase;
import jp.belrelio.gpss.util.Finder;

import org.apache.log4j.Priority;

/**
 * <b>サーバーに配備され、クライアントからのメッセージを処理するアプリケーションです。</b>
 *<br>
 *クライアントが最初に送信したメッセージが配備名と一致したSockletに、以降のメッセージが渡されます。
 */
public interface Socklet{
	public void setInfo(ExecutableBase server,SockletDeployInfo info);
	public void setMain(ExecutableBase server);
	public String getName();
	public int getTimeout();
	public void setTimeout(int timeout);
	public List getInitParams(String key);

	public void addClient(SocketProcessor client);
	public void removeClient(SocketProcessor client);
	public int countClients();
	/**
	 * Called when the socklet is restarted or the server shuts down, before destroy.
	 */
	public void disconnectAllClients(String message);
	/**
	 * クライアント切断時、リストから外される前に呼ばれます。
	 */
	public void preRemoveClient(SocketProcessor client);
	/**
	 * initで追加したリンク先のうち、アクセスを許可したSocklet(配備名-&gt;Socklet)を受け取ります。
	 */
	public void afterDeployedLinks(Map linkedSocklets);
	public void destroy();
	/**
	 * The name recorded at deployment: "BySystemServer" for system deployments, or the deploying
	 * socklet's name for links.
	 */
	public String deployedBy();
	public void deployedBy(ExecutableBase server,String name);

	public void sendToAllClients(String message);
	public void sendToClients(String message,Finder finder);
	public void sendToClients(String message,String condition);
	/**
	 * Called on the linked socklet with its deployer as the argument; true places this socklet in
	 * the deployer's afterDeployedLinks map.
	 */
	public boolean allowAccessFromOtherSocklet(Socklet from);

	/**
	 * 配備時に呼ばれます。linksに追加されたSockletDeployInfoは続けて配備されます。
	 */
	public void init(SockletDeployInfo info,List links,Progress progress);
	public void init();
	/**
	 * 接続時の動作。falseを返すと切断されます。
	 */
	public boolean checkConnection(SocketProcessor client);
	/**
	 * コマンド実行。falseを返すと切断されます。
	 */
	public boolean doCommand(SocketProcessor client,String command);
	public void log(Object message,Priority priority,Throwable throwable);
}
