package jp.belrelio.gpss;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.belrelio.gpss.util.Finder;
import jp.belrelio.gpss.util.FinderElement;

import org.apache.log4j.Level;

/**
 * A command socklet for the tests: name:param commands over the GeneralSocklet helpers.
 */
public class SampleSocklet extends ColonCommandSocklet{
	private Map linked=new TreeMap();

	public void init(List links){
		String link=getInitParam("link");
		if(link!=null){
			SockletDeployInfo info=new SockletDeployInfo(link);
			info.setClassname(SampleSocklet.class.getName());
			info.addInitParam("greeting","linked");
			if(getInitParam("access")!=null) info.addInitParam("access",getInitParam("access"));
			links.add(info);
		}
	}
	public boolean allowAccessFromOtherSocklet(Socklet from){
		return !"private".equals(getInitParam("access"));
	}
	public void afterDeployedLinks(Map linkedSocklets){
		linked.putAll(linkedSocklets);
	}
	public boolean checkConnection(SocketProcessor client){
		client.send("+"+getInitParam("greeting")+getInitParams("item"));
		return true;
	}
	/** echo:x answers x, a bare echo answers null */
	public boolean echo(SocketProcessor client,String param,Object preprocessed){
		client.send(String.valueOf(param));
		return true;
	}
	public boolean say(SocketProcessor client,String param,Object preprocessed){
		sendToAllClients(param);
		return true;
	}
	/** set:key=value sets an attribute of this client */
	public boolean set(SocketProcessor client,String param,Object preprocessed){
		int i=param.indexOf('=');
		client.setAttribute(param.substring(0,i),param.substring(i+1));
		client.send("+set");
		return true;
	}
	/** to:condition/message */
	public boolean to(SocketProcessor client,String param,Object preprocessed){
		int i=param.indexOf('/');
		sendToClients(param.substring(i+1),param.substring(0,i));
		client.send("+"+getClients(param.substring(0,i)).size()+"/"+getAllClients().size());
		return true;
	}
	/** room:name sends to the clients whose attribute room is name, through a Finder */
	public boolean room(SocketProcessor client,String param,Object preprocessed){
		Finder finder=new Finder(){
			{
				group.add(new FinderElement(true,param){
					public Object getFindValue(Object elem){
						return ((SocketProcessor)elem).getAttribute("room");
					}
				});
			}
			public Object getReturnValue(Object elem){
				return elem;
			}
		};
		sendToClients("room "+param,finder);
		client.send("+"+getClients(finder).size());
		return true;
	}
	public boolean links(SocketProcessor client,String param,Object preprocessed){
		client.send("+"+linked.keySet()+" by "+deployedBy());
		return true;
	}
	/** log:x writes x to this socklet's log and "memo x" to debuglogger */
	public boolean log(SocketProcessor client,String param,Object preprocessed){
		log(param,Level.WARN,null);
		memo("debuglogger","memo "+param);
		client.send("+logged");
		return true;
	}
	/** burst:n sends 1 to n at once, then, when they have gone, "+" and those that send took */
	public boolean burst(SocketProcessor client,String param,Object preprocessed) throws InterruptedException{
		String taken="+";
		for(int i=1;i<=Integer.parseInt(param);i++) if(client.send(""+i)) taken+=i+" ";
		Thread.sleep(500);
		client.send(taken.trim());
		return true;
	}
	public boolean bye(SocketProcessor client,String param,Object preprocessed){
		return false;
	}
}
