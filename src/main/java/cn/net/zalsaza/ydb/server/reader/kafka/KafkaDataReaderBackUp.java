/*
 * Takes raw messages from a ConsumerGroup built from a ZooKeeper address, group and topic; the
 * group calls process(byte[]) for each message. Each message is decoded as UTF-8, parsed, written
 * to the ahead-log and possibly committed, then queued for read(), which hands out one item at a
 * time. Commits are triggered when the running data length crosses a multiple of syncIntervel, or
 * when the time limit passes.
 */
package cn.net.zalsaza.ydb.server.reader.kafka;

import cn.net.zalsaza.ydb.server.YdbImport;
import cn.net.zalsaza.ydb.server.reader.Parser;
import cn.net.zalsaza.ydb.server.reader.YdbParse;
import cn.net.zalsaza.ydb.server.reader.YdbRawDataReader;
import cn.net.zalsaza.ydb.utils.ConfigKVget;
import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.RefreshCheck;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.Path;

public class KafkaDataReaderBackUp  implements YdbRawDataReader{
	private static final Log LOG = LogFactory.getLog(KafkaDataReaderBackUp.class.getName());
	public ConsumerGroup kafka = null;
	public Path path;
	public RefreshCheck refreshCheck = null;
	public ReadWriteLock offsetcommitlock = new ReentrantReadWriteLock();
	
	/**
	 * Returns defaultValue when conf.get throws, returns null, or returns any casing of "null".
	 */
	public static String getDefault(ConfigKVget conf,String key,String defaultValue){
		Object value  = null;
		try{value = conf.get(key);} catch(Throwable e){LOG.error("getDefault",e); value = null;}
		if ( value == null || String.valueOf(value).toLowerCase().equals("null"))
			value  = defaultValue;
		return String.valueOf(value);
	}
	
	/**
	 * The offset reset defaults to "smallest", the thread count to 1 and the scroll interval to
	 * 3600. The consumer group starts running before path and refreshCheck are set.
	 */
	public void initbase(String suffix,ConfigKVget conf,int readerIndex,int readerCount) {
		String topic = String.valueOf(conf.get("kafka.topic"+suffix));
		String zookeeper = String.valueOf(conf.get("kafka.zookeeper"+suffix));
		String group = String.valueOf(conf.get("kafka.group"+suffix));
		String autoOffsetReset = getDefault(conf,"kafka.auto.offset.reset"+suffix,"smallest");
		String conf_params = getDefault(conf,"kafka.conf.params"+suffix,"");
		int threads = Utils.parseInt(getDefault(conf,"kafka.threads"+suffix,"1"));
		kafka = new ConsumerGroup(this,zookeeper, group, topic,autoOffsetReset,conf_params);
		kafka.run(this,threads);
		int scrollSecs = Utils.parseInt(String.valueOf(getDefault(conf,"kafka.backup.scroll.secs"+suffix,"3600")));
		path = new Path(String.valueOf(conf.get(UniqConfig.YDB_PARSER_CLASS_PATH)),
				String.valueOf(readerIndex + suffix));
		refreshCheck  = new RefreshCheck(scrollSecs);
		LOG.info("open outStreams "+Utils.pathToString(path));
	}
	/**
	 * Failures are only logged, so commit() completes even if the offset commit fails.
	 */
	private void commitoffsets(){
		try{
			kafka.commitoffsets();
		}catch(Throwable t){
			LOG.error("open outStreams ", t);
		}
	}
	@Override
	public void close() {
		if (kafka != null) {
			kafka.shutdown();
		}
	}
	Parser parser = null;
	YdbImport ydb;
	@Override
	public void setParser(Parser parser) {
		this.parser = parser;
	}
	@Override
	public void setImport(YdbImport ydb){
		LOG.info("set YdbImport");
		this.ydb=ydb;
	}
	
	private transient LinkedBlockingQueue<YdbParse> messageQueue = new LinkedBlockingQueue<>(10240);
	int queueMaxsize = 0;
	static Object LOCK = new Object();
	@Override
	public void init(String suffix, ConfigKVget conf,int readerIndex,int readerCount) {
		queueMaxsize  = Utils.parseInt(getDefault(conf,"kafka.queue.size"+suffix,"128"));
		// The queue size defaults to 128 and is raised to 1 if it is smaller.
		messageQueue = new LinkedBlockingQueue<>(Math.max(queueMaxsize,1));
		this.initbase(suffix,conf,readerIndex,readerCount);
	}
	
	/**
	 * Mutates and returns the given map. Disabling auto commit leaves offsets to commitoffsets.
	 */
	public HashMap<String, String> KafkaParams(HashMap<String, String> mp){
		 mp.put("auto.commit.enable", "false");
		 mp.put("auto.commit.interval.ms", "90000");
		 mp.put("zookeeper.sync.time.ms", "30000");
		 mp.put("rebalance.backoff.ms", "60000");
		 mp.put("refresh.leader.backoff.ms", "20000");
		 mp.put("offsets.channel.backoff.ms", "30000");
		 return mp;
	}
	
