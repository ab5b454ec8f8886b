/*
 * Mutable bean whose fields all start null and are filled by setters.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

/**
 * Login of a storage VM, keyed by its IP. The password is held in clear here; the store
 * encrypts it when writing.
 */
public class SvmCredentials {
    private String svmIp;
    private String username;
    private String decryptedPassword;

    /**
     * There is no equals or hashCode, so collections treat two objects with the same IP as
     * different; finding an SVM's login means comparing getSvmIp.
     */
    public SvmCredentials() {
    }

    public String getSvmIp() {
        return svmIp;
    }

    public void setSvmIp(String svmIp) {
        this.svmIp = svmIp;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDecryptedPassword() {
        return decryptedPassword;
    }

    public void setDecryptedPassword(String decryptedPassword) {
        this.decryptedPassword = decryptedPassword;
    }
}
