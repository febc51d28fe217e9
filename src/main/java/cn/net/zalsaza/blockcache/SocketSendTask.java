/*
 * Sends one serialized batch as a length-prefixed frame under the owner's sendLock, then blocks
 * for a one-int reply; only SelectTopNExporter.STREAM_ABORT counts as success. Any failure is also
 * stored in owner.errors, so the owner's next batch fails.
 */
package cn.net.zalsaza.blockcache;

import java.io.IOException;
import java.util.concurrent.Callable;

class SocketSendTask implements Callable<Object>{
	 
	 
	 final byte[] data;
	 final SocketResultSink owner;
	 SocketSendTask(SocketResultSink owner,byte[] data){
		 this.owner = owner;
		 this.data = data;
	 }

	@Override
	public Object call() throws Exception  {
		try{
			synchronized(owner.sendLock){
				owner.out.writeInt(data.length);
				owner.out.write(data);
				owner.out.flush();
				//wait 
				int responseCommand = owner.input.readInt();
				if(SelectTopNExporter.STREAM_ABORT==responseCommand){
				}else{
					throw new IOException("unknow command:"+responseCommand+",expect:"+SelectTopNExporter.STREAM_ABORT);
				}
			}
		}catch(Throwable t){
			owner.errors.offer(t);
			throw new Exception(t);
		}
		return new Object();
	}
	 
}
