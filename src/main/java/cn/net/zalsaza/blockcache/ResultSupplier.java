/*
 * Work run by AsyncRequestTask: the returned text is stored with the finish status, and a thrown
 * exception is recorded as error.
 */
package cn.net.zalsaza.blockcache;

public interface ResultSupplier{
	  public String compute() throws Exception;
	}
