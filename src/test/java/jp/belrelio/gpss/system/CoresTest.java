package jp.belrelio.gpss.system;

import static org.junit.Assert.assertEquals;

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
}
