/*
 * Moves each HDFS file listed in "hdfsfile" into a directory named by "taskid" under the
 * configured base path. Each moved file is named ydbtxt_ plus the original name, a timestamp and a
 * random CRC32 suffix. Paths that do not exist or are not files are reported under "skip",
 * per-file failures under "error" and completed moves under "list". The reply carries code 0
 * whenever the loop itself is reached, and a per-file stack trace may come before that JSON in the
 * body.
 */
package cn.net.zalsaza.blockcache;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.Date;
import java.util.zip.CRC32;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class InsertFileServlet extends HttpServlet {

	private static final long serialVersionUID = 4842677860265375344L;
	private static final Logger logger = Logger.getLogger("InsertTableServlet");
	public static final String[] urlPatterns = { "/insert" };

	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		doPost(request, response);
	}
	

	@SneakyThrows
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("remote host: " + request.getRemoteHost() + ", remote port: " + request.getRemotePort()
				+ ", remoteAddr: " + request.getRemoteAddr());

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		
		final String taskid = request.getParameter("taskid");
		final String[] findFiles = Utils.split(request.getParameter("hdfsfile"), ",");
		try {
			JSONObject result = new JSONObject();
			JSONArray logs = new JSONArray();
			JSONArray skip = new JSONArray();
			JSONArray errors = new JSONArray();
			FileSystem splitfs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
			String splitbase = String.valueOf(UniqConfig.INSTANCE().getStormconf().get(UniqConfig.YDB_PARSER_CLASS_PATH));			
			// taskid is split on both slash kinds, and any segment equal to ".." is refused; the
			// exception lands in the outer catch, which answers 200 with a stack trace.
			if (taskid != null && java.util.Arrays.asList(taskid.split("[/\\\\]")).contains("..")) {
				throw new IllegalArgumentException("invalid taskid");
			}
			Path basePath = new Path(splitbase,taskid);
			splitfs.mkdirs(basePath);		
			
			for (String hdfsfile : findFiles) {		
				Path file = new Path(hdfsfile);
				try {
				if (!splitfs.exists(file)) {
					skip.put("nonexists:"+file.toString());
					continue;
				}
				
				if(!splitfs.getFileStatus(file).isFile())
					{ skip.put("isnotfile:"+file.toString()); continue; }
				
				String timeTemp = DateFormatUtils.DateFormat.get_yyyyMMddHHmmss()
						.format(new Date(System.currentTimeMillis()));
				CRC32 crc32 = new CRC32();
				crc32.update(java.util.UUID.randomUUID().toString().getBytes());
				// The CRC32 of a random UUID keeps names unique when the same file name is
				// inserted twice within one second.
				Path newfile = new Path(basePath, "ydbtxt_" +file.getName()+"_"+timeTemp+ "_" + crc32.getValue());
				
				// This is a move, not a copy: after it the file is gone from its original path.
				splitfs.rename(file, newfile);
				logger.info("insert:" + file.toString() + ","+newfile);
				logs.put("insert:" + file.toString() + ","+newfile);
				
				} catch (Throwable e) {
					// Each error entry is the exception text, "=", and the requested path, so
					// clients can match failures to inputs.
					errors.put(e.toString()+"="+hdfsfile);
					logger.error("insert:", e);
					e.printStackTrace(response.getWriter());
				}
			}
			
			result.put("code", 0);
			result.put("list", logs);
			result.put("skip", skip);
			result.put("error", errors);

			response.setContentType("text/html; charset=UTF-8");
			response.setStatus(200);
			response.getWriter().println(result.toString());
		} catch (Throwable e) {
			response.setContentType("text/html; charset=UTF-8");
			response.setStatus(200);
			e.printStackTrace(response.getWriter());
			logger.error("insert:", e);
		}
		
	}
}
