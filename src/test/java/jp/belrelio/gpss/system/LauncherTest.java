/*
 * Runs Main.main with stdout captured, to check the usage line printed for no arguments and the
 * not-found message naming a missing configuration path.
 */
package jp.belrelio.gpss.system;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LauncherTest{
	private String run(String[] args) throws Exception{
		PrintStream saved=System.out;
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Autoflush is on and UTF-8 is used so the Japanese message decodes; the finally restores
		// stdout even if main throws.
		System.setOut(new PrintStream(out,true,"UTF-8"));
		try{
			Main.main(args);
		}finally{
			System.setOut(saved);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void usageAndMissingFile() throws Exception{
		assertTrue(run(new String[0]).contains("java jp.belrelio.gpss.system.Main config.xml"));
		String missing=run(new String[]{"no/such/server.xml"});
		assertTrue(missing.contains("初期設定ファイルが見つかりません。"));
		assertTrue(missing.contains("no/such/server.xml"));
	}
}
