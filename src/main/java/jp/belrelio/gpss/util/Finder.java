/*
 * Filters a list by an AND of conditions: an element qualifies only when every FinderElement in
 * group matches, so an empty group matches everything. get maps the first qualifying element and
 * getAll maps each one in list order. Subclasses fill group and supply the mapping in
 * getReturnValue.
 */
package jp.belrelio.gpss.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <b>リストから条件に合う要素を探します。</b>
 *<br>
 *groupに登録した{@link FinderElement}がすべて一致した要素が対象になります。
 */
public abstract class Finder{
	protected List group=new ArrayList();

	/**
	 * 最初に一致した要素のgetReturnValue。なければnull。
	 */
	public Object get(List list){
		Iterator i=list.iterator();
		while(i.hasNext()){
			Object elem=i.next();
			// A null from getReturnValue looks the same to the caller as no match at all.
			if(matches(elem)) return getReturnValue(elem);
		}
		return null;
	}
	/**
	 * 一致したすべての要素のgetReturnValue
	 */
	public List getAll(List list){
		ArrayList result=new ArrayList();
		Iterator i=list.iterator();
		while(i.hasNext()){
			Object elem=i.next();
			if(matches(elem)) result.add(getReturnValue(elem));
		}
		return result;
	}
	private boolean matches(Object elem){
		Iterator i=group.iterator();
		while(i.hasNext()){
			if(!((FinderElement)i.next()).matches(elem)) return false;
		}
		return true;
	}
	public abstract Object getReturnValue(Object elem);
}
