/*
 * Turns a SQL CREATE TABLE statement into a Solr-style schema.xml, writes it under the table's
 * schema directory and then runs a purge query. doPost reads the sql parameter and calls
 * createTable, then formats the outcome according to schemaType. ydbjson gets a JSON reply, ydb2_0
 * gets an HTML form plus a log, and any other type gets a JSON message wrapped in the web header
 * and footer. createTable builds the XML with buildSchemaXml and appendSchemaFields, checks the
 * table name against the schema base path, and replaces the file under a per-table lock using temp
 * and backup paths. tryCreateTable runs the same work as a call that returns a boolean.
 */
package cn.net.zalsaza.blockcache;

import org.json.JSONException;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import com.alipay.bluewhale.core.utils.StormUtils;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.apache.solr.schema.IndexSchema;

public class CreateTableServlet extends HttpServlet {
  private static final long serialVersionUID = 4842677860265375344L;
  private static final Logger logger = Logger.getLogger("CreateTableServlet");
  /**
   * Four paths; schemaTypes holds four types in the same order, so the entry at each index here
   * sits beside its type there (index 1: "/createjson" with ydbjson).
   */
  public static final String[] urlPatterns = { "/createtable", "/createjson", "/linkjson.jsp",
      "/link.jsp" };
  public static final SchemaType[] schemaTypes = { SchemaType.ydb2_0, SchemaType.ydbjson,
      SchemaType.ydb1_0, SchemaType.ydb2_0 };
  /**
   * Fixed at construction; it decides whether the input form is prepended and which response
   * format doPost writes.
   */
  SchemaType schemaType;

  public CreateTableServlet(SchemaType schemaType0) {
    super();
    schemaType = schemaType0;
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    doPost(request, response);
  }

  /**
   * Never throws: any failure is logged and reported as false. The JSON details collected in info2
   * are discarded, and only info keeps the text log.
   */
  public static boolean tryCreateTable(String strSql, StringBuffer info, boolean overwrite) {
    try {
      JSONObject info2 = new JSONObject();
      createTable(strSql, info, info2, overwrite);
      return true;
    } catch (Throwable e) {
      logger.error("create table servlet", e);
    }
    return false;
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    logger.debug("remote host: " + request.getRemoteHost() + ", remote port: "
        + request.getRemotePort() + ", remoteAddr: " + request.getRemoteAddr());
    long t = System.currentTimeMillis();
    request.setCharacterEncoding("UTF-8");
    response.setCharacterEncoding("UTF-8");
    // May be null; createTable then returns at once, so the page still renders, showing only the
    // form for ydb2_0.
    String paramSqls = request.getParameter("sql");
    try {
      String query = request.getQueryString();
      if (query != null) {
        URLDecoder.decode(query, "UTF-8");
      }

      String username = request.getParameter("username");
      if (username == null) {
        username = request.getRemoteHost() + ":" + request.getRemotePort();
      }

      StringBuffer info = new StringBuffer();
      // Only ydb2_0 prepends the input form, and the textarea echoes the submitted SQL
      // HTML-escaped so it can be edited and resent.
      if (schemaType.equals(SchemaType.ydb2_0)) {
        info.append("<form action=\"" + urlPatterns[0] + "\" method=\"post\" >").append("\r\n");
        info.append("<table>").append("\r\n");
        info.append("<tr><td><textarea name=\"sql\" cols=\"1024\" style=\"width:1000px\" rows=\"5\">"
            + StringEscapeUtils.escapeHtml(paramSqls) + "</textarea></td><td>"
            + "<input name=\"go\" type=\"submit\" /></td></tr>")
            .append("\r\n");
        info.append("</table>").append("\r\n");
        info.append("<input name=\"go\" type=\"submit\"  value='创建ydb表' />  ").append("\r\n");
        info.append("<hr>").append("\r\n");
        info.append("").append("\r\n");
        info.append("</form>").append("\r\n");
        info.append("").append("\r\n");
        info.append("<hr>\r\n");
      }
      JSONObject info2 = new JSONObject();
      // The web path always passes overwrite=true, so an existing schema is replaced and the
      // previous file is kept as a bak_ copy.
      createTable(paramSqls, info, info2, true);

      response.setContentType("text/html; charset=UTF-8");
      response.setStatus(HttpServletResponse.SC_OK);

      // In the JSON reply, "info" carries info2 (path and table name) and "info2" carries the HTML
      // log in info, so the key names are crossed relative to the locals.
      if (schemaType.equals(SchemaType.ydbjson)) {
        response.setContentType("application/json; charset=UTF-8");
        JSONObject jsonObj = new JSONObject();
        try {
          jsonObj.put("code", 0);
          jsonObj.put("requestid", (new SqlQueryParser(true)).getRequestId());
          jsonObj.put("msg", "success");
          jsonObj.put("info", String.valueOf(info2.toString()));
          jsonObj.put("strSql", String.valueOf(paramSqls.toString()));
          jsonObj.put("info2", String.valueOf(info.toString()));
          jsonObj.put("timetaken", System.currentTimeMillis() - t);
          jsonObj.put("list", new ArrayList<Map<String, String>>());
          jsonObj.put("testsplit", "");

        } catch (JSONException e) {
          logger.error("createtable  JSONException  " + paramSqls, e);
        }

        response.getWriter().println(jsonObj.toString());
      } else if (schemaType.equals(SchemaType.ydb2_0)) {
        response.getWriter().println(info.toString());
      } else {
        JSONObject jsonObj = new JSONObject();
        {
          jsonObj.put("code", "0");
          jsonObj.put("message", info.toString());

          response.getWriter().println(UniqConfig.INSTANCE().getWebHeader());
          response.getWriter().println(jsonObj.toString());

          response.getWriter().println(UniqConfig.INSTANCE().getWebFooder());
        }
      }

    } catch (Throwable ex) {
      response.setContentType("text/html; charset=UTF-8");
      response.setStatus(HttpServletResponse.SC_OK);
      if (schemaType.equals(SchemaType.ydbjson)) {
        response.setContentType("application/json; charset=UTF-8");
        JSONObject jsonObj = new JSONObject();
        try {
          jsonObj.put("code", 500);
          jsonObj.put("requestid", 0);
          jsonObj.put("strSql", String.valueOf(paramSqls));
          jsonObj.put("msg", StormUtils.stringify_error(ex));
          jsonObj.put("info", "");
          jsonObj.put("timetaken", System.currentTimeMillis() - t);
          jsonObj.put("list", new ArrayList<Map<String, String>>());
          jsonObj.put("testsplit", "");

        } catch (JSONException e) {
          logger.error("createtable  JSONException  " + paramSqls, e);
        }

        response.getWriter().println(jsonObj.toString());
      } else
        response.getWriter().println(StringEscapeUtils.escapeHtml(StormUtils.stringify_error(ex)));
      logger.error("sql:" + paramSqls, ex);
    }
  }

