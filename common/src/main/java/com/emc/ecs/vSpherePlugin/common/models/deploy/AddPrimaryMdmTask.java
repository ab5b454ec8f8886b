/*
 * Carries the primary MDM's management and data IPs and the cluster password. Identity is host
 * plus management IPs, and copy also copies both IP lists.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Creates the cluster on its primary MDM. The cluster password is kept both plain (decrypted)
 * and in its stored form: encrypted value, master password and salt.
 */
public class AddPrimaryMdmTask extends DeployTask {

    private List<String> mgmtIps;
    private List<String> dataIps;
    private String decryptedPassword;
    private String encryptedPassword;
    private String masterPassword;
    private String salt;

    public List<String> getMgmtIps() {
        return mgmtIps;
    }

    public void setMgmtIps(List<String> mgmtIps) {
        this.mgmtIps = mgmtIps;
    }

    public List<String> getDataIps() {
        return dataIps;
    }

    public void setDataIps(List<String> dataIps) {
        this.dataIps = dataIps;
    }

    public String getDecryptedPassword() {
        return decryptedPassword;
    }

    public void setDecryptedPassword(String decryptedPassword) {
        this.decryptedPassword = decryptedPassword;
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    public String getMasterPassword() {
        return masterPassword;
    }

    public void setMasterPassword(String masterPassword) {
        this.masterPassword = masterPassword;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    @Override
    List<Object> identity() {
        // Data IPs and password fields are left out, so changing them keeps the same identity; the
        // management IPs go in as a single list element.
        final List<Object> values = super.identity();
        values.add(getHostname());
        values.add(mgmtIps);
        return values;
    }

    @Override
    DeployTask copy() {
        // The cast needs super.copy() to return an AddPrimaryMdmTask, or it throws
        // ClassCastException.
        final AddPrimaryMdmTask task = (AddPrimaryMdmTask) super.copy();
        // The IP lists are passed through copyList instead of being shared by reference; the
        // password fields are immutable Strings and need no copy.
        task.mgmtIps = copyList(mgmtIps);
        task.dataIps = copyList(dataIps);
        return task;
    }
}
