/*
 * Turns query text and Hive pushdown expressions into the settings and SQL fragments used to read
 * ydb data, and holds small helpers for job configuration, column lists and plain HTTP calls.
 * getExecuteSql finds the running SQL, and parseFilterClauses and parseYsqlClauses use regular
 * expressions to pull the quoted arguments of Yfilter, Ycombine, Ytop10000, Ymapping and YSQL
 * calls out of it. They store those arguments in the JobConf under keys ending in a region code or
 * table name. getFilterExpr, getCombineColumns and getTop10000OrderBy later read those keys back,
 * unless Hive has put a serialized filter expression in the job; in that case they walk that
 * expression tree instead. Each parse pass clears its keys before setting them, so values left
 * from an earlier query in the same JobConf are dropped.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.Ya100StorageHandler;
import cn.net.zalsaza.ydb.handle.fun.Ycombine;
import cn.net.zalsaza.ydb.handle.fun.Yfilter;
import cn.net.zalsaza.ydb.handle.fun.Ytop10000;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.ql.exec.FunctionRegistry;
import org.apache.hadoop.hive.ql.exec.Utilities;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeConstantDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeDesc;
import org.apache.hadoop.hive.ql.plan.ExprNodeGenericFuncDesc;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFIn;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqual;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrGreaterThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPEqualOrLessThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPGreaterThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPLessThan;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDFOPNotEqual;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

/**
 * All members are static, and the only shared state is the logger plus whatever JobConf a caller
 * passes in.
 */
public class YdbSqlUtils {
    /**
     * initTableParams
     */
    public static void initJobConf(JobConf job) {
        // 已经全部初始化过了
        if (String.valueOf(job.get(Ya100StorageHandler.YA100_TABLE_INIT_TAG, "false")).toLowerCase().equals("true")) {
            // A "true" init tag, in any letter case, means the storage handler has already
            // configured this job, so nothing here is repeated.
            log.info("initTableParams has set by Ya100StorageHandler ");
            return;
        }

        boolean hasSet = false;
        if (!hasSet) {
            // 设置 ydb 参数conf
            Properties props = new Properties();
            // Keys the job already has keep their values; see copyPropertiesToConf.
            YdbSqlUtils.copyPropertiesToConf(props, job);
        }
        // Lets Hive input formats descend into subdirectories of the table location.
        job.setBoolean("hive.mapred.supports.subdirectories", true);

        SplitPlanner.configureJobConf(job);
        log.info("outputJobInfo is null hasset=" + hasSet);
    }

    /**
     * Merges props into job in two passes. First, each property is copied only when the job has no
     * value for that key, so existing settings win. Then each key of
     * Ya100StorageHandler.CONFIG_ALLKEY that props contains is written unconditionally, overriding
     * the job. CONFIG_ALLKEY keys missing from props leave the job untouched and are only logged.
     * Any failure is rethrown wrapped in a RuntimeException.
     */
    public static void copyPropertiesToConf(Properties props, JobConf job) {
        try {
            for (Map.Entry<Object, Object> e : props.entrySet()) {
                String k = String.valueOf(e.getKey());
                String v = String.valueOf(e.getValue());
                if (job.get(k) == null) {
                    job.set(k, String.valueOf(v));
                    log.info("configureJobConf getJobProperties\t" + e.getKey() + "\t" + e.getValue());
                } else {
                    log.info("configureJobConf getJobProperties has set\t" + e.getKey() + "\t" + e.getValue() + "\t" + job.get(k));
                }

            }
            for (String key : Ya100StorageHandler.CONFIG_ALLKEY) {
                if (props.containsKey(key)) {
                    job.set(key, props.getProperty(key));
                    log.info("configureJobConf CONFIG_ALLKEY \t" + key + "\t" + props.getProperty(key));
                } else {
                    log.info("configureJobConf getJobProperties has set\t" + key + "\t" + props.getProperty(key) + "\t" + job.get(key));
                }

            }

        } catch (Exception e1) {
            throw new RuntimeException(e1);
        }
    }

    /**
     * The first sample still has a bare single quote, so it prints where id='124' and myn='45"6'
     * unchanged. The second has only double quotes, so it prints where id='124' and myn='45\"6'
     * with the escaped quote kept.
     */
    public static void main(String[] args) {

        System.out.println(normalizeQuotes("where id='124' and myn='45\"6' "));
        System.out.println(normalizeQuotes("where id=\"124\" and myn=\"45\\\"6\" "));

    }

