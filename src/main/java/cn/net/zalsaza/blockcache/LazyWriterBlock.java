/*
 * Holds one fixed-size batch of rows: tryAdd appends rows until a row or byte limit is hit, and
 * read returns them in insertion order.
 */
package cn.net.zalsaza.blockcache;

import backtype.storm.utils.Storm_Utils;

import org.apache.log4j.Logger;

public class LazyWriterBlock {
	private static Logger log = Logger.getLogger("LazyWriterQueueBlock");
	private int byteLimit;
	public int rowLimit ;
	public LazyWriterBlock(int rowLimit,int byteLimit){
		this.rowLimit = rowLimit;
		this.byteLimit = byteLimit;
		rows = new Object[this. rowLimit][];
	}
	public Object[][] rows =null;
	int readPos = 0;
	int writePos  = 0;
	int byteCount= 0;
	public Object[] read(){
		try{
			if(readPos >= writePos)return null;;
			return rows[readPos];
		}finally {
			readPos++;
		}
	}
	public boolean tryAdd(Object[] row){
		// The byte check runs before the new row is counted, so a block can overshoot byteLimit by
		// one row: at 90 of 100 bytes a 30-byte row is still taken, giving 120, and only the next
		// call is refused.
		if(writePos>=rowLimit || byteCount >= byteLimit){
			if(LogRateHolder.getInstance().queueLog.allowlog()){
				log.info("lazywriter queue send lines:"+writePos+",bytes:"+this.byteCount);
			}
			return false;
		}
		rows[writePos]=row;
		writePos++;
		byteCount+=Storm_Utils.sizeof(row);
		return true;
	}
}
