/*
 * Splits a command at its first colon into a CommandInfo name and value. The client, the value and
 * the preprocessed object are passed in the order clazz declares.
 */
package jp.belrelio.gpss;

/**
 * <b>{@link CommandSocklet}上でコロン区切りのコマンドをサポートします。</b>
 *<br><br>
 *受け取ったデータは&lt;コマンド&gt;[:&lt;パラメータ&gt;]という書式として解釈されます。
 */
public abstract class ColonCommandSocklet extends CommandSocklet{
	public final static Class[] clazz=new Class[]{SocketProcessor.class,String.class,Object.class};
	
	/**
	 * For "say:a:b" the name is "say" and the value "a:b"; with no colon the value is null.
	 */
	protected final CommandInfo parseCommand(SocketProcessor client,String command,Object preprocessed){
		CommandInfo cmd=new CommandInfo();
		cmd.type=clazz;
		String cmdValue=null;
		int colonIdx=command.indexOf(':');
		if(colonIdx<0){
			cmd.name=command;
		}else{
			cmd.name=command.substring(0,colonIdx);
			cmdValue=command.substring(colonIdx+1);
		}
		cmd.params=new Object[]{client,cmdValue,preprocessed};
		return cmd;
	}
}
