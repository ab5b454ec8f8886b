/*
 * A mutable record of one MDM cluster, filled in one of three ways. The seven-argument constructor
 * builds the stored registration, the long constructor builds what is read live, and the
 * no-argument constructor with setters builds a cluster step by step, as PluginHost does. Only the
 * identity and credential fields have accessors, so the live-state fields are set only through the
 * long constructor and read back only through toString. Use clone() to get an independent copy.
 * toString() is what gets printed, and it leaves out the salt and every password field.
 */
package com.emc.ecs.vSpherePlugin.common.models.mdmCluster;

import java.util.ArrayList;
import java.util.List;

/**
 * An MDM cluster (a storage system) as the plug-in knows it. The stored registration holds the
 * id, management IPs, credentials (the password encrypted, with the master password and salt
 * that decrypt it) and the installation manager's IP; a cluster read live from its MDM also holds
 * its name, state, mode, version, object counts, actor IPs and ports, install id and license type.
 */
public class MdmCluster implements Cloneable {
    /**
     * Long rather than long, so it is null after the no-argument constructor until setId is
     * called.
     */
    private Long id;
    private String name;
    private String clusterState;
    private String clusterMode;
    private String systemVersionName;
    private Long clientsCount;
    private Long connectedClientsCount;
    private Long serversCount;
    private Long devicesCount;
    private Long totalCapacity;
    private Long volumesCount;
    /**
     * Kept as the list object given, in both constructors and in the setter. PluginHost fills it
     * with one IP taken from its command line.
     */
    private List<String> mdmManagementIps;
    private List<String> primaryMdmActorIps;
    private List<String> secondaryMdmActorIps;
    private List<String> tiebreakerMdmActorIps;
    /**
     * The ports are int, so an unset port reads as 0, while an unset Long count reads as null.
     */
    private int mdmManagementPort;
    private int primaryMdmActorPort;
    private int secondaryMdmActorPort;
    private int tiebreakerMdmActorPort;
    private Long installId;
    private String imIp;
    private boolean remoteReadOnlyLimitState;
    private String licenseType;

    private String username;
    /**
     * Neither constructor sets this field; only setDecryptedPassword fills it. PluginHost uses it
     * for the password from its command line, while the stored registration keeps the encrypted
     * form with its master password and salt.
     */
    private String decryptedPassword;
    private String encryptedPassword;
    private String masterPassword;
    private String salt;

    public MdmCluster() {
    }

    /**
     * Builds the stored-registration view. Name, live state, actor IPs, ports and the decrypted
     * password stay at their defaults of null, 0 or false, and the IP list is kept by reference.
     */
    public MdmCluster(Long id, List<String> mdmManagementIps, String username, String encryptedPassword,
            String masterPassword, String salt, String imIp) {
        this.id = id;
        this.mdmManagementIps = mdmManagementIps;
        this.username = username;
        this.encryptedPassword = encryptedPassword;
        this.masterPassword = masterPassword;
        this.salt = salt;
        this.imIp = imIp;
    }

    /**
     * Builds the live view. It takes no credentials, so username and all the password fields stay
     * null. The lists are stored as given, so later changes the caller makes to them show up here.
     */
    public MdmCluster(Long id, String name, String clusterState, String clusterMode, String systemVersionName,
            Long clientsCount, Long connectedClientsCount, Long serversCount, Long devicesCount,
            Long totalCapacity, Long volumesCount, List<String> mdmManagementIps,
            List<String> primaryMdmActorIps, List<String> secondaryMdmActorIps, List<String> tiebreakerMdmActorIps,
            int mdmManagementPort, int primaryMdmActorPort, int secondaryMdmActorPort, int tiebreakerMdmActorPort,
            Long installId, String imIp, boolean remoteReadOnlyLimitState, String licenseType) {
        this.id = id;
        this.name = name;
        this.clusterState = clusterState;
        this.clusterMode = clusterMode;
        this.systemVersionName = systemVersionName;
        this.clientsCount = clientsCount;
        this.connectedClientsCount = connectedClientsCount;
        this.serversCount = serversCount;
        this.devicesCount = devicesCount;
        this.totalCapacity = totalCapacity;
        this.volumesCount = volumesCount;
        this.mdmManagementIps = mdmManagementIps;
        this.primaryMdmActorIps = primaryMdmActorIps;
        this.secondaryMdmActorIps = secondaryMdmActorIps;
        this.tiebreakerMdmActorIps = tiebreakerMdmActorIps;
        this.mdmManagementPort = mdmManagementPort;
        this.primaryMdmActorPort = primaryMdmActorPort;
        this.secondaryMdmActorPort = secondaryMdmActorPort;
        this.tiebreakerMdmActorPort = tiebreakerMdmActorPort;
        this.installId = installId;
        this.imIp = imIp;
        this.remoteReadOnlyLimitState = remoteReadOnlyLimitState;
        this.licenseType = licenseType;
    }

