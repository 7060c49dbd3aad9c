/*
 * Checks DummyClient's typed attribute getters, the order in which AccessController asks its
 * registered checkers, and that both connection-limit checkers free a slot only for a client they
 * admitted.
 */
package jp.belrelio.gpss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jp.alrivia.socklet.util.security.AccessController;
import jp.alrivia.socklet.util.security.ClientChecker;
import jp.alrivia.socklet.util.security.IPAddressChecker;
import jp.alrivia.socklet.util.security.LimitedConnectionChecker;
import jp.alrivia.socklet.util.security.LimitedConnectionPerHostChecker;

import org.junit.Test;

public class DummyClientTest{
	@Test
	public void typedAttributes() throws Exception{
		DummyClient client=new DummyClient("id");
		// Autoboxing stores each value as its own wrapper type: Integer, Long, Double and Boolean.
		client.setAttribute("i",3);
		client.setAttribute("l",4L);
		client.setAttribute("d",1.5);
		client.setAttribute("b",true);
		assertEquals(3,client.getAttributeInt("i"));
		assertEquals(4L,client.getAttributeLong("l"));
		assertEquals(1.5,client.getAttributeDouble("d"),0);
		assertTrue(client.getAttributeBoolean("b"));
		// Reading a Long as int is expected to throw AttributeException, with the key named in
		// parentheses in its message.
		try{
			client.getAttributeInt("l");
			fail();
		}catch(AttributeException e){
			assertTrue(e.getMessage().contains("(l)"));
		}
	}

	@Test
	public void accessControllerAsksInOrder() throws Exception{
		DummyClient client=new DummyClient();
		String me=client.getIPAddress();
		// With no checker registered, entry is allowed.
		assertTrue(new AccessController().enter(client));
		// The first decisive checker in registration order wins: here a REJECT for this address
		// comes before an ACCEPT for it, so entry is refused. The next case swaps them and admits.
		assertFalse(new AccessController()
			.regist(new IPAddressChecker("10.255.255.*",ClientChecker.ACCEPT,ClientChecker.CHAIN))
			.regist(new IPAddressChecker(me,ClientChecker.REJECT,ClientChecker.CHAIN))
			.regist(new IPAddressChecker(me,ClientChecker.ACCEPT,ClientChecker.CHAIN)).enter(client));
		assertTrue(new AccessController()
			.regist(new IPAddressChecker(me,ClientChecker.ACCEPT,ClientChecker.CHAIN))
			.regist(new IPAddressChecker(me,ClientChecker.REJECT,ClientChecker.CHAIN)).enter(client));
	}

	@Test
	public void countersForgetOnlyClientsTheyCounted() throws Exception{
		// Both limits are 1. The asserts show the second and third constructor arguments are the
		// results under and over the limit: CHAIN for the first client, REJECT for the next.
		ClientChecker[] checkers={new LimitedConnectionChecker(1,ClientChecker.CHAIN,ClientChecker.REJECT),
			new LimitedConnectionPerHostChecker(1,ClientChecker.CHAIN,ClientChecker.REJECT)};
		for(int i=0;i<checkers.length;i++){
			DummyClient in=new DummyClient(),refused=new DummyClient(),later=new DummyClient();
			assertEquals(ClientChecker.CHAIN,checkers[i].enter(in));
			assertEquals(ClientChecker.REJECT,checkers[i].enter(refused));
			// Exiting a client that was refused must not free a slot, so later is still rejected.
			checkers[i].exit(refused);
			assertEquals(ClientChecker.REJECT,checkers[i].enter(later));
			// Only the exit of the admitted client frees the slot for later.
			checkers[i].exit(in);
			assertEquals(ClientChecker.CHAIN,checkers[i].enter(later));
		}
	}
}
