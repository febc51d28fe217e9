/*
 * Turns the local host's hardware address into an upper-case, colon-separated hex string. A prefix
 * on the argument can instead select a pass-through form or a host-name form. getLocalMac serves
 * callers, while main prints the address produced by formatMac.
 */
package cn.net.zalsaza.blockcache;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

public class MacAddressUtil {
	public static void main(String[] args) throws SocketException, UnknownHostException {
		InetAddress ia = InetAddress.getLocalHost();
		System.out.println(ia);
		String mac = formatMac(ia);
	    
	    System.out.println(mac);
	}
	
	/**
	 * A value starting with "mac_all@" comes back unchanged, and one starting with "localhost@"
	 * becomes that prefix plus the local host name. Anything else yields the address of the
	 * interface bound to the local host address.
	 */
	public static String getLocalMac(String p) throws UnknownHostException {
		if (p.startsWith("mac_all@")) {
			return p;
		}
		else if (p.startsWith("localhost@")) {
			InetAddress ia = InetAddress.getLocalHost(); 
		    return "localhost@" + ia.getHostName();
		}
	    try {
	       InetAddress ia = InetAddress.getLocalHost();
	       byte[] mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();
	       StringBuffer sb = new StringBuffer("");
	       for (int i = 0; i < mac.length; i++) {
	            if (i != 0) {
	                sb.append(":");
	            }
	            // Masking with 0xff maps the signed byte into 0..255, and a single hex digit gets
	            // a leading zero. For example, byte 10 becomes "0a", which upper-casing turns into
	            // "0A", and byte -1 becomes "ff", then "FF".
	            int temp = mac[i] & 0xff;
	            String str = Integer.toHexString(temp);
	            if ( str.length() == 1) {
	            	sb.append("0" + str);
	            } else {
	            	sb.append(str);
	            }
	       }
	       String mac2= sb.toString().toUpperCase();
	       return mac2;
	    } catch (Throwable e) {
	    	// Any failure, such as no interface for the address or a null hardware address, gives
	    	// the fixed string local_host.
	    	return "local_host";
	    }
	}
	private static String formatMac(InetAddress inetAddress) throws SocketException {
		byte[] mac = NetworkInterface.getByInetAddress(inetAddress).getHardwareAddress();
		// A null hardware address returns local_host, the same fallback value that getLocalMac
		// uses.
		if (mac == null) return "local_host";
	       StringBuffer sb = new StringBuffer("");
	       for (int i = 0; i < mac.length; i++) {
	            if (i != 0) {
	                sb.append(":");
	            }
	            int temp = mac[i] & 0xff;
	            String str = Integer.toHexString(temp);
	            if ( str.length() == 1) {
	            	sb.append("0" + str);
	            } else {
	            	sb.append(str);
	            }
	       }
	       String mac2= sb.toString();
	       return mac2.toUpperCase();
	}
}
