/*
 * Loads the server's XML settings file into one mutable object that the rest of the system
 * queries. loadConfig clears the collected state, then a Commons Digester parse walks the XML and
 * calls this object's public add and set methods for each matched element. Each socklet element
 * becomes a SockletDeployInfo that is handed to addApplication. Missing or malformed values fall
 * back to defaults, with a console notice. loadConfig must run before the list getters and
 * getCrossDomainPolicy, because those lists are only created there.
 */
package jp.belrelio.gpss.system;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import jp.alrivia.socklet.util.security.AccessController;
import jp.alrivia.socklet.util.security.ClientChecker;
import jp.alrivia.socklet.util.security.IPAddressChecker;
import jp.alrivia.socklet.util.security.LimitedConnectionChecker;
import jp.alrivia.socklet.util.security.LimitedConnectionPerHostChecker;
import jp.belrelio.gpss.SockletDeployInfo;
import jp.belrelio.gpss.util.Finder;
import jp.belrelio.gpss.util.FinderElement;

import org.apache.commons.digester.Digester;
import org.xml.sax.SAXException;

/**
 * Each instance is tied to one settings file, and loadConfig may be called again to reread it.
 */
public class Configuration{

   /** 既定のポート番号 */
   public final static int DEFAULT_PORT=9090;
   /** 既定の文字エンコーディング */
   public final static String DEFAULT_ENCODING="UTF-8";   // 通信用エンコーディングのデフォルト 

   /** GPSSシステムホームディレクトリ */
   private static File gpsshome=new File(System.getProperty("gpss.home",System.getProperty("user.dir")));

   /** コンストラクタ */
   public Configuration(File configFile){
      // Only the file is stored; nothing is read until loadConfig.
      this.configFile=configFile;
   }

   /** デプロイ情報リスト */
   private ArrayList applications;
   /** スクリプト実行環境リスト */
   private ArrayList scriptsinfo;
   /** スクリプトAPI向け初期パラメータリスト */
   private Hashtable scriptparams=new Hashtable();

   /** 設定定義XMLファイル */
   private File configFile;

   /** 
    * XMLファイルに定義されたSocketPackageServerの動作設定を取得する<br>
    * XMLに記述された情報を取得(外部からの設定情報の利用)
    */

   /** 待ち受けポート */
   private int port;
   public int getPort(){
      return port;
   }
   private void setPort(int value){
      port=value;
   }

   /** エンコーディング */
   private String encoding;
   public String getEncoding(){
      return encoding;
   }
   private void setEncoding(String value){
      encoding=value;
   }

   /** タイムアウト（接続を維持する時間） */
   private int timeout;
   public int getTimeout(){
      return timeout;
   }
   private void setTimeout(int value){
      timeout=value;
   }

   /** 標準待機Sockletの利用 */
   private boolean useDefault;
   public boolean isUsingDefault(){
      return useDefault;
   }
   /** 標準待機Sockletの定義 */
   private boolean setdefault;
   public boolean isDefaultSet(){
      return setdefault;
   }

   /** Sockletクラスコンテナーディレクトリ */
   private File classpath;
   public File getClasspath(){
      return classpath;
   }
   private void setClasspath(File value){
      classpath=value;
   }

   /** 実行クラス */
   private Class executable;
   public Class getExecutable(){
      return executable;
   }

   /** アクセス制御機能 */
   private AccessController securityController;
   public AccessController getSecurityController(){
      return securityController;
   }

   /** FLASHposlicy機能設定 */
   private class AllowDomain{
      private String domain;
      private String ports;
      /**
       * A missing domain becomes "*". Missing ports take the server port at policy time: the
       * entry is read before the system element's own attributes set the port.
       */
      public AllowDomain(String domain, String ports){
         if(domain!=null)
            this.domain=domain;
         else
            this.domain="*";
         this.ports=ports;
      }
      public String getDomain(){
         return domain;
      }
      public String getPorts(){
         if(ports!=null)
            return ports;
         else
            return Integer.toString(getPort());
      }
   }
   /** FLASHposlicy機能設定 XML */
   public String getCrossDomainPolicy(){
      // The policy is built by plain string concatenation. With no allow-access-from entries, a
      // single wildcard entry for the server port is emitted; for port 9090 that gives
      // <cross-domain-policy><allow-access-from domain="*" to-ports="9090"
      // /></cross-domain-policy>.
      String result="<cross-domain-policy>";
      if(allowDomains.size()>0){
         Iterator it=allowDomains.iterator();
         while(it.hasNext()){
            AllowDomain allowDomain=(AllowDomain)it.next();
            // Entries appear in the order their elements occurred in the XML.
            result +="<allow-access-from domain=\""+allowDomain.getDomain()+"\" to-ports=\""+allowDomain.getPorts()+"\" />";
         }
      }else{
         result +="<allow-access-from domain=\"*\" to-ports=\""+getPort()+"\" />";
      }
      result +="</cross-domain-policy>";
      return result;
   }
   /** FLASHposlicy機能設定 */
   private ArrayList allowDomains;

