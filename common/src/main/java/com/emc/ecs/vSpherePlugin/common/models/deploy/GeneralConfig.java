/*
 * Holds plan-wide settings as plain fields with getters and setters, most of them strings. copy()
 * gives the copy its own template list, and DeploymentConfig's copy constructor uses it for deep
 * copies. The setters do no checks or conversions: the plain and stored forms of the OS password
 * and the LIA token are separate fields. Nothing here derives one form from the other or keeps
 * them in step, so a caller that changes one must update the other itself.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings shared by every task of a deployment plan: the vCenter, the storage VMs' templates,
 * networks, DNS and OS user, the cluster once it exists, the installation manager and the LIA
 * token. The OS password and the LIA token are each kept plain (decrypted) and in their stored
 * form: encrypted value, master password and salt.
 */
public class GeneralConfig implements Cloneable {

    private String vCenterName;
    private String dns1;
    private String dns2;
    private String osUser;
    /**
     * Setting this leaves encryptedOsPassword, masterPassword and salt as they were, and the
     * reverse.
     */
    private String decryptedOsPassword;
    private String encryptedOsPassword;
    private String masterPassword;
    private String salt;
    private String clusterId;
    private String clusterIp;
    /**
     * The only mutable field; every other field is a String or a Boolean, so a clone may share
     * them.
     */
    private List<String> templateIds;
    private String mgmtNetworkLabel;
    private String dataNetworkLabel;
    private String dataNetworkLabel2;
    /**
     * Like the OS password, the plain token and its encrypted value, master password and salt are
     * set independently.
     */
    private String decryptedLiaToken;
    private String encryptedLiaToken;
    private String liaTokenMasterPassword;
    private String liaTokenSalt;
    private String imIp;
    private String imPassword;
    /**
     * Boxed, so null (not set) differs from false. Unboxing a null value, e.g. in an if test,
     * throws NullPointerException.
     */
    private Boolean disableLunNumberComparison;
    /**
     * Also boxed and may be null; getIsNewSystem returns the wrapper as stored.
     */
    private Boolean isNewSystem;
    private String licenseType;

    public String getvCenterName() {
        return vCenterName;
    }

    public void setvCenterName(String vCenterName) {
        this.vCenterName = vCenterName;
    }

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }

    public String getOsUser() {
        return osUser;
    }

    public void setOsUser(String osUser) {
        this.osUser = osUser;
    }

    public String getDecryptedOsPassword() {
        return decryptedOsPassword;
    }

    public void setDecryptedOsPassword(String decryptedOsPassword) {
        this.decryptedOsPassword = decryptedOsPassword;
    }

    public String getEncryptedOsPassword() {
        return encryptedOsPassword;
    }

    public void setEncryptedOsPassword(String encryptedOsPassword) {
        this.encryptedOsPassword = encryptedOsPassword;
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

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getClusterIp() {
        return clusterIp;
    }

    public void setClusterIp(String clusterIp) {
        this.clusterIp = clusterIp;
    }

    public List<String> getTemplateIds() {
        return templateIds;
    }

    public void setTemplateIds(List<String> templateIds) {
        // The caller's list is stored itself; only copy() makes a separate one.
        this.templateIds = templateIds;
    }

    public String getMgmtNetworkLabel() {
        return mgmtNetworkLabel;
    }

    public void setMgmtNetworkLabel(String mgmtNetworkLabel) {
        this.mgmtNetworkLabel = mgmtNetworkLabel;
    }

    public String getDataNetworkLabel() {
        return dataNetworkLabel;
    }

    public void setDataNetworkLabel(String dataNetworkLabel) {
        this.dataNetworkLabel = dataNetworkLabel;
    }

    public String getDataNetworkLabel2() {
        return dataNetworkLabel2;
    }

    public void setDataNetworkLabel2(String dataNetworkLabel2) {
        this.dataNetworkLabel2 = dataNetworkLabel2;
    }

    public String getDecryptedLiaToken() {
        return decryptedLiaToken;
    }

    public void setDecryptedLiaToken(String decryptedLiaToken) {
        this.decryptedLiaToken = decryptedLiaToken;
    }

    public String getEncryptedLiaToken() {
        return encryptedLiaToken;
    }

    public void setEncryptedLiaToken(String encryptedLiaToken) {
        this.encryptedLiaToken = encryptedLiaToken;
    }

    public String getLiaTokenMasterPassword() {
        return liaTokenMasterPassword;
    }

    public void setLiaTokenMasterPassword(String liaTokenMasterPassword) {
        this.liaTokenMasterPassword = liaTokenMasterPassword;
    }

    public String getLiaTokenSalt() {
        return liaTokenSalt;
    }

    public void setLiaTokenSalt(String liaTokenSalt) {
        this.liaTokenSalt = liaTokenSalt;
    }

    public String getImIp() {
        return imIp;
    }

    public void setImIp(String imIp) {
        this.imIp = imIp;
    }

    public String getImPassword() {
        return imPassword;
    }

    public void setImPassword(String imPassword) {
        this.imPassword = imPassword;
    }

    public Boolean getDisableLunNumberComparison() {
        return disableLunNumberComparison;
    }

    public void setDisableLunNumberComparison(Boolean disableLunNumberComparison) {
        this.disableLunNumberComparison = disableLunNumberComparison;
    }

    public Boolean getIsNewSystem() {
        return isNewSystem;
    }

    public void setIsNewSystem(Boolean isNewSystem) {
        this.isNewSystem = isNewSystem;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * A copy that shares no mutable state with this one.
     */
    GeneralConfig copy() {
        final GeneralConfig config;
        try {
            // Object.clone copies every field at once. Strings and Booleans are immutable, so
            // sharing them between the two objects is harmless.
            config = (GeneralConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reachable while the class implements Cloneable; wrapping it keeps copy() free of
            // a throws clause.
            throw new IllegalStateException(e);
        }
        // A null list stays null. Otherwise the copy gets a new list with the same ids, so adding
        // or removing an id in one leaves the other as it was.
        if (templateIds != null) {
            config.templateIds = new ArrayList<String>(templateIds);
        }
        return config;
    }
}
