/*
 * Serves one client over a blocking socket, where every message in either direction ends with a
 * NUL character. run reads the first message as the initial command and then passes each later
 * message to the application's doCommand. It stops when the stream ends, when doCommand returns
 * false, or when an exception is thrown. Outgoing messages queue in an inner MessageSender, whose
 * own thread writes them in FIFO order through sendAndWait. The sendingstatus flag is set when a
 * message is queued and cleared when the queue drains or a write fails, which lets run's cleanup
 * wait briefly for pending output before it releases the client and closes the streams.
 */
package jp.belrelio.gpss.system;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

/**
 * <p>単一のソケット通信を担います。</p>
 */
final class SocketProcessorImpl extends SocketProcessorBase implements Runnable{
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;

	/**
	 * @param	socket	接続先のソケット。
	 * @param	encoding	ソケットでの文字コード
	 * @param	buffersize	メッセージバッファサイズ
	 */
	public SocketProcessorImpl(Main server,Socket socket,String encoding,int buffersize) throws IOException{
		super(server,encoding,buffersize,socket.getInetAddress().getHostAddress());
		this.socket=socket;
	}

	private boolean sendingstatus=true;
	private MessageSender sender;

	/**
	 * Starts true and becomes false only after checkConnection accepts the client, so isTerminated
	 * reports true both before and after the command loop.
	 */
	private boolean terminated=true;
	/**
	 * 通信スレッドが完全に終了しているかを返します。<br>
	 */
	public boolean isTerminated(){
		return this.terminated;
	}