	long syncIntervel = Math.max(UniqConfig.INSTANCE().logKafkaCommitIntervel(),1);
	 /**
	  * Running total of data length, starting at 1 and never reset. Commits fire when it crosses a
	  * multiple of syncIntervel.
	  */
	 AtomicLong index = new AtomicLong(1);
	/**
	 * The message is parsed and logged before queueing. A message that parses to null is logged
	 * nowhere and dropped.
	 */
	public void process(byte[] data) throws UnsupportedEncodingException {
		putdata(data, putAheadData(data));
	}

	public YdbParse putAheadData(byte[] data) throws UnsupportedEncodingException{
		String pdata = new String(data, "utf-8");
		YdbParse pdata1 = parser.parse(pdata);
		if (pdata1 != null) {
			ydb.proceeAheadlog(pdata1);
			mayBeCommitAhead(pdata1);
		}
		return pdata1;
	}
	
	/**
	 * Retries one-second offers until the item fits, logging a full queue at most once per 10 s.
	 * Checked exceptions leave unchecked through sneakyThrow.
	 */
	public void putdata(byte[] data, YdbParse pdata1) {
		try {

			if (pdata1 == null)
				return;
			boolean success = messageQueue.offer(pdata1, 1,TimeUnit.SECONDS);
			while (!success) {
				if(istimeout()){
					timeoutCommit("putdata");
				}
				long current = MillisecondClock.CLOCK.now();
				if ((current - tsoffer) > 10000) {
					LOG.info("messageQueue is full so wait " + messageQueue.size());
					tsoffer = current;
				}
				success = messageQueue.offer(pdata1, 1, TimeUnit.SECONDS);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	public void mayBeCommitAhead(YdbParse pdata1){
		if (pdata1 == null) {
			return;
		}
		// With syncIntervel 100 and index 95, orgVal is 0. Adding 10 gives 105, and 105/100 is 1,
		// so a commit runs. istimeout is evaluated only when no boundary was crossed.
		long orgVal = index.get()/ syncIntervel;
		index.addAndGet(pdata1.getDataLength());
		if(orgVal != index.get() / syncIntervel || istimeout()){
			commit("addlog" );
		}
	}
	
	private static Object lock  =new Object();
	/**
	 * The lock is static, so commits from all instances run one at a time. Offsets are committed
	 * only after the log commit returns.
	 */
	public void commit(String info){
		synchronized( lock){
			ydb.commitAllDirectoryLog(info);
			commitoffsets();
		}
		editlogtime.set(MillisecondClock.CLOCK.now());
	}
	
	long rolltimelen = UniqConfig.INSTANCE().logkafkaSyncTimelen();
	RefreshCheck check  = new RefreshCheck(Math.max(UniqConfig.INSTANCE().logkafkaSyncTimelen()/(3000),1));
	private AtomicLong editlogtime = new AtomicLong(MillisecondClock.CLOCK.now());
	/**
	 * Returns true at most once per rolltimelen ms, since a true result moves editlogtime to now.
	 * The clock is read only when check() returns true.
	 */
	public boolean istimeout(){
		boolean is= false;
		if (check.check()){
			long current = MillisecondClock.CLOCK.now();
			if(current - editlogtime.get() >= rolltimelen ){
				editlogtime.set(current); 
				is = true;
			}
		}
		return is;
	}
	
	long tsoffer = MillisecondClock.CLOCK.now();
	long tsread = MillisecondClock.CLOCK.now();
	/**
	 * Returns one item, or an empty list after up to 1 s plus 10 ms. A timeout commit is skipped
	 * and logged when the write lock is already taken.
	 */
	@Override
	public List<Object> read() {
		try {
			YdbParse item = messageQueue.poll(1, TimeUnit.SECONDS);
			if(item !=null){
				ArrayList<Object> pdata= new ArrayList<Object>(1);
				pdata.add(item);
				return pdata;
			}
			{
				long current = MillisecondClock.CLOCK.now();
				if ((current - tsread) > 10000) {
					LOG.info("messageQueue is empty ");
					tsread = current;
				}
			}

			if(istimeout()){
				if(offsetcommitlock.writeLock().tryLock()){
					try {
						timeoutCommit("read");
					} finally {
						offsetcommitlock.writeLock().unlock();
					}
				}else{
					LOG.info("commitAllDirectoryLog can`t get log");
				}
			}
			
		} catch (Throwable e) {
			LOG.error("nextTuple failed for interrupt! ", e);
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
		return new ArrayList<Object>(0);
	}

	private void timeoutCommit(String info) {
		if (UniqConfig.INSTANCE().kafkaReadTimeoutCommit()) {
			commit("timeout "+info);
		}
		
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
