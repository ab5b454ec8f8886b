/*
 * Holds the secondary MDM's two data IPs and its management IP, all plain Strings with no checks.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Adds the secondary MDM to the cluster by its data IPs (ip, ip2); mgmtIp is its management IP.
 */
public class AddSecondaryMdmTask extends DeployTask {

    private String ip;
    private String ip2;
    private String mgmtIp;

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

    public String getMgmtIp() {
        return mgmtIp;
    }

    public void setMgmtIp(String mgmtIp) {
        this.mgmtIp = mgmtIp;
    }

    @Override
    List<Object> identity() {
        // Only host and first data IP go in; ip2 and mgmtIp can change without changing the task's
        // identity.
        final List<Object> values = super.identity();
        values.add(getHostname());
        values.add(ip);
        return values;
    }
}
