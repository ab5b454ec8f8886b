// Stand-in for the MDM client API's iSCSI initiator object.
package com.emc.ecs.api.model.gen;

public class ScsiInitiator extends MdmObject {
    private final String iqn;

    ScsiInitiator(Long id, String name, String iqn) {
        super(id, name);
        this.iqn = iqn;
    }

    public String getIqn() {
        return iqn;
    }
}
