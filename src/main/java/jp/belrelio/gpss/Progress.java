/*
 * Writes server messages to standard output or standard error. When the configuration reports a
 * system logger, it also writes them to the log4j logger named gpssSystemLogger. log writes only
 * to logger names that the configuration lists. The Configuration is queried on every call, not
 * cached here.
 */
package jp.belrelio.gpss;

import jp.belrelio.gpss.system.Configuration;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * <b>サーバーのログ出力</b>
 *<br>
 *コンソールに出力し、設定ファイルにシステムロガーがあればそちらにも書き込みます。
 */
public class Progress{
	public static final Priority ERROR=Level.ERROR;
	private static final String SYSTEM_LOGGER="gpssSystemLogger";

	private Configuration config;

	public Progress(Configuration config){
		this.config=config;
	}

	public void syslog(String message){
		syslog(message,Level.INFO);
	}
	/**
	 * The message always reaches the console; priority only affects the log4j record.
	 */
	public void syslog(String message,Priority priority){
		System.out.println(message);
		if(config.isSysLogSet()) Logger.getLogger(SYSTEM_LOGGER).log(priority,message);
	}
	public void errlog(String message){
		errlog(message,null);
	}
	public void errlog(String message,Throwable throwable){
		System.err.println(message);
		// The stack trace goes to standard error before the logger call, which gets the same
		// throwable.
		if(throwable!=null) throwable.printStackTrace();
		if(config.isSysLogSet()) Logger.getLogger(SYSTEM_LOGGER).log(ERROR,message,throwable);
	}
	/**
	 * 設定ファイルで定義された名前のロガーにだけ書き込みます。
	 */
	public void log(String loggerName,Object message){
		// An unlisted name is dropped silently and no log4j logger is looked up for it.
		if(config.getLoggerNames().contains(loggerName)) Logger.getLogger(loggerName).info(message);
	}
}
