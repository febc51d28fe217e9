/*
 * Finds local host details and free TCP ports by binding a ServerSocket on a candidate port and
 * closing it straight away.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class NetUtils {
	private static Logger log = org.apache.log4j.Logger.getLogger("NetWorkUtils");

	/**
	 * Returns null when the local host cannot be resolved.
	 */
	public static String getLocalHostName()  {  
		String localhostname = null ;
		try {
			localhostname = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {
			log.error("local_hostname", e);
		} 
	    return localhostname ;
	}
	
	public static int tryPort(int freePort) throws IOException{
		ServerSocket ss = new ServerSocket(freePort);
		// Port 0 lets the system choose any free port, so the real number is read back after
		// binding.
		freePort = ss.getLocalPort();
		ss.close();
		return freePort;
	}
	
	public static int findFreePortFrom(int cur){
		// Scans the next 999 ports, then a system-chosen port, and finally returns cur + 100011
		// without testing it.
		for(int i = cur + 1; i < cur + 1000; i++){
			try{
				return tryPort(i); 
			}catch(Throwable ie){
				continue;
			}
		}
		try {
			return tryPort(0);
		} catch (IOException e) {
			return cur + 100011;
		}
	}
	
	public static synchronized int getAvailablePort(int prefer){
		try {
			return tryPort(prefer);
		} catch (IOException e) {
			return findFreePortFrom(prefer);
		}
	}
	
	public static int pickPort(int startFrom, int ...offset) throws IOException{
		// Each offset is added to startFrom; failures are logged and a system-chosen port is the
		// last resort.
		for(int i = 0; i < offset.length; i++){
			try {
				return tryPort(offset[i] + startFrom);
			} catch (Throwable e) {
				log.error("available_port", e);
			}
		}
		return tryPort(0);
	}
}
