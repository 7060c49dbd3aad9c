/*
 * Classifies a connecting client by its IP address text, returning the caller-supplied matched or
 * unmatched code, and keeps no state between calls.
 */
package jp.alrivia.socklet.util.security;

import jp.belrelio.gpss.SocketProcessor;

/**
 * <b>接続元のIPアドレスで判定します。</b>
 *<br>
 *パターンはアドレスそのもの、または「*」で終わる前方一致(例: 192.168.1.*)です。
 */
public class IPAddressChecker extends ClientChecker{
	private String pattern;
	private int matched,unmatched;

	public IPAddressChecker(String pattern,int matched,int unmatched){
		this.pattern=pattern;
		this.matched=matched;
		this.unmatched=unmatched;
	}
	public int enter(SocketProcessor client){
		String address=client.getIPAddress();
		boolean match;
		if(pattern.endsWith("*")){
			match=address.startsWith(pattern.substring(0,pattern.length()-1));
		}else{
			match=address.equals(pattern);
		}
		return match?matched:unmatched;
	}
}
