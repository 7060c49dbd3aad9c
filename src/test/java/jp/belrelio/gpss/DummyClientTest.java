package jp.belrelio.gpss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jp.alrivia.socklet.util.security.AccessController;
import jp.alrivia.socklet.util.security.ClientChecker;
import jp.alrivia.socklet.util.security.IPAddressChecker;

import org.junit.Test;

public class DummyClientTest{
	@Test
	public void typedAttributes() throws Exception{
		DummyClient client=new DummyClient("id");
		client.setAttribute("i",3);
		client.setAttribute("l",4L);
		client.setAttribute("d",1.5);
		client.setAttribute("b",true);
		assertEquals(3,client.getAttributeInt("i"));
		assertEquals(4L,client.getAttributeLong("l"));
		assertEquals(1.5,client.getAttributeDouble("d"),0);
		assertTrue(client.getAttributeBoolean("b"));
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
		assertTrue(new AccessController().enter(client));
		assertFalse(new AccessController()
			.regist(new IPAddressChecker("10.255.255.*",ClientChecker.ACCEPT,ClientChecker.CHAIN))
			.regist(new IPAddressChecker(me,ClientChecker.REJECT,ClientChecker.CHAIN))
			.regist(new IPAddressChecker(me,ClientChecker.ACCEPT,ClientChecker.CHAIN)).enter(client));
		assertTrue(new AccessController()
			.regist(new IPAddressChecker(me,ClientChecker.ACCEPT,ClientChecker.CHAIN))
			.regist(new IPAddressChecker(me,ClientChecker.REJECT,ClientChecker.CHAIN)).enter(client));
	}
}
