/*
 * Runs a non-blocking socket server on one thread, with one selector serving the listening channel
 * and every client channel. main checks the config file argument and builds the instance. accept
 * binds the configured port and loops over ready keys. New connections go to
 * createSocketProcessor, which registers the client channel for reads with a
 * SocketProcessorImplNio attached, and readable keys go to readMessage, which splits the incoming
 * bytes at zero bytes. The terminator flag is shared by the loop and shutdown: shutdown sets it
 * and then closes the channel and selector, so the loop stops after its blocked select returns.
 */
package jp.belrelio.gpss.system;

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
import java.util.Iterator;

import jp.belrelio.gpss.Progress;
import jp.belrelio.gpss.Socklet;
import jp.belrelio.gpss.SockletDeployInfo;
import jp.belrelio.gpss.SockletDeployingException;

/**
 * プログラム用メインクラス。
 * (JDK1.4以上実行用)
 *
 *
 * GServerSocketServer プログラム実行クラス。<br>
 */
public class MainNio extends ExecutableBase {

  /**
   * Opened in accept and closed either by accept's finally block or by shutdown, whichever runs
   * first.
   */
  private ServerSocketChannel serverChannel;
  private Selector selector;
  /**
   * プログラムのメインメソッド。
   *
   * @param args コマンドライン引数。
   */
  public static void main(String[] args) {
      // With no argument only the usage text is printed and nothing is started.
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
      // The new instance is not stored; main does nothing after constructing it.
      new MainNio(new Configuration(configfile));
  }

  /**
   * コンストラクタ。
   * @param config 設定情報。
   */
  private MainNio(Configuration config) {
      super(config);
      terminator=false;
  }

