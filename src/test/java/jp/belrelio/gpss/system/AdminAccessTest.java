/*
 * Drives SystemCommandSocklet on the Main core: its socklet list follows connects and disconnects,
 * an unknown command gets an error line, and a differently configured admin address shuts the
 * local client out.
 */
package jp.belrelio.gpss.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The admin commands that every core runs through the same code.
 */
public class AdminAccessTest{
	@Test
	public void listFollowsConnectsAndDisconnects() throws Exception{
		TestServer server=new TestServer("Main","","","");
		TestServer.Client admin=server.connect("SystemCommandSocklet");
		assertEquals("+OK",admin.read());
		TestServer.Client user=server.connect("Default");
		assertEquals("+OK",user.read());
		admin.send("getSockletsList");
		String list=admin.read();
		assertTrue(list,list.startsWith("+"));
		// The list gives name:count pairs, and the admin client counts itself under
		// SystemCommandSocklet.
		assertTrue(list,list.contains("Default:1"));
		assertTrue(list,list.contains("SystemCommandSocklet:1"));
		user.close();
		// No command is sent here: the list is expected to arrive again by itself when user
		// disconnects, now with Default:0.
		list=admin.read();
		assertTrue(list,list.contains("Default:0"));
		admin.send("nothing");
		assertEquals("-nothing is not found.",admin.read());
		server.shutdown();
	}

	@Test
	public void otherAddressIsRefused() throws Exception{
		TestServer server=new TestServer("Main","127.0.0.2","","","");
		TestServer.Client refused=server.connect("SystemCommandSocklet");
		// A refusal is one error line followed by end of stream.
		assertEquals("-Your connection is not allowed.",refused.read());
		assertNull(refused.read());
		server.shutdown();
	}
}