   /** 
    * スレッドが寿命になるまで保持できるメッセージ数(メッセージバッファーサイズ)
    */
   private int buffermax; // メッセージバッファーの最大数
   public int getMessagesBufferSize(){
      return buffermax;
   }
   private void setMessagesBufferSize(int value){
      buffermax=value;
   }

   /** 
    * システム内蔵命令ソケット
    */

   /**
    * システム内蔵命令を実行するSockletの情報
    */
   private SockletDeployInfo syscomInfo=new SockletDeployInfo("SystemCommandSocklet");
   public SockletDeployInfo getSyscomInfo(){
      return syscomInfo;
   }

   /** 
    * ロギング
    */

   /** log4j設定 */
   private Properties logprops=new Properties();
   public Properties getLogProperties(){
      return logprops;
   }
   /** ロガー設定 */
   private ArrayList  loggers=new ArrayList();
   public List getLoggerNames(){
      return loggers;
   }
   /**
    * True only after a system logger element has been processed; each loadConfig resets it to
    * false.
    */
   private boolean setsyslog;
   public boolean isSysLogSet(){
      return setsyslog;
   }

   /**
    * 定義ファイルの読み込み
    */
   public void loadConfig() throws ConfigurationError{
      /* 読み込み前に各属性を初期化する */
      applications=new ArrayList();
      // The collections filled during parsing are replaced here, so a second loadConfig call does
      // not append to the previous run's entries; scriptparams and executable are left as they
      // were.
      scriptsinfo=new ArrayList();
      setdefault=false;
      setsyslog=false;
      securityController=new AccessController();
      allowDomains=new ArrayList();
      syscomInfo=new SockletDeployInfo("SystemCommandSocklet");
      logprops=new Properties();
      loggers=new ArrayList();

      try{
         /* 定義ファイルを読み込む */
         Digester digester=createDigester();
         // Digester calls back into this object while it parses, so the settings are filled in as
         // a side effect of this call.
         digester.parse(configFile);
      }catch(IOException e){
         // I/O failures and malformed XML both surface as ConfigurationError with the original
         // exception text appended; only the I/O case names the file's absolute path.
         throw new ConfigurationError("初期設定ファイル("+configFile.getAbsolutePath()+")読込時に例外が発生しました。\r\n"+e.toString());
      }catch(SAXException e){
         throw new ConfigurationError("XMLが不正です。\r\n"+e.toString());
      }
   }