  /**
   * Closes the document that buildSchemaXml opened. It appends two fixed fields, ydb_parse_end and
   * higo_uuid, and declares higo_uuid the uniqueKey. It then adds dynamic fields from both writers
   * and from the file loaded under YA100_HOME, then field types from both sources, and finally the
   * closing schema tag. Call it only after the opening schema element and the column fields have
   * been written.
   */
  public static void appendSchemaFields(StringBuffer sb) {
    sb.append("").append("\r\n");
    sb.append(
        "<field name=\"ydb_parse_end\" type=\"string\" "
            + "indexed=\"true\" stored=\"false\" docValues=\"true\" "
            + "omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");
    sb.append(
        "<field name=\"higo_uuid\" type=\"long\" indexed=\"false\" "
            + "stored=\"false\" docValues=\"true\"  "
            + "omitNorms=\"true\" omitTermFreqAndPositions=\"true\" />").append("\r\n");

    SolrSchemaWriter.appendDynamicFields(sb);
    SchemaXmlWriter.appendDynamicFields(sb);

    // Read from the environment on every call and passed on as is, including null when the
    // variable is unset.
    String ya100home = System.getenv("YA100_HOME");

    ConfigFileLoader.loadDynamicFieldFile(ya100home, sb);

    sb.append("   ").append("\r\n");

    sb.append("  ").append("\r\n");
    sb.append("  ").append("\r\n");
    sb.append("\t<uniqueKey>higo_uuid</uniqueKey>").append("\r\n");

    sb.append("").append("\r\n");
    sb.append(" ").append("\r\n");

    SchemaXmlWriter.appendFieldTypes(sb);

    ConfigFileLoader.loadFieldTypeFile(ya100home, sb);
    sb.append("</schema>").append("\r\n");
  }

  /**
   * Parses the SQL with JSqlParser; a statement other than CREATE TABLE fails on the cast with
   * ClassCastException. Each column is offered first to SchemaXmlWriter.appendField, and when that
   * returns false SolrSchemaWriter writes it instead. For "create table t (a string, b long)" it
   * emits two field entries and returns "t".
   */
  public static String buildSchemaXml(String sql, StringBuffer sb) throws JSQLParserException {
    CCJSqlParserManager pm = new CCJSqlParserManager();
    net.sf.jsqlparser.statement.Statement parseSql = pm.parse(new StringReader(sql));
    CreateTable table = (CreateTable) parseSql;
    String tableName = table.getTable().getName();

    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>").append("\r\n");
    sb.append("<schema name=\"example-DIH-solr\" version=\"1.5\">").append("\r\n");

    for (int i = 0; i < table.getColumnDefinitions().size(); i++) {
      ColumnDefinition columnDefinition = (ColumnDefinition) table.getColumnDefinitions().get(i);
      String key = columnDefinition.getColumnName();
      String ftype = columnDefinition.getColDataType().getDataType();

      if (SchemaXmlWriter.appendField(key, ftype, sb)) {

      } else {
        SolrSchemaWriter.appendField(key, ftype, sb);
      }
      sb.append("\r\n");
    }

    appendSchemaFields(sb);

    return tableName;
  }

