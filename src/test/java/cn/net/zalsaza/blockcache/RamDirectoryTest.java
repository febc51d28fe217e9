/*
 * Exercises the RAM directory at two levels. First come raw byte writes and reads of a 3000-byte
 * file, with seeks, a slice, end of file and the size counter. Then a small Lucene index is
 * written to it and searched.
 */
package cn.net.zalsaza.blockcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.junit.Test;

public class RamDirectoryTest {

  @Test
  public void bytesWrittenReadBackAcrossBufferBoundaries() throws Exception {
    RamDirectory dir = new RamDirectory(null, null);
    byte[] data = new byte[3000];
    for (int i = 0; i < data.length; i++) {
      // Casting i*31 to a byte gives a position-dependent pattern, so a byte read from the wrong
      // offset shows up as a mismatch.
      data[i] = (byte) (i * 31);
    }
    IndexOutput out = dir.createOutput("f", IOContext.DEFAULT);
    out.writeByte(data[0]);
    // One single-byte write followed by one bulk write covers both write paths on the same file.
    out.writeBytes(data, 1, data.length - 1);
    out.close();
    assertEquals(3000, dir.fileLength("f"));
    // The counter grows by whole buffers, so 3000 bytes must fill exactly three: this holds only
    // when BUFFER_SIZE is between 1000 and 1499.
    assertEquals(3 * RamInputStream.BUFFER_SIZE, dir.sizeInBytes.get());

    IndexInput in = dir.openInput("f", IOContext.DEFAULT);
    byte[] got = new byte[10];
    in.seek(1020);
    in.readBytes(got, 0, 10);
    assertArrayEquals(java.util.Arrays.copyOfRange(data, 1020, 1030), got);
    // Seeking backwards after a forward read checks that the position is really reset.
    in.seek(5);
    assertEquals(data[5], in.readByte());

    // The slice covers 2040 to 2999, the file's tail, and its positions are relative: slice offset
    // 4 is file byte 2044, and 959 is the last byte, 2999.
    IndexInput slice = in.slice("s", 2040, 960);
    slice.seek(4);
    assertEquals(data[2044], slice.readByte());
    slice.seek(959);
    assertEquals(data[2999], slice.readByte());
    try {
      // Seeking to the length is allowed; only the read at that position must throw EOFException.
      in.seek(3000);
      in.readByte();
      fail("read past the end");
    } catch (EOFException expected) {
    }

    dir.deleteFile("f");
    // Deleting the only file must bring the counter back to zero, so buffers are accounted for on
    // delete as well as on write.
    assertEquals(0, dir.sizeInBytes.get());
  }

  @Test
  public void luceneIndexRoundTrip() throws Exception {
    RamDirectory dir = new RamDirectory(null, null);
    IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new WhitespaceAnalyzer()));
    for (int i = 0; i < 500; i++) {
      Document doc = new Document();
      doc.add(new StringField("id", "k" + i, Field.Store.YES));
      writer.addDocument(doc);
    }
    writer.close();
    DirectoryReader reader = DirectoryReader.open(dir);
    assertEquals(500, reader.numDocs());
    // Of 500 distinct ids, exactly one document matches k321.
    assertEquals(1, new IndexSearcher(reader).count(new TermQuery(new Term("id", "k321"))));
    reader.close();
  }
}
