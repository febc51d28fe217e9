/*
 * Status of one async request. toRecord flattens it to [state name, time, ip] for storage in
 * AsyncRequestCache.
 */
package cn.net.zalsaza.blockcache;

import java.io.Serializable;

public class RequestStatus implements Serializable {
	private static final long serialVersionUID = 1L;
	public RequestStatus(long time, String ip, RequestState state) {
		super();
		this.time = time;
		this.ip = ip;
		this.state = state;
	}

	private long time;
	private String ip;
	private RequestState state;
	
	public Object[] toRecord(){
		// The ip slot can carry extra text after @, since AsyncRequestTask stores ip@info.
		return new Object[]{this.state.toString(), this.time,this.ip};
	}
}
