/*
 * Stores init parameters as a Hashtable from key to an ordered list of string values. Adding
 * appends, setting replaces the whole list, and reads return the first value or a copy of all
 * values. A list is created on the first add for its key.
 */
package jp.belrelio.gpss.system;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 初期化パラメータの入れ物。一つのキーに複数の値を持てます。
 */
public class InitParamContainerImpl{
	private Hashtable params=new Hashtable();

	/**
	 * 値を追加します。
	 */
	public void addInitParam(String key,String value){
		List values=(List)params.get(key);
		if(values==null){
			values=new ArrayList();
			params.put(key,values);
		}
		values.add(value);
	}
	/**
	 * 値を置き換えます。
	 */
	public void setInitParam(String key,String value){
		// After two adds for "a", setInitParam("a","x") leaves just ["x"].
		params.remove(key);
		addInitParam(key,value);
	}
	/**
	 * 最初の値。なければnull。
	 */
	public String getInitParam(String key){
		List values=(List)params.get(key);
		if(values==null||values.isEmpty()) return null;
		return (String)values.get(0);
	}
	/**
	 * すべての値(なければ空のリスト)
	 */
	public List getInitParams(String key){
		List values=(List)params.get(key);
		if(values==null) return new ArrayList();
		// Callers get a copy, so changing the returned list leaves the stored values unchanged.
		return new ArrayList(values);
	}
	/**
	 * otherのすべてのパラメータを追加します。
	 */
	public void addInitParams(InitParamContainerImpl other){
		// Values are appended after any existing ones for the same key, so getInitParam still
		// returns an existing first value.
		Iterator i=other.params.entrySet().iterator();
		while(i.hasNext()){
			Map.Entry entry=(Map.Entry)i.next();
			Iterator v=((List)entry.getValue()).iterator();
			while(v.hasNext()) addInitParam((String)entry.getKey(),(String)v.next());
		}
	}
}
