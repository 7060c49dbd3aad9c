package jp.belrelio.gpss.system;

import static org.junit.Assert.assertFalse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * Runs one server core in this JVM on a free loopback port, from a configuration it writes.
 */
public class TestServer{
	/** The four cores, as parameters of a parameterised test. */
	public static Collection cores(){
		return Arrays.asList(new Object[][]{{"Main"},{"MainNio"},{"MainNioPooledThread"},{"MainReactor"}});
	}

	public int port;
	public final File dir;
	public final File config;
	/** the address that the admin socklet allows, and that shutdown connects from */
	private String admin;
	private Thread thread;

	/**
	 * @param core one of cores()
	 * @param systemAttributes extra attributes of the system element
	 * @param systemBody children of the system element besides the admin allow list
	 * @param body elements after the system element
	 */
	public TestServer(String core,String systemAttributes,String systemBody,String body) throws Exception{
		this(core,"127.0.0.1",systemAttributes,systemBody,body);
	}
	public TestServer(String core,String admin,String systemAttributes,String systemBody,String body) throws Exception{
		this.admin=admin;
		dir=Files.createTempDirectory("gpss").toFile();
		config=new File(dir,"server.xml");
		if(core.equals("MainReactor")) systemAttributes+=" executable=\"jp.belrelio.gpss.system.MainReactor\"";
		final String launcher=core.equals("MainReactor")?"Main":core;
		// A port found free can be taken by another socket before the core binds it; the core then
		// ends, and is started again on another port.
		int tries=0;
		do{
			if(++tries>5) throw new IOException("server ended without listening, five times");
			port=freePort();
			writeConfig("<system port=\""+port+"\" encoding=\"UTF-8\" timeout=\"0\" classpath=\""+dir+"/classes\" "
				+systemAttributes+"><command allow=\""+admin+"\"/>"+systemBody+"</system>"+body);
			thread=new Thread(new Runnable(){
				public void run(){
					try{
						Class.forName("jp.belrelio.gpss.system."+launcher).getMethod("main",new Class[]{String[].class})
							.invoke(null,new Object[]{new String[]{config.getPath()}});
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			},"server-"+core);
			thread.start();
		}while(!listening());
	}

	public void writeConfig(String inner) throws IOException{
		write(config,"<?xml version=\"1.0\" encoding=\"UTF-8\"?><XMLServer>"+inner+"</XMLServer>");
	}

	public static void write(File file,String text) throws IOException{
		file.getParentFile().mkdirs();
		OutputStream out=new FileOutputStream(file);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	private static int freePort() throws IOException{
		ServerSocket s=new ServerSocket(0,1,InetAddress.getLoopbackAddress());
		int p=s.getLocalPort();
		s.close();
		return p;
	}

	/** Waits for the listening socket without connecting to it (Linux /proc), so no client is counted. */
	public void waitUntilListening() throws Exception{
		if(!listening()) throw new IOException("server ended without listening on "+port);
	}
	/** False when the core's thread has ended without listening. */
	private boolean listening() throws Exception{
		String local=String.format(":%04X 00000000:0000 0A",port);
		String local6=String.format(":%04X 00000000000000000000000000000000:0000 0A",port);
		for(int i=0;i<200;i++){
			String tables=new String(Files.readAllBytes(new File("/proc/net/tcp").toPath()))
				+new String(Files.readAllBytes(new File("/proc/net/tcp6").toPath()));
			if(tables.contains(local)||tables.contains(local6)) return true;
			if(!thread.isAlive()) return false;
			Thread.sleep(50);
		}
		throw new IOException("server did not start on "+port);
	}

	/** Connects from 127.0.0.1 and sends the initial command. */
	public Client connect(String initial) throws IOException{
		return connect("127.0.0.1",initial);
	}
	public Client connect(String localAddress,String initial) throws IOException{
		Client c=new Client(localAddress,port);
		c.send(initial);
		return c;
	}

	/** Shuts the server down through the admin socklet and waits for the core to return. */
	public void shutdown() throws Exception{
		if(!thread.isAlive()) return;
		Client c=connect(admin,"SystemCommandSocklet");
		c.read();
		c.send("shutdown");
		thread.join(10000);
		c.close();
		assertFalse("server still running",thread.isAlive());
	}
	public boolean isRunning(){
		return thread.isAlive();
	}

	public static class Client{
		private Socket socket;
		private InputStream in;

		Client(String localAddress,int port) throws IOException{
			socket=new Socket();
			socket.bind(new InetSocketAddress(localAddress,0));
			socket.connect(new InetSocketAddress("127.0.0.1",port));
			socket.setSoTimeout(5000);
			in=new BufferedInputStream(socket.getInputStream());
		}
		public void send(String message) throws IOException{
			socket.getOutputStream().write((message+"\0").getBytes(StandardCharsets.UTF_8));
		}
		/** The next message, or null when the server closed the connection. */
		public String read() throws IOException{
			ByteArrayOutputStream buf=new ByteArrayOutputStream();
			int b;
			while((b=in.read())>0) buf.write(b);
			if(b<0&&buf.size()==0) return null;
			return new String(buf.toByteArray(),StandardCharsets.UTF_8);
		}
		/** The next message that is not a socklet list pushed to admin clients. */
		public String answer() throws IOException{
			String m=read();
			while(m!=null&&m.startsWith("+")&&m.contains("SystemCommandSocklet:")) m=read();
			return m;
		}
		/** "" when nothing arrives within the time, null when the server closed the connection. */
		public String poll(int millis) throws IOException{
			socket.setSoTimeout(millis);
			try{
				return read();
			}catch(SocketTimeoutException e){
				return "";
			}finally{
				socket.setSoTimeout(5000);
			}
		}
		/** Sends end of stream, as a client that has nothing more to say. */
		public void halfClose() throws IOException{
			socket.shutdownOutput();
		}
		public void close() throws IOException{
			socket.close();
		}
		/** Closes with a reset instead of an orderly end of stream. */
		public void reset() throws IOException{
			socket.setSoLinger(true,0);
			socket.close();
		}
	}
}
