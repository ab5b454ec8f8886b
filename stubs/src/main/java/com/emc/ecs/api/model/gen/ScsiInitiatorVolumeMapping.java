// Stand-in for the MDM client API's mapping of a volume to an iSCSI initiator under a LUN.
package com.emc.ecs.api.model.gen;

public class ScsiInitiatorVolumeMapping {
    private final ScsiInitiator initiator;
    private final int lun;

    ScsiInitiatorVolumeMapping(ScsiInitiator initiator, int lun) {
        this.initiator = initiator;
        this.lun = lun;
    }

    ScsiInitiator getInitiator() {
        return initiator;
    }

    int getLun() {
        return lun;
    }

    public String getScsiInitiatorIqn() {
        return initiator.getIqn();
    }
}