   /**
    * 既定システム全体の設定
    */
   public void setSystemInfomation(String port,
                                   String encoding,
                                   String buffersize,
                                   String timeout,
                                   String usedef,
                                   String classpath,
                                   String exec){
      // Digester passes the system element's raw attribute strings, any of which may be null. Each
      // value is checked and replaced by a default when unusable.
      int setport=0;
      int bmax=0;
      int tout=0;
      try{
         setport=Integer.parseInt(port);
      }catch(Exception e){
      }
      // A missing or non-numeric port leaves setport at 0 and lands here, as does a negative one;
      // port="abc" and port="-1" both give 9090.
      if(setport<=0){
         System.out.println("Port:"+port+" は設定できません。");
         setport=DEFAULT_PORT;
         System.out.println("デフォルトのポート番号("+DEFAULT_PORT+")を使用します。");
      }
      if(encoding==null||encoding.length()==0){
         System.out.println("エンコーディングが指定されていません。");
         System.out.println("デフォルトのエンコーディングを使用します。");
         encoding=DEFAULT_ENCODING;
      }
      // An empty classpath uses gpsshome/classes, and a relative one such as lib becomes
      // gpsshome/lib through getAbsolutePath.
      if(classpath==null||classpath.length()==0){
         setClasspath(new File(gpsshome,"classes"));
         System.out.println("Sockletクラス配置ディレクトリが指定されていません。");
         System.out.println("デフォルトのクラスパスを使用します。");
         System.out.println("classpath:"+getClasspath().getAbsolutePath());
      }else{
         setClasspath(getAbsolutePath(classpath));
      }
      // The executable class is chosen only while it is still null, so a class set by an earlier
      // load is kept. A class name that cannot be loaded falls back to Main instead of failing.
      if(executable==null){
         try{
            if(exec==null||exec.length()==0){
               System.out.println("Executableクラスが指定されていません。");
               System.out.println("デフォルトのMainクラスを使用します。");
               System.out.println("executable: jp.belrelio.gpss.system.Main");
               executable=jp.belrelio.gpss.system.Main.class;
            }else{
               System.out.println("executable: "+exec);
               executable=Class.forName(exec);
            }
         }catch(ClassNotFoundException e){
            System.out.println("Executableクラスが見つかりません。");
            System.out.println("デフォルトのMainクラスを使用します。");
            System.out.println("executable: jp.belrelio.gpss.system.Main");
            executable=jp.belrelio.gpss.system.Main.class;
         }
      }
      // Any parse failure gives a buffer size of 30, including a missing attribute, because
      // parseInt(null) throws.
      try{
         bmax=Integer.parseInt(buffersize);
      }catch(Throwable e){
         bmax=30;
      }
      // An unparseable or missing timeout becomes 0.
      try{
         tout=Integer.parseInt(timeout);
      }catch(Throwable e){
         tout=0;
      }
      
      // Only the value invalidate, in any letter case, turns the default socklet off; a missing
      // attribute or any other text leaves it on.
      if(usedef==null || !usedef.equalsIgnoreCase("invalidate"))
         useDefault=true;
      else
         useDefault=false;

      setPort(setport);
      setEncoding(encoding);
      setMessagesBufferSize(bmax);
      setTimeout(tout);
   }

   /**
    * システムコマンドSocketの設定
    */
   public void addAllowSystemCommand(String addr){
      // Each command element's allow address is added to the built-in command socklet's info under
      // the key allow.
      syscomInfo.addInitParam("allow",addr);
   }

   /**
    * log4j設定
    */
   public void addLogProperty(String key,String value){
      // Keys are given without the log4j. prefix; for example, key rootLogger is stored as
      // log4j.rootLogger.
      logprops.setProperty("log4j."+key,value);
      // Keys of the form logger.NAME register NAME as a logger. For logger.chat, the length of 11
      // passes the > 8 test, the first six characters equal logger, and substring(7) yields chat.
      // A one-character name such as logger.a has length 8 and is not recorded.
      if(key.length()>8 && "logger".equals(key.substring(0,6)))
         loggers.add(key.substring(7));
   }
   /**
    * Soklet用ロガー設定
    */
   public void addLogger(String name,String mode,String file,String encoding,String layoutPattern){
      // Each logger gets its own appender named after it. For example, name chat with mode INFO
      // yields log4j.logger.chat=INFO,chatAppender, with the appender keys under
      // log4j.appender.chatAppender.
      String appender=name+"Appender";
      String appenderKey="log4j.appender."+appender;
      loggers.add(name);
      logprops.setProperty("log4j.logger."+name,mode+","+appender);
      // The date pattern '.'yyyy-MM-dd makes the appender roll the file daily, giving the old file
      // a dot and its date as a suffix.
      logprops.setProperty(appenderKey,"org.apache.log4j.DailyRollingFileAppender");
      // A relative log path is resolved against the GPSS home directory, so the stored path is
      // always absolute.
      logprops.setProperty(appenderKey+".File" ,getAbsolutePath(file).getAbsolutePath());
      logprops.setProperty(appenderKey+".DatePattern" ,"'.'yyyy-MM-dd");
      // encoding and layoutPattern must be non-null, because Properties is a Hashtable and throws
      // NullPointerException for null values.
      logprops.setProperty(appenderKey+".Encoding",encoding);
      logprops.setProperty(appenderKey+".layout","org.apache.log4j.PatternLayout");
      logprops.setProperty(appenderKey+".layout.ConversionPattern",layoutPattern);
   }
   public void addSystemLogger(String mode,String file,String encoding,String layoutPattern){
      // Marks that a system logger was configured, then registers it like any other logger under
      // the fixed name gpssSystemLogger.
      setsyslog=true;
      addLogger("gpssSystemLogger",mode,file,encoding,layoutPattern);
   }

