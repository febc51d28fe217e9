/*
 * A Hadoop mapred split that carries one query to a worker instead of a file byte range: both
 * constructors pass offset and length 0. Its fields hold the SQL, the worker address, task,
 * partition, ids and column selection. write and readFields must keep the same field order,
 * because readFields consumes exactly what write produced. Locations are names of the form
 * executor_<ip or host>_<execId>, built from these fields.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.StringUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.InputSplitWithLocationInfo;
import org.apache.hadoop.mapred.SplitLocationInfo;

public class Ya100InputSplit extends FileSplit implements Serializable,
		InputSplit, InputSplitWithLocationInfo
{
	private static final long serialVersionUID = 1L;

	/**
	 * No-arg form used before readFields fills the fields. The placeholder path gives FileSplit a
	 * valid Path, while info stays null until then.
	 */
	public Ya100InputSplit()
	{
		super(new Path("ydb"), 0L, 0L, (String[]) null);
	}

	public static void init(String[] args)
	{

	}

	public Ya100InputSplit(String strsql, String localIp, String port,
			String host, String path, String task, String partition,
			ColsInfo selectFields, String processid, String execid,
			String execIndex)
	{
		// A null or empty path falls back to "ydbtmp", both for the FileSplit base and for the
		// path field that getPath returns.
		super(new Path(((path == null || path.isEmpty()) ? "ydbtmp" : path)),
				0L, 0L, (String[]) null);
		this.sql = strsql;
		this.ip = localIp;
		this.host = host;
		this.port = port;
		this.path = ((path == null || path.isEmpty()) ? "ydbtmp" : path);
		this.task = task;
		this.partition = partition;
		this.info = selectFields;
		this.processId = processid;
		this.execId = execid;
		this.execIndex = execIndex;
	}

	/**
	 * Built from the path field rather than from the superclass, so the value read by readFields
	 * is what callers see.
	 */
	@Override
	public Path getPath()
	{
		return new Path(path);
	}

	@Override
	public String toString()
	{
		// Needs info to be non-null; after the no-arg constructor that only holds once readFields
		// has run.
		return "Ya100InputSplit [info=" + info.toString() + ", processId="
				+ processId + ", execId=" + execId + ", execIndex=" + execIndex
				+ ", strsql=" + StringUtils.cutForLog(sql) + ", ip=" + ip
				+ ", host=" + host + ", port=" + port + ", path=" + path
				+ ", task=" + task + ", partion=" + partition + "]";
	}

	public ColsInfo info = null;
	public String processId = "";
	public String execId = "";
	public String sql = "";
	public String ip = "";
	public String host = "";
	public String port = "";
	public String path = "";
	public String task = "";
	public String partition = "";
	public String execIndex = "";

	@Override
	public void readFields(DataInput dic)
	{
		try
		{
			this.ip = dic.readUTF();
			this.port = dic.readUTF();
			// sql is written as length-prefixed raw UTF-8 instead of writeUTF, so it is not bound
			// by writeUTF's 65535-byte limit.
			byte[] bytes = new byte[dic.readInt()];
			dic.readFully(bytes);
			this.sql = new String(bytes, "utf-8");
			this.host = dic.readUTF();
			this.path = dic.readUTF();
			this.task = dic.readUTF();
			this.partition = dic.readUTF();
			this.execId = dic.readUTF();
			this.execIndex = dic.readUTF();
			this.processId = dic.readUTF();
			this.info = new ColsInfo();
			// ColsInfo reads itself last, matching write, which emits it after processId.
			this.info.readFields(dic);
		} catch (Throwable e)
		{
			// Checked exceptions escape even though this override declares none.
			throw sneakyThrow(e);
		}
	}

	@Override
	public void write(DataOutput dic)
	{
		try
		{
			dic.writeUTF(this.ip);
			dic.writeUTF(this.port);
			// String.valueOf writes "null" for a null sql. Every other string goes through
			// writeUTF, which throws on null.
			byte[] bytes = String.valueOf(this.sql).getBytes("utf-8");
			dic.writeInt(bytes.length);
			dic.write(bytes);
			dic.writeUTF(this.host);
			dic.writeUTF(this.path);
			dic.writeUTF(this.task);
			dic.writeUTF(this.partition);
			dic.writeUTF(this.execId);
			dic.writeUTF(this.execIndex);
			dic.writeUTF(this.processId);
			this.info.write(dic);
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	@Override
	public String[] getLocations()
	{
		// Two candidates, by ip and by host, each suffixed with execId. For example, ip a, host b
		// and execId 3 give executor_a_3 and executor_b_3.
		return new String[]
		{ "executor_" + this.ip + "_" + this.execId,
				"executor_" + this.host + "_" + this.execId };

	}

	@Override
	public SplitLocationInfo[] getLocationInfo()
	{
		// Same names as getLocations, each marked as not in memory.
		return new SplitLocationInfo[]
				{
						new SplitLocationInfo("executor_" + this.ip
								+ "_" + this.execId, false),
						new SplitLocationInfo("executor_"
								+ this.host + "_" + this.execId, false) };

	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
