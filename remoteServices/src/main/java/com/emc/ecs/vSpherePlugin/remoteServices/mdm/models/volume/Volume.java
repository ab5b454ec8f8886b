/*
 * Holds one volume's attributes as a ModelObject whose type string is the VOLUME_TYPE constant,
 * with a getter and setter for every field and a getProperty lookup that maps fixed string keys to
 * those fields. The constructor writes the id and server guid into inherited fields. It also
 * derives hasMappings from mappedSdcsCount, and setMappedSdcsCount does the same, so the count and
 * the flag agree unless setHasMappings is later called on its own. No argument is checked
 * anywhere.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

public class Volume extends ModelObject {
    private static final String VOLUME_TYPE = "ecs:Volume";

    /**
     * Keys accepted by getProperty; a key must match exactly, case included, because the lookup
     * uses String.equals.
     */
    private static final String NAME = "name";
    private static final String SIZE_IN_KB = "sizeInKb";
    private static final String MAPPED_SDCS_COUNT = "mappedSdcsCount";
    private static final String IS_OBFUSCATED = "isObfuscated";
    private static final String VOLUME_TYPE_PROPERTY = "volumeType";
    private static final String RM_CACHE_PROPERTY = "rmCache";
    private static final String ALLOW_RM_CACHE_COMMANDS_PROPERTY = "allowRmCacheCommands";
    private static final String HAS_MAPPINGS_COMMANDS_PROPERTY = "hasMappings";
    private static final String IDENTIFIER_COMMANDS_PROPERTY = "identifier";

    private String name;
    private Long sizeInKb;
    private int mappedSdcsCount;
    private Boolean isObfuscated;
    private Long storagePoolId;
    private String volumeType;
    private Boolean rmCacheEnabled;
    private Boolean allowRmCacheCommands;
    private Boolean hasMappings;
    private String identifier;
    public Boolean getAllowRmCacheCommands() {
        return allowRmCacheCommands;
    }
    public void setAllowRmCacheCommands(Boolean allowRmCacheCommands) {
        this.allowRmCacheCommands = allowRmCacheCommands;
    }
    public Boolean getHasMappings() {
        return hasMappings;
    }
    /**
     * Overwrites the flag without touching mappedSdcsCount, so a later setMappedSdcsCount call
     * replaces whatever is set here.
     */
    public void setHasMappings(Boolean hasMappings) {
        this.hasMappings = hasMappings;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public Long getSizeInKb() {
        return sizeInKb;
    }
    public void setSizeInKb(Long sizeInKb) {
        this.sizeInKb = sizeInKb;
    }
    public int getMappedSdcsCount() {
        return mappedSdcsCount;
    }
    public void setMappedSdcsCount(int mappedSdcsCount) {
        this.mappedSdcsCount = mappedSdcsCount;
        // Keeps hasMappings in step with the count: 3 gives true, while 0 or any negative count
        // gives false.
        this.hasMappings = mappedSdcsCount > 0;
    }
    public Boolean getIsObfuscated() {
        return isObfuscated;
    }
    public void setIsObfuscated(Boolean isObfuscated) {
        this.isObfuscated = isObfuscated;
    }
    public Long getStoragePoolId() {
        return storagePoolId;
    }
    public void setStoragePoolId(Long storagePoolId) {
        this.storagePoolId = storagePoolId;
    }
    public String getVolumeType() {
        return volumeType;
    }
    public void setVolumeType(String volumeType) {
        this.volumeType = volumeType;
    }
    public Boolean getRmCacheEnabled() {
        return rmCacheEnabled;
    }
    public void setRmCacheEnabled(Boolean rmCacheEnabled) {
        this.rmCacheEnabled = rmCacheEnabled;
    }
    public String getIdentifier() {
        return identifier;
    }
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
    /**
     * Four parameters share the Long type (serverGuid, storagePoolId and id, then sizeInKb after
     * name), so swapped arguments still compile; id and serverGuid go into the inherited _id and
     * _serverGuid.
     */
    public Volume(Long serverGuid, Long storagePoolId, Long id, String name, Long sizeInKb, int mappedSdcsCount,
            Boolean isObfuscated, String volumeType, Boolean rmCacheEnabled,
            Boolean allowRmCacheCommands, String identifier) {
        this._id = id;
        this._serverGuid = serverGuid;
        this.storagePoolId = storagePoolId;
        this.name = name;
        this.sizeInKb = sizeInKb;
        this.mappedSdcsCount = mappedSdcsCount;
        this.isObfuscated = isObfuscated;
        this.volumeType = volumeType;
        this.rmCacheEnabled = rmCacheEnabled;
        this.allowRmCacheCommands = allowRmCacheCommands;
        this.hasMappings = mappedSdcsCount > 0;
        this.identifier = identifier;
    }

    @Override
    public String getType() {
        return VOLUME_TYPE;
    }

    @Override
    public Object getProperty(String propertyName) {
        if (propertyName.equals(NAME))
            return getName();
        if (propertyName.equals(SIZE_IN_KB))
            return getSizeInKb();
        if (propertyName.equals(MAPPED_SDCS_COUNT))
            return getMappedSdcsCount();
        if (propertyName.equals(IS_OBFUSCATED))
            return getIsObfuscated();
        if(propertyName.equals(VOLUME_TYPE_PROPERTY))
            return getVolumeType();
        if(propertyName.equals(RM_CACHE_PROPERTY))
            return getRmCacheEnabled();
        if (propertyName.equals(ALLOW_RM_CACHE_COMMANDS_PROPERTY))
            return allowRmCacheCommands;
        if(propertyName.equals(HAS_MAPPINGS_COMMANDS_PROPERTY))
            return hasMappings;
        if(propertyName.equals(IDENTIFIER_COMMANDS_PROPERTY))
            return identifier;

        return null;
    }

    @Override
    public String toString() {
        // Prints the id in hex, so a volume named data1 with id 255 gives Volume data1 (ff).
        return "Volume " + getName() + " (" + Long.toHexString(_id) + ")";
    }

}
