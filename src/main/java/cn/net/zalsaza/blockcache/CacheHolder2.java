/*
 * Lazily creates one shared holder of an HdfsReadLimiter; getInstance locks on a static object, so
 * only one is ever built.
 */
package cn.net.zalsaza.blockcache;

public class  CacheHolder2  {
   
public HdfsReadLimiter cache=new HdfsReadLimiter();
private static Object lock=new Object();

private static CacheHolder2 instance=null;
   


public static CacheHolder2 getInstance(){
  synchronized (lock) {
    if (instance==null) {
      instance=new CacheHolder2();
    }
    return instance;  
  }
  
}
  
  

 
}
