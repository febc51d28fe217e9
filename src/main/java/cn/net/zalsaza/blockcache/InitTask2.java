/*
 * Runs the owner's field loading and sets initialized in a finally block, so a load that throws
 * still stops later ensureLoaded calls from retrying.
 */
package cn.net.zalsaza.blockcache;

class InitTask2 implements Runnable {
	final YdbDocValues2 owner;

	InitTask2(YdbDocValues2 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		
		try {
			owner.loadFieldInfo();
			
		} finally {
			owner.initialized.set(true);
		}
	}
}
