/*
 * Keeps a tree of named rooms, each with a member list and an attribute map, and records which
 * room a client is in by storing that room in the client's own attributes under
 * clientAttributeName. addChild files a child under a name and copies that name and the parent's
 * attribute key into it. processPath resolves slash-separated paths, either creating missing rooms
 * or only looking them up, and getPathString walks parent links back to the root. Children,
 * members and attributes are each guarded by locking their own collection, and list getters hand
 * back copies.
 */
package jp.alrivia.socklet.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.belrelio.gpss.SocketProcessor;

public class ChatRoom{
	private String name;
	/**
	 * Child rooms keyed by name; removeChild(ChatRoom) finds a child by its current name, which
	 * addChild made equal to its key.
	 */
	private HashMap children;
	private ChatRoom parent;
	private ArrayList members;
	private HashMap attributes; //枠の属性を設定しておける
	private boolean systemRoom;
	/**
	 * Key used to store this room in a client's attributes; addChild gives each new child its
	 * parent's value.
	 */
	private String clientAttributeName;
	
	private static final String DEFAULT_CLIENT_ATTRIBUTE_NAME="__ROOM";
	
	public ChatRoom(String name,boolean systemRoom,String clientAttributeName){
		this.name=name;
		this.children=new HashMap();
		this.parent=null;
		this.members=new ArrayList();
		this.attributes=new HashMap();
		this.systemRoom=systemRoom;
		this.clientAttributeName=clientAttributeName;
	}
	public ChatRoom(String name,boolean systemRoom){
		this(name,systemRoom,DEFAULT_CLIENT_ATTRIBUTE_NAME);
	}
	public ChatRoom(){
		this("",false);
	}
	public ChatRoom(String name){
		this(name,false);
	}
	public ChatRoom getParent(){
		return parent;
	}
	public ChatRoom setParent(ChatRoom parent){
		this.parent=parent;
		return this;
	}
	public ChatRoom setName(String name){
		this.name=name;
		return this;
	}
	public String getName(){
		return name;
	}
	public boolean isSystemRoom(){
		return systemRoom;
	}
	public ChatRoom setSystemRoom(boolean isSystem){
		this.systemRoom=isSystem;
		return this;
	}
	public String getClientAttributeName(){
		return clientAttributeName;
	}
	public ChatRoom setClientAttributeName(String name){
		clientAttributeName=name;
		return this;
	}
	
