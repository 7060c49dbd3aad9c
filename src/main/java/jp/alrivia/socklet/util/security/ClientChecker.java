/*
 * Base for one link of an AccessController chain; enter returns ACCEPT, CHAIN or REJECT.
 */
package jp.alrivia.socklet.util.security;

import jp.belrelio.gpss.SocketProcessor;

public abstract class ClientChecker{
	public static int ACCEPT=1,CHAIN=0,REJECT=-1;
	
	public void exit(SocketProcessor client){}
	public abstract int enter(SocketProcessor client);
}
