/*
 * Runnable that waits the configured start delay plus up to 30 seconds of random jitter. It then
 * builds a YdbImport for one reader suffix using the server's config and read range, and calls
 * nextTuple forever. Each failure is logged and followed by a 100 ms pause.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.server.YdbImport;
import cn.net.zalsaza.ydb.utils.UniqConfig;

class ReaderTask implements Runnable {
final YdbReaderServer server;
final String readerSuffix;
ReaderTask(YdbReaderServer server,String readerSuffix) {
	this.server=server;
	this.readerSuffix=readerSuffix;
}	
	@Override
	public  void run() {
		// random delay before the reader starts
		try {
			long dlay=(long)(Math.random()*30*1000);
			Thread.sleep(1000L*UniqConfig.INSTANCE().StartDelay()+dlay);
		} catch (InterruptedException e) {
		}

		YdbReaderServer.logger.info("######ydb start######");
		String post="";
		// The suffix "default" gives an empty post; any other name becomes "." followed by the
		// name.
		if(!readerSuffix.equals("default")) {
			post = "."+readerSuffix;
		}		

		YdbImport esreader=new YdbImport(post,server.config,server.readStart,server.readEnd);
		
		while (true) {

			try {
				esreader.nextTuple();
			} catch (Throwable t) {

				YdbReaderServer.logger.error(
						"execute err ", t);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
			}

		}

	}
}
