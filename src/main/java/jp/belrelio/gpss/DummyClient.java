/*
 * Provides an in-memory SocketProcessor for tests. Attributes live in a Hashtable, send reports
 * success without sending anything, and terminate only sets the flag that isTerminated reports.
 * The client id comes from a PseudoUUID built from the local host address unless the constructor
 * is given one. Typed setters box primitives, and the matching getters unbox them or throw
 * AttributeException.
 */
package jp.belrelio.gpss;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Set;

import jp.belrelio.gpss.system.InitParamContainerImpl;
import jp.belrelio.gpss.util.PseudoUUID;

/**
 *テスト用ダミー。<br>
 *{@link SocketProcessor}の実装。<br>
 */
public class DummyClient extends InitParamContainerImpl implements SocketProcessor,Serializable{
	/**
	 * The host lookup can throw UnknownHostException, an IOException. The field initializers below
	 * run before this body, so attributes is set to null first and then replaced here.
	 */
	public DummyClient() throws IOException{
		ipaddr=InetAddress.getLocalHost().getHostAddress();
		terminated=false;
		setClientID(new PseudoUUID(ipaddr).toString());
		attributes=new Hashtable();
	}
	/**
	 * this() first assigns a generated id, which the given one then overwrites.
	 */
	public DummyClient(String clientid) throws IOException{
		this();
		setClientID(clientid);
	}
	
	private boolean terminated=false;
	private String clientid,username,password,ipaddr;
	
	public String getClientID(){return clientid;}
	private void setClientID(String s){clientid=s;}
	public String getEncoding(){return null;}
	public String getUserName(){return username;}
	public void setUserName(String s){username=s;}
	public String getPassword(){return password;}
	public void setPassword(String s){password=s;}
	public String getIPAddress(){return ipaddr;}
	
	private Socklet application=null;
	/**
	 * Package-private, so only code in jp.belrelio.gpss can read the application.
	 */
	Socklet getApplication(){return application;}
	public void setApplication(Socklet s){application=s;}
	
	/**
	 * Hashtable is synchronized and rejects null keys and values with NullPointerException.
	 */
	private Hashtable attributes=null;
	public void setAttribute(Object key,Object value){
		attributes.put(key,value);
	}
	public Object getAttribute(Object key){
		return attributes.get(key);
	}
	/**
	 * The entry and key sets are live views, so changes made through them reach the table.
	 */
	public Set getAttributes(){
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
	public final void setAttribute(Object key,int value){
		attributes.put(key,new Integer(value));
	}
	/**
	 * Throws both when the key is absent and when the value has another type, because null is
	 * never an instance of Integer. The long, double and boolean getters work the same way.
	 */
	public final int getAttributeInt(Object key) throws AttributeException{
		Object ret=attributes.get(key);
		if(ret instanceof Integer) return ((Integer)ret).intValue();
		throw new AttributeException(new StringBuffer("指定された属性(").append(key).append(")はint型ではありません。").toString());
	}
	public final void setAttribute(Object key,long value){
		attributes.put(key,new Long(value));
	}
	public final long getAttributeLong(Object key) throws AttributeException{
		Object ret=attributes.get(key);
		if(ret instanceof Long) return ((Long)ret).longValue();
		throw new AttributeException(new StringBuffer("指定された属性(").append(key).append(")はlong型ではありません。").toString());
	}
	public final void setAttribute(Object key,double value){
		attributes.put(key,new Double(value));
	}
	public final double getAttributeDouble(Object key) throws AttributeException{
		Object ret=attributes.get(key);
		if(ret instanceof Double) return ((Double)ret).doubleValue();
		throw new AttributeException(new StringBuffer("指定された属性(").append(key).append(")はdouble型ではありません。").toString());
	}
	public final void setAttribute(Object key,boolean value){
		attributes.put(key,new Boolean(value));
	}
	public final boolean getAttributeBoolean(Object key) throws AttributeException{
		Object ret=attributes.get(key);
		if(ret instanceof Boolean) return ((Boolean)ret).booleanValue();
		throw new AttributeException(new StringBuffer("指定された属性(").append(key).append(")はboolean型ではありません。").toString());
	}
	
	/**
	*常に成功を返す
	*/
	public boolean send(String message){return true;}
	/**
	状態をterminatedに設定
	*/
	public void terminate(){
		terminated=true;
	}
	/**
	状態をterminatedに設定
	*/
	public void terminate(String message){
		terminate();
	}
	public boolean isTerminated(){return terminated;}
}
