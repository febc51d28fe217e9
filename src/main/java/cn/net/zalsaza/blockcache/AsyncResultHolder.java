/*
 * Static entry points for running requests asynchronously and reading their status. executeAsync
 * saves an init record and then hands an AsyncRequestTask to the shared executor, which later
 * overwrites that record. Statuses live in AsyncRequestCache as request id to (plan key to [state,
 * time, ip]). The shown reads and writes of that cache go through synchronized static methods of
 * this class.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.Utils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AsyncResultHolder {
	
	public static void main(String[] args) {
		
		 // Prints init, then false, because init is not finish.
		 System.out.println(RequestState.init);
		 System.out.println(RequestState.valueOf("init").equals(RequestState.finish));
		
	}
	
	public static void executeAsync(long command, String plan,ResultSupplier task){
		// The init record is saved before the task is queued, so the task's running record
		// overwrites it and not the other way round.
		long ts=System.currentTimeMillis();
		RequestStatus state = new RequestStatus(ts,"",RequestState.init);
		saveStatus(command, plan, state);
		ThreadPoolHolder2.getExecutor().execute(new AsyncRequestTask(command, plan, ts, task));
		
	}
	
	
	static synchronized void saveStatus(long command, String plan, RequestStatus state){
		// Getting or creating the per-request map is atomic only because the method is
		// synchronized. Saving the same plan key twice keeps the newer record.
		HashMap<String, Object[]> map = AsyncRequestCache.getInstance().cache.get(command);
		if(null==map){
			map=new HashMap<String, Object[]>();
			AsyncRequestCache.getInstance().cache.put(command, map);
		}
		
		map.put(plan, state.toRecord());
		
	}

	
	private static AtomicLong sequence = new AtomicLong(0);
	public synchronized static HashMap<String, Object[]> getStatus(long command){
		HashMap<String, Object[]> map=AsyncRequestCache.getInstance().cache.get(command);
		
		// An id with no map gets a fresh map that is not put into the cache. It holds one miss
		// record under a numbered key, for example sqlcommand_empty_1.
		if(null==map)
			map=new HashMap<String, Object[]>();
		if(map.size()<=0)
		  map.put("sqlcommand_empty_"+sequence.incrementAndGet(), new RequestStatus(System.currentTimeMillis(),Utils.getDebugIp(),RequestState.miss).toRecord());
		return map;
	}
	
	public synchronized static HashMap<Long,HashMap<String, Object[]>> getAllStatus(){
		HashMap<Long, HashMap<String, Object[]>> result = new HashMap<Long,HashMap<String, Object[]>>();
		// StatusCollector copies each cached request id and its map into the new outer map.
		AsyncRequestCache.getInstance().cache.forEach(new StatusCollector(result));
		return result;
		
	}
	

}
