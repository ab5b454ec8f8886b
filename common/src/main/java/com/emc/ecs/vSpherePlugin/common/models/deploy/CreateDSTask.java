/*
 * Carries a datastore name and a device id. Together with the hostname they form the identity that
 * equals, hashCode and toString are built from.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Creates a datastore on a device of an ESX host.
 */
public class CreateDSTask extends DeployTask {

    private String dsName;
    private String deviceId;

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    List<Object> identity() {
        final List<Object> values = super.identity();
        // Order here is hostname, dsName, deviceId; List.equals compares by position, so
        // reordering breaks matches with tasks built in the old order.
        values.add(getHostname());
        values.add(dsName);
        values.add(deviceId);
        return values;
    }
}
