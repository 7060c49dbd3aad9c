package jp.belrelio.gpss.system;

import static org.junit.Assert.assertEquals;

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
		return Arrays.asList(new Object[][]{{"Main"},{"MainNio"},{"MainNioPooledThread"},{"MainReactor"}});
	}

	private String core;

	public CoresTest(String core){
		this.core=core;
	}

	@Test
	public void relaysThroughDefaultAndShutsDown() throws Exception{
		TestServer server=new TestServer(core,"","","");
		TestServer.Client a=server.connect("Default");
		TestServer.Client b=server.connect("no-such-socklet");
		assertEquals("+OK",a.read());
		assertEquals("+OK",b.read());
		a.send("hello");
		assertEquals("hello",a.read());
		assertEquals("hello",b.read());
		server.shutdown();
		assertEquals("Good by...",b.read());
	}
}
