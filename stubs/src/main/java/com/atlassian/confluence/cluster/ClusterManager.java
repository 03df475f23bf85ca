// Stand-in for the host's cluster manager: the stand-in host is a single node.
package com.atlassian.confluence.cluster;

public class ClusterManager {

    /**
     * Always false here; the host answers true when it runs as a cluster.
     */
    public boolean isClustered() {
        return false;
    }
}
