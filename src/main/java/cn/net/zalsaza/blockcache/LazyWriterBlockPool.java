/*
 * Keeps up to 256 spare LazyWriterBlock objects as a stack: borrow pops the top and release pushes
 * one back. stateLock guards the array and the count, while the other two locks only carry
 * wake-ups. Every wait is limited to 50 ms, so a missed notify costs at most one retry.
 */
package cn.net.zalsaza.blockcache;

public class LazyWriterBlockPool {
	/**
	 * maxSize is static, so it already holds 256 when this instance field is built.
	 */
	private LazyWriterBlock[] pool = new LazyWriterBlock[maxSize];
	private int size=0;
	private Object notFullLock = new Object();
	private Object notEmptyLock = new Object();
	
	private Object stateLock =  new Object();
	private static int maxSize = 256;
	
	
	
	public LazyWriterBlock borrow(){
		try{
		 
			//快速试探
			synchronized(stateLock){
				if(size >0){
					size--;
					return pool[size];
				}
			}
			for(;;){
				synchronized(notEmptyLock){
					try {
						notEmptyLock.wait(50L);
					} catch (InterruptedException e) {
					}
				}
				synchronized(stateLock){
					if(size >0){
						size--;
						return pool[size];
					}
				}
			}
		}finally{
			synchronized(notFullLock){
				notFullLock.notify();
			}	
		}
	}
	public void release(LazyWriterBlock block){
		try{
			synchronized(stateLock){
				if(size <maxSize){
					pool[size] = block;
					size++;
					return;
				}
			}
			for(;;){
				synchronized(notFullLock){
					try {
						notFullLock.wait(50L);
					} catch (InterruptedException e) {
					}
				}
				synchronized(stateLock){
					if(size <maxSize){
						pool[size] = block;
						size++;
						return;
					}
				}
			}
		}finally{
			synchronized(notEmptyLock){
				notEmptyLock.notify();
			}
		}
	}

}
