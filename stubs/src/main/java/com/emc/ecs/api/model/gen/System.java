// Stand-in for the MDM client API's system object, the root of the structural model: name,
// version, MDM mode, management and actor addresses, license.
package com.emc.ecs.api.model.gen;

import java.util.Collections;
import java.util.List;

public class System extends MdmObject {
    static final int MGMT_PORT = 6611;
    static final int ACTOR_PORT = 9011;

    private volatile String systemVersionName;
    private volatile ClusterMode mdmMode = ClusterMode.SINGLE_MODE;
    private volatile List<String> mdmManagementIps;
    private final List<String> primaryMdmActorIps;
    private volatile List<String> secondaryMdmActorIps = Collections.emptyList();
    private volatile List<String> tiebreakerMdmActorIps = Collections.emptyList();
    private final LicenseInfo licenseInfo;
    private volatile boolean remoteReadOnlyLimitState;

    System(Long id, String systemVersionName, String ip, LicenseInfo licenseInfo) {
        super(id, null);
        this.systemVersionName = systemVersionName;
        this.mdmManagementIps = Collections.singletonList(ip);
        this.primaryMdmActorIps = Collections.singletonList(ip);
        this.licenseInfo = licenseInfo;
    }

    public String getSystemVersionName() {
        return systemVersionName;
    }

    void setSystemVersionName(String systemVersionName) {
        this.systemVersionName = systemVersionName;
    }

    public ClusterMode getMdmMode() {
        return mdmMode;
    }

    void setMdmMode(ClusterMode mdmMode) {
        this.mdmMode = mdmMode;
    }

    /** Follows the mode: a single MDM is not clustered, a switched cluster runs normally. */
    public String getMdmClusterState() {
        return mdmMode == ClusterMode.CLUSTER_MODE ? "CLUSTERED_NORMAL" : "NOT_CLUSTERED";
    }

    public List<String> getMdmManagementIpsList() {
        return mdmManagementIps;
    }

    void setMdmManagementIps(List<String> ips) {
        this.mdmManagementIps = ips;
    }

    public List<String> getPrimaryMdmActorIpsList() {
        return primaryMdmActorIps;
    }

    public List<String> getSecondaryMdmActorIpsList() {
        return secondaryMdmActorIps;
    }

    void setSecondaryMdmActorIps(List<String> ips) {
        this.secondaryMdmActorIps = ips;
    }

    public List<String> getTiebreakerMdmActorIpsList() {
        return tiebreakerMdmActorIps;
    }

    void setTiebreakerMdmActorIps(List<String> ips) {
        this.tiebreakerMdmActorIps = ips;
    }

    public int getMdmManagementPort() {
        return MGMT_PORT;
    }

    public int getPrimaryMdmActorPort() {
        return ACTOR_PORT;
    }

    /** 0 while no secondary MDM is configured. */
    public int getSecondaryMdmActorPort() {
        return secondaryMdmActorIps.isEmpty() ? 0 : ACTOR_PORT;
    }

    /** 0 while no tie-breaker is configured. */
    public int getTiebreakerMdmActorPort() {
        return tiebreakerMdmActorIps.isEmpty() ? 0 : ACTOR_PORT;
    }

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    public boolean getRemoteReadOnlyLimitState() {
        return remoteReadOnlyLimitState;
    }

    void setRemoteReadOnlyLimitState(boolean remoteReadOnlyLimitState) {
        this.remoteReadOnlyLimitState = remoteReadOnlyLimitState;
    }
}
