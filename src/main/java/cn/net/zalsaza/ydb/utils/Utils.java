/*
 * Static helpers for parsing strings into numbers leniently, shortening text for logs,
 * Java-serialization round trips, number formatting, rendering elapsed time, caching the host
 * address and process id, and building cache keys for Lucene segment readers. The parse methods
 * share one rule: null, empty or the literal "null" yields 0, and so does unparsable text except
 * where a double fallback is tried. getDebugIp and getPid compute their value once, under the
 * shared lock obj, and then reuse it.
 */
package cn.net.zalsaza.ydb.utils;

import cn.net.zalsaza.blockcache.IndexSearcherHandle;
import cn.net.zalsaza.blockcache.RamDirectory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

  public static Logger LOG = LoggerFactory.getLogger("Utils");


  /**
   * Unit labels for toReadableTime: milliseconds, seconds, minutes, hours, days, paired by index
   * with readableDiv.
   */
  static String[] readableTime = {"毫秒", "秒", "分钟","小时","天"};
  /**
   * Each entry is how many of the unit at that index make one of the next. The last entry is
   * Integer.MAX_VALUE, so any realistic value stops at days.
   */
  static int[] readableDiv = {1000, 60, 60, 24,Integer.MAX_VALUE};

  
  /**
   * Segment readers get a key built from the handle and the segment's identity; other readers fall
   * back to their own core cache key, and that fallback is logged as an error.
   */
  public static Object getCoreCacheKey(IndexSearcherHandle handle, LeafReader reader) {
    
    if(reader instanceof SegmentReader){
      return new SegmentReaderCacheKey(handle, (SegmentReader)reader);
    }
    else{
      LOG.error("getCoreCacheKey "+ reader.getClass().getName() +" is not SegmentReader may cause OOM when use soft ref key");
      return reader.getCoreCacheKey();
    }
  }

  /**
   * Walks up the units, dividing until the value fits. For example, 90,000 ms elapsed: 90000 is
   * not below 1000, so v becomes 90; 90 is not below 60, so v becomes 1.5; 1.5 is below 60, so the
   * result is "1.5" plus the minutes label.
   */
  public static String toReadableTime(long timestamp){
    double v = MillisecondClock.CLOCK.now() - timestamp;
    String out ="b";
    for(int i=0;i<readableTime.length;i++){
      if(v<readableDiv[i]){
        out = readableTime[i];
        break;
      }
      v  = v/readableDiv[i];
    }
    DecimalFormat format = new DecimalFormat("#.0");
    return format.format(v)+out;
  }

  
  /**
   * Standard Java serialization into a byte array; the object graph must be Serializable, and any
   * IOException is rethrown unchecked.
   */
  public static byte[] serialize(Object o){

    ByteArrayOutputStream stream1 = null;
    try {
        stream1 = new ByteArrayOutputStream();
        ObjectOutputStream  oo = new ObjectOutputStream(stream1);    
        oo.writeObject(o);
        oo.close();
        return  stream1.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
 
  }
  /**
   * Inverse of serialize. Both IO errors and unknown classes surface as RuntimeException.
   */
  public static Object deserialize(byte[] b) {
    try {
        ByteArrayInputStream stream1 = new ByteArrayInputStream(b);
        ObjectInputStream  oo = new ObjectInputStream(stream1);
        Object obj =  oo.readObject();
        oo.close();
        return obj;
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }

  }
  /**
   * The check happens before the increment, so rows 0 through 128 are appended, 129 in all. The
   * joined text is then cut again to the string limit.
   */
  public static String cutForLog(ArrayList<Object[]> rows) {
    StringBuffer sb = new StringBuffer();
    int i=0;
    for(Object[] row : rows){
      
      if(i++>128)
        break;
      
      sb.append(ArraystoString(row)).append(",");
      
    }
    return cutForLog(sb.toString());
  }
  /**
   * Each element is followed by a space, including the last one; a null array gives "null".
   */
  public static String ArraystoString(Object[] value) {
    if(value==null)
      return "null";
    
    StringBuilder builder = new StringBuilder();
    for(Object v :value){
      builder.append(String.valueOf(v)).append(" ");
    }
    
    return builder.toString();
  }  
  
  /**
   * Strings shorter than 5120 characters pass through; longer ones keep their first 5120.
   */
  public static String cutForLog(String strs){
    final int CUT_LEN = 5*1024;
    final int MAX_LEN = CUT_LEN;
    if(strs.length()<MAX_LEN)
      return strs;
    
    return strs.substring(0,CUT_LEN);
  }
  private static AtomicLong aint = new AtomicLong(0);

  /**
   * Process-wide counter; the first call returns 1.
   */
  public static long getIncLong(){
    return aint.incrementAndGet();
  }
  /**
   * Keeps the tail rather than the head. For example, a length-10 string with max 4 returns
   * substring(6), the last 4 characters.
   */
  public static String cutForLogEnd(String strs,int max){
    int i = strs.length() - max;
    if(i<=0 )
      return strs;
    
    return strs.substring(i);
  }
  
  public static String pathToString(Path path) {
    return path.toUri().getPath();
  }
  public static long parseLong(String str) {
    
    if (str == null || str.isEmpty() || str.equals("null"))
      return 0;
    
    try {
      return Long.parseLong(str);
    } catch (Throwable e) {
      return 0;
    }
  }
  /**
   * Integral text parses exactly as a long. Other text goes through parseDouble and is truncated,
   * so "12.7" gives 12, and unparsable text gives 0.
   */
  public static long parseDoubleToLong(String str) {
    
    if (str == null || str.isEmpty() || str.equals("null"))
      return 0;
    
    try {
      return Long.parseLong(str);
    } catch (Throwable e) {
      return Double.valueOf(parseDouble(str)).longValue();
    }
  }
  /**
   * Same shape as parseDoubleToLong, but narrowed to int; "3.9" gives 3.
   */
  public static int parseDoubleInt(String str) {
    
    if (str == null || str.isEmpty() || str.equals("null"))
      return 0;
    
    try {
      return Integer.parseInt(str);
    } catch (Throwable e) {
      return Double.valueOf(parseDouble(str)).intValue();
    }
  }

    /**
     * hashCode uses only the CRC, while equals also compares the full name. Two names whose CRCs
     * collide therefore share a bucket but stay distinct keys.
     */
    public static class SegmentReaderCacheKey{
      long crc32;

      String fullName;

      @Override
      public String toString() {
        return "[crc32="+crc32+", fullName=" + fullName + "]";
      }

      @Override
      public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A CRC32 value fits in 32 bits, so the shifted half is zero and the hash is effectively
        // 31 plus the CRC, narrowed to int.
        result =  (int) (prime * result + (crc32 ^ (crc32 >>> 32)));
        return result;
      }

      @Override
      public boolean equals(Object obj) {
        if (this == obj)
          return true;
        if (obj == null)
          return false;
        if (getClass() != obj.getClass())
          return false;

        SegmentReaderCacheKey other = (SegmentReaderCacheKey) obj;
        if (crc32!= other.crc32)
          return false;
        if (fullName == null) {
          if (other.fullName != null)
            return false;
        } else if (!fullName.equals(other.fullName))
          return false;
        return true;
      }

      /**
       * The name joins the handle name, segment name, directory hash code, label and key,
       * separated by "@". For non-RAM directories the directory's string form is appended too.
       * Inside the key and the directory text, occurrences of the label are replaced by "~". The
       * CRC32 of the name's bytes then becomes the hash.
       */
      public SegmentReaderCacheKey(IndexSearcherHandle handle,SegmentReader reader) {
        String query = handle.getLabel();
        StringBuffer sb = new StringBuffer();

        Directory dir = reader.directory();
        
        sb.append(handle.getName()).append("@");
        sb.append(reader.getSegmentName()).append("@");
        sb.append(dir.hashCode()).append("@");
        sb.append(handle.getLabel()).append("@");
        sb.append(handle.getKey().replace(query, "~")).append("@");
        if(! (dir instanceof RamDirectory)){
          sb.append(String.valueOf(dir).replace(query, "~"));
        }
          
        
        fullName = sb.toString();
        CRC32 crc = new CRC32();
        crc.update(fullName.getBytes());
        crc32 = crc.getValue();
      }

      
      
  }
    
    private static ThreadLocal<DecimalFormat> format = new ThreadLocal<DecimalFormat>();
    /**
     * The pattern allows up to 18 fraction digits and no fixed trailing zeros, so values print in
     * plain decimal rather than scientific notation.
     */
    public static DecimalFormat format(){
      DecimalFormat f = format.get();
      if(f==null){
         f = new DecimalFormat("#.##################");
      }
      return f;
    }
    public static void main(String[] args) {
      System.out.println(FormatToString(1E-8));
      System.out.println(FormatToString(99999D));
      System.out.println(FormatToString(99999.0000001D));
      System.out.println(FormatToString(Integer.MAX_VALUE));
      System.out.println(FormatToString("abc"));
    }

    /**
     * Returns an array one slot longer than the input, with sign placed in the last slot; null
     * input gives null.
     */
    public final static String[] FormatToString(Object[] objects,String sign) {
      if(objects==null)
        return null;
     
      String[] strs=  new String[objects.length+1];

      for(int i=0;i<objects.length;i++){
        strs[i] =  FormatToString(objects[i]);
      }
      strs[objects.length] = sign;
      return strs;
    }   
    
    
  /**
   * Only Double and Float go through the decimal pattern. Everything else uses String.valueOf, and
   * null stays null.
   */
  public final static String FormatToString(Object obj){
    if(obj==null)
       return null;
    
    
    
   if(obj instanceof Double){
     Double n =(Double)obj;
     return format().format(n);
     
   }
   if(obj instanceof Float){
     Float n =(Float)obj;
     return format().format(n);
   } 
   
   return String.valueOf(obj);
  }
  public final static double parseDouble(String s) {
    if(s==null || s.isEmpty() || s.equals("null"))
      return 0;
    try{
    return Double.parseDouble(s);
    } catch (Throwable e) {
      return 0;
    }
  }
  public static float parseFloat(String str) {
    if (str == null || str.isEmpty() || str.equals("null"))
      return 0;
    try {
      return Float.parseFloat(str);
    } catch (Throwable e) {
      return 0;
    }
  }
  
  private static String strip = null; 
  private static Object obj = new Object();
  public static String getDebugIp(){
    synchronized (obj) {
      if(strip==null){
        try {
          strip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
          strip = "0.0.0.0";
        }
      }
      return String.valueOf(strip);
    } 
  }
  
  private static String stringPid=null;
  public static String getPid() {
    synchronized (obj) {
      if(stringPid==null){
        try {
          String name = ManagementFactory.getRuntimeMXBean().getName();
          // The runtime name is taken up to the first '@'. If there is no '@', substring throws,
          // and the catch stores "0".
          stringPid =   name.substring(0, name.indexOf('@'));
        } catch (Throwable e) {
          stringPid = "0";
        }
      }
      return String.valueOf(stringPid);
    }
  }

  public static String[] split(String q, String string) {
    if(q==null || q.isEmpty()){
      return new String[0];
    }
    // The separator is a regular expression as String.split treats it, so characters such as "|"
    // or "." need escaping.
    return q.split(string);
  }
  
  /**
   * Numbers are narrowed directly, so 7.9 gives 7. Anything else goes through its string form, and
   * null becomes "null", which gives 0.
   */
  public static int parseObjectInt(Object object) {
    if(object instanceof Number){
         return ((Number)object).intValue();
    }
       
     return parseInt(String.valueOf(object));
        
  }
  public static int parseInt(String id) {
    if (id == null || id.isEmpty() || id.equals("null"))
      return 0;
    try {
      return Integer.parseInt(id);
    } catch (Throwable e) {
      return 0;
    }
  }  
}
