/*
 * Checks whether a TCP endpoint accepts connections, retrying on failure; main does nothing.
 */
package cn.net.zalsaza.ydb.exec;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class YdbServiceCheck {
    private static Logger LOG = Logger.getLogger("SparkExectors");
	
	public static void main(String args[]){
		
	}
	

	/**
	 * Each try opens a socket, closes its streams and the socket, and returns true on the first
	 * success. A failure is logged, and the next try starts at once with no delay, so false means
	 * all 100 connects failed. The 10-second read timeout is set, but nothing is read.
	 */
	public static boolean isSocketLive(String host,int port){
		for (int i = 0; i < 100; i++) {
			OutputStream os = null;
			InputStream is = null;
			Socket socket = null;
			try {
				socket = new Socket(host, port);
				socket.setSoTimeout(10000);
				os = socket.getOutputStream();
				is = socket.getInputStream();
				if (os != null) {
					try {
						os.close();
					} catch (Throwable e) {
						LOG.info("isSocketLive  close ", e);
					}
				}

				if (is != null) {

					try {
						is.close();
					} catch (Throwable e) {
						LOG.info("isSocketLive  close ", e);
					}
				}
				if (socket != null) {

					try {
						socket.close();
					} catch (Throwable e) {
						LOG.info("isSocketLive  close ", e);
					}
				}

				LOG.info("isSocketLive  succ ");				

				return true;

			} catch (Throwable t) {
				LOG.info("isSocketLive  fail ", t);
			
			}
		
		}
		return false;
	}
	
}
