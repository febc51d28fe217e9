/*
 * Adapts a split to Hadoop's old mapred RecordReader interface but yields no rows: next always
 * returns false, and position and progress stay at zero. Keys and values come from newKey and
 * newValue, and each value array is sized to the split's full column count.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.handle.Ya100WriteableBase;
import cn.net.zalsaza.ydb.handle.Ya100WriteableObject;

import java.io.Serializable;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapred.RecordReader;

public class SplitRecordReader implements Serializable, RecordReader<LongWritable, Ya100WriteableBase>{

	private static final long serialVersionUID = 1L;
	Ya100InputSplit2 split2;
	int columnCount=0;
	public SplitRecordReader (Ya100InputSplit2 _crs){
		split2=_crs;
		// Read once here, so every value created later has one slot for each column in colsAll.
		columnCount= split2.info.colsAll.length;
	}
	public boolean nextRecord(LongWritable arg0, Ya100WriteableBase arg1) {
		return false;
	}

	public LongWritable newKey() {
		return new LongWritable();
	}

	public Ya100WriteableBase newValue() {
		return new Ya100WriteableObject(new Object[columnCount]);
	}

	@Override
	public long getPos() {
		return 0;
	}

	@Override
	public void close() {
	}

	@Override
	public float getProgress() {
		return 0;
	}
	@Override
	public Ya100WriteableBase createValue() {
		return newValue();
	}

	@Override
	public LongWritable createKey() {
		return newKey();
	}

	@Override
	public boolean next(LongWritable arg0, Ya100WriteableBase arg1) {
		return nextRecord(arg0,arg1);
	}

}
