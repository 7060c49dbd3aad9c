/*
 * Writes JavaScript files into a temporary directory, starts a MainReactor server whose script
 * entry points at it, and connects by each file's base name. An empty script shows the fallback
 * behaviour. Other scripts exercise the handlers and the application object's sending, lookup and
 * init parameters. The remaining tests cover concurrency across clients, links made in onInit,
 * restart rereading an edited file, and the printing of errors.
 */
package jp.belrelio.gpss.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/**
 * JavaScript socklets from the script directory.
 */
public class ScriptSockletTest{
	private TestServer server;
	private File scripts;

	@After
	public void stop() throws Exception{
		// Guarded because start can throw before server is assigned.
		if(server!=null) server.shutdown();
	}

	/** Writes the scripts (name, source, ...; SCRIPTS stands for their directory) and starts a server with them. */
	private void start(String params,String[] scripts) throws Exception{
		this.scripts=java.nio.file.Files.createTempDirectory("scripts").toFile();
		for(int i=0;i<scripts.length;i+=2){
			// Entries come in name and source pairs; SCRIPTS is replaced by the directory path so
			// that scripts can refer to files beside them.
			TestServer.write(new File(this.scripts,scripts[i]),scripts[i+1].replace("SCRIPTS",this.scripts.getPath()));
		}
		// Every script shares this one entry; params are init-param elements nested inside it.
		server=new TestServer("MainReactor","","","<script extention=\"js\" dir=\""+this.scripts+"\" "
			+"class=\"jp.belrelio.gpss.system.RhinoJsSocklet\">"+params+"</script>");
	}
	private TestServer.Client connect(String name) throws Exception{
		TestServer.Client c=server.connect(name);
		// Consumes the greeting so that callers start at the first reply.
		c.read();
		return c;
	}

	@Test
	public void handlersAndDefaults() throws Exception{
		// plain.js is empty, so it falls back to greeting with +OK and relaying each message to
		// every client.
		start("",new String[]{
			"plain.js","",
			"full.js","function onInit(links){ java.lang.System.setProperty('full.init', 'links '+links.size()); }\n"
				+"function onConnect(c){ if(c.getIPAddress()!='127.0.0.1') return false; c.send('+hello'); return true; }\n"
				+"function onCommand(c, m){ if(m=='quit') return false; c.send('got '+m); return true; }\n"
				+"function onDisconnect(c){ application.send('left'); }\n"
				+"function onDestroy(){ java.lang.System.setProperty('full.destroyed', 'yes'); }\n"});
		// onInit already ran during start and was given an empty links list.
		assertEquals("links 0",System.getProperty("full.init"));
		TestServer.Client a=server.connect("plain"),b=server.connect("plain");
		assertEquals("+OK",a.read());
		assertEquals("+OK",b.read());
		a.send("hi");
		assertEquals("hi",a.read());
		assertEquals("hi",b.read());

		TestServer.Client c=server.connect("full"),d=server.connect("full");
		assertEquals("+hello",c.read());
		assertEquals("+hello",d.read());
		c.send("x");
		assertEquals("got x",c.read());
		c.send("quit");
		// onCommand returning false closes c, and its onDisconnect then tells d, the client that
		// remains.
		assertNull(c.read());
		assertEquals("left",d.read());
		assertNull(server.connect("127.0.0.2","full").read());

		TestServer.Client admin=connect("SystemCommandSocklet");
		admin.send("restart full");
		assertEquals("+Restart socklet \"full\" successfully!",admin.answer());
		// The restart is expected to run the old instance's onDestroy, which sets full.destroyed.
		assertEquals("yes",System.getProperty("full.destroyed"));
	}

