/*
 * Runs a single-threaded NIO select loop that accepts TCP connections and passes each ready key to
 * the Runnable attached to it. The class also offers administrative operations (shutdown, restart,
 * socklet redeploy, config reload), each gated by checkSystemCommandSocklet. accept() must run
 * first, because it creates the codec, thread pool, closedClients list, server channel and
 * selector that the other methods use. shutdown() sets the shared terminator flag and wakes the
 * selector so the loop sees the flag. Clients queued by addClosedClient are closed on the loop
 * thread after each pass, while a SleeperSweeper thread asks each client attachment to terminate
 * if inactive.
 */
package jp.belrelio.gpss.system;

import EDU.oswego.cs.dl.util.concurrent.BoundedBuffer;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;

import jp.belrelio.gpss.Progress;
import jp.belrelio.gpss.Socklet;
import jp.belrelio.gpss.SockletDeployInfo;
import jp.belrelio.gpss.SockletDeployingException;

public class MainReactor extends ExecutableBase
{

	/**
	 * コンストラクタ
	 */
	public MainReactor(Configuration config)
	{
		super(config);
		this.terminator = false;
	}

	/**
	 * ファイナライザ
	 */
	protected void finalize()
	{
		// A true terminator means shutdown() has already run its destroy pass over the socklets
		// and the loop has not yet reset the flag, so they are not destroyed again here.
		if(terminator)
		{
			return;
		}
		// ソケットレットを解放する
		Iterator itr = getSocklets();
		while(itr.hasNext())
		{
			Socklet app = (Socklet)itr.next();
			app.destroy();
		}
	}

	private boolean terminator = false;
	private Charset codec = null;

	Charset getCodec()
	{
		return codec;
	}

	private PooledExecutor threadPool;

	PooledExecutor getThreadPool()
	{
		return threadPool;
	}

	private ServerSocketChannel serverChannel;

	private Selector selector;

	/**
	 * ソケットの監視を開始する。
	 */
	public void accept()
	{
		System.out.println("Starting server...");
		int n = 0;
		SleeperSweeper sweeper = null;
		ServerSocket serverSocket = null;

		// An unknown or illegal encoding name throws here, before the try, so no cleanup in the
		// finally block runs.
		codec = Charset.forName(this.getEncoding()) ;

		threadPool = makeThreadPool();

		try
		{
			try
			{
				// Created inside accept, so addClosedClient or closeClientChannels before this
				// point would synchronize on null.
				closedClients = new ArrayList();

				//サーバーソケットの生成
				serverChannel = ServerSocketChannel.open();
				serverSocket = serverChannel.socket();
				selector = Selector.open();

				serverSocket.bind(new InetSocketAddress(getPort()));
				// The channel must be non-blocking before register(), which rejects blocking
				// channels; the attached AcceptHandler is what dispatch runs when a connection is
				// ready.
				serverChannel.configureBlocking(false);
				SelectionKey acceptKey = serverChannel.register(selector, SelectionKey.OP_ACCEPT);
				acceptKey.attach(new AcceptHandler(acceptKey, this));

				sweeper = new SleeperSweeper(selector);
				new Thread(sweeper,"Sweeper").start();
			}
			catch(IOException ioe)
			{
				// The return still passes through the finally block, which closes whatever was
				// opened and shuts down the pool.
				this.getProgress().errlog("サーバーソケットの生成に失敗しました", ioe);
				return;
			}
			// 処理ループ
			for(;;)
			{
				try
				{
					if(terminator)
					{
						// シャットダウン処理の開始
						break;
					}
					// Returns 0 after the 10-second timeout or after shutdown() calls wakeup;
					// either way the flag is checked again at the top of the loop.
					n = selector.select(10*1000);
					if (n == 0)
					{
						// Nothing happened
						// タイムアウトの処理こない？いつ来るん？
						;
					}
					else
					{
						// Get set of ready objects
						Set readyKeys = selector.selectedKeys();
						Iterator it = readyKeys.iterator();
						// Walk through set
						while (!terminator && it.hasNext())
						{
							SelectionKey key = (SelectionKey)it.next();
							// Remove current entry
							it.remove();
							dispatch(key);
						}
					}
					// Clients queued during dispatch are closed on this thread, after their keys
					// have been handled.
					closeClientChannels();
				}
				catch(ClosedSelectorException cse)
				{
					getProgress().errlog("セレクターはクローズされています", cse);
					break;
				}
				catch(IOException ioe)
				{
					getProgress().errlog("入出力エラーが発生しました。", ioe);
					break;
				}
				catch(RuntimeException error)
				{
					// ClosedSelectorException is also a RuntimeException but is caught above and
					// ends the loop; any other runtime error is logged and the loop keeps serving.
					getProgress().errlog("ランタイムエラーが発生しました。", error);
				}
				catch(Throwable error)
				{
					getProgress().errlog("例外が発生しました", error);
					break;
				}
			}
		}
		finally
		{
			// Shutdown
			// Clearn Up
			closeClientChannels();
			// Close errors are ignored so that the sweeper and the pool are still stopped.
			try
			{
				if (serverChannel != null)
				{
					serverChannel.close();
				}
				if(selector != null)
				{
					selector.close();
				}
			}
			catch (Exception e)
			{
			}
			if(sweeper != null)
			{
				sweeper.terminate();
			}
			if(threadPool != null)
			{
				threadPool.shutdownNow();
			}
			getProgress().syslog("Shutdown successfully!");
			// Resetting lets a later shutdown() pass its guard and lets accept() be called again
			// on this instance.
			terminator = false;
		}
	}

