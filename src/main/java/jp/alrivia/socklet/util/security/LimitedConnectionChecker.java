/*
 * Counts admitted clients in a shared list and caps it at max. enter adds a client while the count
 * is below max, and exit removes one occurrence. Both are synchronized, so concurrent connections
 * see one count.
 */
package jp.alrivia.socklet.util.security;

import java.util.ArrayList;

import jp.belrelio.gpss.SocketProcessor;

/**
 * <b>同時接続数を制限します。</b>
 *<br>
 *数えているクライアントが最大数未満ならそのクライアントを数えてunderを、それ以外はoverを返します。
 */
public class LimitedConnectionChecker extends ClientChecker{
	private int max,under,over;
	private ArrayList clients=new ArrayList();

	public LimitedConnectionChecker(int max,int under,int over){
		this.max=max;
		this.under=under;
		this.over=over;
	}
	public synchronized int enter(SocketProcessor client){
		// With max 2 and two clients counted, a third call returns over and is not added, so a
		// later exit for that client removes nothing.
		if(clients.size()<max){
			clients.add(client);
			return under;
		}
		return over;
	}
	/**
	 * 数えていないクライアントは無視します。
	 */
	public synchronized void exit(SocketProcessor client){
		clients.remove(client);
	}
}
