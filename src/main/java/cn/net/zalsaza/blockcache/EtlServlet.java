/*
 * Builds an ETL job from request parameters and returns the generated shell script as a download.
 * doPost fills the job's parameter map in order: connection, increment and staging table settings,
 * default type mappings, per-type overrides and field-level mappings. It also adds export fields
 * and a text dump of all request parameters. It captures desc after the type overrides and before
 * the field-level entries, then calls genBatch to write the script. Any failure, including a
 * missing required parameter, is returned as a stack trace with status 200.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.etl.ETL;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class EtlServlet extends HttpServlet {
	private static final long serialVersionUID = 4842677860265375344L;
	private static final Logger LOGGER = Logger.getLogger("EtlServlet");

	public static final String[] urlPatterns = new String[] { "/etl" };

	/**
	 * Ignores args and prints [1, 2, 3].
	 */
	public static void printSampleSplit(String[] args){
		String test="1:2:3";
		System.out.println(Arrays.toString(test.split(":")));
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);

	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LOGGER.debug("remote host: " + req.getRemoteHost() + ", remote port: " + req.getRemotePort() + ", remoteAddr: "
				+ req.getRemoteAddr());
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		

		try {

			ETL etl = new ETL();
			// Only the exact value "true" enables lowercase. The flag also lowercases the field
			// keys from fl_types below.
			boolean low=String.valueOf(req.getParameter("ydblowcase")).equals("true");
			etl.setLowcase(low);

			// partion, increment_fl_step and increment_fl are trimmed without null checks, so a
			// missing one throws NullPointerException into the catch block.
			String partion = req.getParameter("partion");
			partion = partion.trim();
			etl.getParams().put("etl.ydb.partition", partion);

			String incrementFlStep = req.getParameter("increment_fl_step");
			incrementFlStep = incrementFlStep.trim();

			etl.getParams().put("etl.jdbc.url", req.getParameter("url"));
			etl.getParams().put("etl.jdbc.user", req.getParameter("user"));
			etl.getParams().put("etl.jdbc.password", req.getParameter("passwd"));
			etl.getParams().put("increment.field", req.getParameter("increment_fl").trim());
			etl.getParams().put("increment.field.step", incrementFlStep);
			etl.getParams().put("etl.const.fl", req.getParameter("const_fl"));

			String jdbcTable = req.getParameter("table");
			String ydbTable = req.getParameter("ydbtable");
			// A missing or empty ydbtable falls back to the source table name.
			if (ydbTable == null || ydbTable.isEmpty()) {
				ydbTable = jdbcTable;
			}

			etl.getParams().put("etl.jdbc.table", jdbcTable);
			// The staging name joins both table names and the step, then lowercases the result.
			// For example, table ORDERS, ydbtable orders and step 1 give etl_hive_orders_orders_1.
			etl.getParams().put("etl.hive.table", ("etl_hive_" + jdbcTable + "_" + ydbTable + "_" + incrementFlStep).toLowerCase());
			String location = req.getParameter("location");
			// The location defaults to /data/etl, and the staging name is appended as a
			// subdirectory.
			if (location == null || location.isEmpty()) {
				location = "/data/etl";
			}
			etl.getParams().put("etl.hive.table.location", location + "/" + ("etl_hive_" + jdbcTable + "_" + ydbTable + "_" + incrementFlStep).toLowerCase());
			etl.getParams().put("etl.ydb.table", ydbTable);

			// Each default maps a source type to two comma-separated values. Later "types" entries
			// can replace the first value, the second value or both.
			etl.getParams().put("etl.types." + "CHAR".toUpperCase(), "string,string");
			etl.getParams().put("etl.types." + "NCHAR".toUpperCase(), "string,string");
			etl.getParams().put("etl.types." + "NVARCHAR2".toUpperCase(), "string,string");
			etl.getParams().put("etl.types." + "VARCHAR".toUpperCase(), "string,string");
			etl.getParams().put("etl.types." + "VARCHAR2".toUpperCase(), "string,string");

			etl.getParams().put("etl.types." + "NUMBER".toUpperCase(), "double,tdouble");
			etl.getParams().put("etl.types." + "NUMBER_DOUBLE".toUpperCase(), "double,tdouble");
			etl.getParams().put("etl.types." + "NUMBER_LONG".toUpperCase(), "bigint,tlong");

			etl.getParams().put("etl.types." + "BINARY_FLOAT".toUpperCase(), "float,tfloat");
			etl.getParams().put("etl.types." + "BINARY_DOUBLE".toUpperCase(), "double,tdouble");
			etl.getParams().put("etl.types." + "FLOAT".toUpperCase(), "float,tfloat");
			etl.getParams().put("etl.types." + "DOUBLE".toUpperCase(), "double,tdouble");

			etl.getParams().put("etl.types." + "TIMESTAMP".toUpperCase(), "string,tlong");

			etl.getParams().put("etl.types." + "INTEGER".toUpperCase(), "bigint,tint");
			etl.getParams().put("etl.types." + "DECIMAL".toUpperCase(), "bigint,tlong");

			etl.getParams().put("etl.types." + "DEC".toUpperCase(), "bigint,tlong");
			etl.getParams().put("etl.types." + "LONG".toUpperCase(), "bigint,skipfield");
			etl.getParams().put("etl.types." + "DATE".toUpperCase(), "string,tlong");

			etl.getParams().put("etl.types." + "CLOB".toUpperCase(), "string,simpletext");
			etl.getParams().put("etl.types." + "NCLOB".toUpperCase(), "string,skipfield");
			etl.getParams().put("etl.types." + "BLOB".toUpperCase(), "string,skipfield");
			etl.getParams().put("etl.types." + "BFILE".toUpperCase(), "string,skipfield");

			// Entries are comma-separated as TYPE:a:b, which replaces both values, or TYPE:b,
			// which keeps the current first value. Unknown types start from string,string. For
			// example, "number:tlong" turns NUMBER into double,tlong. An entry with no colon
			// throws ArrayIndexOutOfBoundsException.
			String[] typeParams = req.getParameterValues("types");
			if (typeParams != null) {
				for (String types : typeParams) {
					String[] params = types.split(",");
					for (String p : params) {
						if (p.isEmpty()) {
							continue;
						}
						String[] ms = p.split(":");

						String tparams = (String) etl.getParams().get("etl.types." + ms[0].toUpperCase().trim());
						tparams = tparams == null ? "string,string" : tparams;
						String tmp[] = tparams.split(",");
						if (ms.length >= 3) {
							etl.getParams().put("etl.types." + ms[0].toUpperCase().trim(),
									ms[1].trim() + "," + ms[2].trim());
						} else {
							etl.getParams().put("etl.types." + ms[0].toUpperCase().trim(), tmp[0] + "," + ms[1].trim());
						}
					}
				}
			}

			StringBuffer desc = new StringBuffer();
			// desc is taken here, so it reflects the type overrides but not the field mappings,
			// export fields or parameter dump added later.
			etl.desc(desc);

			// Each field:value entry stores etl.names.<field> as five values built from a type
			// entry under the field's key. When none exists, a default is used, so "Id:tint" with
			// lowercase on yields string,id,string,id,tint.
			String[] typeParams2 = req.getParameterValues("fl_types");
			if (typeParams2 != null) {
				for (String types : typeParams2) {
					String[] params = types.split(",");
					for (String p : params) {
						if (p.isEmpty()) {
							continue;
						}
						String[] ms = p.split(":");
						String mkey = ms[0].trim();
						if(low){
							mkey=mkey.toLowerCase();
						}
						String tparams = (String) etl.getParams().get("etl.types." + mkey);
						tparams = tparams == null ? "string," + mkey + ",string," + mkey + ",string" : tparams;
						String tmp[] = tparams.split(",");
						etl.getParams().put("etl.names." + mkey, tmp[0] + "," + mkey + "," + tmp[2] + "," + mkey + "," + ms[1]);

					}
				}
			}

			// Each export field gets its own key, prefixed with export_fl, with the field name as
			// its value. Empty strings in the parameter values are skipped.
			String[] export_fl = req.getParameterValues("export_fl");
			if (export_fl != null) {
				for (String fls : export_fl) {
					if (fls.isEmpty()) {
						continue;
					}
					for (String fl : fls.split(",")) {
						etl.getParams().put("export_fl" + fl, fl);
					}
				}
			}

			StringBuffer pdesc = new StringBuffer();
			StringBuffer bpdesc = new StringBuffer();
			// Every request parameter is recorded as "key:[values] " and passed to genBatch with
			// desc.
			Map parameterMap = req.getParameterMap();
			if (parameterMap != null) {
				for (Object entry : parameterMap.entrySet()) {
					bpdesc.append(((Map.Entry) entry).getKey()).append(":").append(Arrays.toString((Object[]) ((Map.Entry) entry).getValue())).append(" ");
				}
			}
			etl.genBatch(pdesc, desc.toString(), bpdesc.toString());
			// The script file name is built from the same parts as the staging name and
			// lowercased, with .sh appended.
			resp.setHeader("Content-disposition", "attachment; filename=" + new String(new String(("etl_" + jdbcTable + "_" + ydbTable + "_" + incrementFlStep + ".sh").toLowerCase()
					.getBytes("utf-8"),"utf-8") + ""));
			resp.setContentType("text/plain; charset=utf-8");

			resp.setStatus(HttpServletResponse.SC_OK);

			resp.setStatus(HttpServletResponse.SC_OK);
			resp.getWriter().println(pdesc.toString());

		} catch (Throwable e) {
			resp.setContentType("text/plain; charset=utf-8");
			resp.setStatus(HttpServletResponse.SC_OK);
			e.printStackTrace(resp.getWriter());
			LOGGER.error("sql:", e);
		}

	}

}
