/*
 * Holds one storage pool's settings and counts and exposes them through typed accessors and
 * through getProperty, which maps a string key to a getter. The shorter constructor leaves the
 * device count, volume count and capacity limit null; the full constructor sets them. isEmpty
 * derives emptiness from the two counts, so whether it can run depends on which constructor built
 * the object or on later setter calls. The capacity-in-GB values that getProperty reports come
 * from methods returning a constant zero.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

public class StoragePoolObj extends ModelObject
{
    /**
     * Type string returned by getType for every instance.
     */
    private static final String STORAGE_POOL_TYPE = "ecs:StoragePool";

    private static final String STORAGE_POOL_PROPERTY_NAME = "name";
    private static final String STORAGE_POOL_PROPERTY_TOTAL_CAPACITY = "totalCapacityInGb";
    private static final String STORAGE_POOL_PROPERTY_AVAILABLE_CAPACITY = "availableCapacityInGb";
    private static final String STORAGE_POOL_PROPERTY_DEVICES_COUNT = "devicesCount";
    private static final String STORAGE_POOL_PROPERTY_VOLUMES_COUNT = "volumesCount";
    private static final String STORAGE_POOL_PROPERTY_USE_RM_CACHE = "useRmCache";
    private static final String STORAGE_POOL_PROPERTY_WRITE_HANDLING_MODE = "writeHandlingMode";
    private static final String STORAGE_POOL_PROPERTY_ZERO_PADDING = "zeroPaddingPolicy";
    private static final String SYSTEM_NAME = "systemName";
    /**
     * Key for the derived isEmpty result, not for a stored field.
     */
    private static final String IS_EMPTY = "isEmpty";
    private static final String CAPACITY_LIMIT_IN_KB = "capacityLimitInKb";

    private String _name;
    private Long _protectionDomainId;

    /**
     * These count, cache and write-mode fields are public, so callers can change them directly
     * without going through the setters.
     */
    public Long _devicesCount;
    public Long _volumesCount;
    public Boolean _useRmCache;
    public String writeHandlingMode;
    private String systemName;
    private Long capacityLimitInKb;
    private Boolean zeroPaddingPolicy;

    /**
     * True only when both counts are zero. Each Long is unboxed for the comparison, so both must
     * be non-null. They must have been set by the full constructor or by setDevicesCount and
     * setVolumesCount, or a NullPointerException is thrown.
     */
    public boolean isEmpty() { return (_volumesCount == 0) && (_devicesCount == 0); }

    /**
     * Takes name first, then serverGuid, id and pdId. The full constructor uses a different order
     * (serverGuid, pdId, id, name), so Long arguments passed by position are easy to mix up. The
     * counts and capacityLimitInKb stay null.
     */
    public StoragePoolObj(String name, Long serverGuid, Long id, Long pdId, Boolean useRmCache,
                          String writeHandlingMode, String systemName, Boolean zeroPadding) {
        this._name = name;
        this._protectionDomainId = pdId;
        this._id = id;
        this._serverGuid = serverGuid;
        this._useRmCache = useRmCache;
        this.writeHandlingMode = writeHandlingMode;
        this.systemName = systemName;
        this.zeroPaddingPolicy = zeroPadding;
    }


    /**
     * Sets every field, including both counts and capacityLimitInKb, so isEmpty works on the
     * result as long as the counts passed in were non-null.
     */
    public StoragePoolObj(Long serverGuid, Long pdId, Long id, String name, Long devicesCount, Long volumesCount,
                          Boolean useRmCache, String writeHandlingMode, String systemName, Long capacityLimitInKb,
                          Boolean zeroPadding) {
        this._name = name;
        this._protectionDomainId = pdId;
        this._id = id;
        this._serverGuid = serverGuid;
        this._devicesCount = devicesCount;
        this._volumesCount = volumesCount;
        this._useRmCache = useRmCache;
        this.writeHandlingMode = writeHandlingMode;
        this.systemName = systemName;
        this.capacityLimitInKb = capacityLimitInKb;
        this.zeroPaddingPolicy = zeroPadding;
    }

    public String getName()
    {
        return this._name;
    }

    public void setName(String name)
    {
        this._name = name;
    }

    public Number getTotalCapacityInGb()
    {
        // capacity is not computed here; always reports zero
        return 0;
    }

    public Number getAvailableCapacityInGb()
    {
        // capacity is not computed here; always reports zero
        return 0;
    }

    public Long getProtectionDomainId()
    {
        return this._protectionDomainId;
    }

    public Long getDevicesCount()
    {
        return this._devicesCount;
    }

    public void setDevicesCount(Long devicesCount) { this._devicesCount = devicesCount; }

    public Long getVolumesCount()
    {
        return this._volumesCount;
    }

    public void setVolumesCount(Long volumesCount) { this._volumesCount = volumesCount;}

    public Boolean getUseRmCache(){return this._useRmCache;}

    public void setUseRmCache(Boolean _useRmCache){this._useRmCache = _useRmCache;}

    public Boolean getZeroPaddingPolicy(){return this.zeroPaddingPolicy;}

    public void setZeroPaddingPolicy(Boolean zeroPadding){this.zeroPaddingPolicy = zeroPadding;}

    public String getWriteHandlingMode(){return this.writeHandlingMode;}

    public void setWriteHandlingMode(String writeHandlingMode){this.writeHandlingMode = writeHandlingMode;}

    public String getSystemName(){return this.systemName;}

    public void setSystemName(String systemName){this.systemName = systemName;}

    public Long getCapacityLimitInKb()
    {
        return this.capacityLimitInKb;
    }

    public void setCapacityLimitInKb(Long capacityLimitInKb) {this.capacityLimitInKb = capacityLimitInKb;}

    public String getType()
    {
        return STORAGE_POOL_TYPE;
    }

    /**
     * Checks each key in turn and returns the first match; unknown keys give null, and a null key
     * throws NullPointerException. The protection domain id has no key and can be read only
     * through getProtectionDomainId.
     */
    public Object getProperty(String propertyName)
    {
        if (propertyName.equals(STORAGE_POOL_PROPERTY_NAME))
        {
            return this.getName();
        }

        if (propertyName.equals(STORAGE_POOL_PROPERTY_TOTAL_CAPACITY))
        {
            // Both capacity keys yield the constant zero from their getters, so callers see 0
            // whatever devices the pool holds.
            return this.getTotalCapacityInGb();
        }

        if (propertyName.equals(STORAGE_POOL_PROPERTY_AVAILABLE_CAPACITY))
        {
            return this.getAvailableCapacityInGb();
        }

        if (propertyName.equals(STORAGE_POOL_PROPERTY_DEVICES_COUNT))
        {
            return this.getDevicesCount();
        }

        if (propertyName.equals(STORAGE_POOL_PROPERTY_VOLUMES_COUNT))
        {
            return this.getVolumesCount();
        }

        if (propertyName.equals(IS_EMPTY))
        {
            // Runs isEmpty on each lookup, so this throws for a pool whose counts were never set.
            return this.isEmpty();
        }

        if (propertyName.equals(STORAGE_POOL_PROPERTY_USE_RM_CACHE))
        {
            return this.getUseRmCache();
        }

        if (propertyName.equals(STORAGE_POOL_PROPERTY_WRITE_HANDLING_MODE))
        {
            return this.getWriteHandlingMode();
        }

        if (propertyName.equals(SYSTEM_NAME))
        {
            return this.getSystemName();
        }

        if (propertyName.equals(CAPACITY_LIMIT_IN_KB))
        {
            return this.getCapacityLimitInKb();
        }

        if (propertyName.equals(STORAGE_POOL_PROPERTY_ZERO_PADDING))
        {
            return this.getZeroPaddingPolicy();
        }

        return null;
    }

    @Override
    public String toString()
    {
        // The id is printed in hexadecimal: a pool named pool1 with id 4096 renders as "Storage
        // pool pool1 (1000)".
        return "Storage pool " + this.getName() + " (" + Long.toHexString(_id) + ")";
    }
}
