/*
 * Starts servers whose configuration adds logger entries writing to temporary files, then reads
 * the files after shutdown. This checks the system log, the debuglogger connection trace, a
 * socklet's own log and memo entries, and that no logger means no log files.
 */
package jp.belrelio.gpss.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Log files set up by the configuration.
 */
public class LoggingTest{
	private static String read(File file) throws Exception{
		return new String(Files.readAllBytes(file.toPath()),StandardCharsets.UTF_8);
	}
	private static String logger(String element,File file){
		return "<"+element+" mode=\"DEBUG\" file=\""+file+"\" encoding=\"UTF-8\" layoutPattern=\"%p %c %m%n\"/>";
	}

	@Test
	public void systemLoggerAndConsole() throws Exception{
		File log=new File(Files.createTempDirectory("logs").toFile(),"system.log");
		PrintStream saved=System.out;
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// stdout is swapped as well, since the welcome line is also expected on the console.
		System.setOut(new PrintStream(out,true,"UTF-8"));
		try{
			// The unloadable class makes one deployment fail, so the failure message and its
			// ClassNotFoundException should reach the log.
			TestServer server=new TestServer("Main","",logger("logger",log),"<socklet name=\"broken\" class=\"no.Such\"/>");
			server.connect("Default").read();
			server.shutdown();
		}finally{
			System.setOut(saved);
		}
		String text=read(log);
		assertTrue(text,text.contains("INFO gpssSystemLogger Welcome 127.0.0.1!"));
		assertTrue(text,text.contains("ERROR gpssSystemLogger Sockletの配備に失敗しました。"));
		assertTrue(text,text.contains("ClassNotFoundException: no.Such"));
		assertTrue(text,text.contains("Shutdown server..."));
		assertTrue(out.toString("UTF-8").contains("Welcome 127.0.0.1!"));
	}

	@Test
	public void debugLoggerGetsConnections() throws Exception{
		File log=new File(Files.createTempDirectory("logs").toFile(),"debug.log");
		TestServer server=new TestServer("Main","","","<log4j>"+logger("logger name=\"debuglogger\"",log)+"</log4j>");
		TestServer.Client c=server.connect("Default");
		c.read();
		c.send("hi");
		c.read();
		c.close();
		server.shutdown();
		String text=read(log);
		// connection, command and disconnect must appear in that order, each followed by a
		// bracketed client tag, and the first tag starts with the client address.
		assertTrue(text,text.matches("(?s).*connection:Default \\[127\\.0\\.0\\.1-.*command:hi \\[.*disconnect \\[.*"));
	}

	@Test
	public void sockletLogAndMemo() throws Exception{
		File dir=Files.createTempDirectory("logs").toFile();
		File own=new File(dir,"sample.log"),debug=new File(dir,"debug.log");
		// The script writes its memo to debuglogger through application.memo and replies +m.
		TestServer.write(new File(dir,"scripts/m.js"),"function onCommand(c, m){ application.memo('debuglogger', 'js '+m); c.send('+m'); return true; }");
		// A logger element nested in the socklet entry gives that socklet its own file, while the
		// one inside log4j feeds debuglogger.
		TestServer server=new TestServer("MainReactor","","","<log4j>"+logger("logger name=\"debuglogger\"",debug)+"</log4j>"
			+"<script extention=\"js\" dir=\""+dir+"/scripts\" class=\"jp.belrelio.gpss.system.RhinoJsSocklet\"/>"
			+"<socklet name=\"sample\" class=\"jp.belrelio.gpss.SampleSocklet\">"+logger("logger",own)+"</socklet>");
		TestServer.Client c=server.connect("sample");
		c.read();
		c.send("log:written");
		assertEquals("+logged",c.read());
		TestServer.Client m=server.connect("m");
		m.read();
		m.send("x");
		assertEquals("+m",m.read());
		server.shutdown();
		// The socklet's file holds only its own WARN line; the memo lands in debuglogger at INFO
		// instead.
		assertEquals("WARN sample written\n",read(own));
		String text=read(debug);
		assertTrue(text,text.contains("INFO debuglogger memo written"));
		assertTrue(text,text.contains("INFO debuglogger js x"));
	}

	@Test
	public void withoutLoggersNoFiles() throws Exception{
		TestServer server=new TestServer("Main","","","");
		TestServer.Client c=server.connect("Default");
		assertEquals("+OK",c.read());
		server.shutdown();
		// After shutdown the server directory must still hold exactly one entry, so nothing else
		// was written there.
		assertFalse(new File(server.dir,"logs").exists());
		assertEquals(1,server.dir.list().length);
	}
}
