// Stand-in for the MDM client API's SDC object: a client host known by its GUID and IP.
package com.emc.ecs.api.model.gen;

public class Sdc extends MdmObject {
    private final String sdcGuid;
    private volatile String sdcIp;
    private volatile MdmConnectionState mdmConnectionState = MdmConnectionState.MDM_CONNECTED;

    Sdc(Long id, String sdcGuid, String sdcIp) {
        super(id, null);
        this.sdcGuid = sdcGuid;
        this.sdcIp = sdcIp;
    }

    public String getSdcGuid() {
        return sdcGuid;
    }

    public String getSdcIp() {
        return sdcIp;
    }

    void setSdcIp(String sdcIp) {
        this.sdcIp = sdcIp;
    }

    public MdmConnectionState getMdmConnectionState() {
        return mdmConnectionState;
    }

    void setMdmConnectionState(MdmConnectionState mdmConnectionState) {
        this.mdmConnectionState = mdmConnectionState;
    }
}
