package jp.belrelio.gpss.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Each core relays through the Default socklet and stops through the admin socklet.
 */
@RunWith(Parameterized.class)
public class CoresTest{
	@Parameters(name="{0}")
	public static Collection cores(){
		return TestServer.cores();
	}

	private String core;

	public CoresTest(String core){
		this.core=core;
	}

	@Test
	public void relaysThroughDefaultAndShutsDown() throws Exception{
		TestServer server=new TestServer(core,"","","");
		TestServer.Client a=server.connect("Default");
		assertEquals("+OK",a.read());
		// the initial command and a message in one burst, then end of stream: both are handled in order
		TestServer.Client b=server.connect("no-such-socklet");
		b.send("hello");
		b.halfClose();
		assertEquals("+OK",b.read());
		assertEquals("hello",b.read());
		assertEquals("hello",a.read());
		server.shutdown();
		assertEquals("Good by...",a.read());
	}

	@Test(timeout=60000)
	public void longMessagesAndAResetClient() throws Exception{
		TestServer server=new TestServer(core,"","","");
		// a joins first, so the relay writes to a before b, in the order this test reads them
		TestServer.Client a=server.connect("Default");
		assertEquals("+OK",a.read());
		TestServer.Client b=server.connect("Default");
		assertEquals("+OK",b.read());
		// three-byte characters over many reads, relayed in a reply larger than the socket buffers
		char[] text=new char[3<<20];
		Arrays.fill(text,'あ');
		String message=new String(text);
		b.send(message);
		assertTrue("relayed whole",message.equals(a.read()));
		assertTrue("relayed whole",message.equals(b.read()));
		// a client that resets its connection leaves the others served
		TestServer.Client c=server.connect("Default");
		assertEquals("+OK",c.read());
		c.reset();
		Thread.sleep(300);
		b.send("hi");
		assertEquals("hi",a.read());
		server.shutdown();
	}
}