	/**
	 * キーに添付されたHandlerを呼び出す。
	 */
	private void dispatch(SelectionKey key)
	{
		// The attachment is an AcceptHandler for the server key or the client object attached on
		// accept, so both must be Runnable; handlers run on the loop thread and their exceptions
		// are logged per key.
		Runnable handler = (Runnable)key.attachment();
		if (handler != null)
		{
			try
			{
				handler.run();
			}
			catch(Exception e)
			{
				getProgress().errlog("Exception:", e);
			}
		}
	}

	/**
	 * スレッドプールを生成する
	 */
	private PooledExecutor makeThreadPool()
	{
		// At most 30 threads and 100 queued tasks; 5 threads are started at once and kept as a
		// minimum, and extra idle threads end after 300000 ms (5 minutes). When the queue is full
		// and all threads are busy, waitWhenBlocked makes the submitter wait.
		PooledExecutor pool =
			new PooledExecutor(new BoundedBuffer(100), 30);
		pool.setMinimumPoolSize(5);
		pool.setKeepAliveTime(1000 * 60 * 5);
		pool.waitWhenBlocked();
		pool.createThreads(5);
		return pool;
	}

	/**
	 * クローズ待ちのソケットクライアントのリスト
	 */
	private ArrayList closedClients;

	void addClosedClient(SocketProcessorImplReactor client)
	{
		// Closing is deferred to the loop thread; the list's own monitor guards it against the
		// concurrent drain in closeClientChannels.
		synchronized(closedClients)
		{
			closedClients.add(client);
		}
	}

	/**
	 * クライアントを閉じる
	 */
	private void closeClientChannels()
	{
		synchronized(closedClients)
		{
			// Drains in queue order, holding the lock so that no add interleaves.
			while(closedClients.size() > 0)
			{
				SocketProcessorImplReactor client = (SocketProcessorImplReactor)closedClients.remove(0);
				client.closeConnection();
			}
		}
	}

	void shutdown(SystemCommandSocklet sys)
	{
		// Ignored while a shutdown is already pending or when sys fails the check.
		if(terminator || !checkSystemCommandSocklet(sys))
		{
			return;
		}
		getProgress().syslog("Shutdown server...");
		Iterator itr = getSocklets();
		while(itr.hasNext())
		{
			Socklet app = (Socklet)itr.next();
			app.disconnectAllClients("Good by...");
			app.destroy();
		}
		// Socklets are disconnected and destroyed before the flag is set; wakeup makes a blocked
		// select return at once instead of after up to 10 seconds.
		terminator = true;
		selector.wakeup();
	}