    /**
     * A copy of every field; the IP lists are copied too, so changing them leaves this entry as
     * it is.
     */
    @Override
    public MdmCluster clone() {
        try {
            // super.clone() copies every field by value. Without the four lines below, the copy
            // and the original would share the same list objects.
            MdmCluster copy = (MdmCluster) super.clone();
            copy.mdmManagementIps = copyOf(mdmManagementIps);
            copy.primaryMdmActorIps = copyOf(primaryMdmActorIps);
            copy.secondaryMdmActorIps = copyOf(secondaryMdmActorIps);
            copy.tiebreakerMdmActorIps = copyOf(tiebreakerMdmActorIps);
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen because the class implements Cloneable. Wrapping the exception in
            // AssertionError spares callers a checked exception they could never see.
            throw new AssertionError(e);
        }
    }

    /**
     * Keeps null as null instead of turning a missing list into an empty one. The new ArrayList
     * holds the same String elements, and those are immutable.
     */
    private static List<String> copyOf(List<String> list) {
        return (list == null) ? null : new ArrayList<>(list);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getMdmManagementIps() {
        // Returns the stored list itself, not a copy, so changes made to it change this cluster.
        // Use clone() to get an independent list.
        return mdmManagementIps;
    }

    public void setMdmManagementIps(List<String> mdmManagementIps) {
        this.mdmManagementIps = mdmManagementIps;
    }

    public String getImIp() {
        return imIp;
    }

    public void setImIp(String imIp) {
        this.imIp = imIp;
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

    /**
     * The cluster's identity and live state; no credentials.
     */
    @Override
    public String toString() {
        // The username does appear here. A null field prints as the word null through string
        // concatenation, and each list prints in its own toString form.
        return "MdmCluster{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", clusterState='" + clusterState + '\'' +
                ", clusterMode='" + clusterMode + '\'' +
                ", systemVersionName='" + systemVersionName + '\'' +
                ", clientsCount=" + clientsCount +
                ", connectedClientsCount=" + connectedClientsCount +
                ", serversCount=" + serversCount +
                ", devicesCount=" + devicesCount +
                ", totalCapacity=" + totalCapacity +
                ", volumesCount=" + volumesCount +
                ", mdmManagementIps=" + mdmManagementIps +
                ", primaryMdmActorIps=" + primaryMdmActorIps +
                ", secondaryMdmActorIps=" + secondaryMdmActorIps +
                ", tiebreakerMdmActorIps=" + tiebreakerMdmActorIps +
                ", mdmManagementPort=" + mdmManagementPort +
                ", primaryMdmActorPort=" + primaryMdmActorPort +
                ", secondaryMdmActorPort=" + secondaryMdmActorPort +
                ", tiebreakerMdmActorPort=" + tiebreakerMdmActorPort +
                ", installId=" + installId +
                ", imIp='" + imIp + '\'' +
                ", remoteReadOnlyLimitState=" + remoteReadOnlyLimitState +
                ", licenseType='" + licenseType + '\'' +
                ", username='" + username + '\'' +
                '}';
    }
}
