/*
 * Checks ChatRoom path building and lookup, a client's membership moving between rooms, a race
 * between two makePath calls, and IdGenerator handing out the lowest free id, with DummyClient
 * standing in as the client.
 */
package jp.alrivia.socklet.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import jp.belrelio.gpss.DummyClient;

import org.junit.Test;

public class UtilTest{
	@Test
	public void chatRoomPathsAndMembership() throws Exception{
		ChatRoom root=new ChatRoom("Root");
		ChatRoom d=root.makePath("a/b/c/d");
		// f/../g is expected to produce a room g directly under d, which the next assert looks up
		// from the root.
		d.makePath("f/../g");
		assertEquals("/a/b/c/d/g",root.searchPath("a/b/c/d/g").toString());
		// A leading slash is resolved from the root even when the lookup is asked of d.
		assertSame(d,d.searchPath("/a/b/c/d"));
		assertNull(root.searchPath("a/x"));
		assertEquals("/",root.toString());

		DummyClient client=new DummyClient();
		ChatRoom lobby=root.makePath("lobby");
		assertTrue(root.enter("lobby",client));
		// Entering d is expected to take the client out of lobby, so a client sits in one room at
		// a time.
		assertTrue(d.enter(client));
		assertEquals(0,lobby.getMemberCount());
		assertSame(d,root.getRoom(client));
		assertEquals(1,root.getMemberList(client).size());
		// Per the asserts, exit on lobby returns true and also empties d, where the client
		// actually was.
		assertTrue(lobby.exit(client));
		assertEquals(0,d.getMemberCount());
		// Passing false to enter makes an absent room fail instead of being made.
		assertFalse(root.enter("nowhere",client,false));
	}

	/** A room that is slow to tell its parent, so that two threads pass the free-name check together. */
	public static class SlowRoom extends ChatRoom{
		public ChatRoom getParent(){
			try{
				Thread.sleep(300);
			}catch(InterruptedException e){}
			return super.getParent();
		}
	}

	@Test
	public void concurrentMakePathGivesOneRoom() throws Exception{
		final ChatRoom root=new SlowRoom();
		final ChatRoom[] made=new ChatRoom[2];
		Thread other=new Thread(){
			public void run(){
				made[1]=root.makePath("a");
			}
		};
		other.start();
		made[0]=root.makePath("a");
		other.join();
		// Both threads asked for a, and SlowRoom's delay lets both pass the name check together;
		// still, one room instance and the root as its parent are expected.
		assertSame(made[0],made[1]);
		assertSame(root,made[0].getParent());
	}

	@Test
	public void idGeneratorReusesLowestFreeId() throws Exception{
		IdGenerator ids=new IdGenerator();
		DummyClient a=new DummyClient(),b=new DummyClient(),c=new DummyClient();
		// Ids start at 1 and rise in entry order.
		assertEquals(1,ids.enter(a));
		assertEquals(2,ids.enter(b));
		assertEquals(3,ids.enter(c));
		// The id is also stored on the client as __ID, and exit removes it again.
		assertEquals(2,b.getAttributeInt("__ID"));
		assertTrue(ids.exit(b));
		assertFalse(b.containsAttributeKey("__ID"));
		// After b leaves, its id 2 is the lowest free one and is reused; after c leaves, b
		// re-entering gets 3.
		assertEquals(2,ids.enter(new DummyClient()));
		assertTrue(ids.exit(c));
		assertEquals(3,ids.enter(b));
	}
}
