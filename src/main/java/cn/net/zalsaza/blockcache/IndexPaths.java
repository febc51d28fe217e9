/*
 * Builds index locations under TableBasePath as <base>/<table>/index/, followed by the partition
 * and then a part directory named after the executor. For example, table "t", partition "p" and
 * execId 3 give <base>/t/index/p/part-00003, and tablePath stops at <base>/t/index/p. Every path
 * is passed through Utils.pathToString.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.text.NumberFormat;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class IndexPaths {
  private static Logger logger = Logger.getLogger("IndexPath");

  public static String partPath(String tableName, String normalizedPartition, int execId) {
    String indexPath = indexPathOf(tableName);
    return Utils.pathToString(new Path(indexPath, normalizedPartition + "/" + partName(execId)));
  }

  /**
   * 获取指定表和分区的路径
   */
  public static String tablePath(String tableName, String partition) {
    String indexPath = indexPathOf(tableName);
    return Utils.pathToString(new Path(indexPath, partition));
  }

  public static Path baseTablePath(String tableName) {
    String tableBasePath = UniqConfig.INSTANCE().TableBasePath();
    Path p = new Path(tableBasePath, tableName);
    return p;
  }

  /**
   * Public and not final, so assigning it moves every index path this class produces.
   */
  public static String INDEX_DIR_NAME = "index";

  public static String indexPathOf(String tableName) {
    return Utils.pathToString(new Path(Utils.pathToString(baseTablePath(tableName)),
        INDEX_DIR_NAME + "/"));
  }

  /**
   * Pads to at least five digits with no grouping separators: 7 becomes part-00007, while 123456
   * stays part-123456.
   */
  private static String partName(int execId) {
    NumberFormat numberFormat = NumberFormat.getInstance();
    numberFormat.setMinimumIntegerDigits(5);
    numberFormat.setGroupingUsed(false);
    StringBuilder sb = new StringBuilder();
    sb.append("part");
    sb.append("-");
    sb.append(numberFormat.format(execId));
    return sb.toString();
  }

}