    /**
     * Rewrites a fragment quoted with double quotes into single-quote form. Backslash-escaped
     * quotes are first parked under placeholder tokens so they survive the swap. All double quotes
     * become single quotes only when no bare single quote remains and at least one bare double
     * quote exists. The placeholders are then turned back into backslash-quote pairs. For example
     * id="124" becomes id='124', while text that already has a bare single quote comes back as is.
     */
    public static String normalizeQuotes(String tmp) {
        String SINGLEQUOT_CHAR = "@ydb@tmp@char@singlequot@";
        String DOUBLEQUOT_CHAR = "@ydb@tmp@char@doublequot@";
        String SINGLEQUOT = "'";
        String DOUBLEQUOT = "\"";
        // As a regex this matches one literal backslash, and as replacement text it writes one, so
        // the same constant serves both directions.
        String REAL_ESCEAPE = "\\\\";
        tmp = tmp.replaceAll(REAL_ESCEAPE + SINGLEQUOT, SINGLEQUOT_CHAR);
        tmp = tmp.replaceAll(REAL_ESCEAPE + DOUBLEQUOT, DOUBLEQUOT_CHAR);
        if (tmp.indexOf(SINGLEQUOT) < 0 && tmp.indexOf(DOUBLEQUOT) >= 0) {
            tmp = tmp.replaceAll(DOUBLEQUOT, SINGLEQUOT);
        }
        tmp = tmp.replaceAll(SINGLEQUOT_CHAR, REAL_ESCEAPE + SINGLEQUOT);
        tmp = tmp.replaceAll(DOUBLEQUOT_CHAR, REAL_ESCEAPE + DOUBLEQUOT);
        return tmp;
    }

    /**
     * Finds each YSQL('from <table>', '<condition>', 'segment') call in sql and stores the
     * condition under ya100.spark.ysql.<table>. Here <table> is the job's YA100_TABLE, or
     * "default" when unset. When clear is true the key is set to the empty string instead. Every
     * match writes the same key, so with several matches the last one wins.
     */
    public static void setYsqlParams(JobConf job, String sql, boolean clear) {
        String ydb = job.get(Ya100StorageHandler.YA100_TABLE, "default");
        String A = "[ ]*";
        String B = A + "'" + A; // '
        // Quoted argument that may not contain any of the pipe or function names; the (?!...) loop
        // stops a match from running on into a following call. Its outer group is group 2 of the
        // full pattern, because the table alternation before it is group 1.
        String KEY = B + "(((?!(ya100_pipe|YSQL|Yfilter|Ymapping|Ytop10000|Ycombine)).)*)" + B + "";
        String db = job.get(Ya100StorageHandler.YA100_TABLE, "");
        // With no table or "default", the first argument may name no table, default or ydb, e.g.
        // 'from ydb'. Otherwise the configured table name is inserted into the regex as written.
        if (db.isEmpty() || db.equals("default")) {
            db = B + "" + A + "from" + A + "(" + A + "|default|ydb)" + A + "" + B + "";
        } else {
            db = B + "" + A + "from" + A + "(" + db + ")" + A + "" + B + "";
        }
        String table = B + "(segment)" + B + "";
        String filter = "YSQL\\(" + db + "," + KEY + "," + table + "\\)";
        // DOTALL lets the condition span line breaks in the SQL text.
        Pattern p = Pattern.compile(filter, Pattern.DOTALL);
        Matcher matcher = p.matcher(sql);
        while (matcher.find()) {
            // Backslash-quote pairs in the captured condition are unescaped before
            // normalizeQuotes. Example: YSQL('from ydb', 'a=1', 'segment') with no table set
            // stores a=1 under ya100.spark.ysql.default.
            String json = normalizeQuotes(matcher.group(2).trim().replaceAll("\\\\'", "'"));
            if (clear) {
                job.set("ya100.spark.ysql." + ydb, "");
                log.info("clear " + "ya100.spark.ysql." + ydb);
            } else {
                job.set("ya100.spark.ysql." + ydb, json);
                log.info("set " + "ya100.spark.ysql." + ydb + "=" + json);
            }
        }
    }

