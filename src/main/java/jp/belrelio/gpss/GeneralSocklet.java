/*
 * Gives deployed handlers a shared base. It holds the deploy info and logger received at
 * deployment, keeps the list of attached clients, and broadcasts to all clients or to those chosen
 * by a Finder or an attribute condition. Changes to the client list and its snapshots go through
 * synchronized methods. Each broadcast and each disconnect loops over a copied list, so clients
 * leaving during the loop do not disturb iteration. Subclasses supply checkConnection and
 * doCommand and may override the init hooks.
 */
package jp.belrelio.gpss;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import jp.belrelio.gpss.system.ExecutableBase;
import jp.belrelio.gpss.util.Finder;
import jp.belrelio.gpss.util.FinderElement;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * <b>Sockletの基本実装です。</b>
 *<br>
 *配備情報と接続中のクライアントを保持します。サブクラスはcheckConnectionとdoCommandを実装します。
 */
public abstract class GeneralSocklet implements Socklet{
	protected SockletDeployInfo info;
	protected ExecutableBase server;
	protected Progress progress;
	private String deployedBy;
	/**
	 * Clients bound to this socklet, guarded by this object's lock in add, remove and
	 * getAllClients.
	 */
	private ArrayList clients=new ArrayList();

	public void setInfo(ExecutableBase server,SockletDeployInfo info){
		// A null server makes the call do nothing, and a null info keeps the current one. The
		// server argument is only checked, not stored.
		if(server==null) return;
		if(info!=null) this.info=info;
	}
	public void setMain(ExecutableBase server){
		if(server!=null) this.server=server;
	}
	public String getName(){
		return info.getName();
	}
	public int getTimeout(){
		return info.getTimeout();
	}
	public void setTimeout(int timeout){
		info.setTimeout(timeout);
	}
	/**
	 * 初期化パラメータの最初の値。なければnull。
	 */
	public String getInitParam(String key){
		return info.getInitParam(key);
	}
	public List getInitParams(String key){
		return info.getInitParams(key);
	}

	public synchronized void addClient(SocketProcessor client){
		clients.add(client);
	}
	public synchronized void removeClient(SocketProcessor client){
		clients.remove(client);
	}
	public int countClients(){
		return clients.size();
	}
	/**
	 * 接続中のクライアントのコピー
	 */
	public synchronized List getAllClients(){
		return new ArrayList(clients);
	}
	public void disconnectAllClients(String message){
		// Iterates a copy, so terminate may remove the client from the live list without breaking
		// this loop.
		Iterator i=getAllClients().iterator();
		while(i.hasNext()){
			((SocketProcessor)i.next()).terminate(message);
		}
	}
	public void preRemoveClient(SocketProcessor client){}
	public void afterDeployedLinks(Map linkedSocklets){}
	public void destroy(){}
	public String deployedBy(){
		return deployedBy;
	}
	public void deployedBy(ExecutableBase server,String name){
		deployedBy=name;
	}

	public void sendToAllClients(String message){
		send(message,getAllClients());
	}
	public void sendToClients(String message,Finder finder){
		send(message,getClients(finder));
	}
	/**
	 * 条件は「key=value」または「key!=value」を「&amp;」でつないだもの。属性値は文字列として比較します。
	 */
	public void sendToClients(String message,String condition){
		send(message,getClients(condition));
	}
	/**
	 * The boolean that send returns is ignored, so one failed send does not stop delivery to the
	 * rest.
	 */
	private void send(String message,List targets){
		Iterator i=targets.iterator();
		while(i.hasNext()){
			((SocketProcessor)i.next()).send(message);
		}
	}
	public List getClients(Finder finder){
		return finder.getAll(getAllClients());
	}
	public List getClients(String condition){
		return getClients(new ConditionFinder(condition));
	}
	public boolean allowAccessFromOtherSocklet(Socklet from){
		// Refuses by default. ExecutableBase hands a linked socklet to its deployer only when this
		// returns true for that deployer.
		return false;
	}

	/**
	 * info and progress are stored before init(links), so a subclass's init can already read init
	 * parameters and write through memo.
	 */
	public void init(SockletDeployInfo info,List links,Progress progress){
		this.info=info;
		this.progress=progress;
		init(links);
	}
	/**
	 * linksにSockletDeployInfoを追加すると、このSockletに続けて配備されます。
	 */
	public void init(List links){
		// Adds no links by default and falls through to the no-argument hook.
		init();
	}
	public void init(){}

	/**
	 * 設定ファイルで定義されたロガーへ書き込みます。
	 */
	public void memo(String loggerName,Object message){
		progress.log(loggerName,message);
	}
	/**
	 * 配備名のロガーへ書き込みます。
	 */
	public void log(Object message,Priority priority,Throwable throwable){
		Logger.getLogger(getName()).log(priority,message,throwable);
	}

	/**
	 * 属性の条件によるクライアント検索
	 */
	private static class ConditionFinder extends Finder{
		ConditionFinder(String condition){
			// Splits at "&", then splits each term at its first "="; a "!" right before the "="
			// makes a not-equal test. "room=a&team!=red" gives (equal, room, a) and (not equal,
			// team, red). Each term needs an "=", or substring fails.
			StringTokenizer st=new StringTokenizer(condition,"&");
			while(st.hasMoreTokens()){
				String term=st.nextToken();
				int idx=term.indexOf('=');
				boolean not=idx>0&&term.charAt(idx-1)=='!';
				group.add(new AttributeElement(!not,term.substring(0,not?idx-1:idx),term.substring(idx+1)));
			}
		}
		public Object getReturnValue(Object elem){
			return elem;
		}
	}
	private static class AttributeElement extends FinderElement{
		private String key;
		AttributeElement(boolean equal,String key,String value){
			super(equal,value);
			this.key=key;
		}
		public Object getFindValue(Object elem){
			// The attribute is compared by its toString, so an Integer 5 matches the condition
			// value "5"; a missing attribute yields null.
			Object value=((SocketProcessor)elem).getAttribute(key);
			return value==null?null:value.toString();
		}
	}
}
