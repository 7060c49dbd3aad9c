/*
 * Compares getFindValue's result with value using equals, where a null value matches only a null
 * result, then inverts the outcome when equal is false.
 */
package jp.belrelio.gpss.util;

/**
 * <b>{@link Finder}の条件の一つ</b>
 *<br>
 *equalがtrueならgetFindValueの値がvalueと等しい要素に、falseなら異なる要素に一致します。
 */
public abstract class FinderElement{
	private boolean equal;
	private String value;

	public FinderElement(boolean equal,String value){
		this.equal=equal;
		this.value=value;
	}
	public boolean matches(Object elem){
		Object found=getFindValue(elem);
		boolean same=(value==null)?found==null:value.equals(found);
		return same==equal;
	}
	public abstract Object getFindValue(Object elem);
}
