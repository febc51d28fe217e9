/*
 * Publishes work lists for the HDFS files under the directories named in "hdfsdir". Each file is
 * cut into 16 MB byte ranges, and the ranges are dealt round-robin over SplitPlanner's total slot
 * count, starting from a random slot. For each slot that receives ranges, one list file goes into
 * a per-slot directory under the configured base path. Each line is path,offset,length followed by
 * the URL-encoded partion, tablename, splitInfo, cols and exta values. Each list is written under
 * a ydbtmp_ name and then renamed to ydbsplit_. The JSON reply lists the ranges logged per file
 * and the slots whose list could not be written.
 */
package cn.net.zalsaza.blockcache;

import org.json.JSONArray;
import org.json.JSONObject;
import cn.net.zalsaza.ydb.utils.DateFormatUtils;
import cn.net.zalsaza.ydb.utils.HadoopUtil;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class InsertDirServlet extends HttpServlet {

	private static final long serialVersionUID = 4842677860265375344L;
	private static final Logger logger = Logger.getLogger("InsertAutoTableServlet");
	public static final String[] urlPatterns = { "/insertdir" };

	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		doPost(request, response);
	}

	/**
	 * Adds the regular files under parent to files; a parent that is itself a file is added
	 * directly. The root is called with layercount 0, and only children of layers below 5 are
	 * descended, so files up to six levels down are collected and deeper directories are skipped
	 * without notice. An error on one entry is logged and the walk goes on with its siblings.
	 */
	@SneakyThrows
	private void collectFiles(FileSystem fs, Path parent, int layercount, ArrayList<Path> files) {
		FileStatus[] subs = null;
		FileStatus parentFst = fs.getFileStatus(parent);

		if (parentFst.isFile()) {
			subs = new FileStatus[] { parentFst };
		} else {
			subs = fs.listStatus(parent);
		}

		if (subs == null) {
			return;
		}

		for (FileStatus fst : subs) {
			Path path = fst.getPath();
			try {
				if (!fst.isFile()) {
					if (layercount < 5)
						collectFiles(fs, path, layercount + 1, files);
				} else {
					files.add(path);
				}
			} catch (Throwable e) {
				logger.error("insert:", e);
			}
		}
	}

	@SneakyThrows
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {

		logger.debug("remote host: " + request.getRemoteHost() + ", remote port: " + request.getRemotePort()
				+ ", remoteAddr: " + request.getRemoteAddr());

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		
		final String findReader = request.getParameter("reader");
		String extReader = "";
		// The reader value becomes part of a directory name under the split base, so anything
		// holding a separator or ".." is refused with a bare 400.
		if (findReader != null && (findReader.contains("/") || findReader.contains("\\") || findReader.contains(".."))) {
			response.setStatus(400);
			return;
		}
		// For example, reader "csv" makes slot 3 write into directory "3.csv"; without reader the
		// directory is just "3".
		if (findReader != null)
			extReader = "." + findReader;

		final String[] findDirs = Utils.split(request.getParameter("hdfsdir"), ",");
		String partion = request.getParameter("partion");
		String tablename = request.getParameter("tablename");
		String splitInfo = request.getParameter("splitInfo");
		String cols = request.getParameter("cols");
		String exta = request.getParameter("exta");
		// Missing optional parameters get fixed placeholders, so every line keeps the same number
		// of comma-separated fields.
		if(cols==null) cols = "";
		if(exta==null) exta = "{}";
		if(partion==null) partion = "-";
		if(tablename==null) tablename = "-";
		if(splitInfo==null) splitInfo = "-";
		try {
			JSONObject result = new JSONObject();
			JSONArray logs = new JSONArray();
			JSONArray errors = new JSONArray();
			final ArrayList<Path> files = new ArrayList<Path>(1024);
			FileSystem splitfs = HadoopUtil.getFs(UniqConfig.INSTANCE().getConfCache());
			String splitbase = String.valueOf(UniqConfig.INSTANCE().getStormconf().get(UniqConfig.YDB_PARSER_CLASS_PATH));
			// With a slot count of zero, the modulo below throws ArithmeticException, which the
			// outer catch reports.
			final int splitCount = SplitPlanner.getTotalSlots();
			long maxBlock = (1024 * 1024 * 16);
			// The start slot lies in [0, splitCount); randomising it spreads small requests over
			// different slots rather than always filling slot 0 first.
			int random = (int) (Math.random() * 1000000) % splitCount;
			final HashMap<Integer, ArrayList<String>> splitSets = new HashMap<Integer, ArrayList<String>>();
			for (String hdfsdir : findDirs) {				

				// Directories that do not exist are skipped without any entry in logs or errors.
				if (splitfs.exists(new Path(hdfsdir))) {
					collectFiles(splitfs, new Path(hdfsdir), 0, files);
				}
			}
			// cut every file into 16MB blocks and hand them out round-robin over the slots
			for (Path hdfs_path : files) {
				long len = splitfs.getFileStatus(hdfs_path).getLen();
				// The loop runs block+1 times. For a 40 MB file, block is 2: ranges (0,16MB),
				// (16MB,16MB), (32MB,8MB). For exactly 32 MB, the third range has length 0 and is
				// skipped; an empty file yields no range at all.
				int block = (int) (len / maxBlock);
				logger.info("insert:" + hdfs_path.toString() + "," + block);
				logs.put("insert:" + hdfs_path.toString() + "," + block);
				for (int i = 0; i <= block; i++) {
					int notifyExcecutorId;
					long offset = Math.min((long) i * maxBlock, len);
					long l = Math.min((long) (i + 1) * maxBlock, len) - offset;
					if (l <= 0)
						continue;

					// The counter advances before use, so the first range goes to the slot after
					// the random start, wrapping to 0 after splitCount-1.
					random++;
					if (random >= splitCount)
						random = 0;
					notifyExcecutorId = random;

					ArrayList<String> splits = splitSets.get(notifyExcecutorId);
					if (splits == null) {
						splits = new ArrayList<String>();
						splitSets.put(notifyExcecutorId, splits);
					}
					StringBuilder sb = new StringBuilder();
					sb.append(Utils.pathToString(hdfs_path));
					sb.append(",");
					sb.append(offset);
					sb.append(",");
					sb.append(l);
					sb.append(",");
					// URL-encoding keeps commas inside these values from adding fields to the
					// comma-separated line.
					sb.append(URLEncoder.encode(partion,"utf-8"));
					sb.append(",");
					sb.append(URLEncoder.encode(tablename,"utf-8"));
					sb.append(",");
					sb.append(URLEncoder.encode(splitInfo,"utf-8"));
					sb.append(",");
					sb.append(URLEncoder.encode(cols,"utf-8"));
					sb.append(",");
					sb.append(URLEncoder.encode(exta,"utf-8"));
					splits.add(sb.toString());					

				}

			}

			for (Map.Entry<Integer, ArrayList<String>> entry : splitSets.entrySet()) {
				try {
					// Slot directories are named by slot number plus the optional reader suffix
					// and are created on demand.
					Path basePath = new Path(splitbase,entry.getKey()+extReader);
					splitfs.mkdirs(basePath);
					String timeTemp = DateFormatUtils.DateFormat.get_yyyyMMddHHmmss()
							.format(new Date(System.currentTimeMillis()));
					// A CRC32 over a random UUID gives a random suffix, so two requests in the
					// same second do not produce the same file name.
					CRC32 crc32 = new CRC32();
					crc32.update(java.util.UUID.randomUUID().toString().getBytes());
					Path pSplit = new Path(basePath,
							"ydbsplit_" +entry.getKey()+"_"+ timeTemp + "_" + crc32.getValue());
					Path pSplitTmp = new Path(basePath,
							"ydbtmp_" + entry.getKey()+"_"+timeTemp + "_" + crc32.getValue());
					// The list is written under the ydbtmp_ name and renamed only after close, so
					// a ydbsplit_ file is never seen half written.
					FSDataOutputStream fsDataOutputStream = splitfs.create(pSplitTmp);

					for (String item : entry.getValue()) {
						// Lines end in CRLF and are encoded with the platform default charset.
						fsDataOutputStream.write(new String(item + "\r\n").getBytes());
					}
					fsDataOutputStream.close();
					splitfs.rename(pSplitTmp, pSplit);
					 
				} catch (Throwable e) {
					// A failing slot is recorded and its stack trace is written to the body ahead
					// of the final JSON; the other slots are still written.
					errors.put(entry.toString());
					logger.error("insert:", e);
					e.printStackTrace(response.getWriter());
				}
			}

			// code is 0 even when errors is non-empty, so callers must check the error array.
			result.put("code", 0);
			result.put("list", logs);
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
