/*
 * Carries column name lists, stat entries, ids and executor sizing as one value that can be sent
 * through Java serialization or as a Hadoop Writable. write and readFields must keep the same
 * order: sqlGid, numExecuter, cores, then a length and its items for colsMapping, colsAll, cols,
 * colIds and stat, then isNeedYdbHb. Neither method declares an exception, so any I/O error leaves
 * them unchecked through sneakyThrow.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.StringUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;
import java.util.Arrays;

import org.apache.hadoop.io.Writable;

public class ColsInfo  implements Serializable,Writable{
	private static final long serialVersionUID = 1L;
	
	int numExecuter;
	int cores;
	
	public ColsInfo() {
	}
	
	public int getNumExecuter() {
		return numExecuter;
	}

	public int getCores() {
		return cores;
	}

	public boolean isNeedYdbHb=false;
	public long sqlGid=0;
	/**
	 * The arrays are stored by reference; none may be null or hold a null, since write reads every
	 * length and item.
	 */
	public ColsInfo(long sqlGid,String[] colsAll, String[] colsMapping, String cols[], Integer[] colIds, String[] stat,
			int numExecuter, int cores, boolean isNeedYdbHb) {
		this.sqlGid = sqlGid;
		this.numExecuter = numExecuter;
		this.cores = cores;
		this.colsAll = colsAll;
		this.colsMapping = colsMapping;
		this.cols = cols;
		this.colIds = colIds;
		this.stat = stat;
		this.isNeedYdbHb = isNeedYdbHb;
	}
	

	@Override
	public String toString() {
		return "ColsInfo [sql_gid=" + sqlGid + ",stat=" + StringUtils.cutForLog1024(Arrays.toString(stat)) + ", colsall="
				+ StringUtils.cutForLog1024(Arrays.toString(colsAll)) + ", colsMapping=" + StringUtils.cutForLog1024(Arrays.toString(colsMapping)) + ", cols="
				+ StringUtils.cutForLog1024(Arrays.toString(cols)) + ", colIds=" + StringUtils.cutForLog1024(Arrays.toString(colIds)) + ",numExecuter=" + numExecuter + ",cores=" + cores+ ",isNeedYdbHb=" + isNeedYdbHb+ "]";
	}

	/**
	 * Empty defaults let an instance from the no-argument constructor be written as five zero
	 * lengths.
	 */
	String[] stat =new String[]{};

	String[] colsAll =new String[]{};

	String[] colsMapping =new String[]{};

	String cols[] =new String[]{};

	Integer[] colIds =new Integer[]{};





	/**
	 * Each array is rebuilt from the length written before it, so an empty list reads back as an
	 * empty array, not null.
	 */
	public void readFields(DataInput in){
		try{
			this.sqlGid = in.readLong();
			this.numExecuter=in.readInt();
			this.cores=in.readInt();

			int colsMappingLen=in.readInt();
			this.colsMapping=new String[colsMappingLen];
			for(int i=0;i<colsMappingLen;i++){
				this.colsMapping[i]=in.readUTF();
			}

			int colsAllLen=in.readInt();
			this.colsAll=new String[colsAllLen];
			for(int i=0;i<colsAllLen;i++){
				this.colsAll[i]=in.readUTF();
			}

			int colsLen=in.readInt();
			this.cols=new String[colsLen];
			for(int i=0;i<colsLen;i++){
				this.cols[i]=in.readUTF();
			}

			int colIdsLen=in.readInt();
			this.colIds=new Integer[colIdsLen];
			for(int i=0;i<colIdsLen;i++){
				this.colIds[i]=in.readInt();
			}

			int statLen=in.readInt();
			this.stat=new String[statLen];
			for(int i=0;i<statLen;i++){
				this.stat[i]=in.readUTF();
			}

			isNeedYdbHb=in.readBoolean();

		}catch(Throwable e){
			// The checked exception reaches the caller as it is, although the method declares
			// none.
			throw ColsInfo.<RuntimeException>sneakyThrow(e);
		}
	}


	public void write(DataOutput out) {
		try{
			out.writeLong(this.sqlGid);
			out.writeInt(this.numExecuter);
			out.writeInt(this.cores);
			out.writeInt(this.colsMapping.length);
			for(String v:this.colsMapping){
				// writeUTF rejects a string whose modified UTF-8 form exceeds 65535 bytes, and
				// that error also surfaces unchecked.
				out.writeUTF(v);
			}



			out.writeInt(this.colsAll.length);
			for(String v:this.colsAll){
				out.writeUTF(v);
			}

			out.writeInt(this.cols.length);
			for(String v:this.cols){
				out.writeUTF(v);
			}

			out.writeInt(this.colIds.length);
			for(Integer v:this.colIds){
				out.writeInt(v);
			}

			out.writeInt(this.stat.length);
			for(String v:this.stat){
				out.writeUTF(v);
			}

			out.writeBoolean(isNeedYdbHb);


		}catch(Throwable e){
			throw ColsInfo.<RuntimeException>sneakyThrow(e);
		}
	}

	// rethrows the original exception unchanged, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		// The cast is erased, so e is thrown whatever its type; the RuntimeException return type
		// only lets callers write throw.
		throw (T) e;
	}
}
