/*
 * Serializable value holding a heartbeat time in epoch seconds and an uptime in seconds. Equality
 * and hashing use both fields, and toString renders the time as a local date-time.
 */
package com.alipay.bluewhale.core.task.heartbeat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TaskHeartbeat implements Serializable {
	private static final long serialVersionUID = 1L;
	private Integer timeSecs;
    private Integer uptimeSecs;
    
    /**
     * The int parameters are boxed, so both fields are non-null, which equals and hashCode rely
     * on.
     */
    public TaskHeartbeat(int timeSeconds, int uptimeSecs){
        this.timeSecs = timeSeconds;
        this.uptimeSecs = uptimeSecs;
    }
	public int getTimeSecs() {
		return timeSecs;
	}
	@Override
	public String toString() {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Multiplying by 1000L widens to long before scaling, because 1,700,000,000 seconds times
		// 1000 would overflow an int.
		String timestr= sdf.format(new Date(1000L*this.timeSecs));
		StringBuffer buf=new StringBuffer();
		buf.append("{"); 
		buf.append("timeSecs:\""+timestr+"\""+",");
		buf.append("uptimeSecs:\""+uptimeSecs+"\""+",");
		buf.append("}");
		return buf.toString();
	}

	public void setTimeSecs(int timeSecs) {
		this.timeSecs = timeSecs;
	}

	public int getUptimeSecs() {
		return uptimeSecs;
	}

	public void setUptimeSecs(int uptimeSecs) {
		this.uptimeSecs = uptimeSecs;
	}

	@Override
	public boolean equals(Object obj) {
		  // A null obj fails instanceof, so equals returns false instead of throwing.
		  if((obj instanceof TaskHeartbeat)
				  &&((TaskHeartbeat) obj).timeSecs.equals(this.timeSecs)
				  &&((TaskHeartbeat) obj).uptimeSecs.equals(this.uptimeSecs)
				  ){return true;}
		  else{return false;}
	}
	@Override
	public int hashCode() {
		// Summing the two values keeps equal objects hashing alike, but swapped pairs such as
		// (5,7) and (7,5) both hash to 12.
		return timeSecs.hashCode()+uptimeSecs.hashCode();
	}
}