	/**
	 * The child getters copy under the map's lock, so the result can be iterated while other
	 * threads add or remove children.
	 */
	public List getChildNames(){
		synchronized(children){
			return new ArrayList(children.keySet());
		}
	}
	public List getChildValues(){
		synchronized(children){
			return new ArrayList(children.values());
		}
	}
	public List getChildren(){
		synchronized(children){
			return new ArrayList(children.entrySet());
		}
	}
	public ChatRoom getChild(String name){
		return (ChatRoom)children.get(name);
	}
	/**
	 * If the name is already taken, the existing child is returned and the given child is left
	 * where it was. Otherwise the child is detached from its old parent outside this room's lock,
	 * then renamed to the key and given this room's client attribute name. If another thread takes
	 * the name in the meantime, its child is returned and the given child stays detached.
	 */
	public ChatRoom addChild(String name,ChatRoom child){
		synchronized(children){
			if(children.containsKey(name)){
				return (ChatRoom)children.get(name);
			}
		}
		// The old parent is detached while this room's lock is released, so the two rooms' locks
		// are not held at the same time.
		ChatRoom oldParent=child.getParent();
		if(oldParent!=null){
			oldParent.removeChild(child);
		}
		synchronized(children){
			if(children.containsKey(name)){
				return (ChatRoom)children.get(name);
			}
			children.put(name,child);
			child.setParent(this);
			child.setName(name);
			child.setClientAttributeName(getClientAttributeName());
		}
		return child;
	}
	public ChatRoom addChild(ChatRoom child){
		return addChild(child.getName(),child);
	}
	/**
	 * Makes the child as an instance of this object's runtime class, so a subclass builds a tree
	 * of its own type. If that fails, as with no accessible no-argument constructor, a plain
	 * ChatRoom is used. When the name is already taken, the fresh instance is dropped and the
	 * existing child is returned.
	 */
	public ChatRoom addChild(String name){
		try{
			return addChild(name,(ChatRoom)getClass().newInstance());
		}catch(Exception e){}
		return addChild(name,new ChatRoom());
	}
	public ChatRoom removeChild(String name){
		synchronized(children){
			ChatRoom node=(ChatRoom)children.remove(name);
			if(node!=null){
				node.setParent(null);
			}
			return node;
		}
	}
	/**
	 * Removes whatever child is filed under the node's current name, and clears the node's parent
	 * whether or not anything was removed.
	 */
	public ChatRoom removeChild(ChatRoom node){
		synchronized(children){
			children.remove(node.getName());
			node.setParent(null);
			return node;
		}
	}
	public ChatRoom cancelParent(){
		synchronized(children){
			if(parent!=null){
				parent.removeChild(this);
			}
			return this;
		}
	}
	public ChatRoom getRoot(){
		if(parent!=null){
			return parent.getRoot();
		}
		return this;
	}
	/**
	 * makePath creates each missing room on the path, while searchPath returns null at the first
	 * missing one.
	 */
	public ChatRoom makePath(String path){
		return processPath(path,true);
	}
	public ChatRoom searchPath(String path){
		return processPath(path,false);
	}
	/**
	 * Handles the part before the first slash, then recurses into the next room with the rest;
	 * '..' moves to the parent, or stays put at the root. For example, t.makePath("f/../g") in
	 * main creates f under t, climbs back to t, and adds g beside f.
	 */
	private ChatRoom processPath(String path,boolean make){//"/"始まりはROOTからのパス
		int i=path.indexOf("/");
		if(i==-1){//末端
			if(path.equals("..")){
				if(getParent()==null){
					return this;
				}else{
					return getParent();
				}
			}
			if(make){
				return addChild(path);
			}else{
				return getChild(path);
			}
		}else if(i==0){//"/"始まり
			String nextPath=path.substring(1);
			return getRoot().processPath(nextPath,make);
		}
		String childName=path.substring(0,i);
		String nextPath=path.substring(i+1);
		if(childName.equals("..")){
			if(getParent()==null){
				return processPath(nextPath,make);
			}else{
				return getParent().processPath(nextPath,make);
			}
		}
		if(make){
			ChatRoom child=addChild(childName);
			return child.processPath(nextPath,make);
		}else{
			ChatRoom child=getChild(childName);
			if(child==null) return null;
			return child.processPath(nextPath,make);
		}
	}
	/**
	 * Each ancestor prepends "/" and its own name, while the root adds nothing of its own. So the
	 * root prints as "/" and d in main prints as "/a/b/c/d".
	 */
	public String getPathString(){
		String returnPath=new StringBuffer("/").append(name).toString();
		if(parent==null){
			return "/";
		}else{
			return parent.getPathString(returnPath);
		}
	}
	private String getPathString(String path){
		String returnPath=new StringBuffer("/").append(name).toString();
		if(parent==null){
			return path;
		}else{
			return parent.getPathString(new StringBuffer(returnPath).append(path).toString());
		}
	}
	/**
	 * First leaves the room recorded in the client's attribute, then joins this one and records it
	 * there; returns true once the client is added.
	 */
	public boolean enter(SocketProcessor client){
		ChatRoom oldRoom=(ChatRoom)client.getAttribute(clientAttributeName);
		if(oldRoom!=null){
			oldRoom.exit(client);
		}
		synchronized(members){
			if(members.add(client)){
				client.setAttribute(clientAttributeName,this);
				return true;
			}
			client.removeAttribute(clientAttributeName);
		}
		return false;
	}
	public boolean enter(String path,SocketProcessor client,boolean make){
		ChatRoom room;
		if(make){
			room=makePath(path);
		}else{
			room=searchPath(path);
		}
		if(room!=null){
			return room.enter(client);
		}
		return false;
	}
	public boolean enter(String path,SocketProcessor client){return enter(path,client,true);}
	/**
	 * Overloads are chosen by static type, so a client passed as Object lands here and its room
	 * attribute is left untouched.
	 */
	public boolean enter(Object obj){
		synchronized(members){
			return members.add(obj);
		}
	}
	/**
	 * Clears the attribute first. With a shared key, if the attribute named another room, that
	 * room's exit finds no attribute and removes the client from its own list, and this room's
	 * list stays as it is.
	 */
	public boolean exit(SocketProcessor client){
		ChatRoom room=(ChatRoom)client.getAttribute(clientAttributeName);
		client.removeAttribute(clientAttributeName);
		if((room!=null)&&(room!=this)){
			return room.exit(client);
		}
		synchronized(members){
			return members.remove(client);
		}
	}
	public boolean exit(Object obj){
		synchronized(members){
			return members.remove(obj);
		}
	}
	public ChatRoom getRoom(SocketProcessor client){
		return (ChatRoom)client.getAttribute(clientAttributeName);
	}
	public List getMemberList(){
		synchronized(members){
			return new ArrayList(members);
		}
	}
	public List getMemberList(SocketProcessor client){
		ChatRoom room=(ChatRoom)client.getAttribute(clientAttributeName);
		if(room!=null){
			return room.getMemberList();
		}
		return new ArrayList();
	}
	public int getMemberCount(){
		synchronized(members){
			return members.size();
		}
	}
	public void setAttribute(Object key,Object obj){
		synchronized(attributes){
			attributes.put(key,obj);
		}
	}
	public Object getAttribute(Object key){
		synchronized(attributes){
			return attributes.get(key);
		}
	}
	public Object removeAttribute(Object key){
		synchronized(attributes){
			return attributes.remove(key);
		}
	}
	public List getAttributeKeys(){
		synchronized(attributes){
			return new ArrayList(attributes.keySet());
		}
	}
	public String toString(){
		return getPathString();
	}
	/**
	 * root's attribute key is set before makePath, so every created room inherits "test". The last
	 * loop prints e, f and g in hash order.
	 */
	public static void main(String[] args){
		ChatRoom root=new ChatRoom("Root");
		root.setClientAttributeName("test");
		ChatRoom t=root.makePath("a/b/c/d");
		t.makePath("e");
		t.makePath("f/../g");
		System.out.println(root.getClass());
		System.out.println(root);
		System.out.println(root.searchPath("a/b"));
		System.out.println(t);
		System.out.println(t.getClass());
		System.out.println(t.getClientAttributeName());
		System.out.println("----");
		Iterator itr=t.getChildValues().iterator();
		while(itr.hasNext()){
			ChatRoom node=(ChatRoom)itr.next();
			System.out.println(node);
		}
	}
}
