// Stand-in for the MDM client API's cluster mode: a single MDM, or primary, secondary and tie-breaker.
package com.emc.ecs.api.model.gen;

public enum ClusterMode {
    SINGLE_MODE, CLUSTER_MODE
}