    /**
     * Finds calls of the form tag('<code>', '<expr>', ...ya100_pipe...) and stores expr under
     * ya100.spark.<param>.<code>, or for Ymapping under YA100_TABLEMAPPING_DYNAMIC. Group 1 is the
     * quoted code, which has no commas or parentheses, and group 2 is the expression. For example
     * Yfilter('r1', 'age>3', ya100_pipe) with param filter sets ya100.spark.filter.r1 to age>3.
     */
    public static void setPipeParams(JobConf job, String sql, String tag, String param, boolean clear) {
        String S = "[^,\\(\\)]*";
        String A = "[ ]*";
        String B = A + "'" + A; // '

        String KEY = B + "(((?!(ya100_pipe|Yfilter|Ymapping|Ytop10000|Ycombine)).)*)" + B + "";
        // A Ymapping expression may mention ya100_pipe itself, so only the function names end its
        // argument.
        if (tag.equals("Ymapping"))
            KEY = B + "(((?!(Yfilter|Ymapping|Ytop10000|Ycombine)).)*)" + B + "";

        String PARAM = B + "(" + S + ")" + B + "";
        // The third argument must contain ya100_pipe, with no commas or parentheses around it
        // inside the call.
        String FILTER = tag + "\\(" + PARAM + "," + KEY + "," + S + "ya100_pipe" + S + "\\)";
        Pattern p = Pattern.compile(FILTER, Pattern.DOTALL);
        Matcher matcher = p.matcher(sql);
        while (matcher.find()) {
            String json = normalizeQuotes(matcher.group(2).trim().replaceAll("\\\\'", "'"));
            // Clearing is not limited to this tag: every match blanks the dynamic mapping and the
            // filter, combine and top10000 keys of its code. This is why callers run all clear
            // passes before any set pass.
            if (clear) {
                job.set(Ya100StorageHandler.YA100_TABLEMAPPING_DYNAMIC, "");
                log.info("clear " + Ya100StorageHandler.YA100_TABLEMAPPING_DYNAMIC);
                job.set("ya100.spark.filter." + matcher.group(1).trim(), "");
                log.info("clear " + "ya100.spark.filter." + matcher.group(1).trim());
                job.set("ya100.spark.combine." + matcher.group(1).trim(), "");
                log.info("clear " + "ya100.spark.combine." + matcher.group(1).trim());

                job.set("ya100.spark.top10000." + matcher.group(1).trim(), "");
                log.info("clear " + "ya100.spark.top10000." + matcher.group(1).trim());


            } else {
                if (tag.equals("Ymapping")) {
                    job.set(Ya100StorageHandler.YA100_TABLEMAPPING_DYNAMIC, json);
                    log.info("set " + Ya100StorageHandler.YA100_TABLEMAPPING_DYNAMIC + "=" + json);
                } else {
                    job.set("ya100.spark." + param + "." + matcher.group(1).trim(), json);
                    log.info("set " + "ya100.spark." + param + "." + matcher.group(1).trim() + "=" + json);
                }
            }
        }
    }


    /**
     * Picks the SQL text of the running query. The Spark job description wins; a null or blank
     * description falls back to ya100.output.sql, and only when that result is null is
     * ydb.adapter.sql used. With a null job only the Spark description is consulted. Each call
     * with a job also queues a syslog record carrying the SQL id from SqlQueryParser and a zero
     * time length.
     */
    public static String getExecuteSql(JobConf job) {
        String jobSql = null;
        if (job != null) {
            jobSql = job.get("ya100.output.sql");
        }
        // Spark local properties belong to the calling thread, so this reads the description set
        // on the thread running the query.
        String sql = SparkHelper.getSparkContext().getLocalProperty("spark.job.description");
        log.info("###########parseConditionFromSql###" + sql + "," + jobSql);
        sql = (sql == null || sql.trim().isEmpty()) ? jobSql : sql;
        if (job != null) {
            LinkedHashMap params = new LinkedHashMap();
            params.put("reqid_syn", String.valueOf(SqlQueryParser.getSqlId(job)));
            params.put("timelen_lyn", String.valueOf(0));
            SyslogDataReceiver.enqueue("SQL", "getExecuteSql",
                    "parser", String.valueOf(sql), params);
        }
        if (sql == null && job != null) {
            sql = job.get("ydb.adapter.sql");
            log.info("###########ydb_adapter.sql###" + sql + "," + jobSql + "," + job.get("hive.session.id"));

        }
        return sql;
    }


    /**
     * Skipped when Hive has pushed down a serialized filter, since the readers then use that
     * expression instead of these keys.
     */
    public static void parseFilterClauses(JobConf job) {
        if (job.get("hive.io.filter.expr.serialized") != null) {
            return;
        }
        String sql = YdbSqlUtils.getExecuteSql(job);
        // A tag name counts only when it appears after the first character of the text.
        if (sql != null && (sql.indexOf("Yfilter") > 0 || sql.indexOf("Ycombine") > 0 || sql.indexOf("Ytop10000") > 0 || sql.indexOf("Ymapping") > 0)) {
            // All four clear passes run before any set pass. Interleaving them would let a later
            // tag's clear blank the filter key an earlier tag had just set for the same code.
            setPipeParams(job, sql, "Yfilter", "filter", true);
            setPipeParams(job, sql, "Ycombine", "combine", true);
            setPipeParams(job, sql, "Ytop10000", "top10000", true);
            setPipeParams(job, sql, "Ymapping", "dmapping", true);
            setPipeParams(job, sql, "Yfilter", "filter", false);
            setPipeParams(job, sql, "Ycombine", "combine", false);
            setPipeParams(job, sql, "Ytop10000", "top10000", false);
            setPipeParams(job, sql, "Ymapping", "dmapping", false);
        }
    }

