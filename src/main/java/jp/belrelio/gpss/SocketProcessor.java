/*
 * Describes one client connection as socklets see it: identity and credentials, a key-value
 * attribute store with typed accessors, and sending and closing. The typed getters declare
 * AttributeException, so a caller must handle a value that is absent or stored under another type.
 */
package jp.belrelio.gpss;

import java.util.Set;

/**
 * <b>クライアントとの一つの接続を表します。</b>
 */
public interface SocketProcessor{
	public String getClientID();
	public String getEncoding();
	public String getUserName();
	public void setUserName(String s);
	public String getPassword();
	public void setPassword(String s);
	public String getIPAddress();

	public void setAttribute(Object key,Object value);
	public Object getAttribute(Object key);
	public Set getAttributes();
	public boolean containsAttributeKey(Object key);
	public Set getAttributeKeys();
	public Object removeAttribute(Object key);
	/**
	 * Typed setters pair with the typed getters. In SocketProcessorBase a value stored through the
	 * int setter reads back only through getAttributeInt, not getAttributeLong.
	 */
	public void setAttribute(Object key,int value);
	public int getAttributeInt(Object key) throws AttributeException;
	public void setAttribute(Object key,long value);
	public long getAttributeLong(Object key) throws AttributeException;
	public void setAttribute(Object key,double value);
	public double getAttributeDouble(Object key) throws AttributeException;
	public void setAttribute(Object key,boolean value);
	public boolean getAttributeBoolean(Object key) throws AttributeException;

	/**
	 * クライアントへメッセージを送信します。
	 */
	public boolean send(String message);
	/**
	 * 接続を切断します。
	 */
	public void terminate();
	/**
	 * メッセージを送信してから接続を切断します。
	 */
	public void terminate(String message);
	public boolean isTerminated();
}
