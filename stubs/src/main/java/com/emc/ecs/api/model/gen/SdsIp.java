// Stand-in for the MDM client API's SDS address.
package com.emc.ecs.api.model.gen;

public class SdsIp {
    private final String ip;

    SdsIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }
}
