/*
 * Sends length-prefixed requests to a worker socket, and looks up a worker's address for a split.
 * Both split types feed the same private helpers with their index string: Ya100InputSplit2
 * supplies index and Ya100InputSplit supplies execIndex. The lookup fetches the cluster's worker
 * list as JSON and returns the entry whose ydbindexId equals that index.
 */
package cn.net.zalsaza.blockcache;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class SocketHandleWork
{

	public static void send(byte[] strsql, Ya100InputSplit2 split,
			DataOutputStream os, DataInputStream is) throws IOException
	{
		writeAndVerify(strsql, os, is, split.index);
	}

	public static void send(byte[] strsql, Ya100InputSplit split,
			DataOutputStream os, DataInputStream is) throws IOException
	{
		writeAndVerify(strsql, os, is, split.execIndex);
	}

	public static String[] getSplits(Ya100InputSplit2 split)
	{
		return fetchWorkerAddress(split.index, split.sql);
	}

	public static String[] getSplits(Ya100InputSplit split)
	{
		return fetchWorkerAddress(split.execIndex, split.sql);
	}

	/**
	 * Returns {localip, port}. port is read with optString, so a missing port gives an empty
	 * string, while a missing localip throws. Any failure, including no matching entry, leaves
	 * through sneakyThrow, so callers see the IOException without a declared throws clause.
	 */
	private static String[] fetchWorkerAddress(String execIndex, String sql)
	{
		try
		{
			String httpresult = "";
			JSONArray ret;
			try
			{
				httpresult = ClusterHttpClient.listWorkersJson(sql, false);
				ret = new JSONArray(httpresult);
			} catch (Throwable e)
			{
				// Covers both the HTTP call and the JSON parse; httpresult stays empty when the
				// call itself failed.
				throw new IOException(
						"sockethandle getSplits execIndex:" + execIndex
								+ "  error " + "http:result "
								+ "http://WorkerListServlet.listJson/worker?json=true"
								+ "\t" + sql + "\t" + httpresult, e);
			}
			for (int ii = 0; ii < ret.length(); ii++)
			{
				JSONObject jo = ret.getJSONObject(ii);
				if (execIndex.equals(jo.optString("ydbindexId")))
				{
					String[] jsi =
					{ jo.getString("localip"), jo.optString("port") };
					LOG.info("sockethandle WorkerStart execIndex:" + execIndex
							+ " get YdbWorkInfo :" + "," + Arrays.toString(jsi)
							+ sql);
					return jsi;
				}
			}
			LOG.info("sockethandle can`t find  WorkerStart execIndex:"
					+ execIndex + "\t" + sql);
			throw new IOException("sockethandle can`t find execIndex:"
					+ execIndex + "  error " + "http:result "
					+ "http://WorkerListServlet.listJson/worker?json=true"
					+ "\t" + sql);
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	private static void writeAndVerify(byte[] strsql, DataOutputStream os,
			DataInputStream is, String execIndex) throws IOException
	{
		// The request is a 4-byte big-endian length followed by the raw bytes. The peer must
		// answer with a writeUTF string equal to execIndex.
		os.writeInt(strsql.length);
		os.write(strsql);
		os.flush();
		String heartBeat = is.readUTF();
		// String.valueOf turns a null execIndex into "null", so this comparison cannot throw.
		if (String.valueOf(execIndex).equals(heartBeat))
		{
			return;
		}
		throw new IOException("sockethandle " + heartBeat + "!=" + execIndex);
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	private static Logger LOG = Logger.getLogger("Ya100SocketHanderWork");
}
