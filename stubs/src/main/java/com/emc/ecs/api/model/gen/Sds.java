// Stand-in for the MDM client API's SDS object: a storage server in a protection domain, maybe in
// a fault set, with its addresses and RAM read cache.
package com.emc.ecs.api.model.gen;

import java.util.List;

public class Sds extends MdmObject {
    private final Long protectionDomainId;
    private volatile Long faultSetId;
    private final List<SdsIp> sdsIps;
    private final int port;
    private final Boolean rmcacheEnabled;
    private final Integer rmcacheSizeInKb;

    Sds(Long id, String name, Long protectionDomainId, Long faultSetId, List<SdsIp> sdsIps, int port,
        Boolean rmcacheEnabled, Integer rmcacheSizeInKb) {
        super(id, name);
        this.protectionDomainId = protectionDomainId;
        this.faultSetId = faultSetId;
        this.sdsIps = sdsIps;
        this.port = port;
        this.rmcacheEnabled = rmcacheEnabled;
        this.rmcacheSizeInKb = rmcacheSizeInKb;
    }

    public Long getProtectionDomainId() {
        return protectionDomainId;
    }

    /** Null when the SDS is in no fault set. */
    public Long getFaultSetId() {
        return faultSetId;
    }

    void setFaultSetId(Long faultSetId) {
        this.faultSetId = faultSetId;
    }

    public List<SdsIp> getSdsIpsList() {
        return sdsIps;
    }

    int getPort() {
        return port;
    }

    /** The MDM added the SDS by reaching it, so the stand-in's SDSs are up and connected. */
    public String getSdsState() {
        return "NORMAL";
    }

    public MdmConnectionState getMdmConnectionState() {
        return MdmConnectionState.MDM_CONNECTED;
    }

    public Boolean getRmcacheEnabled() {
        return rmcacheEnabled;
    }

    public Integer getRmcacheSizeInKb() {
        return rmcacheSizeInKb;
    }
}