  /**
   * Lock objects keyed by table name, capped at 128 entries; the listener does nothing when an
   * entry is evicted.
   */
  private static final ConcurrentMap<Object, Object> locks = new ConcurrentLinkedHashMap.Builder<Object, Object>()
      .maximumWeightedCapacity(128).listener(new NoOpEvictionListener()).build();

  /**
   * Static synchronized, so two threads asking for the same key at the same time receive the same
   * object; the put refreshes the entry in the map.
   */
  public synchronized static Object lockFor(Object key) {
    Object lock = locks.get(key);
    if (lock == null) {
      lock = new Object();
    }
    locks.put(key, lock);
    return lock;
  }

  public static void createTable(String sql, StringBuffer info, JSONObject info2, boolean overwrite)
      throws Exception {

    // Null or very short input counts as no request: the method returns without writing anything
    // and leaves info and info2 empty.
    if (sql == null || sql.length() < 10) {
      return;
    }
    logger.info("sql:" + sql);

    StringBuffer sb = new StringBuffer();
    String tableName = buildSchemaXml(sql, sb);

    Path schemaDir = SchemaPaths.schemaPath(tableName);
    Path schemaBase = new Path(UniqConfig.INSTANCE().SchemaBasePath());
    // The table name must map to a direct child of SchemaBasePath with exactly that name; "a/b",
    // for example, gives a directory named "b", so the name is rejected.
    if (!tableName.equals(schemaDir.getName()) || !schemaBase.equals(schemaDir.getParent())) {
      throw new IllegalArgumentException("invalid table name: " + tableName);
    }

    Path path = new Path(SchemaPaths.schemaConfPath(tableName));
    info2.put("path", Utils.pathToString(path));
    info2.put("tablename", tableName);
    FileSystem hdfs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());

    // Serializes schema writes for one table within this JVM, so the exists check, the temp write
    // and the renames are not interleaved.
    synchronized (lockFor(tableName)) {
      // A missing schema gets its conf directory created first; an existing one with
      // overwrite=false is reported and left untouched.
      if (hdfs.exists(path) == false) {
        hdfs.mkdirs(path.getParent());
      } else if (!overwrite) {
        info.append("table exists ");
        return;
      }

      // The XML is written in full to tmp_schema.xml before anything is renamed, so the live path
      // never holds a partly written file.
      Path temppath = SchemaPaths.tempPath(path);
      if (hdfs.exists(temppath)) {
        hdfs.delete(temppath, true);
      }

      FSDataOutputStream output = hdfs.create(temppath);
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
      writer.append(sb.toString());
      writer.close();
      output.close();

      // The current schema becomes bak_schema.xml; any older backup is deleted first so the rename
      // has a free target.
      if (hdfs.exists(path)) {
        Path backPath = SchemaPaths.backupPath(path);
        hdfs.delete(backPath, true);
        hdfs.rename(path, backPath);
      }
      hdfs.rename(temppath, path);
    }

    info.append("create succ at " + path.toString()).append("<br>\r\n");
    // Shows the written XML as escaped HTML, with each CRLF turned into a line break for the
    // browser.
    info.append("").append(
        StringEscapeUtils.escapeHtml(sb.toString().replaceAll("\r\n", "@@@@@")).replaceAll(
            "@@@@@", "<br>\r\n"));
    info.append("<br>\r\n");

    // Clears cached schemas in this process, then runs a count query on the new table whose ydbkv
    // options carry purge and command flags; the query result is appended to the log.
    IndexSchema.purger();

    String sql2 = "select count(*) from " + tableName
        + " where ydbpartion='ydb_default_partion' and ydbkv='ydbcommit.force.purger.partions:true'"
        + " and ydbkv='ydb.hdfs.schema.purger:true' "
        + " and ydbkv='ydb.sqlcommand.waiting:true' "
        + " and ydbkv='ydb.sql.command:true' "
        + " limit 0,10";
    SqlQueryParser sp = new SqlQueryParser(false);
    sp.parseSql(sql2, 0L);
    SqlQueryParser.validateSql(sql2);
    String result2 = sp.execute(false, true);

    info.append("purger " + sql2 + "\t" + result2.toString()).append("<br>\r\n");
  }
}