   /** 相対パスの補正 */
   public static File getAbsolutePath(String path){
      // Absolute paths are returned as given. Relative ones are joined to gpsshome, so
      // logs/app.log becomes gpsshome/logs/app.log.
      File file=new File(path);
      if(!file.isAbsolute()){
         file=new File(gpsshome,path);
      }
      return file;
   }

   /**
    * スクリプトを実行するSocketのクラスを設定します。
    */
   public void setScriptInfomation(String ext,String enc,String dir,String jsclass){
      ScriptInfo sinfo=new ScriptInfo();
      // Only entries that ScriptInfo accepts are kept; rejected ones are dropped without a
      // message.
      if(sinfo.setInfomation(ext,enc,dir,jsclass))
         scriptsinfo.add(sinfo);
   }
   /**
    * スクリプト実行環境情報を取得します。
    *
    * @return スクリプト実行環境情報リスト（List）
    */
   public List getScriptInfomations(){
      // This is the live list, so changes made by callers affect this configuration.
      return scriptsinfo;
   }

   /**
    * 指定の拡張子のスクリプト実行環境を取得します。
    */
   public ScriptInfo getScriptInfomation(String extention){
      // Looks up a script environment by its extension, using a Finder over scriptsinfo.
      SInfoFinder finder=new SInfoFinder(extention);
      return (ScriptInfo)finder.get(scriptsinfo);
   }

   /**
    * スクリプトAPI向け初期化パラメータを追加
    */
   public void setScriptInitParam(String app,String key,String value){
      // Parameters are grouped by application name. The first parameter for a name creates its
      // SockletDeployInfo, and later ones are added to that same object.
      if(!scriptparams.containsKey(app))
         scriptparams.put(app,new SockletDeployInfo(app));
      SockletDeployInfo appinfo=(SockletDeployInfo)scriptparams.get(app);
      appinfo.addInitParam(key,value);
   }

   /**
    * スクリプトAPI向け定義情報を取得
    */
   public SockletDeployInfo getScriptApplicationInfo(String name){
      // An unknown name yields a fresh, empty SockletDeployInfo that is not stored, so the result
      // is never null.
      if(scriptparams.containsKey(name))
         return (SockletDeployInfo)scriptparams.get(name);
      else
         return new SockletDeployInfo(name);
   }
         
   /**
    *  動作セキュリティーの設定
    */
   public void setSystemSecurity(String mode,String param){
      // Modes are compared case-sensitively. Each recognised rule is registered on the shared
      // AccessController in the order the security elements appear.
      if(mode==null)
         System.out.println("mode属性が指定されていません");
      else if(mode.equals("REJECT")){
         System.out.println(mode+":"+param);
         // A missing param prints the mode but registers nothing.
         if(param!=null)
            securityController.regist(new IPAddressChecker(param,ClientChecker.REJECT,ClientChecker.CHAIN));
      }else if(mode.equals("ACCEPT")){
         System.out.println(mode+":"+param);
         if(param!=null)
            securityController.regist(new IPAddressChecker(param,ClientChecker.ACCEPT,ClientChecker.CHAIN));
      }else if(mode.equals("MAX_CONNECTION")){
         System.out.println(mode+":"+param);
         int connection=0;
         if(param!=null){
            try{
               // A non-numeric limit throws before regist, so the rule is skipped without a
               // message; param="ten" registers nothing.
               connection=Integer.parseInt(param);
               securityController.regist(new LimitedConnectionChecker(connection,ClientChecker.CHAIN,ClientChecker.REJECT));
            }catch(Exception e){
            }
         }
      }else if(mode.equals("MAX_CONNECTION_PER_HOST")){
         System.out.println(mode+":"+param);
         int connection=0;
         if(param!=null){
            try{
               connection=Integer.parseInt(param);
               securityController.regist(new LimitedConnectionPerHostChecker(connection,ClientChecker.CHAIN,ClientChecker.REJECT));
            }catch(Exception e){
            }
         }
      }else{
         System.out.println(mode+":"+param+"はサポートされません");
      }
   }
   /**
    * FLASHposlicy機能設定
    */
   public void setAllowAccessFrom(String domain, String toPorts){
      allowDomains.add(new AllowDomain(domain,toPorts));
   }

