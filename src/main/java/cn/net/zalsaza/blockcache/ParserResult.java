/*
 * Holds a generated query string together with the column metadata built alongside it.
 */
package cn.net.zalsaza.blockcache;

public class ParserResult {
  public @Override String toString() {
    return "ParserResult [strsql=" + sqlText + ", info=" + info + "]";
  }

public String sqlText;
  public ColsInfo info;

  public ParserResult(String ds, ColsInfo info) {
    this.sqlText = ds;
    this.info = info;
  }
}
