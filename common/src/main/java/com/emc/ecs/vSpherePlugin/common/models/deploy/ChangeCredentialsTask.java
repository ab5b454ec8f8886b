/*
 * Holds the address of one VM for a credential change; its identity is the hostname followed by
 * ip. Two such tasks are equal only when both values match.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Replaces the default OS credentials of the storage VM reached at ip.
 */
public class ChangeCredentialsTask extends DeployTask {

    private String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    List<Object> identity() {
        final List<Object> values = super.identity();
        values.add(getHostname());
        values.add(ip);
        return values;
    }
}
