/*
 * Checks, for each of the four server cores, that the admin socklet's restart and reload commands
 * act on a configuration rewritten while the server runs. Each test starts a TestServer, and stop
 * shuts it down afterwards through the same admin socklet. The config is rewritten first with
 * writeConfig, and only then is the command sent. User clients watch the effect: a farewell and
 * end of stream when their socklet is restarted, and a greeting from a socklet that exists only in
 * the new file.
 */
package jp.belrelio.gpss.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The admin commands whose code each core has its own copy of.
 */
@RunWith(Parameterized.class)
public class SystemCommandTest{
	/**
	 * ADDED appears only in configs written during a test, so a greeting from it proves that the
	 * rewritten file was read.
	 */
	private static final String ECHO="<socklet name=\"echo\" class=\"jp.belrelio.gpss.system.DefaultSocklet\"/>";
	private static final String ADDED="<socklet name=\"added\" class=\"jp.belrelio.gpss.system.DefaultSocklet\"/>";

	@Parameters(name="{0}")
	public static Collection cores(){
		return TestServer.cores();
	}

	private String core;
	private TestServer server;

	public SystemCommandTest(String core){
		this.core=core;
	}

	@After
	public void stop() throws Exception{
		server.shutdown();
	}

	private String system(){
		return "<system port=\""+server.port+"\" timeout=\"0\""
			+(core.equals("MainReactor")?" executable=\"jp.belrelio.gpss.system.MainReactor\"":"")
			+"><command allow=\"127.0.0.1\"/></system>";
	}

	@Test
	public void reloadAndRestartSocklet() throws Exception{
		server=new TestServer(core,"","<command allow=\"127.0.0.2\"/>",ECHO);
		TestServer.Client user=server.connect("echo");
		assertEquals("+OK",user.read());
		TestServer.Client admin=server.connect("SystemCommandSocklet");
		assertEquals("+OK",admin.answer());
		assertEquals("+OK",server.connect("127.0.0.2","SystemCommandSocklet").answer());

		admin.send("restart echo");
		assertEquals("Good by...",user.read());
		assertNull(user.read());
		assertEquals("+Restart socklet \"echo\" successfully!",admin.answer());
		admin.send("restart added");
		// Fails because the running config has no socklet named added yet.
		assertEquals("-Restart socklet \"added\" failure...",admin.answer());

		server.writeConfig(system()+ECHO+ADDED);
		admin.send("reload");
		assertEquals("+Reload config successfully!",admin.answer());
		assertEquals("-Your connection is not allowed.",server.connect("127.0.0.2","SystemCommandSocklet").read());
		admin.send("restart added");
		assertEquals("+Restart socklet \"added\" successfully!",admin.answer());
		TestServer.Client added=server.connect("added");
		assertEquals("+OK",added.read());
		added.send("x");
		assertEquals("x",added.read());

		// A config that cannot be parsed leaves the loaded socklets serving.
		server.writeConfig("<broken");
		admin.send("reload");
		assertEquals("-Reload config failure...",admin.answer());
		added.send("still");
		assertEquals("still",added.read());
	}

	@Test
	public void restartServesAgainWithConfigReadAgain() throws Exception{
		server=new TestServer(core," default=\"invalidate\"","",ECHO);
		TestServer.Client user=server.connect("echo");
		assertEquals("+OK",user.read());
		server.writeConfig(system()+ADDED);
		TestServer.Client admin=server.connect("SystemCommandSocklet");
		assertEquals("+OK",admin.answer());
		admin.send("restart");
		assertEquals("Good by...",user.read());
		// Restarting the whole server closes the admin connection, so no reply arrives.
		assertNull(admin.answer());
		server.waitUntilListening();

		// The old server, which has no "added" and no Default, may still take a connection and
		// then reset or end it: not yet.
		TestServer.Client added=null;
		String greeting=null;
		// Retries up to 50 times, 100 ms apart, giving about five seconds.
		for(int i=0;i<50&&!"+OK".equals(greeting);i++){
			try{
				added=server.connect("added");
				greeting=added.read();
			}catch(java.io.IOException e){
				greeting=null;
			}
			if(!"+OK".equals(greeting)) Thread.sleep(100);
		}
		assertEquals("+OK",greeting);
		admin=server.connect("SystemCommandSocklet");
		assertEquals("+OK",admin.answer());
		admin.send("getSockletsList");
		assertTrue(admin.read().contains("added:1"));
		// The restart happened inside the running core, whose thread is still alive.
		assertTrue(server.isRunning());
	}
}