	/**
	 * <p>ソケットの通信処理を行います。</p>
	 * <p>sendの送信だけ、別スレッドです。</p>
	 */
	public void run(){
		// Input is read one character at a time so that each NUL marks exactly where one message
		// ends.
		char[] cbuf=new char[1];
		StringBuffer sb=new StringBuffer(4096);
		try{
			in=new BufferedReader(
				new InputStreamReader(
					socket.getInputStream(),getEncoding()
				)
			);

			out=new PrintWriter(
					new OutputStreamWriter(socket.getOutputStream(),getEncoding()),
					true
			);

			sender = new MessageSender(this);

			// Only the first message is treated as the initial command; if the stream ends at
			// once, doInitialCommand is skipped.
			if(in.read(cbuf,0,1)!=-1){
				sb.delete(0,sb.length());
				// 読み込み前に0を入れておき、途中で切断された場合もループを抜ける
				for(;cbuf[0]!=0;cbuf[0]=0,in.read(cbuf,0,1)){
					// For the input a, b, NUL, the loop appends a and b and stops at the NUL,
					// which is never added to the message.
					sb.append(cbuf[0]);
				}
				getProgress().log("debuglogger","connection:"+sb+" ["+getClientID()+"]");
				doInitialCommand(sb.toString());
			}

			if(getApplication()==null)return;
			sendingstatus=false;//送信中フラグをオフ
			if(!getApplication().checkConnection(this))return;

			this.terminated=false;
			// If a client stays idle past this timeout, read throws, and the loop ends through the
			// catch blocks.
			socket.setSoTimeout(getApplication().getTimeout());

			while(in.read(cbuf,0,1)!=-1){
				sb.delete(0,sb.length());
				for(;cbuf[0]!=0;cbuf[0]=0,in.read(cbuf,0,1)){
					sb.append(cbuf[0]);
				}
				getProgress().log("debuglogger","command:"+sb+" ["+getClientID()+"]");
				sendingstatus=false;//送信中フラグをオフ
				if(!getApplication().doCommand(this,sb.toString()))break;
			}
		}
		catch(SocketException se){
			getProgress().errlog(se.getMessage()+":"+getClientID());
		}catch(Throwable e){
			getProgress().errlog("例外が発生しました。"+getClientID(),e);
		}finally{
			this.terminated=true;
			// If output is still pending, wait up to 2000 ms; setSending(false) notifies this
			// monitor, so the wait ends as soon as the queue drains or a write fails.
			if(sendingstatus){
				synchronized(this){
					try{this.wait(2000L);}
					catch(InterruptedException e){;}
				}
			}
			getProgress().log("debuglogger","disconnect ["+getClientID()+"]");
			server.getSecurityController().exit(this);

			try{
				// Stops the sender thread so that it no longer writes through out, which is closed
				// below.
				if(this.sender!=null && !this.sender.isTerminated())
					this.sender.terminate();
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
			if(out!=null)out.close();
			try{if(in!=null)in.close();}catch(IOException ioe){;}
			try{if(socket!=null)socket.close();}catch(IOException ioe){;}
			out=null;
			in=null;
			socket=null;
		}
	}

	/**
	 * <p>クライアントへメッセージを送信します。</p>
	 */
	public boolean send(String message){
		// sender is created inside run, so run must have started before send is called.
		if(this.sender.isTerminated())
			return false;
		return this.sender.send(message);
	}

	/**
	 * クライアントへメッセージを送信します。
	 * @param	msg	メッセージ
	 * @return	true -> 送信成功
	 */
	private boolean sendAndWait(String msg){
		// out is null before run creates it and after run's cleanup sets it back to null.
		if(out==null){
			getProgress().errlog("ライタを喪失しました。"+getClientID());
			setSending(false);//送信中フラグをオフ
			return false;
		}
		// PrintWriter does not throw on I/O errors, so checkError, which also flushes, is the only
		// sign that the write failed.
		out.print(msg+'\0');
		if(out.checkError()){
			getProgress().errlog("送信に失敗しました。"+getClientID()+'\n'+msg);
			setSending(false);//送信中フラグをオフ
			return false;
		}
		return true;
	}

	/**
	 * Clearing the flag wakes both waiters: run's cleanup, which waits on this object, and the
	 * sender thread, which waits on its own monitor.
	 */
	private void setSending(boolean sw){
		sendingstatus=sw;
		if(!sw){
			synchronized(this){notifyAll();}
			if(this.sender!=null)
				synchronized(this.sender){this.sender.notifyAll();}
		}
	}

	/**
	 * <p>外部からの強制通信切断メソッドです。</p>
	 */
	public synchronized void terminate(){
		// Closing the socket makes a blocked read in run throw, which sends run into its cleanup.
		if(socket!=null){
			if(!socket.isClosed()){
				try{socket.close();}
				catch(IOException ioe){
					getProgress().errlog("Shutdown failure : "+getClientID(),ioe);
				}
			}
		}
	}

	/**
	 * <p>外部からの強制通信切断メソッドです。</p>
	 */
	public synchronized void terminate(String message){
		// Writes directly on the caller's thread and skips the queue, so the message goes out
		// before the socket is closed.
		sendAndWait(message);
		terminate();
	}

	/**
	 * Holds outgoing messages in a Vector that is drained by a dedicated thread named after the
	 * client ID.
	 */
	private class MessageSender implements Runnable{
		private SocketProcessorImpl parent;
		private Vector messages;
		private Thread thisThread;
		MessageSender(SocketProcessorImpl sd){
			this.parent=sd;
			this.messages=new Vector();
			this.thisThread=new Thread(this,"sender-"+this.parent.getClientID());
			this.thisThread.start();
		}
		private boolean terminate=false;
		public boolean isTerminated(){return this.terminate;}

		private boolean send(String s){
			// terminateが途中でnullにしても、取り出した列を使い続ける。
			Vector messages=this.messages;
			if(messages==null) return false;
			// 溢れるメッセージは列に入れずに断る。
			if(messages.size()>=this.parent.getMessagesBufferSize()){
				System.out.println("バッファに溜めて置けるメッセージ数の最大値を超えました。");
				return false;
			}
			messages.add(s);
			this.parent.setSending(true);//送信中フラグをオン
			synchronized(this){
				this.notify();
			}
			return true;
		}

		void terminate(){
			// Setting the queue to null makes later send calls return false and stops the drain
			// loop in run.
			this.messages=null;
			this.terminate=true;
			synchronized(this){
				this.notify();
			}
		}

		public void run(){
			//溜まったメッセージをFIFO順に送信するループです。
			Vector messages;
			while(!this.terminate){
				while((messages=this.messages)!=null && messages.size()>0){
					// A failed write closes the parent socket, which also ends the parent's read
					// loop.
					if(!this.parent.sendAndWait((String)messages.remove(0))){
						terminateParent();
						return;
					}
				}
				// Reached only after the queue is empty or null, so no output is pending any more.
				this.parent.setSending(false);//送信中フラグをオフ

				if(this.terminate)break;
				synchronized(this){
					// 空の確認と待機を同じロックの中で行い、その間に届いたメッセージの通知を取りこぼさない。
					try{if(this.messages!=null && this.messages.isEmpty())this.wait();}
					catch(Exception e){
						getProgress().errlog("送信用スレッドの休止に失敗しました。", e);
						terminateParent();
						break;
					}
				}
			}
			return;
		}
		private void terminateParent(){
			this.terminate=true;
			this.parent.terminate();
		}
	}

}
