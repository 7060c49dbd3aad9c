/*
 * Checked base exception for socklet failures, carrying only an optional message.
 */
package jp.belrelio.gpss;

/**
 * <b>Sockletの処理中に発生する例外です。</b>
 */
public class SockletException extends Exception{
	public SockletException(){
		super();
	}
	public SockletException(String s){
		super(s);
	}
}
