/*
 * Runs a JavaScript source file as a socklet under Rhino. init reads the file and evaluates it in
 * an ImporterTopLevel scope, with this socklet bound as "application" and a sync() helper defined.
 * It then adds a default for each missing callback and calls onInit. The lifecycle hooks enter a
 * Context on the calling thread, call the matching script function through call(), and exit again.
 * Boolean hooks count a result as true only when its string form is "true". Errors go through
 * reportError, whose output is chosen by the "debug" init parameter.
 */
package jp.belrelio.gpss.system;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.belrelio.gpss.SocketProcessor;
import jp.belrelio.gpss.Socklet;
import jp.belrelio.gpss.SockletDeployInfo;
import jp.belrelio.gpss.util.Finder;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.tools.ToolErrorReporter;

public class RhinoJsSocklet extends ScriptSocklet{

	private Context cx;
	private ScriptableObject scope;
	private String encoding;
	private String debug;
	
	public void init(List linkedSocklets)
	{
		try {
			cx = Context.enter(null);
	        scope = new ImporterTopLevel(cx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Kept in a field because importSource reads later files with the same encoding; the
		// default is UTF-8.
		encoding = this.getInitParam("sourceEncoding");
		if (encoding == null) {
			encoding = "UTF-8";
		}
		// Must be set before any reportError call, which dereferences it; the default "normal"
		// routes errors to memo.
		debug = this.getInitParam("debug");
		if(debug == null)
		{
			debug = "normal";
		}
		String fileName = this.getInitParam("source");
		// With no source the empty script is evaluated, so each callback gets its default.
		String script = "";
		if(fileName != null)
		{
			try{
				script = loadFile(fileName, encoding);
				System.out.println("  スクリプト'" + fileName + "'を初期化中です。");
			}catch(Exception e){
				System.out.println("  スクリプト'" + fileName + "'を読み込めません。");
				reportError(e);
			}
		}
		try
		{
			// The default onCommand relies on this binding to call sendToAllClients.
			scope.put("application", scope, this);
			// Binds the script name sync to the static method of the same name, which is why it
			// has Rhino's (Context, Scriptable, Object[], Function) signature.
			String[] names = {"sync"};
			scope.defineFunctionProperties(names, RhinoJsSocklet.class,
					ScriptableObject.DONTENUM);
			cx.evaluateString(scope, script, fileName, 1, null);
			// Defaults are evaluated into the same scope only when the name is not bound to a
			// function: onConnect sends "+OK" and accepts, onCommand broadcasts the command, and
			// onSockletLink refuses.
			if((get("onInit") instanceof Function)){;}
			else
			{
				System.out.println("      onInitが未定義です。");
				cx.evaluateString(scope, "function onInit(){}", fileName, 1, null);
			}
			if((get("onConnect") instanceof Function)){;}
			else
			{
				System.out.println("      onConnectが未定義です。");
				cx.evaluateString(scope, "function onConnect(client){client.send(\"+OK\");return true;}", fileName, 1, null);
			}
			if((get("onDisconnect") instanceof Function)){;}
			else
			{
				System.out.println("      onDisconnectが未定義です。");
				cx.evaluateString(scope, "function onDisconnect(client){}", fileName, 1, null);
			}
			if((get("onCommand") instanceof Function)){;}
			else
			{
				System.out.println("      onCommandが未定義です。");
				cx.evaluateString(scope, "function onCommand(client,command){application.sendToAllClients(command);return true;}", fileName, 1, null);
			}
			if((get("onDestroy") instanceof Function)){;}
			else
			{
				cx.evaluateString(scope, "function onDestroy(){}", fileName, 1, null);
			}
			if((get("onSockletLink") instanceof Function)){}
			else
			{
				cx.evaluateString(scope, "function onSockletLink(from){return false;}", fileName, 1, null);
			}
			// onInit receives the linkedSocklets list, which the script can pass to addSocklet or
			// addScriptSocklet to append deploy info.
			call("onInit",new Object[]{linkedSocklets});
		}
		catch (Exception e)
		{
			reportError(e);
		} finally {
            Context.exit();
	    }
	}
		
	public boolean checkConnection(SocketProcessor client){
		try {
			Context.enter();
			// If call returns null (missing function or script error), toString throws, and the
			// catch exits the Context and returns false; returning true or "true" accepts,
			// returning 1 does not.
			boolean result = ("true".equals(call("onConnect",new Object[]{client}).toString())) ;
			Context.exit();
			return result;
		} catch (Exception e) {
			Context.exit();
			reportError(e);
			return false;
		}
	}

	public void preRemoveClient(SocketProcessor client)
	{
		Context.enter();
		try
		{
			call("onDisconnect",new Object[]{client});
		}
		catch(Exception e){
			reportError(e);
		}
		Context.exit();
	}
	
	public boolean doCommand(SocketProcessor client, String command)
	{
	
		try {
			Context.enter();
			boolean result = ("true".equals(call("onCommand",new Object[]{client,command}).toString())) ;
			Context.exit();
			return result;
		} catch (Exception e) {
			Context.exit();
			reportError(e);
			return false;
		}
	}
	
	public void destroy()
	{
	
		try {
			Context.enter();
			call("onDestroy",new Object[]{});
		} catch (Exception e) {
			reportError(e);
		}
		// After this, call() fails on the null scope inside its own try, reports the error and
		// returns null.
		cx = null;
       	scope = null;
		Context.exit();
	}
	
	public boolean allowAccessFromOtherSocklet(Socklet from)
	{

		try {
			Context.enter();
			boolean result = ("true".equals(call("onSockletLink",new Object[]{from}).toString())) ;
			Context.exit();
			return result;
		} catch (Exception e) {
			Context.exit();
			reportError(e);
			return false;
		}
	}
	
	public boolean importSource(String fileName)
	{
		// The file is evaluated in the shared scope, so its definitions replace globals of the
		// same name. A file that can't be read gives false.
		try {
			String script = loadFile(fileName, encoding);
			// Context.getCurrentContext() is only set while the calling thread is inside enter and
			// exit, as during a script callback.
			Context.getCurrentContext().evaluateString(scope, script, fileName, 1, null);
			return true;
		} catch (Exception e) {
			reportError(e);
			return false;
		}
	}

	public void addSocklet(List links, String sockletName, String className)
	{
		SockletDeployInfo appinfo = copyInfo(sockletName, className);
		// The info is only appended to the list, not deployed here.
		links.add(appinfo);
	}
	
	public void addScriptSocklet(List links, String sockletName, String fileName)
	{
		// Script socklets linked this way run this same class with the given file as their source.
		SockletDeployInfo appinfo = copyInfo(sockletName, "jp.belrelio.gpss.system.RhinoJsSocklet");
		appinfo.setInitParam("source", fileName);
		links.add(appinfo);
	}

	/**
	 * Returns null when the name is not bound to a function or when the call throws. Runs in the
	 * calling thread's Context: one Context shared by several client threads breaks.
	 */
	public Object call(String functionName, Object[] args)
	{
		
		try {
			Object func = scope.get(functionName, scope);
			if (func instanceof Function) {
			   return ((Function)func).call(Context.getCurrentContext(), scope, scope, args);
			}
		} catch (Exception e) {
			reportError(e);
		}
		return null;
	}

	public Object get(String variableName)
	{
		
		try {
			return scope.get(variableName, scope);
		} catch (Exception e) {
			reportError(e);
			return null;
		}
	}

	public void send(String message)
	{
		sendToAllClients( message );
	}
	public void send(String message, String condition)
	{
		sendToClients( message, condition );
	}
	
	public void send(String message, Finder finder)
	{
		sendToClients( message, finder );
	}
	
	public void send(String message, SocketProcessor client)
	{
		client.send( message );
	}

	public void send(String message, Object[] clients)
	{
		// Entries that are not SocketProcessor objects are skipped.
		for(int i=0;i<clients.length;i++)
			if(clients[i] instanceof SocketProcessor)
				( (SocketProcessor)clients[i] ).send( message );
	}

	public void send(String message, List clients)
	{
		// Iterates over a copy, so the loop does not walk the caller's list.
		Iterator itr = (new ArrayList(clients)).iterator();
		
		while(itr.hasNext())
		{
			Object client = itr.next();
			if(client instanceof SocketProcessor)
				( (SocketProcessor)client ).send( message );
		}
	}
	
	public Object[] getUsers()
	{
		return getAllClients().toArray();
	}
	
	public Object[] getUsers(String condition)
	{
		return getClients(condition).toArray();
	}
	
	public Object[] getUsers(Finder finder)
	{
		return getClients(finder).toArray();
	}
	
    public static Object
    sync(Context cx, Scriptable thisObj, Object[] args, Function funObj)
    {
        // sync(f) or sync(f, obj) returns a SynchronizedFunction wrapping f; any other argument
        // shape raises a script runtime error with message id "msg.sync.args".
        if (args.length == 1
            && args[0] instanceof Function)
        {
            return new SynchronizedFunction((Function)args[0]);
        }
        else
        if (args.length == 2
            && args[0] instanceof Function)
        {
        	return new SynchronizedFunction((Function)args[0], args[1]);
        }
        else
        {
            throw reportRuntimeError("msg.sync.args");
        }
    }
	
	static RuntimeException reportRuntimeError(String msgId)
    {
		String message = ToolErrorReporter.getMessage(msgId);
		return Context.reportRuntimeError(message);
    }
	
	private String loadFile(String fileName, String encoding) throws IOException{
		// Relative names are resolved through Configuration.getAbsolutePath.
		fileName = Configuration.getAbsolutePath(fileName).getAbsolutePath();
		String result = "";
		BufferedReader fr = new BufferedReader(
			new InputStreamReader(new FileInputStream(fileName),encoding)
		);
		String inLine = fr.readLine();
		while(inLine != null) {
			// Every line, the last included, ends in "\n", so CRLF becomes LF. A read error
			// goes to the caller.
			result +=  (inLine + "\n");
			inLine = fr.readLine();
		}
		fr.close();
		return result ;
	}
	
	private void reportError(Exception e){
		// "stacktrace" prints the stack trace, "print" prints the exception, and any other value
		// goes to memo under "debuglogger".
		if(debug.equals("stacktrace"))
		{
			e.printStackTrace();
		}
		else if (debug.equals("print"))
		{
			System.out.println(e);
		}
		else
		{
			memo("debuglogger",e);
		}
	}
}
