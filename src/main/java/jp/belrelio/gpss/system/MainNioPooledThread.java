/*
 * Runs the non-blocking socket server on one selector thread, while client processing uses a
 * util.concurrent thread pool. accept creates the read buffer, codec and pool, starts a
 * SleeperSweeper thread on the same selector, binds the port and loops: each accepted connection
 * gets a SocketProcessorImplNioPooledThread attached to its read key, and each readable key passes
 * its bytes to that object. getSelector, getCodec and getPool expose these to the package.
 * shutdown sets terminator, closes the channel and selector and stops the pool, while the sweeper
 * runs until accept's finally block stops it, every ten seconds asking each registered client to
 * end itself if inactive.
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
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import jp.belrelio.gpss.Progress;
import jp.belrelio.gpss.Socklet;
import jp.belrelio.gpss.SockletDeployInfo;
import jp.belrelio.gpss.SockletDeployingException;

/**
 * プログラム用メインクラス。
 * JDK1.4のNew I/Oとutil.concurrentのスレッド・プールを使用して動作します。
 */
public class MainNioPooledThread extends ExecutableBase {

  private ServerSocketChannel serverChannel;
  private Selector selector;
  /**
   * プログラムのメインメソッド。
   *
   * @param args コマンドライン引数。
   */
  public static void main(String[] args) {
      // With no argument only the usage text is printed and the server is not started.
      if (args.length==0) {
        System.out.println("Usage : ");
        System.out.println("  java jp.belrelio.gpss.system.Main config.xml");
        System.out.println("    config.xml - 初期設定ファイル");
        return;
      }
      File configfile = new File(args[0]);
      if (!configfile.exists()) {
        System.out.println("初期設定ファイルが見つかりません。");
        System.out.println("File : " + configfile.getAbsolutePath());
        return;
      }
      // The instance is not kept; main ends after constructing it.
      new MainNioPooledThread(new Configuration(configfile));
  }

  /**
   * コンストラクタ。
   * @param config 設定情報。
   */
  private MainNioPooledThread(Configuration config) {
      super(config);
      terminator=false;
  }

  /**
   * ファイナライザ。
   *
   */
  protected void finalize() {
    // Skipped while terminator is set, since shutdown has already destroyed every socklet.
    if (terminator) {
        return;
    }
    Iterator it = getSocklets();
    while (it.hasNext()) {
        Socklet app = (Socklet)it.next();
        app.destroy();
    }
  }

  /**
   * Null until accept has opened the selector.
   */
  Selector getSelector() {
      return selector;
  }

  /** サーバー終了フラグ */
  private boolean terminator = false;

  /** 受信用バッファ */
  private ByteBuffer buffer = null;
  /** １回の入力によるデータバッファサイズ */
  private static final int BUFFER_SIZE =4096;
  /** メッセージをバイトバッファから文字バッファに変換するための変換器 */
  private Charset codec = null;

  /**
   * Null until accept has run.
   */
  Charset getCodec() {
      return codec;
  }

  /** 送受信を行う処理クラスインスタンス用のスレッドプール */
  private PooledExecutor pool;

