/*
 * Wraps a Rhino function so that each call runs inside a synchronized block, locking either the
 * object given at construction or, if none was given, the call's thisObj.
 */
package jp.belrelio.gpss.system;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Delegator;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;

/**
 * 関数を同期条件付きで実行できるようにしたDelegator
 * このデリゲータは synchronized 文と同じ機能を持ちます。
 * ロックオブジェクトが指定されていない場合は、呼び出し時の thisObj で同期します。
 */
class SynchronizedFunction extends Delegator {

	private Object lockObj;

	/**
	 * 呼び出し時の thisObj をロックに用います。
	 * @param obj 委譲先の関数
	 */
	public SynchronizedFunction (Scriptable obj)
	{
		super (obj);
		lockObj = null;
	}

	/**
	 * ロックオブジェクトを指定できます
	 * @param obj 委譲先の関数
	 * @param lock ロックオブジェクト
	 */
	public SynchronizedFunction (Scriptable obj, Object lock)
	{
		super (obj);
		lockObj = lock;
	}

    /**
     * The delegate is cast to Function on every call. Without a lock object, calls sharing a
     * thisObj are serialized while calls on different objects run concurrently, and a null thisObj
     * makes the synchronized statement throw NullPointerException.
     */
    public Object call(Context cx, Scriptable scope,
                       Scriptable thisObj, Object[] args)
        throws JavaScriptException {

    	if (lockObj == null) {
    		synchronized (thisObj) {
    			return ((Function)obj).call (cx, scope, thisObj, args);
    		}
    	} else {
    		synchronized (lockObj) {
    			return ((Function)obj).call (cx, scope, thisObj, args);
    		}
    	}
    }
}
