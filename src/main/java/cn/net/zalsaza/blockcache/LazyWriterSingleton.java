/*
 * Creates the single shared instance on first request, under a static lock so that concurrent
 * callers get the same object.
 */
package cn.net.zalsaza.blockcache;

public class LazyWriterSingleton {
	private static Object lock  = new Object();
	private static LazyWriterSingleton instance = null;
	public static LazyWriterSingleton getInstance(){
		synchronized(lock){
			if(instance == null){
				instance = new LazyWriterSingleton();
			}
			return instance;
		}
	}
}
