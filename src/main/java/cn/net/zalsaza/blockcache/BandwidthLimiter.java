/*
 * Throttles callers to a rate in kilobytes per second by putting the calling thread to sleep.
 * Callers report bytes through limitNextBytes, which groups them into fixed-size chunks and sleeps
 * so that each chunk takes at least nanosPerChunk. The target speed is kept in configuredSpeed. A
 * ConfFetchTask refreshes it from a Hadoop file once in the constructor and then on the shared
 * timer pool. limitNextBytes copies it into nanosPerChunk only at its ten-second logging step.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.MillisecondClock;
import cn.net.zalsaza.ydb.utils.PoolTask;
import cn.net.zalsaza.ydb.utils.TimerPools;
import cn.net.zalsaza.ydb.utils.UniqConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class BandwidthLimiter {
	
	private static Logger log = Logger.getLogger("BandwidthLimiterBase");
	
	private static Long kilo = (long)1024;
	
	private final long chunkBytes;
	
	/**
	 * Enough pending bytes to force a check even within 160 ms of the last one: 32 chunks, e.g. 8
	 * MiB for 256 KiB chunks.
	 */
	private final long maxBurstBytes;
	
	private long pendingBytes = 0;
	
	/**
	 * Start of the current pacing window; moved past any sleep so waited time is not counted
	 * twice.
	 */
	private long lastChunkNanos = System.nanoTime();
	
	private int currentSpeed = 1024;
	
	/**
	 * Minimum time one chunk must take at currentSpeed, in nanoseconds.
	 */
	private long nanosPerChunk = 0;
	
	private TimerPools timerPools = null;
	private PoolTask confTask = null;
	
	
	private Object lock = new Object();
	private AtomicInteger configuredSpeed = null;
	final String name;
	final int defaultSpeed;
	final String confPath;
	                           
	public static void main(String[] args) {
		
		// Demo run with 256 KiB chunks at the default 40 KB/s: 1e9*262144/40960 gives 6.4 s per
		// chunk.
		BandwidthLimiter limiter = new BandwidthLimiter(262144L, "test", 40, "");
		
		for(int i = 0; i < 1000; i++) {
			System.out.println(i);
			for(int j = 0; j < 5; j++) {
				limiter.limitNextBytes(8 * 1024);
			}
		}
	}

	public BandwidthLimiter(long chunkBytes, String name, int defaultSpeed, String confPath) {
		super();
		this.chunkBytes = chunkBytes;
		this.maxBurstBytes = this.chunkBytes * 32;
		// Provisional value from the initial 1024 KB/s; setSpeed at the end of the constructor
		// replaces it.
		this.nanosPerChunk = 1000000000L * this.chunkBytes / (this.currentSpeed * kilo);
		
		this.name = name;
		this.defaultSpeed = defaultSpeed;
		this.confPath = confPath;
		
		if(this.configuredSpeed == null) {
			this.configuredSpeed = new AtomicInteger(defaultSpeed);
		}
		
		if(this.timerPools == null) {
			this.timerPools = TimerPoolHolder.getInstance().timerPools;
		}
		if(confTask == null) {
			// The first load runs synchronously, so the setSpeed call below sees the loaded value
			// rather than only the default.
			confTask = new ConfFetchTask(this, name);
			confTask.execute();
			//first run after 10min, then about every 20min
			timerPools.schedule(confTask, 600000, 1200000 + (long)(30000 * Math.random()));
		}
		
		this.setSpeed(this.configuredSpeed.get());
	}
	
	final void loadConf() {
		synchronized(lock) {
			try {
				String confPathStr = String.valueOf(confPath);
				log.info(name +" sync conf:" + confPathStr);
			
				if(confPathStr == null || confPathStr.trim().isEmpty()) {
					this.configuredSpeed.set(this.defaultSpeed);
					log.info(name +" sync conf default:" + this.configuredSpeed.get());
					
					return;
				}
				else {
					FileSystem fs = FileSystem.get(UniqConfig.INSTANCE().getConfCache());
					if(!fs.exists(new Path(confPathStr))) {
						this.configuredSpeed.set(this.defaultSpeed);
						log.info(name +" sync conf default:" + this.configuredSpeed.get() + "," + confPathStr);
						
						return;
					}
					FSDataInputStream in = fs.open(new Path(confPathStr));
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					
		    		String line = null;
		    		int speed = 0;
		    		while((line = reader.readLine()) != null) {
		    			if(line.trim().isEmpty()) {
		    				continue;
		    			}
		    			// Keeps the largest number over all non-blank lines; lines that are not
		    			// integers count as 0.
		    			speed = Math.max(speed, BandwidthLimiter.parseSpeed(line));
		    		}
		    		// A file with no positive value keeps the previous speed instead of restoring
		    		// the default.
		    		if(speed > 0) {
		    			this.configuredSpeed.set(speed);
		    		}
		    		
		    		reader.close();
		    		in.close();
		    		
		    		log.info(name +" sync conf finsh:" + confPathStr +"," + speed);
				}
			}
			catch(Throwable e) {
				log.error(name +" sync conf:", e);
			}
		}
	}
	
	public synchronized void setSpeed(int speed) {
		this.applySpeed(speed);
	}
	
	AtomicLong sleepCount = new AtomicLong(0);
	AtomicLong totalSleepCount = new AtomicLong(0);
	
	AtomicLong chunkCount = new AtomicLong(0);
	AtomicLong totalChunkCount = new AtomicLong(0);
	
	AtomicLong periodStartMillis = new AtomicLong(MillisecondClock.CLOCK.now());
	
	public void applySpeed(int speed) {
		// A negative speed means effectively unlimited. For example, 1024 KB/s with 256 KiB chunks
		// gives 1e9*262144/1048576, which is 250 ms per chunk.
		this.currentSpeed = speed < 0 ? 1000000000 : speed;
		this.nanosPerChunk = 1000000000L * this.chunkBytes / (this.currentSpeed * kilo);	
	}
	
	AtomicLong checkCount = new AtomicLong(0);
	AtomicLong lastCheckMillis = new AtomicLong(MillisecondClock.CLOCK.now());
	AtomicLong lastLogMillis = new AtomicLong(MillisecondClock.CLOCK.now());
	
	public synchronized void limitNextBytes(int len) {
		this.pendingBytes += len;
		long currentMillis = MillisecondClock.CLOCK.now();
		// Calls less than 160 ms apart only add to the pending count, unless 32 chunks have built
		// up.
		if((currentMillis - lastCheckMillis.get()) < 160 && pendingBytes < maxBurstBytes) {
			return;
		}
		lastCheckMillis.set(currentMillis);
		
		// Strictly greater, so exactly one chunk of pending bytes waits for more.
		if(this.pendingBytes > this.chunkBytes) {
			
			checkCount.incrementAndGet();
			
			long now = System.nanoTime();
			
			long pendingChunks = this.pendingBytes / this.chunkBytes;
			
			chunkCount.addAndGet(pendingChunks);
			
			long remain = this.pendingBytes % this.chunkBytes;
			
			// Time the whole chunks should take minus the time since the window started. For
			// example, 2 chunks at 250 ms with 300 ms elapsed gives a 200 ms sleep.
			long limitTime = this.nanosPerChunk * pendingChunks - (now - this.lastChunkNanos);
			
			if(limitTime > 0) {
				sleepCount.incrementAndGet();
				try {
					Thread.sleep(limitTime / 1000000L, (int)(limitTime % 1000000L));
				}
				catch(InterruptedException e) {}
			}
			
			// The partial chunk carries over to the next check.
			this.pendingBytes = remain;
			// When the caller was slower than the limit, the window restarts at now, so idle time
			// never builds up credit for a later burst.
			this.lastChunkNanos = now + (limitTime > 0 ? limitTime : 0);
			
			if((currentMillis - lastLogMillis.get()) > 10000) {
				lastLogMillis.set(currentMillis);
				
				//1hour
				if((currentMillis - periodStartMillis.get()) > 3600000) {
					// Once an hour the hourly counters are added to the totals and reset; this
					// only happens inside the ten-second logging step.
					periodStartMillis.set(currentMillis);
					this.totalSleepCount.addAndGet(sleepCount.get());
					this.totalChunkCount.addAndGet(chunkCount.get());
					
					this.sleepCount.set(0L);
					this.chunkCount.set(0L);
				}
			
				
				// Applies any speed loaded by loadConf. After construction this is the only place
				// configuredSpeed reaches nanosPerChunk.
				this.applySpeed(this.configuredSpeed.get());

				//10sec
				if(limitTime > 0) {
					log.info(name + " limitNextBytes chk:" + this.checkCount.get() + ",sleep:" + sleepCount.get() 
							+ "@" + this.totalSleepCount.get() 
							+ ",chunk:" + chunkCount.get() 
							+ "@" + this.totalChunkCount.get() 
							+ ",speed:" + configuredSpeed.get()
							+ ",missedTime=" + limitTime / 1000000L + "," + (int)(limitTime % 1000000L)
							+ ",len=" + len);
				}
				else {
					log.info(name + " limitNextBytes chk:" + this.checkCount.get() + ",sleep:" + sleepCount.get() 
							+ "@" + this.totalSleepCount.get() 
							+ ",chunk:" + chunkCount.get()
							+ "@" + this.totalChunkCount.get()
							+ ",speed:" + configuredSpeed.get()
							+ ",len=" + len);
					}
				}
			}
		}
	
	/**
	 * Returns 0 for any text that is not a plain integer; loadConf treats 0 as no setting.
	 */
	public static int parseSpeed(String speed) {
		int ret = 0;
		try {
			ret = Integer.parseInt(speed);
		}
		catch(Throwable e) {}
		
		return ret;
	}
}
