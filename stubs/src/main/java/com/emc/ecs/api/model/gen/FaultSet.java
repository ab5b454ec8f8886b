// Stand-in for the MDM client API's fault set object.
package com.emc.ecs.api.model.gen;

public class FaultSet extends MdmObject {
    private final Long protectionDomainId;
    private volatile FaultSetState faultSetState = FaultSetState.FS_STATE_ENABLED;

    FaultSet(Long id, String name, Long protectionDomainId) {
        super(id, name);
        this.protectionDomainId = protectionDomainId;
    }

    public Long getProtectionDomainId() {
        return protectionDomainId;
    }

    public FaultSetState getFaultSetState() {
        return faultSetState;
    }

    void setFaultSetState(FaultSetState faultSetState) {
        this.faultSetState = faultSetState;
    }
}
