/*
 * Sends the shared serialized request to one worker address and returns its reply map;
 * sendRequestAndGetResponse submits one such task per address and gathers the results. The
 * exchange writes a 4-byte length and the request bytes, then reads a 4-byte length and that many
 * reply bytes, which are deserialized into a map. Non-zero "code" or "networkcode" values are
 * written into the shared references. Any exception is returned as a failure map rather than
 * thrown, so one bad worker does not abort the others.
 */
package cn.net.zalsaza.blockcache;

import cn.net.zalsaza.ydb.utils.UniqConfig;
import cn.net.zalsaza.ydb.utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.solr.common.params.ModifiableSolrParams;

class ShardRequestTask implements Callable<Object> {
	final String address;
	final byte[] requestBytes;
	final String requestId;
	final int shardIndex;
	final ModifiableSolrParams params;
	final AtomicReference networkCodeRef;
	final AtomicReference codeRef;
	final ShardDispatcher dispatcher;

	/**
	 * requestBytes is the same array for every task of one fan-out and is only read here.
	 */
	ShardRequestTask(ShardDispatcher dispatcher,String address, byte[] requestBytes, String requestId,int shardIndex,
		ModifiableSolrParams params,AtomicReference networkCodeRef,AtomicReference codeRef) {
		this.dispatcher = dispatcher;
		this.address = address;
		this.requestBytes = requestBytes;
		this.requestId = requestId;
		this.shardIndex = shardIndex;
		this.params = params;
		this.networkCodeRef = networkCodeRef;
		this.codeRef= codeRef;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call() {
		try {
			long startTime = System.currentTimeMillis();
			String[] hostport = address.split(":");
			// The address must be host:port. A malformed address or a refused connection is caught
			// below and becomes a failure map.
			Socket socket = new Socket(hostport[0], Integer.parseInt( hostport[1]));
			byte[] responseBytes;
			try {
			// The configured timeout is multiplied by 1000 to get the socket's millisecond value.
			// A worker that stays silent longer makes readInt or readFully throw.
			socket.setSoTimeout(UniqConfig.INSTANCE().requestTimeout() * 1000);
			DataOutputStream output = ShardDispatcher.wrapOutput(socket);
			DataInputStream input = ShardDispatcher.wrapInput(socket);
			
			// length-prefixed request, length-prefixed response read in 1 KB chunks
			output.writeInt(requestBytes.length);
			output.write(requestBytes);
			int responseLen = input.readInt();
			
			responseBytes = new byte[responseLen];
			
			int len=0;
			// Exactly responseLen bytes are read, in pieces of at most 1024. For a 2500-byte reply
			// the steps are 1024, 1024 and 452.
			while(len<responseBytes.length){
				int len1 = Math.min(1024, responseBytes.length-len);
				input.readFully(responseBytes, len, len1);
				len+=len1;
			}
			
			output.close();
			input.close();
			} finally {
				// The socket is closed here whether or not the read succeeded. Deserialization
				// runs afterwards on the fully read buffer, so the connection is not held while
				// decoding.
				socket.close();
			}
			
			HashMap<String, Object> result =  (HashMap<String, Object> ) Utils
					.deserialize(responseBytes);

			long endTime = System.currentTimeMillis();
			// Logged at debug level with the split index, because one line is written per worker
			// of every fan-out.
			ShardDispatcher.logger.debug("request work " + requestId + ","+ shardIndex +","  + address.toString() +","+ (endTime - startTime)+","+ params.get(SqlQueryParser.globalIdKey));
			
			if(result.containsKey("networkcode")){
				String  code =String.valueOf(result.get("networkcode"));
				if(!"0".equals(code)){
					networkCodeRef.set(String.valueOf(result.get("networkcode")));
					result.put("networkcode", code);
				}
			}
			// Codes are compared as strings, so Integer 0 and "0" both pass. Any non-zero code
			// marks the whole request as failed through the shared reference, which other tasks
			// may overwrite.
			if(result.containsKey("code")){
				String  code =String.valueOf(result.get("code"));
				if(!"0".equals(code)){
					this.codeRef.set(String.valueOf(result.get("code")));
					result.put("code", code);
				}
			}
			
			return result;
		} catch (Throwable e) {
			// The failure map has code 1, which sendRequestAndGetResponse reads as non-zero. That
			// worker's reply is then logged and left out of the result list.
			HashMap<String, Object> result =  new HashMap<String, Object>();
			
			networkCodeRef.set("sendrequest");
			result.put("networkcode", "sendrequest");
			result.put("code", 1);
			this.codeRef.set("1");
			result.put("msg", e.toString());
			result.put("errorwork", String.valueOf(this.address));

			ShardDispatcher.logger.error("shard exception "+requestId+","+shardIndex+ ":"+address.toString(), e);
			return result;
		}
	}
}