  /**
   * ファイナライザ。
   *
   */
  protected void finalize() {
    // Skipped while terminator is set, which shutdown does after destroying every socklet itself.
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
     * Written by shutdown before it closes the channel and selector, read by the accept loop after
     * each select, and cleared again when accept ends.
     */
    private boolean terminator = false;

    /** 受信用バッファ */
    private ByteBuffer buffer = null;
    /**
     * Holds the bytes of the message in progress in readMessage until a zero byte or the end of a
     * read hands them to the client.
     */
    private ByteBuffer tempBuffer = null;
    /** メッセージをバイトバッファから文字バッファに変換するための変換器 */
    private Charset codec = null;

    /**
     * 各クライアントの接続要求を受け付ける。<br>
     * 本メソッドは、SocketServer開始時のみ単一スレッドから呼び出される。<br>
     *   - SocklerServerを終了した場合、MainNioクラスのインスタンスを生成しなおすこと。<br>
     *
     */
    public void accept() {
        System.out.println("Starting server...");

        // Both buffers and the codec are created here, not in the constructor, so readMessage and
        // getCharCoder depend on accept having run first.
        buffer = ByteBuffer.allocateDirect(4096);
        tempBuffer = ByteBuffer.allocateDirect(4096);
        codec = Charset.forName(getEncoding());

        int n;
        ServerSocket serverSocket = null;
        try {
            serverChannel = ServerSocketChannel.open();
            serverSocket = serverChannel.socket();
            selector = Selector.open();
            serverSocket.bind(new InetSocketAddress(getPort()));
            // The channel has to be non-blocking before register, which otherwise throws
            // IllegalBlockingModeException.
            serverChannel.configureBlocking(false);
            serverChannel.register(selector,SelectionKey.OP_ACCEPT);

            while(true) {
                // Blocks until a key is ready, the selector is woken, or it is closed by shutdown.
                n = selector.select();
                if (terminator) break; // すでにソケットが閉じられているため例外のスローを防ぐ。
                // Zero ready keys, for example after a wakeup, just goes back to select.
                if (n==0) continue;

                Iterator it = selector.selectedKeys().iterator();

                while(it.hasNext()) {
                    SelectionKey key = (SelectionKey)it.next();

                    if (key.isAcceptable()) {
                        createSocketProcessor(selector,key);
                    }

                    // The server key carries only OP_ACCEPT and client keys only OP_READ, so at
                    // most one of the two branches runs for a key.
                    if (key.isReadable()) {
                        readMessage(key);
                    }
                    // The selector never removes keys from its selected set itself; without this
                    // the same key would be handled again after the next select.
                    it.remove();
                }
            }
        }
        catch (ClosedSelectorException cse) {
            // すでにソケットが閉じられているため例外のスローを防ぐ。
            getProgress().syslog("Selector closed.");
        }
        catch (Throwable e) {
            // Any other failure, including one escaping readMessage, ends the loop for every
            // client, and the finally block closes the channel and selector.
            e.printStackTrace();
        } finally {
            if (serverChannel!=null) {
                try {
                    serverChannel.close();
                    selector.close();
                }
                catch (Exception e) {
                }
            }
            terminator=false;
        }
    }

    /**
     * クライアントからの受信処理。<br>
     * @param key 本イベントのセレクションキー
     * @throws IOException 入力エラー。
     * @throws InterruptedException 強制停止。
     */
    private void readMessage(SelectionKey key) throws IOException, InterruptedException {
      int length=0;
      byte b=0;
      SocketChannel socketChannel = (SocketChannel) key.channel();
      SocketProcessorImplNio client= (SocketProcessorImplNio) key.attachment();

      // 入力待ち。
      buffer.clear();
      try {
        // The non-blocking read returns 0 when no more data is waiting and -1 at end of stream;
        // length keeps the last value for the check after the loop.
        while ((length = socketChannel.read(buffer)) > 0) {
            buffer.flip();
            while (buffer.hasRemaining()) {
                b = buffer.get();
                // Each zero byte ends a message and is not stored: bytes 'A','B',0,'C' give the
                // client "AB" with true, then "C" with false after this loop.
                if (b!=0) {
                    tempBuffer.put(b);
                }
                else {
                  tempBuffer.flip();
                  client.setMessage(tempBuffer,true);
                  tempBuffer.clear();
                }
            }
            // Bytes after the last zero in this read are handed on with false and the buffer is
            // cleared; the client keeps them undecoded, so a character split between two reads
            // stays whole. When the chunk ends exactly on a zero, no call is made.
            if (b!=0) {
              tempBuffer.flip();
              client.setMessage(tempBuffer,false);
              tempBuffer.clear();
            }
            // Empties the read buffer so the next read fills it from position zero.
            buffer.clear();
        }
      }
      catch (ClosedChannelException e) {
          // ここに来るのはおかしいのだが、とりあえず。
          getProgress().errlog("ソケットは既にクローズされています。:" + client.getClientID());
      }
      catch (IOException ioe) {
          // 接続のリセット等。このクライアントだけを終了する。
          getProgress().errlog("入力エラーが発生しました。:" + client.getClientID());
          // Only this branch forces -1; a ClosedChannelException, which the earlier branch catches
          // first, leaves length as it was, so that client is not terminated here.
          length=-1;
      }
      // Negative length is end of stream or a failed read, so the client is terminated.
      if (length<0) {
        client.terminate();
      }
    }

    /**
     * クライアント通信オブジェクトの作成メソッド。<br>
     * @param selector Selectorクラスのインスタンス
     * @param key セレクションキー
     */
    private void createSocketProcessor(Selector selector, SelectionKey key) {

      SocketProcessorImplNio client = null;
      try {
        ServerSocketChannel server = (ServerSocketChannel)key.channel();
        SocketChannel channel = server.accept();
        // A non-blocking accept returns null when the pending connection has gone.
        if (channel==null) return;
        Socket socket = channel.socket();
        getProgress().syslog("Create Client... "+socket.getInetAddress().getHostAddress());

        // 個別クライアントプロセスの生成。
        client = new SocketProcessorImplNio(this,channel,getEncoding(),getMessagesBufferSize());
        if (channel!=null) {
            // The client channel is made non-blocking for the selector, and the
            // SocketProcessorImplNio becomes the key's attachment that readMessage reads back.
            channel.configureBlocking(false);
            channel.register(selector,SelectionKey.OP_READ,client);
        }
        getProgress().syslog("Create Client... "+socket.getInetAddress().getHostAddress());

        // 初期タイムアウト値の設定。
        socket.setSoTimeout(getInitialTimeout());
        socket.setSoTimeout(10);

        getProgress().syslog("Welcome " + client.getIPAddress()+"! (ID:"+client.getClientID()+")");
      }
      catch (InterruptedIOException e) {
          // ここに来るのはおかしい。既に接続が完了しているため。
          getProgress().errlog("タイムアウト設定に失敗しました。:"+client.getClientID(),e);
      }
      catch (IOException e) {
          // An IOException from accept, configureBlocking or register is printed and only this
          // connection is abandoned; the accept loop keeps running.
          e.printStackTrace();
      }
    }

    /**
     * サーバーシャットダウンメソッド。<br>
     * $COMMAND$でコールされる。<br>
     * @param sys このメソッドの呼び出し元となるインスタンス。
     */
    void shutdown(SystemCommandSocklet sys) {

        // Each command method returns at once when checkSystemCommandSocklet rejects the caller.
        if (!checkSystemCommandSocklet(sys)) return;

        getProgress().syslog("Shutdown server...");
        Iterator it = getSocklets();
        while (it.hasNext()) {
            Socklet app = (Socklet)it.next();
            // Each socklet disconnects its clients before it is destroyed.
            app.disconnectAllClients("Good by...");
            app.destroy();
        }
        // Set before the selector is closed, so the accept loop breaks on its check after select
        // instead of touching the closed selector.
        terminator=true;
        try {
            serverChannel.close();
            selector.close();

        } catch (IOException ioe) {
            // If either close fails, the method returns here while terminator stays set.
            getProgress().syslog("Shutdown Failed!");
            return;
        }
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

        // The flag is set before shutdown, which checks the caller again.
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
        // Null when no socklet has this name; that case takes the non-script branch.
        Socklet socklet= getSocklet(name);

        SockletDeployInfo info = null;
        String scriptExt=null;
        File scriptFile=null;
        SockletLoader loader=null;
        // For a script socklet the deploy info is rebuilt from its script file, the script
        // encoding and the script class; info stays null when the extension has no ScriptInfo or
        // the file no longer exists.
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
            // Script socklets are redeployed through scriptLoader; all others pass a null loader.
            loader=scriptLoader;

        }
        else {
            info= getSockletInformation(name);
        }

        // This check comes before terminateSocklet, so a failed lookup leaves the running socklet
        // untouched.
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
            // The extension and script file read from the old instance are set on the new one.
            if (socklet instanceof ScriptSocklet) {
                ((ScriptSocklet)socklet).setExtention(scriptExt);
                ((ScriptSocklet)socklet).setScriptFile(scriptFile);
            }
        } catch (SockletDeployingException e) {
            // terminateSocklet has already been called for the old socklet by the time this
            // failure is reported.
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
            // On ConfigurationError the method returns before reloadSystemCommandInfo, so command
            // info is refreshed only after a successful load.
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
     * 文字コーダーを返す。<br>
     * @return バイトバッファから文字バッファに変換するためのコーダー。
     */
    public Charset getCharCoder() {
        // Null until accept has run.
        return codec;
    }
}
