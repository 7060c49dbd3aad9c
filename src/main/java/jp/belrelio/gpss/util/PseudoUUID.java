/*
 * Builds strings of the form seed-hexTime-hexCount. The static counter is shared by every instance
 * and bumped under the class lock, so concurrent constructors get distinct counts.
 */
package jp.belrelio.gpss.util;

/**
 * <b>プロセス内で一意なID</b>
 *<br>
 *種(IPアドレスなど)、生成時刻、通し番号からなります。
 */
public class PseudoUUID{
	private static long counter=0;
	private String id;

	public PseudoUUID(String seed){
		long count;
		synchronized(PseudoUUID.class){
			count=++counter;
		}
		id=new StringBuffer(String.valueOf(seed)).append('-').append(Long.toHexString(System.currentTimeMillis())).append('-').append(Long.toHexString(count)).toString();
	}
	public String toString(){
		return id;
	}
}
