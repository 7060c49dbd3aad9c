/*
 * Hands out the smallest free positive integer id for an object, reuses ids freed by exit, and can
 * store the id in a client's attributes. Slot 0 of the table is always empty and free slots hold
 * null. Trailing nulls are trimmed after each exit, so the table ends at the highest id in use.
 */
package jp.alrivia.socklet.util;

import java.util.ArrayList;

import jp.belrelio.gpss.SocketProcessor;

/**
 * <b>クライアントにIDを付けたい時に。IDは使いまわされます。</b>
 *<br>
 *enter(SocketProcessor)で振られたIDはクライアントの属性にも設定されます。<br>
 */
public class IdGenerator{
	private ArrayList idTable=new ArrayList();
	private String clientAttributeName;
	
	private static final String DEFAULT_CLIENT_ATTRIBUTE_NAME="__ID";
	
	public IdGenerator(String clientAttributeName){
		idTable.add(null);//idの0番は使わない
		this.clientAttributeName=clientAttributeName;
	}
	public IdGenerator(){this(DEFAULT_CLIENT_ATTRIBUTE_NAME);}
		
	/**
	 * Scans from 1 for the first null slot; if there is none it appends, so i equals the old size.
	 * For example, [null,A,null,C] gives id 2.
	 */
	public synchronized int enter(Object obj){
		int i=1;
		for(;i<idTable.size();i++){
			if(idTable.get(i)==null){
				idTable.set(i,obj);
				return i;
			}
		}
		idTable.add(obj);
		return i;
	}
	public synchronized int enter(SocketProcessor client){
		int id=enter((Object)client);
		client.setAttribute(clientAttributeName,id);
		return id;
	}
	
	public synchronized boolean exit(Object obj){
		int id=idTable.indexOf(obj);
		if(id==-1) return false;
		idTable.set(id,null);
		reduce();
		return true;
	}
	public synchronized boolean exit(int id){
		if(id>idTable.size()-1){
			return false;
		}
		idTable.set(id,null);
		reduce();
		return true;
	}
	public synchronized boolean exit(SocketProcessor client){
		client.removeAttribute(clientAttributeName);
		return exit((Object)client);
	}
	/**
	 * For example, [null,A,null,null] becomes [null,A]; slot 0 is never removed.
	 */
	private void reduce(){//末端がnullの場合削除
		for(int id=idTable.size()-1;id>0;id--){
			if(idTable.get(id)==null) idTable.remove(id);
			else break;
		}
	}
	
	public int getId(Object obj){
		return idTable.indexOf(obj);
	}
	public Object getObject(int id){
		return idTable.get(id);
	}
	
	public String getClientAttributeName(){
		return clientAttributeName;
	}
	public void setClientAttributeName(String name){
		clientAttributeName=name;
	}
}
