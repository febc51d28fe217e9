/*
 * Callback that receives one text line at a time and may throw IOException.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;

public interface LineConsumer {
  void accept(String line) throws IOException;
}
