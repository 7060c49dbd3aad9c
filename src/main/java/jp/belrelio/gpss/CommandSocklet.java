/*
 * Turns each text command into a reflective call on a public method of the concrete subclass.
 * preprocessCommand runs first and its result goes to parseCommand, which returns the method name,
 * parameter types and arguments. doCommand then looks up and invokes that method, and its boolean
 * result becomes doCommand's result.
 */
package jp.belrelio.gpss;

import java.lang.reflect.Method;

/**
 * <b>受け取ったコマンドを同名のpublicメソッドの呼び出しとして実行します。</b>
 *<br>
 *コマンドの解析はサブクラスのparseCommandが行います。メソッドの戻り値がdoCommandの戻り値になります。
 */
public abstract class CommandSocklet extends GeneralSocklet{
	/**
	 * 呼び出すメソッドの名前、引数の型、引数
	 */
	public static class CommandInfo{
		public String name;
		public Class[] type;
		public Object[] params;
	}

	protected abstract CommandInfo parseCommand(SocketProcessor client,String command,Object preprocessed);

	/**
	 * parseCommandに渡す前処理の結果。既定ではnull。
	 */
	protected Object preprocessCommand(SocketProcessor client,String command){
		return null;
	}

	public boolean doCommand(SocketProcessor client,String command){
		CommandInfo cmd=parseCommand(client,command,preprocessCommand(client,command));
		Method method;
		try{
			// getMethod finds only public methods, inherited ones included, whose parameter types
			// match exactly. An unknown name gets a reply starting with "-" and the connection is
			// kept.
			method=getClass().getMethod(cmd.name,cmd.type);
		}catch(NoSuchMethodException e){
			client.send(new StringBuffer("-").append(cmd.name).append(" is not found.").toString());
			return true;
		}
		try{
			// The method must return a Boolean. A thrown exception, a null or another result type
			// is caught and rethrown as a RuntimeException carrying the command name.
			return ((Boolean)method.invoke(this,cmd.params)).booleanValue();
		}catch(Exception e){
			throw new RuntimeException("コマンド("+cmd.name+")の実行に失敗しました。",e);
		}
	}
}