    public static void parseYsqlClauses(JobConf job) {
        String sql = YdbSqlUtils.getExecuteSql(job);
        if (sql != null && sql.indexOf("YSQL") > 0) {
            // Same clear-then-set order as parseFilterClauses; both passes touch the key only when
            // a YSQL call matches.
            setYsqlParams(job, sql, true);
            setYsqlParams(job, sql, false);
        }
    }

    /**
     * Returns the ydb where clause for one region code. Without a serialized Hive filter it
     * decodes ya100.spark.filter.<regCode> and parses it with WhereClauseParser, returning "" when
     * the key is missing or decodes to empty. With one, it deserializes the expression tree and
     * translates it with buildWhereClause. Parse failures are wrapped in IOException and rethrown
     * unchecked through sneakyThrow.
     */
    public static String getFilterExpr(JobConf job, ColsInfo cols, String regCode) {
        String serializationFilter = job.get("hive.io.filter.expr.serialized");
        if (serializationFilter == null) {
            String filterExprOld = job.get("ya100.spark.filter." + regCode);
            if (filterExprOld != null && !filterExprOld.isEmpty() && !decodeExpr(filterExprOld).isEmpty()) {
                try {
                    return WhereClauseParser.parseWhere(decodeExpr(filterExprOld), cols);
                } catch (Throwable e) {
                    throw sneakyThrow(new IOException(e));
                }
            } else {
                return "";
            }
        } else {
            log.info(serializationFilter);
            ExprNodeGenericFuncDesc expr = Utilities.deserializeExpression(serializationFilter);
            log.info(expr);
            try {
                return buildWhereClause(expr, cols);
            } catch (Throwable e) {
                throw sneakyThrow(new IOException(e));
            }

        }
    }

    /**
     * Returns the combine columns split on commas with no trimming, so "a,b" gives [a, b]. The
     * value comes from ya100.spark.combine.<regCode>, or from the first Ycombine constant in the
     * serialized Hive filter. An absent or empty value gives an empty array.
     */
    public static String[] getCombineColumns(JobConf job, String regCode) {
        String serializationFilter = job.get("hive.io.filter.expr.serialized");
        String filterExpr = "";
        if (serializationFilter == null) {
            String filterExprOld = job.get("ya100.spark.combine." + regCode);
            if (filterExprOld != null) {

                filterExpr = decodeExpr(filterExprOld);
            }
        } else {
            ExprNodeGenericFuncDesc expr = Utilities.deserializeExpression(serializationFilter);
            filterExpr = getCombineExpr(expr);
        }
        if (!filterExpr.isEmpty()) {
            return filterExpr.split(",");
        } else {
            return new String[]{};
        }
    }

    /**
     * True for the ya100_pipe marker and for any name that toYdbColumn maps to ydbpartion.
     */
    public static boolean isPipeOrPartition(String key, ColsInfo cols) {
        if (key.equals("ya100_pipe"))
            return true;
        if (toYdbColumn(key, cols).equals("ydbpartion"))
            return true;
        return false;
    }

    /**
     * Builds an order by clause from a Ytop10000 spec of the form "col [dir],... limit N", read
     * from config or the Hive filter as getCombineColumns does. A * entry adds no column but sets
     * hasStar, and limit is set, capped at 10000, only when a limit part exists. Example: "age
     * desc,* limit 50000" returns " order by <mapped age> desc", sets hasStar and sets limit to
     * 10000. An empty spec returns "" and leaves both outputs untouched.
     */
    public static String getTop10000OrderBy(JobConf job, ColsInfo cols, String regCode, AtomicInteger limit, AtomicBoolean hasStar) {
        String serializationFilter = job.get("hive.io.filter.expr.serialized");
        String filterExpr = "";
        if (serializationFilter == null) {
            String filterExprOld = job.get("ya100.spark.top10000." + regCode);
            if (filterExprOld != null) {
                filterExpr = decodeExpr(filterExprOld);
            }

        } else {
            ExprNodeGenericFuncDesc expr = Utilities.deserializeExpression(serializationFilter);
            filterExpr = getTop10000Expr(expr);
        }
        if (!filterExpr.isEmpty()) {
            // The separator needs a space on each side; a non-numeric limit makes Integer.parseInt
            // throw.
            String[] arr = filterExpr.split(" limit ");
            String[] cs = arr[0].split(",");
            StringBuffer sb = new StringBuffer();
            String and = " order by ";
            for (String c : cs) {
                // Only the first two words are used: the column name and an optional direction.
                String[] ws = c.trim().split(" ");
                if (ws[0].trim().equals("*")) {
                    hasStar.set(true);
                } else {
                    sb.append(and);
                    sb.append(YdbSqlUtils.toYdbColumn(ws[0], cols));
                    if (ws.length > 1) {
                        sb.append(" ").append(ws[1]);
                    }

                    // The prefix becomes a comma only after the first real column, so * entries
                    // leave no stray separator.
                    and = ",";
                }
            }
            if (arr.length > 1) {
                limit.set(Math.min(Integer.parseInt(arr[1]), 10000));
            }
            return sb.toString();

        } else {
            return "";
        }
    }

