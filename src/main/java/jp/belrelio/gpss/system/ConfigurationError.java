/*
 * Checked exception whose message explains why loading the settings file failed.
 */
package jp.belrelio.gpss.system;

/**
 * 設定の誤り
 */
public class ConfigurationError extends Exception{
   public ConfigurationError(String message){
      super(message);
   }
}
