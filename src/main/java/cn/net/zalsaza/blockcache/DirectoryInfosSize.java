/*
 * Sums the file lengths of a map or a list of CommitStates and finds the smallest timestamp among
 * them. The constructor fills the public fields in one pass, after which they are read directly.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryInfosSize {
	public static Logger log=LoggerFactory.getLogger("DirectoryInfosStoreSize");
	
	public long totalLength=0;
	/**
	 * Starts at construction time, so an empty input, or entries all newer than that, leave this
	 * value unchanged.
	 */
	public long oldestTimestamp=MillisecondClock.CLOCK.now();
	public DirectoryInfosSize(Map<Long, CommitState> diskFileInfos) {
		this.accumulate(this, diskFileInfos);
	}
	public DirectoryInfosSize(ArrayList<CommitState> diskFileInfos) {
		this.accumulate(this,diskFileInfos);
	}
	private void accumulate(DirectoryInfosSize result,
			Map<Long, CommitState> diskFileInfos) {
		for (Map.Entry<Long, CommitState> e : diskFileInfos.entrySet()) {
			// If fileLength throws, the entry is logged and skipped, so neither its length nor its
			// timestamp is counted.
			try { 		
				final CommitState dir =e.getValue();
				long len=dir.fileLength();
				result.totalLength+=len;
				result.oldestTimestamp=Math.min(result.oldestTimestamp, dir.timestamp);
			}catch (Throwable e1) {
				
				log.error("filelen",e1);
			}
		}
		
	}
	private void accumulate(DirectoryInfosSize result,
			ArrayList<CommitState> diskFileInfos) {
		// Same as the map version, but walks the list directly.
		for (CommitState dir:diskFileInfos) {
			try { 		
				long len=dir.fileLength();
				result.totalLength+=len;
				result.oldestTimestamp=Math.min(result.oldestTimestamp, dir.timestamp);
			}catch (Throwable e1) {
				
				log.error("filelen",e1);
			}
		}
		
	}

}
