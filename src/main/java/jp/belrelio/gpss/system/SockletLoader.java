/*
 * Loads classes from one directory, given as a file URL. Because the parent is the loader of
 * SockletLoader itself, URLClassLoader's parent-first delegation serves the server's own classes
 * from there.
 */
package jp.belrelio.gpss.system;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Sockletクラス配置ディレクトリからクラスを読み込むクラスローダー。
 * 配備のたびに作り直すので、再配備で更新されたクラスファイルが読み込まれます。
 */
public class SockletLoader extends URLClassLoader{
	public SockletLoader(File classpath) throws MalformedURLException{
		super(new URL[]{classpath.toURI().toURL()},SockletLoader.class.getClassLoader());
	}
}
