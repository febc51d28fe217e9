/*
 * Pairs a path with its CommitState and orders such pairs by file length; the length is read once
 * and then cached. isFinalIndex marks an entry final only if it is larger than the configured
 * merger limit. When live checking is on, the length scaled by the share of live documents must
 * also exceed that limit, and the live share must reach the configured minimum percent.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.util.ArrayList;

import org.apache.lucene.index.IndexReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryInfoEntry implements Comparable {
	public static Logger log=LoggerFactory.getLogger("DirectoryInfoKVPair");
	 public String path;
	 public CommitState directory;
	 /**
	  * Filled on the first getLength call and never refreshed, so later growth of the directory is
	  * not seen.
	  */
	 Long cachedLength=null;
	 
	 public static StringBuffer joinPaths(ArrayList<DirectoryInfoEntry> toLoadSmallIndexs) {
		StringBuffer sb=new StringBuffer();
		for(DirectoryInfoEntry entry:toLoadSmallIndexs)
		{
			sb.append(entry.describe()).append(",");
		}
		return sb;
	}
	public String describe() {

		return " ["+Utils.cutForLogEnd(path, 64)+","+this.getLength()+","+this.isFinalIndex(false)+","+this.isFinalIndex(true)+"]";
	}
	public DirectoryInfoEntry(String path,CommitState dir) {
		super();
		this.path = path;
		this.directory=dir;
		
	}
	public int compareByLength(DirectoryInfoEntry other) {
		return this.getLength().compareTo(other.getLength());
	}

	public boolean isFinalIndex(boolean mergerOnly)
	{
		long filelen=this.getLength();
		// Lengths at or below the limit return false at once; only larger ones go on to the checks
		// below.
		if(filelen>UniqConfig.INSTANCE().mergerMaxFileSize(mergerOnly))
		{
			log.info("isFinalindex "+(" isfinalmerger: "+mergerOnly+" filelen="+filelen)+"@"+UniqConfig.INSTANCE().mergerMaxFileSize(mergerOnly));
		}
		else
		{
			return false;
		}
		// With live checking off, size alone decides.
		if(!UniqConfig.INSTANCE().mergerCheckLive())
		{
			return true;
		}
		try {
			IndexReader reader=this.directory.getReaderHolder().openReader(true).getReader();
			// Adding 1 to both counts keeps the division below from hitting zero on an empty
			// reader. Example: maxDoc 99 and numDocs 49 give max 100, actual 50 and percent 50,
			// and a 2000-byte file then has actuallen 1000.
			long max=reader.maxDoc()+1;
			long actual=reader.numDocs()+1;
			long percent=(actual*100)/(max);
			
			long actuallen=(filelen*actual)/max;
			log.info("isFinal "+"percent"+percent+"="+"100*"+actual+"/"+max+","+"filelen="+actuallen+"@"+UniqConfig.INSTANCE().mergerMaxFileSize(mergerOnly));
			if(actuallen>UniqConfig.INSTANCE().mergerMaxFileSize(mergerOnly))
			{
				if(percent>=UniqConfig.INSTANCE().mergerMaxFileMinpercent())
				{
					log.info("isFinal "+"over"+" percent"+percent+"="+"100*"+actual+"/"+max+","+"filelen="+actuallen+"@"+UniqConfig.INSTANCE().mergerMaxFileSize(mergerOnly));
					return true;
				}
			}
			return false;
		} catch (Throwable e) {
			log.info("isFinal"+this.path,e);
			return false;
		}
		
		
	}
	public Long getLength() {
		 if(cachedLength!=null)
		 {
			 return cachedLength;
		 }
		 Long len=this.directory.fileLength();
		 cachedLength=len;
		 return len;
	}
	@Override
	public int compareTo(Object o) {
		
		// Casts without checking, so comparing with any other type throws ClassCastException.
		return this.compareByLength((DirectoryInfoEntry)o);
	}
	 
}
