/*
 * Minimal socklet with no setup or disconnect handling. Each new client is sent +OK and accepted,
 * and every command line received is handed unchanged to sendToAllClients.
 */
package jp.belrelio.gpss.system;

import jp.belrelio.gpss.GeneralSocklet;
import jp.belrelio.gpss.SocketProcessor;

public class DefaultSocklet extends GeneralSocklet{
   public DefaultSocklet(){
   }
   /**
    * 初期化
    */
   public void init(){
   }
   /**
    * Socket接続時の動作
    */
   public boolean checkConnection(SocketProcessor client){
      client.send("+OK");
      return true;
   }
   /**
    * Socket切断時の動作
    */
   public void preRemoveClient(SocketProcessor client){
   } 
   /**
    * コマンド実行
    */
   public boolean doCommand(SocketProcessor client,String command){
      sendToAllClients(command);
      return true;
   }
}