    /**
     * Scans the operands of an AND, OR or NOT, or expr itself, and returns the first non-empty
     * result. For a Ytop10000 call that result is its decoded first constant; "" is returned when
     * nothing yields text.
     */
    public static String getTop10000Expr(ExprNodeDesc expr) {

        ArrayList<ExprNodeDesc> exprList = new ArrayList<ExprNodeDesc>();
        if (FunctionRegistry.isOpAndOrNot(expr)) {
            exprList.addAll(expr.getChildren());
        } else {
            exprList.add(expr);
        }
        for (ExprNodeDesc expr2 : exprList) {
            String ret = "";
            if (FunctionRegistry.isOpAndOrNot(expr2)) {
                ret = getCombineExpr(expr2);
            } else if (expr2 instanceof ExprNodeGenericFuncDesc) {
                ExprNodeGenericFuncDesc funcExpr = (ExprNodeGenericFuncDesc) expr2;
                List<ExprNodeDesc> children = funcExpr.getChildren();

                // The constant passes through escapeSingleQuote before decoding, so quotes and
                // backslashes in it come back escaped.
                if (getFirstConstant(children) != null && funcExpr.getGenericUDF() instanceof Ytop10000) {
                    ret = decodeExpr(getFirstConstant(children));
                }
            }
            if (!ret.isEmpty()) {
                return ret;
            }

        }
        return "";
    }

    /**
     * Same scan for Ycombine calls, recursing into nested AND, OR and NOT nodes; the first
     * non-empty decoded constant is returned, else "".
     */
    public static String getCombineExpr(ExprNodeDesc expr) {
        ArrayList<ExprNodeDesc> exprList = new ArrayList<ExprNodeDesc>();
        if (FunctionRegistry.isOpAndOrNot(expr)) {
            exprList.addAll(expr.getChildren());
        } else {
            exprList.add(expr);
        }
        for (ExprNodeDesc expr2 : exprList) {
            String ret = "";
            if (FunctionRegistry.isOpAndOrNot(expr2)) {
                ret = getCombineExpr(expr2);
            } else if (expr2 instanceof ExprNodeGenericFuncDesc) {
                ExprNodeGenericFuncDesc funcExpr = (ExprNodeGenericFuncDesc) expr2;
                List<ExprNodeDesc> children = funcExpr.getChildren();
                if (getFirstConstant(children) != null && funcExpr.getGenericUDF() instanceof Ycombine) {
                    ret = decodeExpr(getFirstConstant(children));
                }
            }
            if (!ret.isEmpty()) {
                return ret;
            }

        }
        return "";
    }

