/*
 * Signals that a socklet could not be loaded, created or initialized; ExecutableBase attaches the
 * underlying error with initCause.
 */
package jp.belrelio.gpss;

/**
 * <b>Sockletの配備に失敗したときにスローされます。</b>
 */
public class SockletDeployingException extends SockletException{
	public SockletDeployingException(){
		super();
	}
	public SockletDeployingException(String s){
		super(s);
	}
}
