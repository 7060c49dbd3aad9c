/*
 * Each test builds a Main-based server from configuration snippets naming socklets, mostly
 * SampleSocklet, connects clients by socklet name and compares the lines read back. Together they
 * cover init parameters, colon commands, broadcast helpers, linked socklets, the Default socklet,
 * policy-file replies, send refusal under a tiny buffer and idle timeouts on three cores. They
 * also cover a socklet compiled at run time from the source in README.md.
 */
package jp.belrelio.gpss.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Socklets deployed from the configuration, through Main.
 */
public class JavaSockletTest{
	/**
	 * Deployed under several names below; its public name(client,param,preprocessed) methods are
	 * the colon commands.
	 */
	private static final String SAMPLE="jp.belrelio.gpss.SampleSocklet";

	@Test
	public void deploysWithInitParamsAndSkipsBrokenEntries() throws Exception{
		// Two broken entries, a class that cannot be found and one that is not a socklet, are
		// expected to be skipped without stopping the others from deploying.
		TestServer server=new TestServer("Main","","",
			"<socklet name=\"missing\" class=\"no.such.Socklet\"/>"
			+"<socklet name=\"notSocklet\" class=\"java.lang.String\"/>"
			+"<socklet name=\"sample\" class=\""+SAMPLE+"\"><init-param key=\"greeting\" value=\"hi\"/>"
			+"<init-param key=\"item\" value=\"a\"/><init-param key=\"item\" value=\"b\"/></socklet>"
			+"<socklet name=\"SystemCommandSocklet\" class=\""+SAMPLE+"\"/>");
		// The greeting value hi is followed by both item values, in order, as a list: +hi[a, b].
		assertEquals("+hi[a, b]",server.connect("sample").read());
		// Names without a deployed socklet fall to the Default socklet's +OK.
		assertEquals("+OK",server.connect("missing").read());
		assertEquals("+OK",server.connect("notSocklet").read());
		// SampleSocklet configured under the admin name is expected not to replace it: the
		// greeting is +OK, not SampleSocklet's +null[].
		assertEquals("+OK",server.connect("SystemCommandSocklet").read());
		server.shutdown();
	}

	@Test
	public void colonCommands() throws Exception{
		TestServer server=new TestServer("Main","","","<socklet name=\"sample\" class=\""+SAMPLE+"\"/>");
		TestServer.Client c=server.connect("sample");
		c.read();
		// Only the first colon splits the name from the param, so echo gets a:b whole.
		c.send("echo:a:b");
		assertEquals("a:b",c.read());
		// Without a colon the param is null, which echo prints as the text null.
		c.send("echo");
		assertEquals("null",c.read());
		c.send("nothing:x");
		assertEquals("-nothing is not found.",c.read());
		// bye returns false, which is expected to close the connection.
		c.send("bye");
		assertNull(c.read());
		server.shutdown();
	}

	@Test
	public void broadcastHelpers() throws Exception{
		TestServer server=new TestServer("Main","","","<socklet name=\"sample\" class=\""+SAMPLE+"\"/>");
		TestServer.Client a=server.connect("sample"),b=server.connect("sample"),c=server.connect("sample");
		a.read();
		b.read();
		c.read();
		a.send("set:room=red");
		assertEquals("+set",a.read());
		b.send("set:room=blue");
		assertEquals("+set",b.read());
		b.send("set:team=x");
		assertEquals("+set",b.read());

		// Conditions joined by & must all hold, and != negates. Only b has a room other than red
		// together with team x; c has no team. +1/3 is the matched clients over all three.
		c.send("to:room!=red&team=x/hey");
		assertEquals("hey",b.read());
		assertEquals("+1/3",c.read());
		c.send("to:room=red/ho");
		assertEquals("ho",a.read());
		assertEquals("+1/3",c.read());
		// room builds a Finder with one equal condition on the attribute room, and only b is in
		// blue.
		c.send("room:blue");
		assertEquals("room blue",b.read());
		assertEquals("+1",c.read());
		c.send("say:all");
		assertEquals("all",a.read());
		assertEquals("all",b.read());
		assertEquals("all",c.read());
		// a must have nothing more to read, and poll is expected to give an empty string once 200
		// ms pass without a line.
		assertEquals("",a.poll(200));
		server.shutdown();
	}

	@Test
	public void linksAreDeployedAndHandedBack() throws Exception{
		// parent links child, and closed links hidden while passing on access=private, so hidden
		// refuses access from other socklets.
		TestServer server=new TestServer("Main","","",
			"<socklet name=\"parent\" class=\""+SAMPLE+"\"><init-param key=\"link\" value=\"child\"/></socklet>"
			+"<socklet name=\"closed\" class=\""+SAMPLE+"\"><init-param key=\"link\" value=\"hidden\"/>"
			+"<init-param key=\"access\" value=\"private\"/></socklet>");
		TestServer.Client parent=server.connect("parent");
		parent.read();
		parent.send("links");
		// parent, deployed by the system, gets child handed back through afterDeployedLinks.
		assertEquals("+[child] by BySystemServer",parent.read());
		TestServer.Client child=server.connect("child");
		assertEquals("+linked[]",child.read());
		child.send("links");
		// child names parent as its deployer and links nothing itself.
		assertEquals("+[] by parent",child.read());
		TestServer.Client closed=server.connect("closed");
		closed.read();
		closed.send("links");
		// Since hidden refuses access, closed gets an empty map, yet hidden is still deployed and
		// greets below.
		assertEquals("+[] by BySystemServer",closed.read());
		assertEquals("+linked[]",server.connect("hidden").read());
		server.shutdown();
	}