    /**
     * Translates a Hive filter tree into ydb where text, and a NOT yields "" because it is never
     * pushed down. Under AND, operands that cannot be translated are dropped, which only widens
     * the filter. Under OR, or for a single predicate, one untranslatable operand makes the whole
     * result "", since dropping a disjunct would lose rows. Nested AND/OR results are wrapped in
     * parentheses.
     */
    public static String buildWhereClause(ExprNodeDesc expr, ColsInfo cols) throws Exception {
        if (FunctionRegistry.isOpNot(expr)) {
            return "";
        }
        boolean isAnd = FunctionRegistry.isOpAnd(expr);
        StringBuffer sb = new StringBuffer();
        String and = "";
        ArrayList<ExprNodeDesc> exprList = new ArrayList<ExprNodeDesc>();
        if (FunctionRegistry.isOpAndOrNot(expr)) {
            exprList.addAll(expr.getChildren());
        } else {
            exprList.add(expr);
        }
        for (ExprNodeDesc expr2 : exprList) {
            String pred = "";
            if (FunctionRegistry.isOpAndOrNot(expr2)) {
                pred = buildWhereClause(expr2, cols);
                pred = pred.isEmpty() ? "" : "(" + pred + ")";
            } else if (expr2 instanceof ExprNodeGenericFuncDesc) {
                ExprNodeGenericFuncDesc funcExpr = (ExprNodeGenericFuncDesc) expr2;
                List<ExprNodeDesc> children = funcExpr.getChildren();

                // Only calls with both a column and a constant among their direct children are
                // translated, so a comparison of two columns yields nothing.
                if (YdbSqlUtils.hasColumnAndValue(children, cols)) {
                    if (funcExpr.getGenericUDF() instanceof GenericUDFIn) {
                        // Column first, then every constant quoted, e.g. age in ('1','2').
                        pred = getFirstColumnName(children, cols) + " in (" + getConstantsJoined(children) + ")";
                    } else if (funcExpr.getGenericUDF() instanceof GenericUDFOPEqual) {
                        pred = getFirstColumnName(children, cols) + "='" + getFirstConstant(children) + "'";
                    } else if (funcExpr.getGenericUDF() instanceof GenericUDFOPNotEqual) {
                        pred = getFirstColumnName(children, cols) + "<>'" + getFirstConstant(children) + "'";
                    } else if (funcExpr.getGenericUDF() instanceof GenericUDFOPEqualOrGreaterThan) {
                        // When the constant comes first, the operator is mirrored so the column
                        // can lead: 5 >= age becomes age<='5'.
                        String op = startsWithColumn(children) ? ">=" : "<=";
                        pred = getFirstColumnName(children, cols) + op + "'" + getFirstConstant(children) + "'";
                    } else if (funcExpr.getGenericUDF() instanceof GenericUDFOPEqualOrLessThan) {
                        String op = startsWithColumn(children) ? "<=" : ">=";
                        pred = getFirstColumnName(children, cols) + op + "'" + getFirstConstant(children) + "'";
                    } else if (funcExpr.getGenericUDF() instanceof GenericUDFOPLessThan) {
                        // e.g. 5 < age has children [5, age], so startsWithColumn is false and the
                        // text is age>'5'.
                        String op = startsWithColumn(children) ? "<" : ">";
                        pred = getFirstColumnName(children, cols) + op + "'" + getFirstConstant(children) + "'";
                    } else if (funcExpr.getGenericUDF() instanceof GenericUDFOPGreaterThan) {
                        String op = startsWithColumn(children) ? ">" : "<";
                        pred = getFirstColumnName(children, cols) + op + "'" + getFirstConstant(children) + "'";
                    } else if (funcExpr.getGenericUDF() instanceof Yfilter) {
                        // The Yfilter argument is taken unescaped, since it is decoded and parsed
                        // as a where clause of its own and then wrapped in parentheses.
                        String p = getFirstRawConstant(children);
                        String where = WhereClauseParser.parseWhere(YdbSqlUtils.decodeExpr(p), cols);
                        pred = "(" + where + ")";
                    }
                }
            }
            if (!pred.isEmpty()) {
                sb.append(and).append(pred);
                // The joiner is set after the first kept predicate, so the text never starts with
                // and or or.
                and = isAnd ? " and " : " or ";
            } else {
                if (!isAnd && pred.isEmpty()) {
                    return "";
                } else {
                    continue;
                }
            }


        }
        return sb.toString();
    }

