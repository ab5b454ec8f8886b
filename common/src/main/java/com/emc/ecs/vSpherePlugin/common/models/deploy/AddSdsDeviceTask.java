/*
 * Holds what adding one device to an SDS needs: one or two SDS IPs, and the device's id, path and
 * display name. It also holds the storage pool, protection domain and optional fault set, the
 * short ESX name, and two optional tuning numbers. Only host and device id make up its identity,
 * so the pool, domain and names can change without it becoming a different task.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Adds one device of a storage VM to its SDS (created with the first device when missing), in a
 * storage pool and protection domain, optionally in a fault set. The SDS is named after the short
 * ESX host name. The VM id and the device's path inside the VM are learnt while deploying.
 */
public class AddSdsDeviceTask extends DeployTask {

    private String sdsIp;
    /**
     * Second IP of the SDS, kept apart from sdsIp; this class sets no rule on whether it is
     * present.
     */
    private String sdsIp2;
    private String deviceId;
    private String devicePath;
    private String deviceDisplayName;
    private String spName;
    private String pdName;
    private String faultSetName;
    private String shortEsxName;
    /**
     * Kept out of identity, so setting it during deploy does not change which task this is.
     */
    private String vmId;
    /**
     * Boxed so that null can stand for a value not given, where an int would default to 0; the
     * same holds for rmCacheSizeInMb.
     */
    private Integer numIoBufs;
    private Integer rmCacheSizeInMb;

    public String getSdsIp() {
        return sdsIp;
    }

    public void setSdsIp(String sdsIp) {
        this.sdsIp = sdsIp;
    }

    public String getSdsIp2() {
        return sdsIp2;
    }

    public void setSdsIp2(String sdsIp2) {
        this.sdsIp2 = sdsIp2;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDevicePath() {
        return devicePath;
    }

    public void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }

    public String getDeviceDisplayName() {
        return deviceDisplayName;
    }

    public void setDeviceDisplayName(String deviceDisplayName) {
        this.deviceDisplayName = deviceDisplayName;
    }

    public String getSpName() {
        return spName;
    }

    public void setSpName(String spName) {
        this.spName = spName;
    }

    public String getPdName() {
        return pdName;
    }

    public void setPdName(String pdName) {
        this.pdName = pdName;
    }

    public String getFaultSetName() {
        return faultSetName;
    }

    public void setFaultSetName(String faultSetName) {
        this.faultSetName = faultSetName;
    }

    public String getShortEsxName() {
        return shortEsxName;
    }

    public void setShortEsxName(String shortEsxName) {
        this.shortEsxName = shortEsxName;
    }

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    public Integer getNumIoBufs() {
        return numIoBufs;
    }

    public void setNumIoBufs(Integer numIoBufs) {
        this.numIoBufs = numIoBufs;
    }

    public Integer getRmCacheSizeInMb() {
        return rmCacheSizeInMb;
    }

    public void setRmCacheSizeInMb(Integer rmCacheSizeInMb) {
        this.rmCacheSizeInMb = rmCacheSizeInMb;
    }

    /** The device is known by its host and device id, as the deployment store matches it. */
    @Override
    List<Object> identity() {
        // For example, the same device id on two hosts gives two identities, while the same host
        // and device id in different storage pools give one.
        final List<Object> values = super.identity();
        values.add(getHostname());
        values.add(deviceId);
        return values;
    }
}
