// Stand-in for the MDM client API's protection domain object.
package com.emc.ecs.api.model.gen;

public class ProtectionDomain extends MdmObject {
    private final Long systemId;

    ProtectionDomain(Long id, String name, Long systemId) {
        super(id, name);
        this.systemId = systemId;
    }

    public Long getSystemId() {
        return systemId;
    }

    /** The stand-in has no inactive domains. */
    public String getProtectionDomainState() {
        return "ACTIVE";
    }
}
