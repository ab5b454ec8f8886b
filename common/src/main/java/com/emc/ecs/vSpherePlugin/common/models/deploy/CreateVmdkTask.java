/*
 * Adds a size field to the ones inherited from AddDeviceTask and overrides nothing, so equality
 * and copying come from AddDeviceTask.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

/**
 * Creates a new VMDK of deviceSize on a datastore and attaches it to the storage VM.
 */
public class CreateVmdkTask extends AddDeviceTask {

    private Long deviceSize;

    public Long getDeviceSize() {
        return deviceSize;
    }

    public void setDeviceSize(Long deviceSize) {
        this.deviceSize = deviceSize;
    }
}
