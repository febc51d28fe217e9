/*
 * Turns the document numbers of one segment into string keys: a document's value is its own id,
 * and buildKey reads the segment uuid stored on that document to form a uuid-based key, or a
 * doc-based key when none is found. Parsing text back into a value is not supported.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

class SegmentUuidValues extends SingleValueDocValues {
  final SegmentUuidSource source;

  SegmentUuidValues(SegmentUuidSource source) {
    this.source = source;
  }

  @Override
  public boolean isMultiValued() {
    return false;
  }

  @Override
  public Object toKey(Number i) {
    String key = (String) buildKey(i.intValue());
    return key;
  }

  @Override
  public String formatValueWith(Number value, String nullrep) {
    String key = (String) buildKey(value.intValue());
    return key;
  }

  @Override
  public String formatValue(Number value) {
    String key = (String) buildKey(value.intValue());
    return key;
  }

  @Override
  public Object getKey(int slot) {
    String key = (String) buildKey(getValueAt(slot).intValue());
    return key;
  }

  public Object buildKey(int docId) {
    String uuid2 = null;

    Document ldoc = null;
    try {
      // Loads only the fields in fieldsToLoad; a read failure is swallowed and leaves ldoc null,
      // which also ends in the doc-based key.
      ldoc = source.reader.document(docId, source.fieldsToLoad);
    } catch (IOException e) {

    }
    if (ldoc != null) {

      IndexableField lfield = ldoc.getField("y_seg_uuid_sny");
      if (lfield != null) {
        uuid2 = (String) source.uuidFieldType.toExternal(lfield);
      }
    }
    if (uuid2 != null) {
      // Example: uuid ab, instance 3 and ordinal 2 give v_ab_3_2; the doc id and the segment base
      // are left out.
      String key = "v_" + uuid2 + "_" + source.instanceId + "_" + source.segmentOrd;
      return key;
    } else {
      // no segment uuid stored: fall back to a doc-based key
      String key = "d_" + docId + "_" + source.instanceId + "_" + source.segmentOrd + "_" + source.segmentBase;
      return key;
    }
  }

  @Override
  public Number parseValue(String value) {
    // The explicit RuntimeException type argument lets a checked IOException escape a method that
    // declares none, and the throw keyword only satisfies the compiler.
    throw SegmentUuidValues.<RuntimeException>sneakyThrow(new IOException("not support"));

  }

  @Override
  public Number getValueAt(int doc) {
    return doc;
  }

  @Override
  public Number getValue(){
    return YdbDocValues.intOne;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
