/*
 * Splits bytes handed over by a selector into zero-terminated messages and runs each one on a pool
 * thread, decoding it with the server's charset. setMessage collects bytes and, for each finished
 * message, queues the buffer in commands and submits a CommandProcessor. Each task takes the
 * oldest queued message while holding executeLock, so messages are handled one at a time in
 * arrival order. The first message goes to onInitialize, which binds an application and sets the
 * idle timeout; later ones go to onCommand. terminateAfterCommands queues a null marker so
 * messages already received finish before terminate closes the channel.
 */
package jp.belrelio.gpss.system;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.LinkedList;

final class SocketProcessorImplNioPooledThread
	extends SocketProcessorBase implements Runnable
{

	private SocketChannel channel;
	private Charset codec;
	private ByteBuffer messageBuffer;

	/**
	 * Starting capacity of messageBuffer, and its capacity again after each completed message; a
	 * longer message doubles it as needed.
	 */
	private static final int BUFFER_SIZE = 4096;

	private MainNioPooledThread server;

	public SocketProcessorImplNioPooledThread(
			MainNioPooledThread server,
			SocketChannel channel, String encoding, int buffersize)
		throws IOException
	{
		super(server, encoding, buffersize,
				channel.socket().getInetAddress().getHostAddress());

		this.server = server;
		this.channel = channel;

		codec = server.getCodec();
		messageBuffer = ByteBuffer.allocate(BUFFER_SIZE);

	}

	private Object executeLock = new Object();
	/** 受信順に並んだ未処理のメッセージ */
	private LinkedList commands = new LinkedList();

	/**
	 * Zero disables the idle check; onInitialize sets it to the application's timeout once the
	 * connection is accepted.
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

		// Example: timeout 30000 and lastAct 1000 make the connection inactive once the clock
		// passes 31000 ms.
		if(System.currentTimeMillis() > timeout + lastAct) {
			return true;
		}
		return false;
	}

	private void recordActive() {
		lastAct = System.currentTimeMillis();
	}

	void terminateIfInactive() {
		// The terminated check keeps an already closed connection from being torn down a second
		// time.
		if(isInactive() && !isTerminated()) {
			terminate();
		}
	}

	/**
	 * 終了判定
	 */
	private boolean terminated = false;
	public boolean isTerminated() {
		return terminated;
	}

	/**
	 * Selectorからのメッセージ取得および実行スレッドの起動
	 * @param buffer ByteBuffer
	 */
	void setMessage(ByteBuffer buffer) {

		// Any arriving data resets the idle clock, even when it does not complete a message.
		recordActive();

		byte b = 0;
		while(buffer.hasRemaining()) {
			b = buffer.get();
			// A zero byte ends a message and is not stored in it.
			if(b != 0) {
				if(!messageBuffer.hasRemaining()) {
					//長いメッセージはバッファを広げて受け取る
					messageBuffer.flip();
					// Example: a full 4096-byte buffer is flipped and copied into a new 8192-byte
					// one, leaving position at 4096 so the next put continues after the copied
					// bytes.
					messageBuffer = ByteBuffer.allocate(messageBuffer.capacity() * 2).put(messageBuffer);
				}
				messageBuffer.put(b);
			}
			else {
				//メッセージ読み込み完了
				messageBuffer.flip();
				// The flipped buffer now belongs to the queued task; a fresh one is allocated
				// below so later bytes cannot overwrite it.
				try {
					server.getPool().execute(new CommandProcessor(this,
							messageBuffer));
				}
				catch(InterruptedException ignore) {}

				messageBuffer = ByteBuffer.allocate(BUFFER_SIZE);
			}
		}
	}

	/**
	 * ストリーム終端。受信済みのメッセージを処理してから切断する。
	 */
	void terminateAfterCommands(SelectionKey key) {
		if(terminated) {
			return;
		}
		// Clearing the interest set stops further read readiness for this key; the null marker
		// queued next sits behind pending messages, and the task that takes it calls terminate.
		key.interestOps(0);
		try {
			server.getPool().execute(new CommandProcessor(this, null));
		}
		catch(InterruptedException ignore) {}
	}

	/**
	 * Does nothing; incoming data reaches this object through setMessage.
	 */
	public void run() {

		//Selectorからのメッセージ取得はsetMessageで行う

	}

	/**
	 * doInitialCommand is expected to select the application; a missing application or a refused
	 * checkConnection ends the connection, otherwise both the socket read timeout and the idle
	 * timeout are set from the application.
	 */
	private void onInitialize(String message) {
		try {
			//接続テスト続行
			getProgress().log("debuglogger",
				new StringBuffer("connection:").append(message).append(
				" [").append(getClientID()).append("]").toString());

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

			terminated = false;

			channel.socket().
				setSoTimeout(getApplication().getTimeout());

			setTimeout(getApplication().getTimeout());
		}

		catch(SocketException ioe) {
			getProgress().errlog(ioe.getMessage()+":"+getClientID());
			//ソケットに異常が発生した場合

			//接続破棄
			terminate();
		}
		catch(Throwable e) {
			getProgress().errlog(
					"例外が発生しました。"+getClientID(), e);
			terminate();
		}
	}

	private void onCommand(String message)
	{
		try {
			// A false result from doCommand is a disconnect request; an exception is only logged
			// and the connection stays open.
			if(!getApplication().doCommand(this, message)) {
				//接続解除要求ならば接続破棄
				terminate();
			}
		}
		catch(Throwable e) {
			getProgress().errlog(
					"例外が発生しました。"+getClientID(), e);
		}
	}

	/**
	 * Returns false when the channel is already gone or a write fails; the appended zero byte
	 * gives the peer the same delimiter used for incoming messages.
	 */
	public boolean send(String message) {
		if(channel == null) {
			getProgress().errlog("ライタを喪失しました。"+getClientID());
			return false;
		}
		try {
			ByteBuffer out = codec.encode(message+"\0");
			//非ブロッキングのチャンネルは一度に一部しか書き込まないことがある
			while(out.hasRemaining()) {
				channel.write(out);
			}
			return true;
		}
		catch(IOException e) {
			getProgress().errlog("送信に失敗しました。"+getClientID()+"\n"+
					message, e);
			return false;
		}
	}

	/**
	 * 接続破棄
	 * 内部で用いられる他に各ソケットレットも使用可能
	 */
	public synchronized void terminate() {

		// Set first so that queued CommandProcessor tasks see the flag and drop their messages.
		terminated = true;
		getProgress().log("debuglogger",
				new StringBuffer("disconnect [").append(
				getClientID()).append("]").toString());
		try {
			if(getApplication() != null) {
				getApplication().preRemoveClient(this);
				getApplication().removeClient(this);
				notifyToSystemCommandSocklet();
			}
		}
		catch(Throwable e) {
			getProgress().errlog(
					"終了処理中に例外が発生しました。"+getClientID(), e);
			e.printStackTrace();
		}
		try {
			if(channel != null) {
				channel.close();
				// Waking the selector lets a blocked select call return after this channel is
				// closed.
				server.getSelector().wakeup();
			}
		}
		catch(IOException e) {
			getProgress().errlog(
					"チャンネル終了処理中に例外が発生しました。"+getClientID(), e);
		}
		// With the channel cleared, a later send logs the lost writer and returns false.
		channel = null;
	}
	public synchronized void terminate(String message) {
		// The message is written before the channel is closed.
		send(message);
		terminate();
	}

	/**
	 * One task is created per queued entry, so tasks and entries in commands stay equal in number.
	 */
	private class CommandProcessor implements Runnable {

		private SocketProcessorImplNioPooledThread client;

		CommandProcessor(SocketProcessorImplNioPooledThread client,
				ByteBuffer command)
		{
			// Enqueueing in the constructor, on the thread that creates the task, makes queue
			// order follow the order in which messages were received.
			synchronized(commands) { commands.add(command); }
			this.client = client;
		}

		/**
		 * 各タスクは最も古い未処理のメッセージを処理するので、メッセージは受信順に実行される。
		 */
		public void run() {
			synchronized(executeLock) {
				ByteBuffer command;
				synchronized(commands) { command = (ByteBuffer)commands.removeFirst(); }

				// The entry is removed before this check, so after termination each task still
				// consumes one entry and discards it.
				if(client.isTerminated()) {
					return;
				}
				if(command == null) {
					client.terminate();
					return;
				}

				String com = codec.decode(command).toString();

				// A null application means the first message has not been processed yet.
				if(client.getApplication() != null) {
					client.onCommand(com);
				}
				else {
					client.onInitialize(com);
				}
			}
		}
	}
}
