/*
 * Implements the client connection parts shared by server implementations. It derives a client ID
 * from the IP address, keeps credentials and an attribute Hashtable, and binds the connection to a
 * socklet from the first command. doInitialCommand answers a cross-domain policy request without
 * binding; otherwise it looks up the named socklet, falls back to Default, and registers itself
 * there. notifyToSystemCommandSocklet publishes the socklet list. Sending and termination are left
 * to subclasses.
 */
package jp.belrelio.gpss.system;

import java.util.Hashtable;
import java.util.Set;

import jp.belrelio.gpss.AttributeException;
import jp.belrelio.gpss.Progress;
import jp.belrelio.gpss.SocketProcessor;
import jp.belrelio.gpss.Socklet;
import jp.belrelio.gpss.util.PseudoUUID;

/**
 * 各サーバー実装のクライアント接続に共通の処理。
 * IDと属性を保持し、最初のコマンドで接続先のSockletを決めます。
 */
abstract class SocketProcessorBase implements SocketProcessor{
	protected ExecutableBase server;
	private String encoding;
	private int buffersize;
	private String clientid,username,password,ipaddr;
	/**
	 * Each Hashtable call is synchronized; a null key or value makes put throw
	 * NullPointerException.
	 */
	private Hashtable attributes=new Hashtable();
	/**
	 * Null until doInitialCommand finds a socklet; stays null after a policy request or when
	 * neither the name nor Default exists.
	 */
	private Socklet application=null;

	/**
	 * @param	server	サーバー
	 * @param	encoding	ソケットでの文字コード
	 * @param	buffersize	メッセージバッファサイズ
	 * @param	ipaddr	接続元のIPアドレス
	 */
	SocketProcessorBase(ExecutableBase server,String encoding,int buffersize,String ipaddr){
		this.server=server;
		this.encoding=encoding;
		this.buffersize=buffersize;
		this.ipaddr=ipaddr;
		this.clientid=new PseudoUUID(ipaddr).toString();
	}

	public String getClientID(){return clientid;}
	public String getEncoding(){return encoding;}
	public String getUserName(){return username;}
	public void setUserName(String s){username=s;}
	public String getPassword(){return password;}
	public void setPassword(String s){password=s;}
	public String getIPAddress(){return ipaddr;}
	int getMessagesBufferSize(){return buffersize;}
	Progress getProgress(){return server.getProgress();}

	Socklet getApplication(){return application;}
	void setApplication(Socklet s){application=s;}

	/**
	 * 最初のコマンドを処理します。Flashのポリシー要求にはポリシーを返し、Sockletは決めません。
	 * それ以外は同名のSocklet、なければ「Default」に接続します。どちらもなければ接続先なし。
	 */
	void doInitialCommand(String command){
		// Exact, case-sensitive match on the whole command.
		if("<policy-file-request/>".equals(command)){
			send(server.getCrossDomainPolicy());
			return;
		}
		Socklet socklet=server.getSocklet(command);
		// Any name is accepted, including the system socklet's; a command naming nothing deployed,
		// such as "unknown", binds to Default when it exists.
		if(socklet==null) socklet=server.getSocklet("Default");
		if(socklet==null) return;
		setApplication(socklet);
		socklet.addClient(this);
	}

	/**
	 * システムコマンドSockletのクライアントにSocklet一覧を送ります。
	 */
	void notifyToSystemCommandSocklet(){
		SystemCommandSocklet sys=server.getSystemCommandSocklet();
		// Sends the list, such as "+chat:3,Default:0", to the system socklet's clients, and does
		// nothing when there is no system socklet.
		if(sys!=null) sys.sendAllToClients(server.getSockletsList());
	}

	public void setAttribute(Object key,Object value){
		attributes.put(key,value);
	}
	public Object getAttribute(Object key){
		return attributes.get(key);
	}
	public Set getAttributes(){
		// Hashtable views are live, so changes made through this set or getAttributeKeys change
		// the stored attributes.
		return attributes.entrySet();
	}
	public boolean containsAttributeKey(Object key){
		return attributes.containsKey(key);
	}
	public Set getAttributeKeys(){
		return attributes.keySet();
	}
	public Object removeAttribute(Object key){
		return attributes.remove(key);
	}
	public void setAttribute(Object key,int value){
		// Boxed as Integer, so getAttributeInt finds it but getAttributeLong does not.
		attributes.put(key,Integer.valueOf(value));
	}
	public int getAttributeInt(Object key) throws AttributeException{
		Object ret=attributes.get(key);
		// A missing key gives null, which fails instanceof, so absence also throws
		// AttributeException.
		if(ret instanceof Integer) return ((Integer)ret).intValue();
		throw typeError(key,"int");
	}
	public void setAttribute(Object key,long value){
		attributes.put(key,Long.valueOf(value));
	}
	public long getAttributeLong(Object key) throws AttributeException{
		Object ret=attributes.get(key);
		if(ret instanceof Long) return ((Long)ret).longValue();
		throw typeError(key,"long");
	}
	public void setAttribute(Object key,double value){
		attributes.put(key,Double.valueOf(value));
	}
	public double getAttributeDouble(Object key) throws AttributeException{
		Object ret=attributes.get(key);
		if(ret instanceof Double) return ((Double)ret).doubleValue();
		throw typeError(key,"double");
	}
	public void setAttribute(Object key,boolean value){
		attributes.put(key,Boolean.valueOf(value));
	}
	public boolean getAttributeBoolean(Object key) throws AttributeException{
		Object ret=attributes.get(key);
		if(ret instanceof Boolean) return ((Boolean)ret).booleanValue();
		throw typeError(key,"boolean");
	}
	private AttributeException typeError(Object key,String type){
		// Builds the exception with the key and expected type in its message and returns it for
		// the caller to throw.
		return new AttributeException(new StringBuffer("指定された属性(").append(key).append(")は").append(type).append("型ではありません。").toString());
	}
}
