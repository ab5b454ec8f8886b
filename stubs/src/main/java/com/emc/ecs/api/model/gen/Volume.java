// Stand-in for the MDM client API's volume object: size, type, RAM read cache use and its
// mappings to SDCs and iSCSI initiators.
package com.emc.ecs.api.model.gen;

import java.util.Collections;
import java.util.List;

public class Volume extends MdmObject {
    private final Long storagePoolId;
    private final Long volumeSizeInKb;
    private final Boolean isObfuscated;
    private final String volumeType;
    private volatile Boolean useRmcache;
    private volatile List<SdcVolumeMappingInfo> mappedSdcs = Collections.emptyList();
    private volatile List<ScsiInitiatorVolumeMapping> mappedScsiInitiators = Collections.emptyList();

    Volume(Long id, String name, Long storagePoolId, Long volumeSizeInKb, Boolean isObfuscated,
           boolean thin, Boolean useRmcache) {
        super(id, name);
        this.storagePoolId = storagePoolId;
        this.volumeSizeInKb = volumeSizeInKb;
        this.isObfuscated = isObfuscated;
        this.volumeType = thin ? "THIN_PROVISIONED" : "THICK_PROVISIONED";
        this.useRmcache = useRmcache;
    }

    public Long getStoragePoolId() {
        return storagePoolId;
    }

    public Long getVolumeSizeInKb() {
        return volumeSizeInKb;
    }

    public Boolean getIsObfuscated() {
        return isObfuscated;
    }

    public String getVolumeType() {
        return volumeType;
    }

    public Boolean getUseRmcache() {
        return useRmcache;
    }

    void setUseRmcache(Boolean useRmcache) {
        this.useRmcache = useRmcache;
    }

    /** Never null; the list is replaced, not changed, when the mappings change. */
    public List<SdcVolumeMappingInfo> getMappedSdcsInfoList() {
        return mappedSdcs;
    }

    public int getMappedSdcsInfoCount() {
        return mappedSdcs.size();
    }

    void setMappedSdcs(List<SdcVolumeMappingInfo> mappedSdcs) {
        this.mappedSdcs = Collections.unmodifiableList(mappedSdcs);
    }

    public List<ScsiInitiatorVolumeMapping> getMappedScsiInitiatorsInfoList() {
        return mappedScsiInitiators;
    }

    public int getMappedScsiInitiatorsInfoCount() {
        return mappedScsiInitiators.size();
    }

    void setMappedScsiInitiators(List<ScsiInitiatorVolumeMapping> mappedScsiInitiators) {
        this.mappedScsiInitiators = Collections.unmodifiableList(mappedScsiInitiators);
    }
}
