/*
 * Holds a VM address and a memory amount, identified by hostname and ip.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Adds memory, in MB, to the running storage VM reached at ip.
 */
public class HotAddMemoryTask extends DeployTask {

    private String ip;
    private Integer memoryInMb;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getMemoryInMb() {
        return memoryInMb;
    }

    public void setMemoryInMb(Integer memoryInMb) {
        this.memoryInMb = memoryInMb;
    }

    @Override
    List<Object> identity() {
        final List<Object> values = super.identity();
        values.add(getHostname());
        values.add(ip);
        return values;
    }
}
