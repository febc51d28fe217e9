/*
 * Command-line tool that runs SQL statements in pairs over Hive JDBC and compares their results.
 * parseSqlFile drops comment lines. handleSqlCmd then splits the text into sessions and each
 * session into statements, filling mSqls. executeSql takes each session's statements two at a time
 * and runs both through SqlResult. It prints both result sets, checks them with cmp and prints the
 * elapsed time of each query.
 */
package cn.net.zalsaza.ydb.exec;

import cn.net.zalsaza.ydb.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class YdbTest {

    /**
     * @param args <br>
     * 参数: jdbc连接串, 用户名, -f, sql文件<br>
     * sql文件中的sql两两一组执行并比较结果, 同时输出两者的耗时(毫秒)
     */
    public static void main(String[] args) {
        // Any exception from start is printed and the program ends normally.
        YdbTest test = new YdbTest();
        try {
            test.start(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One inner list per session, holding that session's statements in file order. executeSql
     * reads them in pairs.
     */
    private List<ArrayList<String>> mSqls = new ArrayList<ArrayList<String>>();
    String                          connstr;
    String                          connuser;

    /**
     * Needs at least three arguments, and a fourth when the third is "-f". Without "-f", nothing
     * is parsed or run.
     */
    public void start(final String[] args) throws IOException, ClassNotFoundException, SQLException {
        connstr = args[0];
        connuser = args[1];
        if (args[2].trim().equals("-f")) {
            parseSqlFile(new File(args[3]));
        }
        if (mSqls.size() > 0) {
            executeSql();
        }
    }

    private void handleSqlCmd(String b) {
        // Escaped "\;" is swapped for this token before splitting on ";" and restored afterwards,
        // so it does not end a statement. For example "a\;b;c" gives "a\;b" and "c".
        String split = "ydb@split@str@frocmd";
        for (String q : b.replaceAll("\\\\;", split).split("--#nextsession#--")) {
            if (!q.trim().isEmpty()) {
                ArrayList<String> subsqls = new ArrayList<String>();
                for (String sql : q.split(";")) {
                    if (!sql.trim().isEmpty()) {
                        subsqls.add(sql.replaceAll(split, "\\\\;"));
                    }
                }
                // Sessions with no non-blank statement are not added.
                if (subsqls.size() > 0)
                    mSqls.add(subsqls);
            }

        }
    }

    private byte[] toByteArray(File f) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream((int) f.length());
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(f));
            int buf_size = 1024;
            byte[] buffer = new byte[buf_size];
            int len = 0;
            int off = 0;
            // Reads 1024-byte chunks until read returns -1. The output buffer was pre-sized to the
            // file length.
            while (-1 != (len = in.read(buffer, 0, buf_size))) {
                bout.write(buffer, 0, len);
            }
            return bout.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // The error is printed and rethrown. The finally block still closes both streams.
            throw e;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bout.close();
        }
    }

    private void parseSqlFile(File f) throws IOException {
        String[] sourcestr = new String(toByteArray(f),"utf-8").split("\n");
        StringBuffer sql = new StringBuffer();
        for (String s : sourcestr) {
            // Trimmed lines starting with "--" are dropped unless they start with "--#", which
            // keeps markers such as "--#nextsession#--". Lines starting with "#" are dropped.
            // Every kept line gets a trailing newline.
            if ((s.trim().startsWith("--") && !s.trim().startsWith("--#")) || s.trim().startsWith("#")) {

            } else {
                sql.append(s).append("\n");
            }
        }
        handleSqlCmd(sql.toString());
    }

    public ArrayList<ArrayList<String>> SqlResult(final String SQL) throws SQLException {

        Connection cntcls = null;
        Statement stms = null;
        ResultSet rs = null;

        // Opens a new connection for each call, with an empty password.
        cntcls = DriverManager.getConnection(connstr, connuser, "");
        stms = cntcls.createStatement();
        // "@session@" divides one statement into setup parts run with execute, followed by a final
        // part whose rows are returned. "set x=1@session@select 1" runs the set and then queries
        // the select.
        String[] sub = SQL.split("@session@");
        for (int i = 0; i < sub.length - 1; i++) {
            stms.execute(sub[i]);
        }
        rs = stms.executeQuery(sub[sub.length - 1]);
        int count = rs.getMetaData().getColumnCount();
        ArrayList<ArrayList<String>> res = new ArrayList<ArrayList<String>>();
        while (rs.next()) {
            ArrayList<String> row = new ArrayList<String>();
            // JDBC columns are 1-based. Every value is read as a string, and null stays null.
            for (int i = 1; i <= count; i++) {
                row.add(rs.getString(i));
            }
            res.add(row);
        }
        rs.close();
        stms.close();
        cntcls.close();
        return res;

    }

    public void print(ArrayList<ArrayList<String>> resa, StringBuffer sb) {
        for (int i = 0; i < resa.size(); i++) {
            // Each row is prefixed with its zero-based index and "@ ", and its values are
            // tab-separated.
            sb.append(i).append("@ ");
            for (int j = 0; j < resa.get(i).size(); j++) {
                sb.append(resa.get(i).get(j)).append("\t");
            }
            sb.append("\n");
        }
    }

    /**
     * Compares row counts first, then each row's column count, then cell by cell. The first
     * mismatch writes a reason to dstb and returns false.
     */
    public boolean cmp(ArrayList<ArrayList<String>> resa, ArrayList<ArrayList<String>> b, StringBuffer dstb) {
        ArrayList<ArrayList<String>> a = resa;
        if (a.size() != b.size()) {
            dstb.append("fail a.size()!=b.size()" + a.size() + "," + b.size()).append("\n");
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).size() != b.get(i).size()) {
                dstb.append("fail index=" + i + " a.get(j).size()!=b.get(j).size()").append("\n");
                return false;
            }
            for (int j = 0; j < a.get(i).size(); j++) {
                String tstr1 = a.get(i).get(j);
                String tstr2 = b.get(i).get(j);
                // String.valueOf turns null into "null", so a null cell and the text "null" count
                // as equal.
                if (String.valueOf(tstr1).equals(String.valueOf(tstr2)))
                    continue;
                if (isNum(tstr1) && isNum(tstr2)) {
                    double d1 = Utils.parseDouble(tstr1);
                    double d2 = Utils.parseDouble(tstr2);
                    if (d1 == d2)
                        continue;
                    // The gap is scaled by 10000 over the sum of magnitudes. For 100 vs 100.01
                    // this is 100/200.01 ≈ 0.5, which passes. For 100 vs 100.03 it is 300/200.03 ≈
                    // 1.5, which fails.
                    double percent = ((Math.abs(d1 - d2)) * 1000 * 10) / (Math.abs(d1) + Math.abs(d2));
                    if (percent >1.0) {
                        dstb.append("fail number equals index=" + i + "@" + j + " percent:" + percent).append("\n");
                        dstb.append(i + "," + j+"," +tstr1+" vs "+tstr2).append("\n");
                        return false;
                    }
                } else {
                    // Reached when the two cells differ as text and at least one of them is not
                    // numeric.
                    dstb.append("fail string equals index=" + i + "@" + j + " d1==0&&d2==0").append("\n");
                    dstb.append(i + "," + j+"," +tstr1+" vs "+tstr2).append("\n");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Null, empty and "null" count as numeric. Otherwise a value is numeric when
     * Double.parseDouble accepts it.
     */
    public static final boolean isNum(final String s) {
        if (s == null || s.isEmpty() || s.equals("null"))
            return true;
        try {
            Double.parseDouble(s);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    private void executeSql() throws ClassNotFoundException, SQLException {

        if (mSqls.size() == 0)
            return;

        // Loading the Hive driver class registers it with DriverManager before any connection is
        // opened.
        Class.forName("org.apache.hive.jdbc.HiveDriver");

        for (ArrayList<String> asqls : mSqls) {
            // A session must hold an even number of statements. An odd last one makes get(i + 1)
            // throw.
            for (int i = 0; i < asqls.size(); i += 2) {
                String sqla = asqls.get(i);
                String sqlb = asqls.get(i + 1);
                long t0 = System.currentTimeMillis();
                ArrayList<ArrayList<String>> a = SqlResult(sqla);
                long t1 = System.currentTimeMillis();
                ArrayList<ArrayList<String>> b = SqlResult(sqlb);
                long t2 = System.currentTimeMillis();
                StringBuffer sb = new StringBuffer();
                sb.append(sqla).append("\n");
                print(a, sb);
                sb.append(sqlb).append("\n");
                print(b, sb);
                boolean result = cmp(a, b, sb);
                System.out.println(sb.toString());
                if (!result)
                    System.out.println("--------------------[ERROR][ERROR][ERROR][ERROR]--------------------------------");
                else
                    System.out.println("--------------------------------------------------------------------------------");
                // The bracket shows the second query's time first, then the first query's, in
                // milliseconds.
                System.out.println(">>>>>>>>>>>>>>>>>>cmpresult:" + result + "<<<[" + (t2 - t1) + ":" + (t1 - t0) + "]<<<<<<<<<<<<<<<<<<<");
                if (!result)
                    System.out.println("--------------------[ERROR][ERROR][ERROR][ERROR]--------------------------------");
                else
                    System.out.println("--------------------------------------------------------------------------------");

            }
        }

    }

}
