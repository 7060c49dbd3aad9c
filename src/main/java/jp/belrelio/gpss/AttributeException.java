/*
 * Signals a failed attribute access, as when DummyClient finds a value of the wrong type.
 */
package jp.belrelio.gpss;

/**
 * <b>Socklet経由でSocketProcessorクラスにアクセスするときにはこの例外がスローされる可能性があります。</b>
 */
public class AttributeException extends SockletException{
	public AttributeException(){
		super();
	}
	public AttributeException(String s){
		super(s);
	}
}
