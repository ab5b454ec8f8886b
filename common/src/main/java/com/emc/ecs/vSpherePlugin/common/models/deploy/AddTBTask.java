/*
 * Holds the tie-breaker's two IPs; its identity is host plus the first IP, so ip2 can change
 * without changing which task it is.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Adds the tie-breaker to the cluster by its IPs.
 */
public class AddTBTask extends DeployTask {

    private String ip;
    private String ip2;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp2() {
        return ip2;
    }

    public void setIp2(String ip2) {
        this.ip2 = ip2;
    }

    @Override
    List<Object> identity() {
        final List<Object> values = super.identity();
        values.add(getHostname());
        values.add(ip);
        return values;
    }
}
