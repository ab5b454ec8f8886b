/*
 * Keeps a list of ESX IPs and a plain password, identified by the hostname alone. It is the one
 * shown task that overrides copy(), because its IP list is mutable and would otherwise be shared
 * between the original and the copy.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Installs the SDC driver VIB on an ESX host, reached at its IPs with the host's root password.
 * Only the plain password is kept here; the deployment file holds it encrypted.
 */
public class InstallVibTask extends DeployTask {

    private List<String> esxIps;
    private String decryptedPassword;

    public List<String> getEsxIps() {
        return esxIps;
    }

    public void setEsxIps(List<String> esxIps) {
        this.esxIps = esxIps;
    }

    public String getDecryptedPassword() {
        return decryptedPassword;
    }

    public void setDecryptedPassword(String decryptedPassword) {
        this.decryptedPassword = decryptedPassword;
    }

    @Override
    List<Object> identity() {
        final List<Object> values = super.identity();
        // esxIps and decryptedPassword are left out, so tasks for the same host that differ in IPs
        // or password are equal and hash the same.
        values.add(getHostname());
        return values;
    }

    @Override
    DeployTask copy() {
        final InstallVibTask task = (InstallVibTask) super.copy();
        // Without a new list, adding an IP to the copy would change this task too. A null list
        // stays null through copyList.
        task.esxIps = copyList(esxIps);
        return task;
    }
}
