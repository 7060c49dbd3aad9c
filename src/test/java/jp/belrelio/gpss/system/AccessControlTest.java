/*
 * Starts a TestServer on each of the Main and MainReactor cores, with security entries added to
 * the configuration, and checks which connecting addresses get the +OK greeting. A null greeting
 * means the connection closed without any reply.
 */
package jp.belrelio.gpss.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * The security chain of the configuration, on the two cores that ask it.
 */
@RunWith(Parameterized.class)
public class AccessControlTest{
	@Parameters(name="{0}")
	public static Collection cores(){
		// Each row is the constructor's single argument, the core name, which also labels the run.
		return Arrays.asList(new Object[][]{{"Main"},{"MainReactor"}});
	}

	private String core;
	private TestServer server;

	public AccessControlTest(String core){
		this.core=core;
	}

	@After
	public void stop() throws Exception{
		// Every test calls start first, so server is set here.
		server.shutdown();
	}

	/** The admin address 127.0.0.3 is let in first, so that the test can stop the server. */
	private void start(String security) throws Exception{
		server=new TestServer(core,"127.0.0.3","","<security mode=\"ACCEPT\" param=\"127.0.0.3\"/>"+security,"");
	}
	private String greeting(String address) throws Exception{
		return server.connect(address,"Default").read();
	}

	@Test
	public void acceptAndRejectByAddress() throws Exception{
		start("<security mode=\"ACCEPT\" param=\"127.0.0.2\"/><security mode=\"REJECT\" param=\"127.0.0.*\"/>");
		assertNull(greeting("127.0.0.1"));
		assertEquals("+OK",greeting("127.0.0.2"));
	}

	@Test
	public void maxConnection() throws Exception{
		start("<security mode=\"MAX_CONNECTION\" param=\"2\"/>");
		// With a limit of 2, a and the next greeting fill both slots and the third connection is
		// refused.
		TestServer.Client a=server.connect("Default");
		assertEquals("+OK",a.read());
		assertEquals("+OK",greeting("127.0.0.1"));
		assertNull(greeting("127.0.0.1"));
		a.close();
		String again=null;
		// The slot frees only once the server notices a has closed, so this retries every 50 ms,
		// up to 40 times, about 2 seconds in all.
		for(int i=0;i<40&&again==null;i++){
			Thread.sleep(50);
			again=greeting("127.0.0.1");
		}
		assertEquals("+OK",again);
	}

	@Test
	public void maxConnectionPerHost() throws Exception{
		start("<security mode=\"MAX_CONNECTION_PER_HOST\" param=\"1\"/>");
		assertEquals("+OK",greeting("127.0.0.1"));
		assertNull(greeting("127.0.0.1"));
		assertEquals("+OK",greeting("127.0.0.2"));
	}
}
