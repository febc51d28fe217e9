/*
 * Carries a join-index build request as plain values so it can run later through the async holder.
 * compute loads the table schema with an empty partition list, builds the index into indexPath and
 * returns the builder's description. That is the same text executeJoin puts under "ok" when it
 * runs synchronously.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.solr.schema.IndexSchema;

final class MakeJoinIndexTask implements ResultSupplier {
  final String tableName;
  final String srcPath;
  final String indexPath;
  final String[] fields;
  final String joinChar;
  final int replication;

  MakeJoinIndexTask(String tableName, String srcPath, String indexPath, String[] fields,
      String joinChar, int replication) {
    this.tableName = tableName;
    this.srcPath = srcPath;
    this.indexPath = indexPath;
    this.fields = fields;
    this.joinChar = joinChar;
    this.replication = replication;
  }

  @Override
  public String compute() throws IOException {
    IndexSchema schema =
        IndexSchema.INSTANCE(SchemaPaths.pathPairFor(
            tableName, new String[] {}));
    MakeJoinIndex index =
        new MakeJoinIndex(new Path(srcPath), new Path(indexPath), schema, fields, joinChar,
            replication);
    index.buildIndex();
    return index.toString();
  }
}
