/*
 * Adds the datastore, VMDK and device fields the three device kinds share, plus values filled in
 * as the deploy runs. Identity is the inherited values plus host, datastore, VMDK name and device
 * id.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Gives a storage VM a device of its ESX host: a new VMDK, an RDM or an existing VMDK. The VM id,
 * the device's display name and its path inside the VM are learnt while deploying; the path is
 * not stored in the deployment file.
 */
public abstract class AddDeviceTask extends DeployTask {

    private String dsName;
    private String vmdkName;
    /**
     * Learnt while deploying, like the display name and path, and kept out of identity, so filling
     * it in does not change which task this is.
     */
    private String vmId;
    private String vmMgmtIp;
    private String deviceId;
    private String deviceDisplayName;
    private String devicePath;

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public String getVmdkName() {
        return vmdkName;
    }

    public void setVmdkName(String vmdkName) {
        this.vmdkName = vmdkName;
    }

    public String getVmId() {
        return vmId;
    }

    public void setVmId(String vmId) {
        this.vmId = vmId;
    }

    public String getVmMgmtIp() {
        return vmMgmtIp;
    }

    public void setVmMgmtIp(String vmMgmtIp) {
        this.vmMgmtIp = vmMgmtIp;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceDisplayName() {
        return deviceDisplayName;
    }

    public void setDeviceDisplayName(String deviceDisplayName) {
        this.deviceDisplayName = deviceDisplayName;
    }

    public String getDevicePath() {
        return devicePath;
    }

    public void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }

    @Override
    List<Object> identity() {
        // The identity fields are appended after the ones DeployTask returns, so the order here
        // decides element order. Two tasks on one host with the same datastore, VMDK name and
        // device id give equal lists even if their VM ids differ.
        final List<Object> values = super.identity();
        values.add(getHostname());
        values.add(dsName);
        values.add(vmdkName);
        values.add(deviceId);
        return values;
    }
}
