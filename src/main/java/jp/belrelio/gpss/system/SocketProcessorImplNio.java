/*
 * Serves one client over a SocketChannel; run is empty, so incoming bytes come in through
 * setMessage calls made elsewhere. setMessage gathers bytes until the caller marks a message
 * complete, then decodes it with the server's charset. It routes the message to onInitialize while
 * no application is set, and to onCommand after that. send encodes the text with a NUL terminator
 * and writes it on the caller's thread. terminate marks the processor terminated, unregisters it
 * from the application and closes the channel.
 */
package jp.belrelio.gpss.system;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

/**
 * 単一のソケット通信を担います。
 */
final class SocketProcessorImplNio extends SocketProcessorBase implements Runnable{
	private SocketChannel channel;
	private Charset codec;

	/**
	 * @param	channel	接続先のソケット。
	 * @param	encoding	ソケットでの文字コード
	 * @param	buffersize	メッセージバッファサイズ
	 */
	public SocketProcessorImplNio(
		MainNio server,
		SocketChannel channel,
		String encoding,
		int buffersize
	) throws IOException
	{
		super(server,encoding,buffersize,channel.socket().getInetAddress().getHostAddress());
		this.channel=channel;
		this.codec=server.getCharCoder();
	}

	/** 受信途中のメッセージのバイト列。文字への変換はメッセージが揃ってから行う。 */
	private ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
	/**
	 * Stays true until onInitialize has an application that accepts the connection.
	 */
	private boolean terminated=true;
	/**
	 * 通信スレッドが完全に終了しているかを返します。
	 */
	public boolean isTerminated(){
		return this.terminated;
	}

	void setMessage(ByteBuffer bytes, boolean isTerminated){
		while(bytes.hasRemaining())
			this.messageBuffer.write(bytes.get());
		if(isTerminated){
			// For example, chunks of 2 and 3 bytes, where the second is flagged complete, decode
			// together as one 5-byte message.
			String message=this.codec.decode(ByteBuffer.wrap(this.messageBuffer.toByteArray())).toString();
			if(this.getApplication() != null)
				onCommand(message);
			else
				onInitialize(message);
			// Starts an empty buffer so that the next message's bytes do not mix with the previous
			// one.
			this.messageBuffer = new ByteArrayOutputStream(); 
		}
	}

	public void run(){
	}

	private void onInitialize(String message){
		try{
			getProgress().log("debuglogger","connection:"+message+" ["+getClientID()+"]");
			doInitialCommand(message);

			// Without an application, or if the connection is refused, the client is unregistered
			// and the channel is closed.
			if(getApplication()==null){ this.terminate(); return;}
			if(!getApplication().checkConnection(this)){ this.terminate(); return;}

			this.terminated=false;
			this.channel.socket().setSoTimeout(getApplication().getTimeout());
		}catch(SocketException ioe){
			getProgress().errlog(ioe.getMessage()+":"+getClientID());
			this.terminate();
		}catch(Throwable e){
			getProgress().errlog("例外が発生しました。"+getClientID(),e);
			this.terminate();
		}
	}

	private void onCommand(String message){
		try{
			// If doCommand returns false, the connection is closed; an exception is only logged
			// and the connection stays open.
			if(!getApplication().doCommand(this,message))
				this.terminate();
		}catch(Throwable e){
			getProgress().errlog("例外が発生しました。"+getClientID(),e);
		}
	}

	/**
	 * クライアントへメッセージを送信します。
	 * @param	message 送信するメッセージ
	 */
	public boolean send(String message){
		if(channel==null){
			getProgress().errlog("ライタを喪失しました。"+getClientID());
			return false;
		}
		try{
			// The NUL terminator marks where the message ends for the client.
			ByteBuffer out=this.codec.encode(message+'\0');
			// 非ブロッキングのチャンネルは一度に一部しか書き込まないことがある
			while(out.hasRemaining())
				this.channel.write(out);
			return true;
		}catch(IOException ioe){
			getProgress().errlog("送信に失敗しました。"+getClientID()+'\n'+message,ioe);
			return false;
		}
	}

	synchronized public void terminate(){
		// Set first, so isTerminated already reports true while the application removes the
		// client.
		this.terminated=true;
		getProgress().log("debuglogger","disconnect ["+getClientID()+"]");
		try{
			if(getApplication()!=null){
				getApplication().preRemoveClient(this);
				getApplication().removeClient(this);
				notifyToSystemCommandSocklet();
			}
		}
		catch(Throwable t){
			getProgress().errlog("終了処理中に例外が発生しました。"+getClientID(),t);
			t.printStackTrace();
		}
		try{
			if(this.channel != null)
				this.channel.close();
		}catch(IOException e){
			// 閉じられなくても無視する
		}
		// Once the channel is null, later send calls log an error and return false.
		this.channel = null;
	}

	/** 
	 * 外部からの強制通信切断メソッドです。
	 * メッセージを送信してから切断します。
	 */
	public synchronized void terminate(String message){
		// The result of send is ignored, so the channel is closed even if the message could not be
		// written.
		this.send(message);
		this.terminate();
	}
}
