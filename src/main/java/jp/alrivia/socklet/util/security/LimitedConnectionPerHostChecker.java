/*
 * Applies the connection cap separately to each IP address. It keeps one LimitedConnectionChecker
 * per address, created on the first enter from that address with the same max, under and over
 * codes. enter and exit both look up the checker by the client's address, so a release reaches the
 * list that counted the client.
 */
package jp.alrivia.socklet.util.security;

import java.util.HashMap;

import jp.belrelio.gpss.SocketProcessor;

/**
 * <b>IPアドレスごとの同時接続数を制限します。</b>
 */
public class LimitedConnectionPerHostChecker extends ClientChecker{
	private int max,under,over;
	/** IPアドレス-&gt;そのアドレスのLimitedConnectionChecker */
	private HashMap hosts=new HashMap();

	public LimitedConnectionPerHostChecker(int max,int under,int over){
		this.max=max;
		this.under=under;
		this.over=over;
	}
	public synchronized int enter(SocketProcessor client){
		// Both methods lock this object, so two first connections from one address cannot each
		// create their own checker and overwrite each other's count.
		LimitedConnectionChecker host=(LimitedConnectionChecker)hosts.get(client.getIPAddress());
		if(host==null){
			host=new LimitedConnectionChecker(max,under,over);
			hosts.put(client.getIPAddress(),host);
		}
		return host.enter(client);
	}
	public synchronized void exit(SocketProcessor client){
		LimitedConnectionChecker host=(LimitedConnectionChecker)hosts.get(client.getIPAddress());
		if(host!=null) host.exit(client);
	}
}
