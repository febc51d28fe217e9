/*
 * Starts one endless reader thread per configured data source, each running a ReaderTask that
 * drives YdbImport with this server's config and read range. The source names come from the
 * comma-separated ydb.reader.list setting, defaulting to a single "default" source, with
 * ydb_syslog appended when system logging is enabled. The constructors only build the list;
 * startReaders launches the threads.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.UniqConfigKv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YdbReaderServer {


	public static Logger logger = LoggerFactory.getLogger("YdbDataReceiverServer");
	
	private Thread readerThreads[] = null;
	
	String readerNames[] = {"default"}; //不同的数据源使用不同的线程
	ConfigKVget config;
	int readStart;
	int readEnd;

	
	public YdbReaderServer(int start, int end) {
		this.config = UniqConfig.INSTANCE().getStormconf();
		this.readStart = start;
		this.readEnd = end;
		Object value = config.get("ydb.reader.list");//不配置的时候默认有一个数据源
		ArrayList<String> names = new ArrayList<String>();		
		if (value != null) {
			names.addAll(Arrays.asList(String.valueOf(value).split(",")));
		} else {
			names.add("default");
		}		
		if(UniqConfig.INSTANCE().ydbSystemLog()) names.add("ydb_syslog");//add log ,not config
		readerNames = names.toArray(new String[names.size()]);  
		logger.info("readerlist:"+Arrays.toString(readerNames));
	}
	
	/**
	 * Same as the other constructor, but reads settings from the given map instead of the global
	 * storm configuration. The syslog flag still comes from UniqConfig.
	 */
	public YdbReaderServer(Map m, int start, int end) {
		this.config = new UniqConfigKv.HashMapKVget(m);
		this.readStart = start;
		this.readEnd = end;
		Object value = m.get("ydb.reader.list");//不配置的时候默认有一个数据源
		ArrayList<String> names = new ArrayList<String>();		
		if (value != null) {
			names.addAll(Arrays.asList(String.valueOf(value).split(",")));
		} else {
			names.add("default");
		}		
		if(UniqConfig.INSTANCE().ydbSystemLog()) names.add("ydb_syslog");//add log ,not config
		readerNames = names.toArray(new String[names.size()]);  
		logger.info("readerlist:"+Arrays.toString(readerNames));
	}

	private  Object startLock=new Object();

	public void startReaders() {
		synchronized (startLock) {
			// The null check under startLock means repeated calls start the threads only once.
			// Every thread gets the same name and the middle priority, 1 + (10 - 1) / 2 = 5.
			if(readerThreads == null) {
				readerThreads = new Thread[readerNames.length];
				for(int i=0;i< readerNames.length;i++) {
					 readerThreads[i] = new Thread(newReaderTask(readerNames[i]),"YdbDataReceiverServer_nextTuple");
					 readerThreads[i].setPriority(Thread.MIN_PRIORITY+(Thread.MAX_PRIORITY-Thread.MIN_PRIORITY)/2);
					 readerThreads[i].start();
				}
			
			}
		}		
	}
		
	private Runnable newReaderTask(final String suffix) {
		return new ReaderTask(this,suffix);
	}	
	
}
