/*
 * Holds four SDC addresses and a removal list for one ESX host, all as plain strings with no
 * checks or parsing here. Only the hostname takes part in equality, so any change to the addresses
 * or the removal list keeps a task equal to the stored one for the same host. That also means a
 * plan should hold at most one such task per host, or the extras are indistinguishable in sets.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Sets up the iSCSI mapping of an ESX host: the local and remote SDC IPs its initiator uses, and
 * the SDCs to remove, as one comma-separated string.
 */
public class IscsiMapTask extends DeployTask {

    private String localSdcIp1;
    private String localSdcIp2;
    private String remoteSdcIp1;
    private String remoteSdcIp2;
    /**
     * Kept as the raw comma-separated string; nothing here splits or validates it, and it may be
     * null or empty.
     */
    private String sdcsToRemove;

    public String getLocalSdcIp1() {
        return localSdcIp1;
    }

    public void setLocalSdcIp1(String localSdcIp1) {
        this.localSdcIp1 = localSdcIp1;
    }

    public String getLocalSdcIp2() {
        return localSdcIp2;
    }

    public void setLocalSdcIp2(String localSdcIp2) {
        this.localSdcIp2 = localSdcIp2;
    }

    public String getRemoteSdcIp1() {
        return remoteSdcIp1;
    }

    public void setRemoteSdcIp1(String remoteSdcIp1) {
        this.remoteSdcIp1 = remoteSdcIp1;
    }

    public String getRemoteSdcIp2() {
        return remoteSdcIp2;
    }

    public void setRemoteSdcIp2(String remoteSdcIp2) {
        this.remoteSdcIp2 = remoteSdcIp2;
    }

    public String getSdcsToRemove() {
        return sdcsToRemove;
    }

    public void setSdcsToRemove(String sdcsToRemove) {
        this.sdcsToRemove = sdcsToRemove;
    }

    /** One mapping task per ESX host. */
    @Override
    List<Object> identity() {
        final List<Object> values = super.identity();
        // The four SDC IPs and sdcsToRemove are left out, so two tasks for one host are equal even
        // with different mappings. A null hostname makes the identity [null], which equals any
        // other null-hostname task.
        values.add(getHostname());
        return values;
    }
}
