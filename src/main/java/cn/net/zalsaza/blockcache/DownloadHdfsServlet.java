/*
 * Serves the text content of a Hadoop path as a downloadable file. doPost strips ".." from the
 * path parameter, sets attachment headers and streams lines through writeFileContent. Output stops
 * with a notice line after about one megabyte. Errors are returned as a plain-text stack trace
 * with status 200.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class DownloadHdfsServlet extends HttpServlet {
	private static final long serialVersionUID = 4842677860265375344L;
	private static final Logger LOGGER = Logger.getLogger("DownloadHdfs");

	public static final String[] urlPatterns = new String[] { "/download" };

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);

	}

	/**
	 * Reads each listed entry line by line and writes it with CRLF endings. A missing path throws
	 * an IOException, which doPost turns into a stack trace.
	 */
	public static void writeFileContent(String path, PrintWriter writer, Configuration conf) throws IOException {
		FileSystem dfs = FileSystem.get(conf);
		Path spath = new Path(path);
		if (dfs.exists(spath) == false) {
			throw new IOException("can not found path:" + path);
		}
		FileStatus status[] = dfs.listStatus(spath);
		Long bytes = 0L;
		long maxDownload = 1024 * 1024;
		for (FileStatus fstatus : status) {
			// Directories and entries whose names begin with "_" are skipped; only entries
			// directly under the path are read.
			if (fstatus.isDirectory() || fstatus.getPath().getName().startsWith("_")) {
				continue;
			}
			FSDataInputStream input = dfs.open(fstatus.getPath());
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			String line;
			while ((line = reader.readLine()) != null) {
				// Counted bytes exclude the CRLF and use the platform default charset. The check
				// runs after writing, so the line that crosses 1048576 is written in full before
				// the notice.
				bytes += line.getBytes().length;
				writer.write(line);
				writer.write("\r\n");
				if (bytes >= maxDownload) {
					writer.write("system limit max download size=" + maxDownload);
					writer.write("\r\n");
					// Both reader and stream are closed before the early return, because the
					// normal close after the loop is skipped.
					reader.close();
					input.close();
					return;
				}
			}
			reader.close();
			input.close();

		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		LOGGER.debug("remote host: " + req.getRemoteHost() + ", remote port: " + req.getRemotePort() + ", remoteAddr: "
				+ req.getRemoteAddr());
		req.setCharacterEncoding("UTF-8");
		resp.setCharacterEncoding("UTF-8");
		String path = req.getParameter("path");
		// The path parameter must be present. Every ".." is removed, so "/a/../b" becomes "/a//b".
		path = path.replace("..", "");
		// The decoded query string appears only in the error log.
		String sql = req.getQueryString() != null ? URLDecoder.decode(req.getQueryString(), "UTF-8") : req
				.getQueryString();
		try {
			resp.setHeader("Content-disposition",
					"attachment; filename=" + new String(new String("export.txt").getBytes("utf-8"), "utf-8") + "");
			resp.setContentType("text/plain; charset=utf-8");
			resp.setStatus(HttpServletResponse.SC_OK);
			PrintWriter writer = resp.getWriter();
			writeFileContent(path, writer, UniqConfig.INSTANCE().getConfCache());
		} catch (Throwable e) {
			// Headers may already be set; the error is still answered with status 200 and the
			// stack trace as the body.
			resp.setContentType("text/plain; charset=utf-8");
			resp.setStatus(HttpServletResponse.SC_OK);
			PrintWriter writer = resp.getWriter();
			e.printStackTrace(writer);
			LOGGER.error("sql:" + sql, e);
		}

	}

}
