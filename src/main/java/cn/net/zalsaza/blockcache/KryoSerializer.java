/*
 * Turns objects into byte arrays and back with one static Kryo instance. The static block
 * registers array, collection, Hadoop Text, Solr document, date and buffer types one at a time.
 * serialize and deserialize then both run under the same lock, because a Kryo instance must not be
 * used by several threads at once. writeObject stores no class name, so deserialize must be given
 * the same type that was written.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.core.util.YdbInputDocument;
import cn.net.zalsaza.ydb.ydbDirectory.editlog.AddOpBuffer;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.Text;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.util.NamedList;

public class KryoSerializer {

  public final static org.apache.commons.logging.Log log = LogFactory
      .getLog(AddOpBuffer.class.getName());
  /**
   * Kryo gives each registered class the next id in call order, so the order of the register calls
   * below must be identical wherever these bytes are written and read.
   */
  private static Kryo kryo = new Kryo();
  static {

    // Each registration has its own try, so a class that fails to register, for instance because
    // it cannot be loaded, is logged and the remaining classes still register.
    try {
      kryo.register(byte[].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(String[].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }

    try {
      kryo.register(ArrayList.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(HashMap.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }

    try {
      kryo.register(LinkedHashMap.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }

    try {
      kryo.register(SolrInputField.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(SolrInputDocument.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(YdbInputDocument.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Collection.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Long[].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Integer[].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(String[].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Double[].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Float[].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Object[].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Number[].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Number[][].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Long[][].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Integer[][].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(String[][].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Double[][].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Float[][].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Object[][].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Object[][].class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Text.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(NamedList.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(SolrDocumentList.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(SolrDocument.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(Map.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }

    try {
      kryo.register(Iterator.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }

    try {
      kryo.register(Iterable.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }
    try {
      kryo.register(java.util.Date.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }

    try {
      kryo.register(ByteBuffer.class);
    } catch (Throwable e) {
      log.error("kyro", e);
    }

  }

  /**
   * The single monitor for serialize and deserialize, as both use the one shared kryo instance.
   */
  static Object lock = new Object();

  /**
   * Writes the object's fields without its class name; writeObject rejects a null object. Output
   * buffers internally, and close flushes that buffer into the byte stream, which is why
   * toByteArray is called only after close.
   */
  public static byte[] serialize(Object object) {

    synchronized (lock) {
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      Output output = new Output(byteArrayOutputStream);

      kryo.writeObject(output, object);

      output.close();

      byte[] stream = byteArrayOutputStream.toByteArray();

      return stream;
    }
  }

  @SuppressWarnings("unchecked")
  public static <T> T deserialize(byte[] byteArray, Class<T> type) {
    synchronized (lock) {
      ByteArrayInputStream byteArrayOutputStream = new ByteArrayInputStream(
          byteArray);
      Input input = new Input(byteArrayOutputStream);

      Object readObject = kryo.readObject(input, type);

      input.close();
      return (T) readObject;
    }
  }
}
