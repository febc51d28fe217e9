/*
 * Builds a Lucene join index from delimited text files and existing sub-indexes under a source
 * directory, writing it as compound files to a block-file directory. executeJoin reads the request
 * parameters and either builds at once or hands a MakeJoinIndexTask to the async holder.
 * buildIndex maps the requested column names to schema fields and opens an IndexWriter.
 * feedIndexes then merges in sub-index directories and parses text files line by line through
 * LineIndexWriter. Finally buildIndex makes sure the index has at least one document and merges it
 * to a single segment.
 */
package cn.net.zalsaza.blockcache;

import backtype.storm.utils.Storm_Utils;

import cn.net.zalsaza.ydb.codes.Ya100Codes;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;

public class MakeJoinIndex {
  private static final Log logger = LogFactory.getLog(MakeJoinIndex.class.getName());
  Path srcPath;
  Path indexPath;
  IndexSchema schema;
  String[] fields;
  String joinChar;
  int replication;

  /**
   * Returns a map with one entry. When async.run is true it is "running" with a description;
   * otherwise it is "ok" with the builder's toString after the build has finished. Columns come
   * from facet.field and the split regex from join.pre.split.
   */
  public static HashMap<String, Object> executeJoin(SolrParams params) throws IOException {
    Long asyncBaseId = params.getLong(SqlQueryParser.globalIdKey, 0);
    String tablename = params.get("ydb.tablename");
    String joinChar = params.get("join.pre.split");
    String joininSrc = params.get("join.pre.src");
    String joinIndex = params.get("join.pre.index");
    int replication = params.getInt("dfs.replication", 0);
    String[] joinfield = params.getParams("facet.field");
    boolean ifAsyncRun = params.getBool("async.run", false);
    HashMap<String, Object> result = new HashMap<String, Object>();
    if (ifAsyncRun) {
      String desc =
          "tableName:" + tablename + ",src:" + joininSrc + ",index:" + joinIndex + ",field:"
              + Arrays.toString(joinfield);
      result.put("running", desc);
      AsyncResultHolder.executeAsync(asyncBaseId, desc, new MakeJoinIndexTask(tablename,
          joininSrc, joinIndex, joinfield, joinChar, replication));
    } else {
      // The schema is loaded for the table with an empty partition list.
      IndexSchema schema =
          IndexSchema.INSTANCE(SchemaPaths.pathPairFor(
              tablename, new String[] {}));
      MakeJoinIndex index =
          new MakeJoinIndex(new Path(joininSrc), new Path(joinIndex), schema, joinfield,
              joinChar, replication);
      index.buildIndex();
      result.put("ok", index.toString());
    }
    return result;
  }

  public MakeJoinIndex(Path src, Path index, IndexSchema schema, String[] field, String joinChar,
      int replication) {
    this.srcPath = src;
    this.indexPath = index;
    this.schema = schema;
    this.fields = field;
    this.joinChar = joinChar;
    this.replication = replication;
  }

  @Override
  public String toString() {
    return "MakeJoinIndex [src=" + srcPath + ", indexPath=" + indexPath + ", field="
        + Arrays.toString(fields) + ", joinchar=" + joinChar + ", replication=" + replication + "]";
  }

  public void buildIndex() throws IOException {
    // A field missing from the schema stays null in the array, at the same position as its column
    // name.
    SchemaField[] indexFields = new SchemaField[fields.length];
    for (int i = 0; i < indexFields.length; i++) {
      SchemaField sf = schema.getFieldOrNull(fields[i]);
      indexFields[i] = sf;
    }
    final String BLOCK_TYPE = "join_write";
    String splitStr = joinChar;
    String[] columns = fields;
    IndexWriterConfig conf = new IndexWriterConfig(schema.getIndexAnalyzer());
    Ya100Codes.setCodes(conf);
    // Compound files are on and the merge policy's no-CFS ratio is 1.0, so merged segments are
    // also written as compound files.
    conf.setUseCompoundFile(true);
    conf.getMergePolicy().setNoCFSRatio(1.0);
    // A copy of the shared cache configuration with the requested dfs.replication applied is used
    // to open the output directory and every sub-index directory.
    Configuration confCache =
        HadoopUtil.CopyAndSetRep(UniqConfig.INSTANCE().getConfCache(), replication);
    BlockFileDirectory directory =
        new BlockFileDirectory(DirectoryFactoryHelper.getSharedInstance(), DirectoryFactoryHelper
            .getPriority(BLOCK_TYPE, schema.getTableName()), indexPath, confCache);
    final IndexWriter writer = new IndexWriter(directory, conf);
    LineIndexWriter adder =
        new LineIndexWriter(this, splitStr, columns, indexFields, writer);
    feedIndexes(adder, writer, confCache);
    // If the source path is missing or yields no lines, one empty document built from the schema
    // is added, so the index is never empty.
    if (writer.numDocs() <= 0) {
      writer.addDocument(LuceneDocBuilder.emptyDocument(schema));
    }
    // The merge to a single segment must run before close, which commits the result.
    writer.forceMerge(1);
    writer.close();
  }

  public void feedIndexes(LineConsumer adder, final IndexWriter writer, Configuration confCache)
      throws IOException {
    // Files are listed through the plain cache configuration; the replication-adjusted confCache
    // is used only to open sub-index directories.
    FileSystem fs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
    Path srcPath = this.srcPath;
    if (fs.exists(srcPath)) {
      FileStatus[] sonFileStatus = fs.listStatus(srcPath);
      // Children are sorted with the ascending file-status comparator, so documents and
      // sub-indexes are added in a stable order.
      Arrays.sort(sonFileStatus, Storm_Utils.ComparatorFileStatusAsc());
      for (FileStatus fileStatus : sonFileStatus) {
        // A directory counts as a sub-index only if INDEX_SUFFIX appears in its name after the
        // first character; any other directory is ignored.
        if (fileStatus.isDirectory()
            && fileStatus.getPath().getName().indexOf(HdfsIndexLazyWriter.INDEX_SUFFIX) > 0) {
          // lucene index
          final BlockFileDirectory directory =
              new BlockFileDirectory(DirectoryFactoryHelper.getSharedInstance(),
                  DirectoryFactoryHelper.getPriority("join_write", schema.getTableName()),
                  fileStatus.getPath(), confCache);
          writer.addIndexes(new Directory[] {directory});
        } else if (fileStatus.isFile()) {
          logger.info("process file" + fileStatus.getPath().toString());
          // A failure in one file is logged and the loop moves on to the next file; the lines read
          // before the error stay in the index.
          try {
            readFileLines(adder, fileStatus.getPath(), fs);
          } catch (Throwable e) {
            logger.error("process file error" + fileStatus.getPath().toString(), e);
          }
        }
      }
    }
  }

  /**
   * Reads the file as UTF-8 with the configured buffer size and passes each non-empty line to the
   * consumer, in file order.
   */
  public void readFileLines(LineConsumer adder, Path file, FileSystem fs) throws IOException {
    BufferedReader reader =
        new BufferedReader(new InputStreamReader(fs.open(file),
            "UTF-8"),
            UniqConfig.INSTANCE().ydbBuffer());
    String line = reader.readLine();
    while (line != null) {
      if (!line.isEmpty()) {
        adder.accept(line);
      }
      line = reader.readLine();
    }
    reader.close();
  }

}