   /**
    * デプロイ情報の設定
    */
   public void addApplication(SockletDeployInfo app){
      // A socklet with no class or no name is dropped without a message.
      if(app.getClassname()==null||app.getClassname().length()==0)
         return;
      if(app.getName()==null||app.getName().length()==0)
         return;
      // Deploying under the name Default marks the default socklet as defined.
      // SystemCommandSocklet, the name syscomInfo uses, is refused, and so is BySystemServer.
      if(app.getName().equals("Default"))
         setdefault=true;
      else if(app.getName().equals("SystemCommandSocklet")){
         System.out.println("配備名「SystemCommandSocklet」のSockletは配備できません。");
         return;
      }else if(app.getName().equals("BySystemServer")){
         System.out.println("配備名「BySystemServer」のSockletは配備できません。");
         return;
      }
      // A socklet's own logger, named after the socklet, is registered only when a log file is
      // set.
      if(app.getLogFile()!=null)
         addLogger(app.getName(),app.getLogMode(),app.getLogFile(),app.getLogEncoding(),app.getLogPattern());
      applications.add(app);
   }
   /**
    * デプロイ済みの情報リストを取得
    */
   public List getInformations(){
      return applications;
   }
   /**
    * 指定の名前のデプロイ済み情報を取得
    */
   public SockletDeployInfo getInformation(String name){
      // Looks up a deployed socklet by its deploy name.
      DInfoFinder finder=new DInfoFinder(name);
      return (SockletDeployInfo)finder.get(applications);
   }