	@Test
	public void applicationObject() throws Exception{
		// The application attribute binds the motd parameter to app only.
		start("<init-param application=\"app\" key=\"motd\" value=\"hi all\"/>",new String[]{
			"lib.inc","function helper(){ return 'helped'; }",
			"app.js","var n=0; var inc=sync(function(){ return ++n; });\n"
				+"function onCommand(c, m){\n"
				+" var w=m.split(' ');\n"
				+" if(w[0]=='set'){ c.setAttribute('room', w[1]); c.send('+set'); }\n"
				+" else if(w[0]=='to') application.send('to '+w[1], 'room='+w[1]);\n"
				+" else if(w[0]=='me') application.send('me', c);\n"
				+" else if(w[0]=='array') application.send('array', application.getUsers());\n"
				+" else if(w[0]=='list') application.send('list', application.getAllClients());\n"
				+" else if(w[0]=='users') c.send(application.getUsers().length+' '+application.getUsers('room=a').length);\n"
				+" else if(w[0]=='param') c.send(application.getInitParam(w[1]));\n"
				+" else if(w[0]=='import'){ application.importSource(w[1]); c.send(helper()); }\n"
				+" else if(w[0]=='count') c.send('count '+inc()+' '+sync(function(){ return n; }, application)());\n"
				+" else application.send(m);\n"
				+" return true; }\n"});
		TestServer.Client a=connect("app"),b=connect("app");
		a.send("set a");
		assertEquals("+set",a.read());
		// A string second argument to application.send is a condition, as room=a here; a client
		// sends to that one client only; an array or list sends to every client in it.
		b.send("to a");
		assertEquals("to a",a.read());
		b.send("me");
		assertEquals("me",b.read());
		b.send("array");
		assertEquals("array",a.read());
		assertEquals("array",b.read());
		b.send("list");
		assertEquals("list",a.read());
		assertEquals("list",b.read());
		b.send("users");
		// Two users in all, and only a is in room a.
		assertEquals("2 1",b.read());
		b.send("param motd");
		assertEquals("hi all",b.read());
		b.send("param source");
		// source and sourceEncoding are expected as init parameters too, giving the script path
		// and UTF-8.
		assertTrue(b.read().endsWith("app.js"));
		b.send("param sourceEncoding");
		assertEquals("UTF-8",b.read());
		// importSource evaluates lib.inc in the script's scope, so helper becomes callable right
		// away.
		b.send("import "+new File(scripts,"lib.inc"));
		assertEquals("helped",b.read());
		b.send("all");
		assertEquals("all",a.read());
		a.send("count");
		// inc increments n under sync, and the second sync, given application, reads n afterwards,
		// so both numbers are 1.
		assertEquals("count 1 1",a.read());
	}

	/** Clients on different pool threads run the script's handlers at the same time. */
	@Test
	public void concurrentClients() throws Exception{
		// The getIPAddress loop keeps each handler busy long enough to overlap with other clients.
		start("",new String[]{"echo.js","function onCommand(c, m){ for(var k=0;k<20;k++) c.getIPAddress(); c.send('got '+m); return true; }"});
		TestServer.Client[] clients=new TestServer.Client[4];
		for(int i=0;i<clients.length;i++){
			clients[i]=connect("echo");
		}
		// Four clients send 300 lines each before anything is read; each must get only its own
		// replies, in order.
		for(int n=0;n<300;n++){
			for(int i=0;i<clients.length;i++) clients[i].send(i+" "+n);
		}
		for(int i=0;i<clients.length;i++){
			for(int n=0;n<300;n++) assertEquals("got "+i+" "+n,clients[i].read());
		}
	}

	@Test
	public void linksFromScript() throws Exception{
		// onInit adds a Java socklet and a script socklet to links, and both become reachable by
		// name.
		start("",new String[]{
			"other.inc","function onConnect(c){ c.send('+other '+application.getInitParam('x')); return true; }",
			"parent.js","function onInit(links){ application.addSocklet(links, 'javaLink', 'jp.belrelio.gpss.system.DefaultSocklet');\n"
				+" application.addScriptSocklet(links, 'jsLink', 'SCRIPTS/other.inc'); }"});
		assertEquals("+OK",server.connect("javaLink").read());
		// jsLink was given no init parameter, so x reads as null.
		assertEquals("+other null",server.connect("jsLink").read());
	}

	@Test
	public void restartReadsTheEditedScript() throws Exception{
		start("",new String[]{"a.js","function onConnect(c){ c.send('+v1'); return true; }"});
		assertEquals("+v1",server.connect("a").read());
		// The new source takes effect only once the restart below rereads the file.
		TestServer.write(new File(scripts,"a.js"),"function onConnect(c){ c.send('+v2'); return true; }");
		TestServer.Client admin=connect("SystemCommandSocklet");
		admin.send("restart a");
		assertEquals("+Restart socklet \"a\" successfully!",admin.answer());
		assertEquals("+v2",server.connect("a").read());
	}

	@Test
	public void errorsAreReportedAndOtherSockletsServe() throws Exception{
		PrintStream saved=System.out;
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Captures stdout, where debug=print is expected to send the script errors.
		System.setOut(new PrintStream(out,true));
		try{
			start("<init-param application=\"bad\" key=\"debug\" value=\"print\"/>"
				+"<init-param application=\"throws\" key=\"debug\" value=\"print\"/>",new String[]{
				"bad.js","function onCommand(c, m {",
				"throws.js","function onCommand(c, m){ throw 'boom'; }",
				"good.js",""});
			// A script that fails to compile closes the connection with no greeting.
			assertNull(server.connect("bad").read());
			TestServer.Client t=connect("throws");
			t.send("x");
			assertNull(t.read());
			TestServer.Client g=connect("good");
			g.send("still");
			// good.js still relays, so broken scripts leave the other socklets serving.
			assertEquals("still",g.read());
		}finally{
			System.setOut(saved);
		}
		// Both the syntax error and the thrown string boom are expected in the printed output.
		assertTrue(out.toString().contains("EvaluatorException"));
		assertTrue(out.toString().contains("boom"));
	}
}
