package com.alipay.bluewhale.core.daemon.supervisor;

import java.io.Serializable;
import java.util.List;

/**
 * Heartbeat of a supervisor as stored in the cluster state: host, worker ports, last heartbeat and
 * uptime in seconds.
 */
public class SupervisorInfo implements Serializable {
    /**
     * The fixed id lets stored records still deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private final String hostName;
    private final List<Integer> workPorts;
    private final int timeSecs;
    private final int uptimeSecs;

    public SupervisorInfo(String hostName, List<Integer> workPorts, int timeSecs, int uptimeSecs) {
        this.hostName = hostName;
        // The list is stored as given, not copied, so later changes by the caller show through.
        this.workPorts = workPorts;
        this.timeSecs = timeSecs;
        this.uptimeSecs = uptimeSecs;
    }

    public String getHostName() {
        return hostName;
    }

    public List<Integer> getWorkPorts() {
        return workPorts;
    }

    public int getTimeSecs() {
        return timeSecs;
    }

    public int getUptimeSecs() {
        return uptimeSecs;
    }
}