	@Test
	public void defaultSockletAndInvalidate() throws Exception{
		// A socklet configured under the name Default takes over connections to unknown names.
		TestServer configured=new TestServer("Main","","","<socklet name=\"Default\" class=\""+SAMPLE+"\">"
			+"<init-param key=\"greeting\" value=\"mine\"/></socklet>");
		assertEquals("+mine[]",configured.connect("unknown").read());
		configured.shutdown();
		// With default set to invalidate, an unknown name has no socklet, so the connection closes
		// unanswered.
		TestServer none=new TestServer("Main","default=\"invalidate\"","","");
		assertNull(none.connect("unknown").read());
		none.shutdown();
	}

	@Test
	public void flashPolicy() throws Exception{
		TestServer server=new TestServer("Main","","","");
		TestServer.Client c=server.connect("<policy-file-request/>");
		// With no entries configured, one entry allowing every domain on the server's own port is
		// expected, followed by close.
		assertEquals("<cross-domain-policy><allow-access-from domain=\"*\" to-ports=\""+server.port
			+"\" /></cross-domain-policy>",c.read());
		assertNull(c.read());
		server.shutdown();
		// an entry without to-ports stands for the server port, though it is read before the port
		server=new TestServer("MainNio","","<allow-access-from domain=\"example.org\" to-ports=\"80\"/>"
			+"<allow-access-from domain=\"example.net\"/>","");
		// Configured entries keep their order, and one with its own to-ports keeps that value.
		c=server.connect("<policy-file-request/>");
		assertEquals("<cross-domain-policy><allow-access-from domain=\"example.org\" to-ports=\"80\" />"
			+"<allow-access-from domain=\"example.net\" to-ports=\""+server.port+"\" /></cross-domain-policy>",c.read());
		assertNull(c.read());
		server.shutdown();
	}

	/** Main: a message that send refuses, the buffer being full, is never sent. */
	@Test
	public void refusedMessagesAreNotSent() throws Exception{
		TestServer server=new TestServer("Main","buffersize=\"1\"","","<socklet name=\"sample\" class=\""+SAMPLE+"\"/>");
		TestServer.Client c=server.connect("sample");
		c.read();
		c.send("burst:20");
		String sent="+",m;
		// Lines are collected until the + summary, which lists exactly the numbers send accepted,
		// so the two must agree; for example, if 1, 2 and 5 got through, both read +1 2 5.
		for(m=c.read();!m.startsWith("+");m=c.read()) sent+=m+" ";
		assertEquals(m,sent.trim());
		server.shutdown();
	}

	@Test
	public void idleClientsAreClosed() throws Exception{
		// The same socklet entry, with timeout 300, is given to all three cores.
		String socklet="<socklet name=\"sample\" class=\""+SAMPLE+"\" timeout=\"300\"/>";
		TestServer main=new TestServer("Main","","",socklet);
		TestServer pooled=new TestServer("MainNioPooledThread","","",socklet);
		TestServer reactor=new TestServer("MainReactor","","",socklet);
		TestServer.Client m=main.connect("sample"),p=pooled.connect("sample"),r=reactor.connect("sample");
		m.read();
		p.read();
		r.read();
		// On Main the first read after the greeting already sees end of stream.
		assertNull(m.read());
		for(TestServer.Client c:new TestServer.Client[]{p,r}){
			String last="";
			// The other two cores get up to five polls of 5000 each, stopping as soon as one
			// returns null for the closed stream.
			for(int i=0;i<5&&last!=null;i++){
				last=c.poll(5000);
			}
			assertNull(last);
		}
		main.shutdown();
		pooled.shutdown();
		reactor.shutdown();
	}

	/** The README's example socklet, compiled into the class directory named by the configuration. */
	@Test
	public void readmeSockletFromClassDirectory() throws Exception{
		String readme=new String(Files.readAllBytes(new File("README.md").toPath()),StandardCharsets.UTF_8);
		// The source lies between the first java fence and the next closing fence; the + 8 skips
		// the eight characters of the three backticks, java and the newline.
		String source=readme.substring(readme.indexOf("```java\n")+8,readme.indexOf("```\n",readme.indexOf("```java")));
		// EchoSocklet does not exist yet when the server starts; it is compiled afterwards, so
		// only the restart below can deploy it.
		TestServer server=new TestServer("Main","","","<socklet name=\"echo\" class=\"EchoSocklet\" timeout=\"60000\">"
			+"<init-param key=\"greeting\" value=\"hello\"/></socklet>");
		File classes=new File(server.dir,"classes");
		File java=new File(server.dir,"EchoSocklet.java");
		TestServer.write(java,source);
		classes.mkdirs();
		// Compiling against this JVM's own classpath makes the server classes visible to the
		// source; run returns 0 on success.
		assertEquals(0,ToolProvider.getSystemJavaCompiler().run(null,null,null,
			"-cp",System.getProperty("java.class.path"),"-d",classes.getPath(),java.getPath()));

		TestServer.Client admin=server.connect("SystemCommandSocklet");
		admin.read();
		admin.send("restart echo");
		// The restart is expected to load EchoSocklet from the classes directory just written.
		assertEquals("+Restart socklet \"echo\" successfully!",admin.read());
		TestServer.Client c=server.connect("echo");
		assertEquals("+hello",c.read());
		c.send("say:hi");
		assertEquals("hi",c.read());
		c.send("bye");
		assertNull(c.read());
		server.shutdown();
	}
}
