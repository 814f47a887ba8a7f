/*
 * Holds process-wide statics: a thread-local slot, a lock object and a weak-keyed cache starting
 * empty.
 */
package app.work;

import java.util.WeakHashMap;

public abstract class SharedStatics {
	public static final ThreadLocal threadLocal = new ThreadLocal();
	public static final WeakHashMap weakCache;
	public static final Object lock;
	
	static {
		lock = new Object();
		weakCache = new WeakHashMap(0);
	}
}