    /**
     * Decodes namesExpr, splits on commas and keeps the first word of each part, so "a desc, b"
     * gives [a, b].
     */
    public static String[] splitColumnNames(String namesExpr) {
        ArrayList<String> list = new ArrayList<String>();
        String[] cols = decodeExpr(namesExpr).split("\\s*,\\s*");
        for (String c : cols) {
            list.add(c.trim().split("\\s+")[0].trim());
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * URL-decodes as UTF-8 when the value is marked. With a Ycode@ prefix, every occurrence of
     * that prefix is removed and the rest decoded. Unmarked text is decoded when it has a + and no
     * space, or has %3D and no =; e.g. age%3D3 becomes age=3 and a+b becomes a b. Anything else is
     * returned unchanged, and decoding errors are rethrown unchecked.
     */
    public static String decodeExpr(String expr) {
        try {
            if (expr.startsWith("Ycode@")) {
                return URLDecoder.decode(expr.replaceAll("Ycode@", ""), "utf-8");
            } else if (expr.trim().indexOf("+") >= 0 && expr.trim().indexOf(" ") <= 0 || expr.trim().indexOf("%3D") >= 0 && expr.trim().indexOf("=") < 0) {
                return URLDecoder.decode(expr, "utf-8");
            } else {
                return expr;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * POSTs json as a UTF-8 body with a form-urlencoded content type, and returns the response
     * lines joined without line breaks. Any failure is logged and whatever was read so far,
     * possibly "", is returned. The response is read with the platform default charset.
     */
    public static String sendPost(String url, String json) {
        OutputStreamWriter out = null;
        BufferedReader in = null;
        StringBuffer sb = new StringBuffer();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // 设置是否向httpUrlConnection输出，因为这个是post请求，参数要放在
            // http正文内，因此需要设为true, 默认情况下是false;
            connection.setDoOutput(true);

            connection.setDoInput(true);
            // 设置是否使用缓存
            connection.setUseCaches(false);
            // 设置请求方式
            connection.setRequestMethod("POST");

            // 设置通用的请求属性
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

            connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            // 连接市定义的HttpURLConnection对象的一个方法，其实实际效果只是相当于完成 HttpURLConnection的初始化
            connection.connect();

            // 获得HttpURLConnection对象所对应的输出流
            out = new OutputStreamWriter(connection.getOutputStream(), "utf-8");
            out.write(json);
            out.flush();
            // The body must be fully written before getInputStream, which completes the request
            // and waits for the reply.
            out.close();

            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {


            log.info("sendPost err", e);
        }
        //使用finally块来关闭输出流、输入流
        finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                log.info("sendPost close", ex);
            }
        }
        return sb.toString();
    }

    /**
     * GETs url and returns the response lines joined without line breaks; errors are logged and
     * give the text read so far, possibly "".
     */
    public static String sendGet(String url) {
        BufferedReader in = null;
        StringBuffer sb = new StringBuffer();

        try {
            URL realUrl = new URL(url);
            // 打开和URL之间的连接
            URLConnection connection = realUrl.openConnection();
            // 设置通用的请求属性
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // 建立实际的连接
            connection.connect();
            // 获取所有响应头字段
            Map<String, List<String>> map = connection.getHeaderFields();
            // 遍历所有的响应头字段
            for (String key : map.keySet()) {
            }
            // 定义 BufferedReader输入流来读取URL的响应
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            log.info("sendGet", e);
        }
        // 使用finally块来关闭输入流
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                log.info("sendGet close", e2);
            }
        }
        return sb.toString();
    }

    /**
     * Messages from every method here go to the logger named Ya100Utils rather than one named
     * after this class.
     */
    private static Logger log = Logger.getLogger("Ya100Utils");

    /**
     * 获取java类的所有静态字段以及其静态字段的值
     *
     * @param clz
     * @return
     */
    public static Map<String, String> getStaticFieldValues(Class clz) {
        // Maps each declared field name to String.valueOf its value, so a null value is stored as
        // "null". For static fields the argument to get is ignored. Fields whose read throws are
        // left out of the map.
        Field[] fields = clz.getDeclaredFields();
        Map<String, String> ret = new Hashtable<String, String>();
        for (int i = 0; i < fields.length; i++) {
            fields[i].setAccessible(true);
            try {
                ret.put(fields[i].getName(), String.valueOf(fields[i].get(clz)));
            } catch (Throwable e) {
            }
        }
        return ret;
    }


    /**
     * Maps a query column name to its ydb name. A name found in cols.cols is looked up through
     * colIds into colsMapping; otherwise a name found in colsAll uses colsMapping at the same
     * position. Null cols, "*" and unknown names come back unchanged. A runtime error inside cols
     * is logged together with cols and rethrown.
     */
    public static String toYdbColumn(String name, ColsInfo cols) {
        if (cols == null) {
            return name;
        }
        if (name.equals("*")) {
            return name;
        }
        try {
            for (int n = 0; n < cols.cols.length; n++) {
                if (cols.cols[n].equals(name)) {
                    return cols.colsMapping[cols.colIds[n]];
                }
            }
            for (int n = 0; n < cols.colsAll.length; n++) {
                if (cols.colsAll[n].equals(name)) {
                    return cols.colsMapping[n];
                }
            }
        } catch (RuntimeException e) {
            log.info("Trans2YdbColumn:" + cols.toString(), e);
            throw e;
        }
        return name;

    }

    /**
     * Returns the translated name of the first column child, or null when no child is a column.
     */
    public static String getFirstColumnName(List<ExprNodeDesc> children, ColsInfo cols) {
        for (ExprNodeDesc expr : children) {
            if (expr instanceof ExprNodeColumnDesc) {
                return toYdbColumn(((ExprNodeColumnDesc) expr).getColumn(), cols);
            }
        }
        return null;
    }

    public static boolean hasColumnAndValue(List<ExprNodeDesc> children, ColsInfo cols) {
        return getFirstColumnName(children, cols) != null && getFirstConstant(children) != null;
    }

    /**
     * True when the first column-or-constant child is a column, or when there is neither; other
     * node kinds are skipped. buildWhereClause uses it to decide whether to mirror a comparison.
     */
    public static boolean startsWithColumn(List<ExprNodeDesc> children) {

        for (ExprNodeDesc expr : children) {
            if (expr instanceof ExprNodeConstantDesc) {
                return false;
            } else if (expr instanceof ExprNodeColumnDesc) {
                return true;
            } else {
                continue;
            }
        }
        return true;
    }

    /**
     * Returns the first constant escaped for use inside single quotes, or null if there is none; a
     * null constant value becomes the text null.
     */
    public static String getFirstConstant(List<ExprNodeDesc> children) {
        for (ExprNodeDesc expr : children) {
            if (expr instanceof ExprNodeConstantDesc) {
                return escapeSingleQuote(((ExprNodeConstantDesc) expr).getValue());
            }
        }
        return null;
    }

    /**
     * Like getFirstConstant but without escaping, for text that is decoded and parsed again.
     */
    private static String getFirstRawConstant(List<ExprNodeDesc> children) {
        for (ExprNodeDesc expr : children) {
            if (expr instanceof ExprNodeConstantDesc) {
                return String.valueOf(((ExprNodeConstantDesc) expr).getValue());
            }
        }
        return null;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
     * again: it's becomes it\'s, and a\b becomes a\\b.
     */
    public static String escapeSingleQuote(Object s) {
        return String.valueOf(s).replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Joins every constant child, each escaped and single-quoted, with commas, giving 'a','b'; no
     * constants gives "".
     */
    public static String getConstantsJoined(List<ExprNodeDesc> children) {
        StringBuffer sb = new StringBuffer();
        String and = "";
        for (ExprNodeDesc expr : children) {
            if (expr instanceof ExprNodeConstantDesc) {
                ExprNodeConstantDesc constant = (ExprNodeConstantDesc) expr;
                sb.append(and).append("'").append(escapeSingleQuote(constant.getValue())).append("'");
                and = ",";
            }
        }
        return sb.toString();

    }

    /**
     * 获取需要读取的列 ids
     *
     * @param job
     * @return
     */
    public static Integer[] getReadColumnIds(JobConf job) {
        // Parses hive.io.file.readcolumn.ids, skipping Hive's virtual column names; a missing or
        // empty value gives an empty array.
        ArrayList<Integer> cols = new ArrayList<Integer>();
        String ids = job.get("hive.io.file.readcolumn.ids");
        if (ids == null || ids.isEmpty()) {
            return new Integer[]{};
        }
        String[] idarr = ids.split(",");
        if (idarr != null) {
            for (String id : idarr) {
                if (!id.equals("BLOCK__OFFSET__INSIDE__FILE") && !id.equals("INPUT__FILE__NAME") && !id.equals("ROW__ID"))
                    cols.add(Utils.parseInt(id));
            }
        }

        return cols.toArray(new Integer[cols.size()]);

    }

    /**
     * 获取所有的列名称
     * 已去除 INPUT__FILE__NAME, BLOCK__OFFSET__INSIDE__FILE
     *
     * @param job
     * @return
     */
    public static String[] getColumnNames(JobConf job) {
        // Also drops ROW__ID. An empty columns setting yields a single empty name.
        ArrayList<String> cols = new ArrayList<String>();
        String[] names = job.get("columns").split(",");
        if (names != null) {
            for (String name : names) {
                if (!name.equals("BLOCK__OFFSET__INSIDE__FILE") && !name.equals("INPUT__FILE__NAME") && !name.equals("ROW__ID"))
                    cols.add(name);
            }
        }
        return cols.toArray(new String[cols.size()]);
    }

    /**
     * 获取需要读取的列名称
     *
     * @param job
     * @return
     */
    public static String[] getReadColumnNames(JobConf job) {
        // Returns the requested read names minus virtual columns, keeping only names listed in the
        // columns setting. When that setting has no non-empty entry, that check is skipped. A
        // missing or empty hive.io.file.readcolumn.names gives an empty array.
        ArrayList<String> cols = new ArrayList<String>();
        String idslist = job.get("hive.io.file.readcolumn.names");
        if (idslist == null || idslist.isEmpty()) {
            return new String[]{};
        }
        String[] names = idslist.split(",");
        String readNames[] = job.get("columns").split(",");
        Set<String> readColumns = new HashSet<String>();
        if (readNames != null) {
            for (String c : readNames) {
                if (!c.isEmpty()) {
                    readColumns.add(c);
                }
            }
        }
        if (names != null) {
            for (String name : names) {
                if (!name.equals("BLOCK__OFFSET__INSIDE__FILE") && !name.equals("INPUT__FILE__NAME") && !name.equals("ROW__ID")) {
                    if (readColumns.size() > 0 && !readColumns.contains(name)) {
                        continue;
                    }
                    cols.add(name);
                }

            }
        }
        return cols.toArray(new String[cols.size()]);

    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so checked exceptions pass without a
        // throws clause. Callers write throw sneakyThrow(...) so the compiler sees the branch end,
        // though the method itself never returns.
        throw (T) thrown;
    }

}
