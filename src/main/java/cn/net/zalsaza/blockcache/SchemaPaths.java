/*
 * Derives schema locations from SchemaBasePath: <base>/<table> for the directory and
 * <base>/<table>/conf/schema.xml for the file. tempPath and backupPath build sibling names in the
 * same folder, so schema.xml becomes tmp_schema.xml or bak_schema.xml; createTable relies on these
 * for write-then-rename. Each pathPairFor variant wraps the single conf path together with the
 * table name.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaPaths {
  public static Logger logger = LoggerFactory.getLogger("SchemaUtils");

  public static Path schemaPath(String tableName) {
    String schemaPath = UniqConfig.INSTANCE().SchemaBasePath();
    return new Path(schemaPath, tableName);
  }

  public static String schemaConfPath(String tableName) {
    Path path = SchemaPaths.schemaPath(tableName);
    return Utils.pathToString(new Path(path, "conf/schema.xml"));
  }

  public static Path backupPath(Path p) {
    return new Path(p.getParent(), "bak_" + p.getName());
  }

  public static Path tempPath(Path p) {
    return new Path(p.getParent(), "tmp_" + p.getName());
  }

  public static PathPair pathPairFor(String tableName, String[] files) {
    return new PathPair(tableName, new String[] { schemaConfPath(tableName) });
  }

  public static PathPair pathPairFor(String tableName) {
    return pathPairFor(tableName, new String[0]);
  }

  public static PathPair pathPairForPaths(String tableName, String schemaBase) {
    return new PathPair(tableName, new String[] { schemaConfPath(tableName) });
  }

}
