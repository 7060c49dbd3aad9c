/*
 * Reactor-style connection handler whose run drains readable data from the channel into a reusable
 * 4096-byte buffer and splits it at zero bytes. Message bytes build up in a ByteBufferList of
 * 4096-byte chunks. Each completed message is copied into one ByteBuffer, queued in commands, and
 * handed to a CommandProcessor on the server's thread pool. Tasks take the oldest message under
 * executeLock, routing the first one to onInitialize and the rest to onCommand. terminate runs its
 * teardown once, removing the client from the application and security controller and giving it to
 * the server's closed-client list; closing the channel is left to closeConnection.
 */
package jp.belrelio.gpss.system;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>SocketProcessorのReactorパターン実装の実体</p>
 */
final class SocketProcessorImplReactor
	extends SocketProcessorBase implements Runnable
{

	private SocketChannel channel;
	private SelectionKey key;
	private Charset codec;
	private ByteBuffer buffer;
	private ByteBufferList messageBuffer;

	private static final int BUFFER_SIZE = 4096;
	private static final int BUFFER_POOL_SIZE = 16;

	private MainReactor server;

	public SocketProcessorImplReactor(
			MainReactor server,
			SocketChannel channel, SelectionKey key, 
			String encoding, int buffersize)
		throws IOException
	{
		super(server, encoding, buffersize,
				channel.socket().getInetAddress().getHostAddress());

		this.server = server;
		this.channel = channel;
		this.key = key;

		codec = server.getCodec();

		buffer = ByteBuffer.allocate(BUFFER_SIZE);
		messageBuffer = new ByteBufferList(BUFFER_SIZE);

		// Starting the idle clock at construction lets a client that never sends anything time out
		// once a timeout is set.
		recordActive();

	}

	private Object executeLock = new Object();
	/** 受信順に並んだ未処理のメッセージ */
	private LinkedList commands = new LinkedList();

	/**
	 * Zero disables the idle check; onInitialize sets it from the application after the connection
	 * is accepted.
	 */
	private long timeout = 0;
	private long lastAct = System.currentTimeMillis();

	void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	boolean isInactive() {
		if(timeout == 0) {
			return false;
		}

		if(System.currentTimeMillis() > timeout + lastAct) {
			return true;
		}
		return false;
	}

	void recordActive() {
		lastAct = System.currentTimeMillis();
	}

	void terminateIfInactive() {
		if(isInactive() && !terminator) {
			// The timeout notice is sent before teardown.
			terminate("Connection timeout..");
		}
	}

	/**
	 * 終了判定
	 */
	private boolean terminator = false;
	public boolean isTerminated() {
		return terminator;
	}

	/**
	 * Selectorからのメッセージ取得
	 */
	public void run() {

		int length = -1;
		byte b = 0;

		buffer.clear();

		try {
			// A registered channel is non-blocking, so read returns 0 once no more data is
			// available and -1 at end of stream. Both end the loop, and length keeps that last
			// value for the end-of-stream check below.
			while (!terminator && (length = channel.read(buffer)) > 0) {

				recordActive();

				// Flip so the bytes just read can be scanned from the start.
				buffer.flip();
				while(buffer.hasRemaining()) {
					b = buffer.get();
					if(b != 0) {
						messageBuffer.put(b);
					}
					else {
						//メッセージ読み込み完了
						try {
							// The CommandProcessor constructor copies messageBuffer into a single
							// ByteBuffer, which is why clearing it right afterwards is needed and
							// leaves the queued copy intact.
							server.getThreadPool().execute(
									new CommandProcessor(
									this,
									messageBuffer
									));
						}
						catch(InterruptedException ignore) {}
	
						messageBuffer.clear();
					}
				}
				buffer.clear();
			}
		}
		catch (ClosedChannelException e) {
			// Every read failure is logged and ends the connection unless it is already
			// terminating.
			getProgress().errlog (
					"ソケットは既にクローズされています。:"+getClientID(), e);
			if(!terminator) {
				terminate();
			}
			return;
		}
		catch(IOException ioe) {
			getProgress().errlog (
					"入力エラーが発生しました。:"+getClientID(), ioe);
			if(!terminator) {
				terminate();
			}
			return;
		}
		catch(Exception e) {
			getProgress().errlog (
					"エラーが発生しました。:"+getClientID(), e);
			if(!terminator) {
				terminate();
			}
			return;
		}

		//ストリーム終端に達した場合、受信済みのメッセージを処理してから切断する
		if(length < 0 && !terminator) {
			// At end of stream, read interest is dropped and a null marker is queued behind
			// pending messages; the task that takes it terminates the client.
			key.interestOps(0);
			try {
				server.getThreadPool().execute(new CommandProcessor(this, null));
			}
			catch(InterruptedException ignore) {}
		}
	}

	private void onInitialize(String message) {
		if(terminator) { return; }

		// Called from CommandProcessor.run, which already holds executeLock; Java monitors are
		// reentrant, so this nested lock does not block.
		synchronized(executeLock) {
			try {
				doInitialCommand(message);

				if(getApplication() == null) {
					terminate();
					return;
				}

				if(!getApplication().checkConnection(this)) {
					//正常にデプロイされたソケットレットでも
					//接続を受け入れない場合が有り得る
					//たとえば最大接続数制限の場合や
					//ip制限等の場合
					terminate();
					return;
				}

				terminator = false;

				// Only the idle timeout is set here; the socket's own read timeout is left
				// unchanged.
				setTimeout(getApplication().getTimeout());
			}
			catch(Throwable e) {
				getProgress().errlog(
						"クライアント初期化中に例外が発生しました。"+getClientID(), e);
				terminate();
			}
		}
	}

	private void onCommand(String message)
	{
		if(terminator) { return; }

		synchronized(executeLock) {
			try {
				if(!getApplication().doCommand(this, message)) {
					//接続解除要求ならば接続破棄
					if(!terminator) {
						terminate();
					}
				}
			}
			catch(Throwable e) {
				// The failing message text is logged before the exception; the connection stays
				// open.
				getProgress().errlog (message);
				getProgress().errlog (
						"コマンド処理中に例外が発生しました。"+getClientID(), e);
			}
		}
	}

	public boolean send(String message) {
		if(terminator) { return false; }

		if(channel == null) {
			getProgress().errlog("ライタを喪失しました。"+getClientID());
			if(!terminator) {
				terminate();
			}
			return false;
		}

		// Encodes with the processor's current encoding, adding a zero byte as the message
		// delimiter.
		ByteBuffer buffer = Charset.forName(getEncoding()).encode(message+"\0");

		try {
			//非ブロッキングのチャンネルは一度に一部しか書き込まないことがある
			while(buffer.hasRemaining()) {
				channel.write(buffer);
			}
			return true;
		}
		catch(Exception e) {
			// A failed write ends the connection as well as returning false.
			getProgress().errlog(
					"送信に失敗しました。"+getClientID()+"\n"+
					message, e);
			if(!terminator) {
				terminate();
			}
			return false;
		}
	}

	/**
	 * 接続破棄
	 * 内部で用いられる他に各ソケットレットも使用可能
	 */
	public void terminate() {
		// The check and set happen under one lock, so only the first caller runs the teardown and
		// later calls return at once.
		synchronized (this) {
			if (terminator) {
				return;
			}
			terminator = true;
		}

		server.getSecurityController().exit(this);

		try {
			if(getApplication() != null) {
				getApplication().preRemoveClient(this);
				getApplication().removeClient(this);
				
				//SystemCommandSockletにも通達
				notifyToSystemCommandSocklet();
			}
		}
		catch(Throwable e) {
			getProgress().errlog(
					"終了処理中に例外が発生しました。"+getClientID(), e);
		}

		// The channel is still open at this point; closeConnection closes it. The wakeup makes a
		// blocked select call return.
		server.addClosedClient(this);

		key.selector().wakeup();
	}
	public void terminate(String message) {
		send(message);
		terminate();
	}

	public void closeConnection() {

		// A close failure is logged, and the channel is cleared either way, so a later send
		// reports the lost writer.
		if(channel != null) {
			try {
				channel.close();
			}
			catch(IOException e) {
				getProgress().errlog(
						"チャンネル終了処理中に例外が発生しました。"+getClientID(), e);
			}
		}
		channel = null;
	}

	private class CommandProcessor implements Runnable {

		private SocketProcessorImplReactor client;

		CommandProcessor(SocketProcessorImplReactor client,
				ByteBufferList command)
		{
			// A null command stays null as the end-of-stream marker; otherwise a contiguous copy
			// of the chunks is queued.
			synchronized(commands) { commands.add(command == null ? null : command.toByteBuffer()); }
			this.client = client;
		}

		/**
		 * 各タスクは最も古い未処理のメッセージを処理するので、メッセージは受信順に実行される。
		 */
		public void run() {
			synchronized(executeLock) {
				ByteBuffer command;
				synchronized(commands) { command = (ByteBuffer)commands.removeFirst(); }

				// After termination the oldest entry is still removed but discarded, keeping queue
				// entries and tasks matched.
				if(client.isTerminated()) {
					return;
				}
				if(command == null) {
					client.terminate();
					return;
				}

				String com = Charset.forName(getEncoding()).decode(command).toString();

				if(client.getApplication() != null) {
					client.onCommand(com);
				}
				else {
					client.onInitialize(com);
				}
			}
		}
	}

	/**
	 * Grows a message in fixed-size chunks, so a long message never has to be copied into a larger
	 * buffer.
	 */
	private class ByteBufferList {
		private ArrayList list = new ArrayList();
		private ByteBuffer current;
		private int bufferLength;


		public ByteBufferList(int length) {
			bufferLength = length;
			current = null;
		}

		public void put(byte b) {

			// A new chunk is started when none exists or the current one is full; example: with
			// 4096-byte chunks, 5000 bytes fill one chunk and put 904 in a second.
			if(current == null || current.position() == current.limit()) {
				current = ByteBuffer.allocate(bufferLength);
				list.add(current);
			}
			current.put(b);
		}

		public void put(ByteBuffer bb) {
			while(bb.hasRemaining()) {
				put(bb.get());
			}
		}

		/**
		 * Allocates chunk count times chunk size, flips and copies each chunk, then flips the
		 * result; for 5000 bytes that gives capacity 8192 and limit 5000. Chunks are flipped in
		 * place, which is why run calls clear right after submitting.
		 */
		public ByteBuffer toByteBuffer() {
			ByteBuffer buf = ByteBuffer.allocate(bufferLength * list.size());

			Iterator itr = list.iterator();
			while(itr.hasNext()) {
				ByteBuffer tmpBuf = (ByteBuffer)itr.next();
				tmpBuf.flip();
				buf.put(tmpBuf);
			}

			buf.flip();
			return buf;
		}

		public void clear() {
			// Drops all chunks; the next put starts a new one.
			list.clear();
			current = null;
		}
	}
}