	/**
	 * サーバの再起動
	 */
	void restart(SystemCommandSocklet sys)
	{
		if(!checkSystemCommandSocklet(sys))
		{
			return;
		}
		// The check is repeated inside shutdown, which does the actual stopping.
		setRestartAfterShutdown();
		shutdown(sys);
	}

	/**
	 * 個別ソケットレットの再起動
	 * スクリプトソケットレットの場合、ソースファイルは再読み込みされる。
	 * サーバーファイルの設定の変更が必要な場合には
	 * {@link #reloadConfig(SystemCommandSocklet)}を呼び出すのがよい。
	 */
	boolean restartSocklet(SystemCommandSocklet sys, String sockletName)
	{
		if(!checkSystemCommandSocklet(sys))
		{
			return false;
		}
		// 再実行
		this.getProgress().syslog("Restart socklet \"" + sockletName + "\"");

		// 旧Socklet
		Socklet socklet = getSocklet(sockletName);

		SockletDeployInfo info = null;
		String scriptExt = null;
		File scriptFile = null;
		SockletLoader loader = null;

		//スクリプトソケットレットの場合
		//
		if(socklet != null && socklet instanceof ScriptSocklet)
		{
			scriptExt = ((ScriptSocklet)socklet).getExtention();
			scriptFile = ((ScriptSocklet)socklet).getScriptFile();

			ScriptInfo scrinfo = getScriptInfomation(scriptExt);

			// If the script type, the file or the file on disk is missing, info stays null and the
			// method returns false before the old socklet is touched.
			if(scrinfo != null && scriptFile != null && scriptFile.exists())
			{
				info = getScriptSockletInformation(sockletName);
				info.addInitParam("source", scriptFile.getAbsolutePath());
				info.addInitParam("sourceEncoding", scrinfo.getEncoding());
				info.setClassname(scrinfo.getJSClass().getName());
			}
			loader = scriptLoader;
		}
		else
		{
			info = getSockletInformation(sockletName);
		}
		// 配備情報がない場合
		if(info == null)
		{
			getProgress().syslog("Socket \"" + sockletName + "\"'s infomation is not found.", Progress.ERROR);
			return false;
		}
		// 旧Socketを削除する
		terminateSocklet(socklet, "Good by...");
		// 復元する
		this.getProgress().syslog("Socklet\"" + info.getName() + "\"(" + info.getClassname() +")を配備します。");
		try
		{
			socklet = deployNewSocklet(info, "BySystemServer", loader);
			// The extension and file are copied onto the new instance so that a later restart can
			// find them again.
			if(socklet instanceof ScriptSocklet)
			{
				((ScriptSocklet)socklet).setExtention(scriptExt);
				((ScriptSocklet)socklet).setScriptFile(scriptFile);
			}
		}
		catch (SockletDeployingException e)
		{
			this.getProgress().errlog("Socklet" + "の配備に失敗しました。", e);
			return false;
		}
		return true;
	}

	/**
	 * サーバーの設定の再読込をする
	 */
	boolean reloadConfig(SystemCommandSocklet sys)
	{
		if(!checkSystemCommandSocklet(sys))
		{
			return false;
		}
		System.out.println("Reload config...");
		try
		{
			// On failure the system command information is not reloaded.
			loadConfig();
		}
		catch(ConfigurationError e)
		{
			getProgress().errlog("初期設定ファイルの再読込に失敗しました。", e);
			return false;
		}
		// システムコマンドの情報を読み直す
		reloadSystemCommandInfo();
		System.out.println("Reload config successfully!");
		return true;
	}

	private class AcceptHandler implements Runnable
	{
		SelectionKey key;
		MainReactor main;
		public AcceptHandler(SelectionKey key, MainReactor main)
		{
			this.key  = key;
			this.main = main;
		}