   /**
    * Digesterを生成
    */
   private Digester createDigester(){
      // With validation off, the XML is not checked against a DTD or schema.
      Digester digester=new Digester();
      digester.setValidating(false);
      // Pushing this object makes it the target of every call rule whose element is not inside a
      // socklet element.
      digester.push(this);

      /* システム本体ポート番号の設定 (フレームワーク) */
      digester.addCallMethod("XMLServer/system","setSystemInfomation",7);
      digester.addCallParam("XMLServer/system", 0, "port");
      digester.addCallParam("XMLServer/system", 1, "encoding");
      digester.addCallParam("XMLServer/system", 2, "buffersize");
      digester.addCallParam("XMLServer/system", 3, "timeout");
      digester.addCallParam("XMLServer/system", 4, "default");
      digester.addCallParam("XMLServer/system", 5, "classpath");
      digester.addCallParam("XMLServer/system", 6, "executable");

      /* システムコマンドソケット */
      /* アクセス許可IPリスト */
      digester.addCallMethod("XMLServer/system/command","addAllowSystemCommand",1);
      digester.addCallParam("XMLServer/system/command", 0, "allow");

      /* システムログ設定 */
      digester.addCallMethod("XMLServer/system/logger","addSystemLogger",4);
      digester.addCallParam("XMLServer/system/logger", 0, "mode");
      digester.addCallParam("XMLServer/system/logger", 1, "file");
      digester.addCallParam("XMLServer/system/logger", 2, "encoding");
      digester.addCallParam("XMLServer/system/logger", 3, "layoutPattern");

      /* log4j設定 (フレームワーク) */
      digester.addCallMethod("XMLServer/log4j/property","addLogProperty",2);
      digester.addCallParam("XMLServer/log4j/property", 0, "key");
      digester.addCallParam("XMLServer/log4j/property", 1, "value");

      /* Socklet用ロガー設定 (フレームワーク)*/
      digester.addCallMethod("XMLServer/log4j/logger","addLogger",5);
      digester.addCallParam("XMLServer/log4j/logger", 0, "name");
      digester.addCallParam("XMLServer/log4j/logger", 1, "mode");
      digester.addCallParam("XMLServer/log4j/logger", 2, "file");
      digester.addCallParam("XMLServer/log4j/logger", 3, "encoding");
      digester.addCallParam("XMLServer/log4j/logger", 4, "layoutPattern");

      /*スクリプト実行Socklet設定 (フレームワーク) */
      digester.addCallMethod("XMLServer/script","setScriptInfomation",4);
      digester.addCallParam("XMLServer/script",0,"extention");
      digester.addCallParam("XMLServer/script",1,"encoding");
      digester.addCallParam("XMLServer/script",2,"dir");
      digester.addCallParam("XMLServer/script",3,"class");

      /*スクリプト実行Socklet設定（InitParam） */
      digester.addCallMethod("XMLServer/script/init-param","setScriptInitParam",3);
      digester.addCallParam("XMLServer/script/init-param",0,"application");
      digester.addCallParam("XMLServer/script/init-param",1,"key");
      digester.addCallParam("XMLServer/script/init-param",2,"value");

      /* Socklet起動設定 (フレームワーク) */
      digester.addObjectCreate("XMLServer/socklet",jp.belrelio.gpss.SockletDeployInfo.class);
      // Digester runs end rules in reverse order of registration. As a result, setInformation,
      // registered next, fills in the name and class before addApplication receives the object and
      // checks them.
      digester.addSetNext("XMLServer/socklet", "addApplication");
      digester.addCallMethod("XMLServer/socklet","setInformation",3);
      digester.addCallParam("XMLServer/socklet", 0, "name");
      digester.addCallParam("XMLServer/socklet", 1, "class");
      digester.addCallParam("XMLServer/socklet", 2, "timeout");

      /* 個別Socklet初期化情報設定 (フレームワーク) */
      digester.addCallMethod("XMLServer/socklet/init-param","addInitParam",2);
      digester.addCallParam("XMLServer/socklet/init-param", 0, "key");
      digester.addCallParam("XMLServer/socklet/init-param", 1, "value");

      /* 個別Socklet用ロガー設定 (フレームワーク)*/
      digester.addCallMethod("XMLServer/socklet/logger","setLoggerInfo",4);
      digester.addCallParam("XMLServer/socklet/logger", 0, "mode");
      digester.addCallParam("XMLServer/socklet/logger", 1, "file");
      digester.addCallParam("XMLServer/socklet/logger", 2, "encoding");
      digester.addCallParam("XMLServer/socklet/logger", 3, "layoutPattern");

      /* 動作セキュリティーの設定 (フレームワーク)*/
      digester.addCallMethod("XMLServer/system/security","setSystemSecurity",2);
      digester.addCallParam("XMLServer/system/security", 0, "mode");
      digester.addCallParam("XMLServer/system/security", 1, "param");

      /* FLASHposlicy機能設定 (フレームワーク)*/
      digester.addCallMethod("XMLServer/system/allow-access-from","setAllowAccessFrom",2);
      digester.addCallParam("XMLServer/system/allow-access-from", 0, "domain");
      digester.addCallParam("XMLServer/system/allow-access-from", 1, "to-ports");

      return digester;
   }

   /**
    * デプロイ済み情報リスト
    */
   private class DInfoFinder extends Finder{
      public DInfoFinder(String name){
         super();
         // Registers one criterion on the inherited group: the deploy name, which is compared with
         // the value from getFindValue below.
         group.add(new DInfoFinderElement(true,name));
      }
      public Object getReturnValue(Object elem){
         // The matching element itself is returned.
         return elem;
      }
      private class DInfoFinderElement extends FinderElement{
         DInfoFinderElement(boolean equal,String name){
            super(equal,name);
         }
         public Object getFindValue(Object elem){
            // Elements of any other type yield null as their find value.
            if(!(elem instanceof SockletDeployInfo))
               return null;
            return ((SockletDeployInfo)elem).getName();
         }
      }
   }

   /**
    * スクリプトSocklet情報リスト
    */
   private class SInfoFinder extends Finder{
      public SInfoFinder(String extention){
         super();
         // Same scheme as DInfoFinder, but keyed on the script extension.
         group.add(new SInfoFinderElement(true,extention));
      }
      public Object getReturnValue(Object elem){
         return elem;
      }
      private class SInfoFinderElement extends FinderElement{
         SInfoFinderElement(boolean equal,String extention){
            super(equal,extention);
         }
         public Object getFindValue(Object elem){
            if(!(elem instanceof ScriptInfo))
               return null;
            return ((ScriptInfo)elem).getExtention();
         }
      }
   }

}
