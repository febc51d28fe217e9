/*
 * Singleton worker socket server. getInstance creates it and starts an accept thread running
 * ServerAcceptTask, which binds a port and passes each connection through the shared pool to
 * handleSocket. A request frame is a 4-byte length followed by that many bytes; the reply from
 * WorkerRequestHandler is framed the same way. At most every 30 seconds, sendHeartbeat publishes
 * worker and monitor info. After ten minutes of uptime it may also exit the process on a stale
 * master allocation, and it checks its own port with an hb round trip.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.exec.YdbServiceGCCheckServer;
import cn.net.zalsaza.ydb.utils.NamedThreadPool;
import cn.net.zalsaza.ydb.utils.NamedThreadPool.AutoShutdownPool;
import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import com.alipay.bluewhale.core.cluster.YdbMonitorInfo;
import com.alipay.bluewhale.core.cluster.YdbWorkInfo;
import com.alipay.bluewhale.core.cluster.YdbWorkMallocInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YdbWorkerServer {

	public static Logger logger = LoggerFactory.getLogger("YdbWorkerServer");

	
	
    /**
     * classLock guards taskPool, which is static and so shared by every instance; the first accept
     * loop to get the lock creates it.
     */
    static Object classLock=new Object();
    static AutoShutdownPool taskPool=null;
    ServerSocket serverSocket = null;
    private Thread serverThread = null;
    Object socketLock=new Object();
    
    private static  YdbWorkerServer instance = null;
    public static synchronized YdbWorkerServer getInstance() {
    	if(instance==null) {
    		instance=new YdbWorkerServer();
    		instance.startServer();
    	}
    	return instance;
    }
    
	public YdbWorkerServer() {
	}

	private AtomicLong lastStartTime=new AtomicLong(System.currentTimeMillis());

	   @Override
	    protected void finalize() throws Throwable {
	        super.finalize();
	        stopServer();
	    }	
	/**
	 * Interrupting the thread does not unblock a blocking accept. Closing the socket does, and
	 * setting serverSocket to null makes the accept loop return. A later startServer can then
	 * start a fresh thread.
	 */
	public void stopServer() {
		logger.info("######free server######################");
		synchronized (socketLock) {
			if(serverThread!=null) {
				try {
				serverThread.interrupt();
				serverThread=null;
				} catch(Throwable t) {
					
				}
				serverThread=null;
			}
			if(serverSocket!=null) {
				try {
					serverSocket.close();
					serverSocket=null;
				} catch(Throwable t) {
					
				}
				serverSocket=null;
			}			
		}		
	}

	public void startServer() {
		//启动成功就会直接BIND
		synchronized (socketLock) {
			if(serverThread==null) {
				lastStartTime.set(System.currentTimeMillis());
				serverThread=new Thread(newAcceptLoop(), "solrRequestServer_socket");
				serverThread.setPriority(10);
				serverThread.start();
			}		
		}
		

	}

	long startTime = System.currentTimeMillis();
	long lastHeartbeatTime=0;

	
	public static String getServerId() {
		return serverId;
	}

	private static Object masterLock=new Object();
	/**
	 * Any exception from the staleness check counts as stale, so the heartbeat caller exits the
	 * process.
	 */
	private static boolean checkMasterTimeoutExit(){
		synchronized (masterLock) {
			boolean exit=false;
			try {
				exit=isMasterMallocStale();

			}catch (Throwable t) {
				exit=true;
				logger.error("checkMasterTimeoutExit", t);
			}
			return exit;
		}
	}

	/**
	 * A master record whose execId is at or above this value (100,000,000) is never treated as
	 * stale.
	 */
	public static int maxExecId=10*10*1000*1000;

	/**
	 * Stale when the master's record for this worker's current index has an execId below maxExecId
	 * and either that execId differs from PartitionRegistry.getTotal or its indexId differs. A
	 * missing record means not stale. Example: record execId 3 with total 4 returns true.
	 */
	private static boolean isMasterMallocStale(){
		Integer _indexId = PartitionRegistry.getCurrent();
		YdbWorkMallocInfo mallocinfo = UniqConfig.getCluster().ydb_master_malloc_heartbeat_index(_indexId);
		if(mallocinfo==null) {
			return false;
		}
		logger.info(" indexId:"+_indexId+" "+" execid:"+PartitionRegistry.getTotal()+" "+ String.valueOf(mallocinfo));
		if(mallocinfo.execId < maxExecId && ((!mallocinfo.execId.equals(PartitionRegistry.getTotal()))
				|| !mallocinfo.indexId.equals(_indexId))){
		return true;
		}
		return false;
	}
	@SneakyThrows
	public void sendHeartbeat() {
		synchronized (this) {

			// Calls within 30 seconds of the last heartbeat return at once. lastHeartbeatTime
			// starts at 0, so the first call always proceeds.
			if ((System.currentTimeMillis() - lastHeartbeatTime) < 1000 * 30) {
				return;
			}
			lastHeartbeatTime=System.currentTimeMillis();			
			
			YdbWorkInfo ydbWorkInfo = new YdbWorkInfo(getTaskPort(),
					PartitionRegistry.getPartitions(), PartitionRegistry.getTotal(),
					PartitionRegistry.getCurrent(), startTime);

			YdbMonitorInfo ydbMontorInfor = new YdbMonitorInfo(getTaskPort(),
					PartitionRegistry.getPartitions(), PartitionRegistry.getTotal(),
					PartitionRegistry.getCurrent(), startTime);

			
			
			
			UniqConfig.getCluster().ydb_work_heartbeat(getServerId(),
					ydbWorkInfo, ydbMontorInfor);
			// 写自带的gc心跳
			
			YdbServiceGCCheckServer.GcCheck();
			
			//写入worker的心跳
			WorkerHeartbeatRegistry.getInstance().heartbeats.put(getServerId(),ydbWorkInfo);
			
			// The exit check and the self-request run only after ten minutes since the startTime
			// field was set.
			if ((System.currentTimeMillis() - startTime) > 10 * 60 * 1000) {
				
				if (checkMasterTimeoutExit()){
					logger.info("worker exit  by checkMasterTimeoutExitInterval");
					System.exit(0);
				}
				
				
				
				int bindPort = getTaskPort();

				DataOutputStream output = null;
				DataInputStream input = null;
				Socket mysocket = null;
				// The current time is sent as hbkey and must come back as the reply's data entry.
				// Any mismatch throws from the finally block, including a failed request that
				// leaves responsekey empty, and that exception replaces any one already in flight.
				String hbkey=String.valueOf(System.currentTimeMillis());
				String responsekey="";
				try {
					
					  ModifiableSolrParams requestParams = new ModifiableSolrParams();
					  requestParams.add("method", "hb");
					  requestParams.add("hbkey", hbkey);
					  byte[] tail =Utils.serialize(requestParams.getMap());
					    mysocket = new Socket("127.0.0.1", bindPort);
					    mysocket.setSoTimeout(UniqConfig.INSTANCE().requestTimeout()*1000);
					    output= wrapOutput(mysocket);
					    input=wrapInput(mysocket);
					    output.writeInt(tail.length);
					    output.write(tail);
					    
					    // Reads the reply length, then fills the buffer in chunks of at most 1024
					    // bytes.
					    int size=input.readInt();
						byte[] bts=new byte[size];
						int index=0;
						while(index<bts.length) {
							int len=Math.min(1024, bts.length-index);
							input.readFully(bts, index, len );							
							index+=len;							
						}						
					  output.close();
					  input.close();
					  mysocket.close();
	
				    HashMap<?, ?> map = (HashMap<?, ?>)Utils.deserialize(bts);
					responsekey=String.valueOf(map.get("data"));
				    
				} finally {
					if(mysocket!=null){
						mysocket.close();
					}
					logger.info("request work " + hbkey+","+responsekey+","+bindPort);
					if(!hbkey.equals(responsekey)){
						throw new Exception(hbkey+","+responsekey+","+bindPort);
					}					
				}
			}
		}
	}
	
    private DataOutputStream wrapOutput(Socket outputStream) throws IOException {
        DataOutputStream output;
    	OutputStream  os= outputStream.getOutputStream();
        output = new DataOutputStream(os);
    	return output;
    }    
    private DataInputStream wrapInput(Socket inputStream) throws IOException {
        DataInputStream input;
        InputStream is= inputStream.getInputStream();
        input = new DataInputStream(is);
    	return input;
    }    

	@SneakyThrows
	public void handleSocket(final Socket outputStream) {
		long start=System.currentTimeMillis();
		//取得输入流
		DataInputStream in = wrapInput(outputStream);
		//取得输出流
		DataOutputStream out = wrapOutput(outputStream);
		try {
	        int size = in.readInt();
			
			if(size<0) return ;
			byte []  bts=readPayload(in, size);
			
			try {				
				byte[]  hashtype =WorkerRequestHandler.handleRequest(in, out, bts);
				out.writeInt(hashtype.length);
				out.write(hashtype);							
			} catch (Throwable t) {				
				logger.error("recv process", t);
				try {
				Thread.sleep(20);
				} catch(InterruptedException e) {
					
				}
			}
	
		} finally {
			
			long end=System.currentTimeMillis();
			logger.info("#####close socket ####"+(end-start));
			out.close();
			in.close();
			outputStream.close();

		}
	}


	/**
	 * Copies exactly size bytes through a 1024-byte scratch array, so a large claimed size is not
	 * allocated up front; readFully throws EOFException if the stream ends early. Example: size
	 * 2500 reads 1024, 1024, then 452.
	 */
	private static byte[] readPayload(DataInputStream in, int size) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 1024));
		byte[] chunk = new byte[1024];
		int index=0;
		while(index<size) {
			int len=Math.min(1024, size-index);
			in.readFully(chunk, 0, len);
			buffer.write(chunk, 0, len);
			index+=len;
		}
		return buffer.toByteArray();
	}

	final NamedThreadPool.RunWithName newSocketTask(final Socket s) {
		return new SocketTask(this,s);
	}
	int taskPort=0;
	public int getTaskPort() {
		return taskPort;
	}
	/**
	 * NetUtils chooses an available port from the configured try port. The result is stored so
	 * that getTaskPort, the heartbeats and the self-request all use it.
	 */
	final int bindTaskPort() {
		taskPort=NetUtils.getAvailablePort(UniqConfig.INSTANCE().YdbTaskServerTryPort());
		return taskPort;
	}

	private Runnable newAcceptLoop() {
		return new ServerAcceptTask(this);
	}

	/**
	 * Random id created once per process; it keys this worker's heartbeats both in the cluster and
	 * in WorkerHeartbeatRegistry.
	 */
	private static String serverId = UUID.randomUUID().toString();	
}
