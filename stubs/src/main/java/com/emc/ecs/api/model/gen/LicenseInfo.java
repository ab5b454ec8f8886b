// Stand-in for the MDM client API's license information of a system.
package com.emc.ecs.api.model.gen;

public class LicenseInfo {
    private final Long installId;
    private volatile Long maxCapacityInGb;

    LicenseInfo(Long installId, Long maxCapacityInGb) {
        this.installId = installId;
        this.maxCapacityInGb = maxCapacityInGb;
    }

    public Long getInstallId() {
        return installId;
    }

    /** The stand-in only ever runs on its initial license. */
    public Boolean getIsInitialLicense() {
        return true;
    }

    /** Negative: capacity is unlimited (the license is limited in time). */
    public Long getMaxCapacityInGb() {
        return maxCapacityInGb;
    }

    void setMaxCapacityInGb(Long maxCapacityInGb) {
        this.maxCapacityInGb = maxCapacityInGb;
    }
}