  /**
   * Created by accept and stopped by shutdown.
   */
  PooledExecutor getPool() {
      return pool;
  }
    /**
     * 各クライアントの接続要求を受け付ける。<br>
     * 本メソッドは、SocketServer開始時のみ単一スレッドから呼び出される。<br>
     *   - SocklerServerを終了した場合、MainNioPooledThreadクラスのインスタンスを生成しなおすこと。<br>
     *
     */
    public void accept() {
        System.out.println("Starting server...");
        int n=0;
        SleeperSweeper sweeper=null;
        ServerSocket serverSocket = null;

        // 作業用の変数生成
        buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        codec = Charset.forName(getEncoding());
        // The pool is built before any socket is opened, so it already exists when the first
        // client is accepted.
        pool = makeThreadPool();

        try {
            serverChannel = ServerSocketChannel.open();
            serverSocket = serverChannel.socket();
            selector = Selector.open();
            sweeper =new SleeperSweeper(selector);
            // The sweeper shares this selector and runs on its own thread, started before the port
            // is bound.
            new Thread(sweeper,"Sweeper").start();
            serverSocket.bind(new InetSocketAddress(getPort()));
            // Must be non-blocking before register, which otherwise throws
            // IllegalBlockingModeException.
            serverChannel.configureBlocking(false);
            serverChannel.register(selector,SelectionKey.OP_ACCEPT);

            while(true) {
                // This inner try catches only RuntimeException, including ClosedSelectorException,
                // so a failure while handling one key does not end the server; an IOException from
                // select still leaves the loop.
                try {
                    n = selector.select();
                    if (terminator) {
                        break; // 終了。
                    }
                    else if (n==0) {
                        // Zero ready keys, as after a wakeup, just leads back to select.
                        continue;
                    }

                    Iterator it = selector.selectedKeys().iterator();

                    while(it.hasNext()) {
                        SelectionKey key = (SelectionKey)it.next();

                        if (key.isAcceptable()) {
                            createSocketProcessor(key);
                        }

                        // The server key carries only OP_ACCEPT and client keys only OP_READ, so
                        // only one branch runs for a key.
                        if (key.isReadable()) {
                            readMessage(key);
                        }
                        // Selected keys stay in the selected set until removed; without this each
                        // key would be handled again on the next pass.
                        it.remove();
                    }
                }
                catch (RuntimeException e){
                    // A selector closed by shutdown throws here; end instead of retrying it.
                    if (terminator) break;
                    // The exception is printed and the loop selects again; if it came before
                    // it.remove, that key is still in the selected set and is handled again.
                    e.printStackTrace();
                }
            }
        }
        catch (ClosedSelectorException cse) {
            // すでにソケットが閉じられているため例外のスローを防ぐ。
            getProgress().syslog("Selector closed.");
        }
        catch (ClosedChannelException cse) {
            // すでにソケットが閉じられているため例外のスローを防ぐ。
            getProgress().syslog("Channel closed.");
        }
        catch (IOException ioe) {
            // Reached by an IOException from select or from opening, binding or registering the
            // server channel; ClosedChannelException, a subtype, is caught just above.
            getProgress().errlog("入出力エラーが発生しました。",ioe);
        }
        catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                // The sweeper is stopped first, then the channel and selector are closed; any
                // exception during this cleanup is ignored.
                sweeper.terminate();
                if (serverChannel!=null) {
                    serverChannel.close();
                }
                if (selector!=null) {
                    selector.close();
                }
            }
            catch (Exception e) {
            }
            // The flag is cleared once accept has ended, whether through shutdown or an error.
            terminator=false;
        }
    }

    private PooledExecutor makeThreadPool() {
        PooledExecutor pool;
        // The queue holds up to 10 tasks and the pool grows to at most 100 threads; beyond the
        // minimum of 5, new threads start only once the queue is full.
        pool = new PooledExecutor(new BoundedBuffer(10),100);
        pool.setMinimumPoolSize(5);
        // Threads above the minimum end after 1000 * 60 * 5 = 300000 ms, five minutes, without
        // work.
        pool.setKeepAliveTime(1000 * 60 * 5);
        // With 10 tasks queued and 100 threads busy, the thread calling execute waits instead of
        // the task being dropped.
        pool.waitWhenBlocked();
        // Five threads are started at once so early clients do not wait for thread creation.
        pool.createThreads( 5 );
        return pool;
    }

    /**
     * クライアントからの受信処理。<br>
     * @param key 本イベントのセレクションキー
     */
    private void readMessage(SelectionKey key) {
      int length=-1;
      byte b=0;
      SocketChannel socketChannel = (SocketChannel) key.channel();
      SocketProcessorImplNioPooledThread client =
          (SocketProcessorImplNioPooledThread) key.attachment();

      // 入力待ち。
      buffer.clear();
      try {
        while ((length = socketChannel.read(buffer)) > 0) {
            buffer.flip();
            // The shared buffer is cleared and refilled as soon as setMessage returns, so its
            // bytes are valid only during that call; unlike MainNio, chunks are passed whole
            // without splitting at zero bytes.
            client.setMessage(buffer);
            buffer.clear();
        }
      }
      catch (ClosedChannelException e) {
          // ここに来るのはおかしいのだが、とりあえず以下のメッセージを記録する。
          getProgress().errlog("ソケットは既にクローズされています。:" + client.getClientID());
      }
      catch (IOException ioe) {
          // After a successful read, length still holds that read's positive count here, so the
          // client is not terminated by this call.
          getProgress().errlog("入力エラーが発生しました。:" + client.getClientID());
      }
      // Negative means end of stream, or a first read that threw. Messages already received are
      // handled before the client is terminated.
      if (length<0) {
        client.terminateAfterCommands(key);
      }
    }

    /**
     * クライアント通信オブジェクトの作成メソッド。<br>
     * @param key セレクションキー
     */
    private void createSocketProcessor(SelectionKey key) {

      SocketProcessorImplNioPooledThread client = null;
      try {
        ServerSocketChannel server = (ServerSocketChannel)key.channel();
        SocketChannel channel = server.accept();
        // A non-blocking accept returns null when the pending connection has gone.
        if (channel==null) return;
        Socket socket = channel.socket();
        getProgress().syslog("Create Client... "+socket.getInetAddress().getHostAddress());

        // 個別クライアントプロセスの生成。
        client = new SocketProcessorImplNioPooledThread(this,channel,getEncoding(),getMessagesBufferSize());
        if (channel!=null) {
            channel.configureBlocking(false);
            // key.selector() is the same selector as the field, and the client object becomes the
            // attachment that readMessage and the sweeper read back.
            channel.register(key.selector(),SelectionKey.OP_READ,client);
        }
        getProgress().syslog("Create Client... "+socket.getInetAddress().getHostAddress());

        // 初期タイムアウト値の設定。
        socket.setSoTimeout(getInitialTimeout());
        client.setTimeout(getInitialTimeout());

        getProgress().syslog("Welcome " + client.getIPAddress()+"! (ID:"+client.getClientID()+")");
      }
      catch (InterruptedIOException e) {
          // ここに来るのはおかしい。既に接続が完了しているため。
          getProgress().errlog("タイムアウト設定に失敗しました。:"+client.getClientID(),e);
      }
      catch (IOException e) {
          // Only this connection is abandoned; the accept loop continues.
          e.printStackTrace();
      }
    }

    /**
     * サーバーシャットダウンメソッド。<br>
     * $COMMAND$でコールされる。<br>
     * @param sys このメソッドの呼び出し元となるインスタンス。
     */
    void shutdown(SystemCommandSocklet sys) {

        // Returns at once when checkSystemCommandSocklet rejects the caller.
        if (!checkSystemCommandSocklet(sys)) return;

        getProgress().syslog("Shutdown server...");
        Iterator it = getSocklets();
        while (it.hasNext()) {
            Socklet app = (Socklet)it.next();
            // Clients are disconnected before each socklet is destroyed.
            app.disconnectAllClients("Good by...");
            app.destroy();
        }
        // Once terminator is set, a restart may replace these fields with the next server's, so
        // this server's own are taken first.
        ServerSocketChannel serverChannel=this.serverChannel;
        Selector selector=this.selector;
        PooledExecutor pool=this.pool;
        terminator=true;
        try {
            serverChannel.close();
            // The wakeup makes a select blocked in accept return, so the loop sees terminator and
            // breaks.
            selector.wakeup();
            selector.close();

        } catch (IOException ioe) {
            getProgress().syslog("Shutdown Failed!");
            return;
        }
        // Reached only when both closes succeed; after a failed close the method has returned and
        // the pool keeps running.
        pool.shutdownNow();
        getProgress().syslog("Shutdown successfully!");
    }


    /**
     * サーバー再起動メソッド。<br>
     * $COMMAND$でコールされる。<br>
     * shutdownメソッドと同じ処理を行う。
     * 但し、restartAfterShutdownフラグが参照されるため、GPSSライブラリを
     * ラップしたバッチファイル等を用意しておけば自動でサーバーの再起動がされる。<br>
     *
     * @param sys このメソッドの呼び出し元となるインスタンス。
     */
    void restart(SystemCommandSocklet sys) {
        // システムコマンドソケットチェック
        if (!checkSystemCommandSocklet(sys)) return;

        // The flag is set before shutdown, which checks the caller a second time.
        setRestartAfterShutdown();
        // シャットダウン
        shutdown(sys);
    }

    /**
     * Sockletの再起動メソッド。<br>
     * @param sys このメソッドの呼び出し元となるインスタンス。
     * @param name 再起動するSocklet名
     * @return 成功時は true, 失敗時は false
     */
    boolean restartSocklet(SystemCommandSocklet sys, String name) {
        if (!checkSystemCommandSocklet(sys)) return false;

        getProgress().syslog("Restart socklet \""+name+"\"");
        // A missing name gives null, which goes through the non-script branch.
        Socklet socklet= getSocklet(name);

        SockletDeployInfo info = null;
        String scriptExt=null;
        File scriptFile=null;
        SockletLoader loader=null;
        // A script socklet's deploy info is rebuilt from its script file, encoding and class; info
        // stays null when no ScriptInfo matches the extension or the file is gone, and the method
        // then fails.
        if (socklet!=null && socklet instanceof ScriptSocklet) {
            // スクリプトソケットなら
            scriptExt= ((ScriptSocklet)socklet).getExtention();
            scriptFile= ((ScriptSocklet)socklet).getScriptFile();
            ScriptInfo scrinfo= getScriptInfomation(scriptExt);
            if (scrinfo!=null &&scriptFile!=null && scriptFile.exists()) {
                info=getScriptSockletInformation(name);
                info.addInitParam("source",scriptFile.getAbsolutePath());
                info.addInitParam("sourceEncoding",scrinfo.getEncoding());
                info.setClassname(scrinfo.getJSClass().getName());
            }
            // Only script socklets use scriptLoader; others are deployed with a null loader.
            loader=scriptLoader;

        }
        else {
            info= getSockletInformation(name);
        }

        // Nothing has been terminated yet, so a failed lookup leaves the current socklet running.
        if (info==null) {
            getProgress().syslog("Socket \""+name+"\"'s infomation is not found.",Progress.ERROR);
            return false;
        }

        // 終了処理
        terminateSocklet(socklet,"Good by...");

        // 配備
        getProgress().syslog("Socklet\"" + info.getName() +"\"("+info.getClassname()+")を配備します。");
        try {
            // 配備エントリの登録とSockletオブジェクトの生成。
            socklet=deployNewSocklet(info,"BySystemServer",loader);
            // The new script socklet gets the extension and script file read from the old
            // instance.
            if (socklet instanceof ScriptSocklet) {
                ((ScriptSocklet)socklet).setExtention(scriptExt);
                ((ScriptSocklet)socklet).setScriptFile(scriptFile);
            }
        } catch (SockletDeployingException e) {
            // The old socklet was already passed to terminateSocklet before this failure.
            getProgress().errlog("Sockletの配備に失敗しました。",e);
            return false;
        }

        return true;
    }



    /**
     * 初期設定リロードメソッド。<br>
     * $COMMAND$でコールされる。<br>
     * @param sys このメソッドの呼び出し元となるインスタンス。
     * @return 成功時は true, 失敗時は false
     */
    boolean reloadConfig(SystemCommandSocklet sys) {

        if (!checkSystemCommandSocklet(sys)) return false;

        System.out.println("Reload config...");
        try {
            // A ConfigurationError returns false before reloadSystemCommandInfo runs.
            loadConfig();
        }
        catch (ConfigurationError e) {
            getProgress().errlog("初期設定ファイルの再読込に失敗しました。",e);
            return false;
        }
        reloadSystemCommandInfo();
        System.out.println("Reload config successfully!");
        return true;
    }

    /**
     * スリーパー・スイーパー。<br>
     * 一定間隔で全クライアントを調べ、非アクティブなものを終了させる。
     */
    final class SleeperSweeper implements Runnable {
        /**
         * The server's own selector, whose keys are scanned on each pass.
         */
        Selector selector;
        /**
         * Separate from the outer server flag and set only by terminate.
         */
        boolean terminator;

        public SleeperSweeper(Selector selector) {
            this.selector=selector;
            this.terminator=false;
        }

        /**
         * run holds this monitor except while it waits, so terminate gets in only during the wait,
         * and notify ends that wait at once instead of after ten seconds.
         */
        public synchronized void terminate() {
            terminator=true;
            notify();
        }

        public synchronized void run() {
            Object[] keyArray;
            while (!terminator) {
                try {
                    // Scans a copy of the key set so clients can register or be cancelled while
                    // the keys are checked.
                    keyArray = selector.keys().toArray();
                    Thread.yield();
                } 
                catch (ClosedSelectorException cse){
                    // Once the selector is closed the sweeper ends on its own.
                    break;
                }
                catch (ConcurrentModificationException cme){
                    // A client registered during the copy; the next pass copies again.
                    continue;
                }
                for( int i = 0; i < keyArray.length; i++ ) {
                    try {
                        SelectionKey key = (SelectionKey)keyArray[i];
                        SocketProcessorImplNioPooledThread p =
                            (SocketProcessorImplNioPooledThread)key.attachment();
                        // The server key has no attachment, so p is null for it; that exception
                        // and any failure of one client are swallowed by the catch below, and the
                        // remaining keys are still checked.
                        p.terminateIfInactive();
                    }
                    catch (Throwable t) {}


                } // for
                // Drops the copy so cancelled keys are not held until the next pass.
                keyArray = null;

                try {
                    // Waits 1000 * 10 = 10000 ms while releasing the monitor; an earlier notify
                    // from terminate ends the loop on its next check.
                    wait( 1000 * 10 ); // ten seconds;
                }
                catch (Throwable t){}
            } // while
        }
    }
}
