/*
 * Runs the registered ClientChecker instances in registration order to decide whether a client may
 * enter, and notifies every checker when a client exits.
 */
package jp.alrivia.socklet.util.security;

import java.util.ArrayList;
import java.util.Iterator;

import jp.belrelio.gpss.SocketProcessor;

/**
 * <b>{@link jp.alrivia.socklet.util.security.ClientChecker}をつないでアクセスを制御します。</b>
 */
public class AccessController{
	private ArrayList checkerChain;
	
	public AccessController(){
		checkerChain=new ArrayList();
	}
	/**enter()、exit()をチェーンします。
	@return 自分自身
	*/
	public synchronized AccessController regist(ClientChecker checker){
		checkerChain.add(checker);
		return this;
	}
	/**
	 * The first checker answering ACCEPT or REJECT decides. Any other value passes to the next
	 * checker, and a client that no checker decides on is admitted.
	 */
	public synchronized boolean enter(SocketProcessor client){
		Iterator itr=checkerChain.iterator();
		while(itr.hasNext()){
			ClientChecker checker=(ClientChecker)itr.next();
			int result=checker.enter(client);
			if(result==ClientChecker.ACCEPT){
				return true;
			}else if(result==ClientChecker.REJECT){
				return false;
			}
		}
		return true;
	}
	public synchronized void exit(SocketProcessor client){
		Iterator itr=checkerChain.iterator();
		while(itr.hasNext()){
			ClientChecker checker=(ClientChecker)itr.next();
			checker.exit(client);
		}
	}
}
