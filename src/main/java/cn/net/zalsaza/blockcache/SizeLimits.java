/*
 * Holds one mutable, process-wide size limit, 10000000 unless reassigned.
 */
package cn.net.zalsaza.blockcache;

public class SizeLimits {
	 public static int maxSize=10000000;
}
