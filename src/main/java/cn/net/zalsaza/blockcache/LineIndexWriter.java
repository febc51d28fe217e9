/*
 * Turns each delimited text line into a Lucene document and adds it to a shared IndexWriter;
 * MakeJoinIndex feeds it the lines of its source files.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;
import org.apache.solr.schema.SchemaField;

class LineIndexWriter implements LineConsumer {
  final String splitStr;
  final String[] columns;
  final SchemaField[] indexFields;
  final IndexWriter writer;
  final MakeJoinIndex parent;

  LineIndexWriter(MakeJoinIndex parent, String splitStr, String[] columns,
      SchemaField[] indexFields, IndexWriter writer) {
    this.parent = parent;
    this.splitStr = splitStr;
    this.columns = columns;
    this.indexFields = indexFields;
    this.writer = writer;
  }

  @Override
  public void accept(String line) throws IOException {
    Document d = new Document();
    // splitStr is a regular expression, and split drops trailing empty values; words beyond the
    // column count are ignored.
    String[] words = line.split(splitStr);
    for (int i = 0; i < words.length && i < columns.length; i++) {
      // A null field from createField is skipped; the others are indexed with storing turned off
      // on their field type.
      IndexableField fi = indexFields[i].createField(words[i], 1.0F);
      if (fi != null) {
        ((FieldType) fi.fieldType()).setStored(false);
        d.add(fi);
      }
    }
    writer.addDocument(d);
  }

}
