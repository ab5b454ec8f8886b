// Stand-in for the MDM client API's mapping of a volume to an SDC; reads the SDC's current
// IP and name.
package com.emc.ecs.api.model.gen;

public class SdcVolumeMappingInfo {
    private final Sdc sdc;

    SdcVolumeMappingInfo(Sdc sdc) {
        this.sdc = sdc;
    }

    Sdc getSdc() {
        return sdc;
    }

    public Long getSdcId() {
        return sdc.getId();
    }

    public String getSdcIp() {
        return sdc.getSdcIp();
    }

    public String getSdcName() {
        return sdc.getName();
    }
}
