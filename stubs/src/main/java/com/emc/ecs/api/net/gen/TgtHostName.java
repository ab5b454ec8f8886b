// Stand-in for the MDM client API's SDS address: one IP of a new SDS and the role it serves (the
// stand-in gives every address every role).
package com.emc.ecs.api.net.gen;

import com.emc.ecs.api.model.gen.SdsIpRole;

public class TgtHostName {
    private final String hostName;

    public TgtHostName(String hostName, SdsIpRole role) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }
}