		/**
		 * Runs on the loop thread when the server key is acceptable.
		 */
		public void run()
		{
			SocketProcessorImplReactor client = null;
			try
			{
				ServerSocketChannel server = (ServerSocketChannel)key.channel();
				SocketChannel channel = server.accept();
				// A non-blocking accept returns null when no connection is pending.
				if(channel != null)
				{
					Socket socket = channel.socket();
					getProgress().syslog("Create Client... " + socket.getInetAddress().getHostAddress());
					channel.configureBlocking(false);
					// The client key is registered for reads and given the client as its
					// attachment, so dispatch runs the client when data arrives.
					SelectionKey clientKey = channel.register(key.selector(), SelectionKey.OP_READ);
					client = new SocketProcessorImplReactor(main, channel, clientKey, getEncoding(), getMessagesBufferSize());
					clientKey.attach(client);
					client.setTimeout(getInitialTimeout());
					// A rejected client has already been registered and attached, so it is
					// terminated rather than just dropped.
					if(getSecurityController().enter(client))
					{
						MainReactor.this.getProgress().syslog("Welcome " + client.getIPAddress() + "! (ID:" + client.getClientID()+")");
					}
					else
					{
						MainReactor.this.getProgress().syslog("Connection Rejected... " + client.getIPAddress());
						client.terminate();
					}
				}
			}
			catch (InterruptedIOException e)
			{
				// InterruptedIOException is an IOException, so it must be caught first; client is
				// still null if the failure came before it was built.
				MainReactor.this.getProgress().errlog("タイムアウト設定に失敗しました。:" + (client != null ? client.getClientID() : null), e);
			}
			catch (IOException e)
			{
				MainReactor.this.getProgress().errlog("接続時に例外が発生しました。:" + (client != null ? client.getClientID() : null), e);
			}
			catch (Exception e)
			{
				MainReactor.this.getProgress().errlog("接続時に例外が発生しました。:" + (client != null ? client.getClientID() : null), e);
			}
		}
	}

	/**
	 * Its terminator is separate from the outer one; terminate() needs the monitor that run()
	 * holds, so it waits until the sweeper reaches a wait, which releases it.
	 */
	private final class SleeperSweeper implements Runnable
	{
		Selector selector;
		boolean terminator;

		public SleeperSweeper(Selector selector)
		{
			this.selector = selector;
			terminator = false;
		}

		public synchronized void terminate()
		{
			terminator = true;
			this.notify();
		}

		public synchronized void run()
		{
			// このループは、強制的に打ち切られるまで、つまりメインの
			// select ループが終わるまで続く
			while(!terminator)
			{
				Object[] keyArray;
				try
				{
					// 全 SelectionKeys を取得する nb スレッドセーフにするために一旦,複製する。
					ArrayList selectorKeys = new ArrayList(selector.keys());
					keyArray = selectorKeys.toArray();
				}
				catch(ClosedSelectorException cse)
				{
					break;
				}
				catch(ConcurrentModificationException e)
				{
					try
					{
						this.wait(10*1000);
					}
					catch(Throwable error)
					{
						getProgress().errlog("SweeperError create list", e);
					}
					continue;
				}
				for(int i = 0; i < keyArray.length; i++)
				{
					try
					{
						SelectionKey key = (SelectionKey)keyArray[i];
						Object obj = key.attachment();
						if(obj == null)
						{
							// A null attachment is only logged; instanceof is false for null, and
							// the server key's AcceptHandler is skipped the same way.
							getProgress().errlog("SweeperError key has no attachment");
						}
						if(obj instanceof SocketProcessorImplReactor)
						{
							SocketProcessorImplReactor client = (SocketProcessorImplReactor)obj;
							client.terminateIfInactive();
						}
					}
					catch(Throwable e)
					{
						getProgress().errlog("SweeperError sweep clients", e);
					}
					Thread.yield();
				}
				keyArray = null;
				try
				{
					// Sleeps 10 seconds per sweep or until terminate() notifies; interruptions are
					// ignored.
					this.wait(10*1000);
				}
				catch(Throwable e)
				{
					;
				}
			}
		}
	}
}
