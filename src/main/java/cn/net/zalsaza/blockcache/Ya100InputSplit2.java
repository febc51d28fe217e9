/*
 * Carries one query's work unit through Hadoop's old mapred API: the SQL text, the schema text,
 * column info, index paths, preferred hosts and endpoint strings. write and readFields serialize
 * these fields in one fixed order, and the two methods must stay in step. The FileSplit superclass
 * holds only the first path, with zero start and length. Scheduling reads the hosts through
 * getLocations and getLocationInfo.
 */
package cn.net.zalsaza.blockcache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.Arrays;

import lombok.Lombok;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.InputSplitWithLocationInfo;
import org.apache.hadoop.mapred.SplitLocationInfo;

public class Ya100InputSplit2 extends  FileSplit implements Serializable,InputSplit,InputSplitWithLocationInfo {
private static final long serialVersionUID = 1L;
/**
 * Creates an empty split for readFields to fill; the superclass keeps the path ydb, so getPath,
 * which reads paths[0], gives the real path.
 */
public Ya100InputSplit2() {
		super(new Path("ydb"), 0, 0, (String[]) null);
}
public ColsInfo info = null;
public Ya100InputSplit2(String strsql2,String paths1[], String schema, ColsInfo info,
		String[] geneLocations, String index2, String cluster2, String table2,String ip2, String host2, String port2) {
	// paths1 must hold at least one entry, since its first element becomes the superclass path.
	super(new Path(paths1[0]), 0, 0, geneLocations);
	this.sql = strsql2;
	this.paths = paths1;
	this.info = info;
	this.schemaInfo = schema;
	this.locations = geneLocations;
	this.index = index2;
	this.cluster = cluster2;
	this.table = table2;
	this.ip = ip2;
	this.host=host2;
	this.port = port2;
}

public String cluster = "";
public String table = "";
public String ip = "";
public String host = "";
public String port = "";
String[] locations = new String[0];
String index = null;
public String getIndex() {
	return index;
}
@Override
public Path getPath() {
	return new Path(this.paths[0]);
}

public String sql = "";
public String schemaInfo = "";
public String[] paths = new String[0];
public String toString() {
	// info must be non-null here, or toString throws.
	return "Ya100InputSplit [ip=" + ip + ", host=" + host + ", port=" + port + ","
			+ "info="+info.toString()+", strsql=" + sql + ", path=" + java.util.Arrays.toString(paths) + ", schemainfo=" + schemaInfo
					+ ", location=" + java.util.Arrays.toString(locations) + ",index=" +index + "]";
}



/* (non-Javadoc)
 * @see org.apache.hadoop.io.Writable#readFields(java.io.DataInput)
 */
@Override
public void readFields(DataInput in) {
	try {
		// sql and schemaInfo are read as an int byte count followed by that many UTF-8 bytes,
		// matching write, so they are not bound by readUTF's 65535-byte limit.
		int length = in.readInt();
		byte[] outBuf = new byte[length];
		in.readFully(outBuf);
		this.sql = new String(outBuf, "utf-8");
		length = in.readInt();
		outBuf = new byte[length];
		in.readFully(outBuf);
		this.schemaInfo = new String(outBuf, "utf-8");
		this.info = new ColsInfo();
		this.info.readFields(in);
		length = in.readInt();
		this.locations = new String[length];
		for (int i = 0; i < length; i++) {
			this.locations[i] = in.readUTF();
		}
		length = in.readInt();
		this.paths = new String[length];
		for (int i = 0; i < length; i++) {
			this.paths[i] = in.readUTF();
		}
		this.index = in.readUTF();
		this.cluster = in.readUTF();
		this.table = in.readUTF();
		this.ip = in.readUTF();
		this.host = in.readUTF();
		this.port = in.readUTF();
	} catch (Throwable e) {

		// A failure, such as a truncated stream, leaves the object partly filled and is rethrown
		// unchanged although the method declares no checked exception.
		throw Lombok.sneakyThrow(e);
	}
}

/* (non-Javadoc)
 * @see org.apache.hadoop.io.Writable#write(java.io.DataOutput)
 */
@Override
public void write(DataOutput out) {
	try {
		// String.valueOf turns a null sql into the four characters null, so a null query is sent
		// as that text rather than failing.
		byte[] outBuf = String.valueOf(sql).getBytes("utf-8");

		out.writeInt(outBuf.length);
		out.write(outBuf);
		outBuf = this.schemaInfo.getBytes("utf-8");
		out.writeInt(outBuf.length);
		out.write(outBuf);
		this.info.write(out);
		out.writeInt(locations.length);
		for (String str : locations) {
			out.writeUTF(str);
		}
		out.writeInt(paths.length);
		for (String str : paths) {
			out.writeUTF(str);
		}
		// writeUTF needs non-null strings of at most 65535 encoded bytes, so index and the
		// endpoint fields must be set before a split is written.
		out.writeUTF(index);
		out.writeUTF(this.cluster);
		out.writeUTF(this.table);
		out.writeUTF(this.ip);
		out.writeUTF(this.host);
		out.writeUTF(this.port);

	} catch (Throwable e) {

		throw Lombok.sneakyThrow(e);
	}
}

@Override
public String[] getLocations() {
	return locations;
}

@Override
public SplitLocationInfo[] getLocationInfo() {
	SplitLocationInfo[] infos = new SplitLocationInfo[locations.length];
	for (int i = 0; i < locations.length; i++) {
		// false marks each host as holding the data on disk rather than in memory.
		infos[i] = new SplitLocationInfo(locations[i],false);
	}
	return infos;
}
}
