/*
 * Holds one SDS device's fields as given to its constructor and exposes them through typed getters
 * and setters and through getProperty, which resolves a string key to the matching getter. The
 * storage pool and the server are kept both as numeric ids and as display names, but only the
 * names can be reached through getProperty. hasErrors is not stored: it is derived from errorState
 * on each call, so it follows any later setErrorState.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.sdsDevice;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

public class SdsDevice extends ModelObject
{
    /**
     * Type string returned by getType for every instance of this class.
     */
    private static final String SDS_DEVICE_TYPE = "ecs:SdsDevice";

    /**
     * Keys accepted by getProperty; each maps to one getter, and HAS_ERRORS maps to the derived
     * hasErrors rather than to a field.
     */
    private static final String NAME = "name";
    private static final String CAPACITY_LIMIT_IN_KB = "capacityLimitInKb";
    private static final String CURRENT_PATH = "currentPath";
    private static final String ORIGINAL_PATH = "originalPath";
    private static final String DEVICE_STATE = "deviceState";
    private static final String ERROR_STATE = "errorState";
    private static final String HAS_ERRORS = "hasErrors";
    private static final String SERVER_NAME = "serverName";
    private static final String STORAGE_POOL_NAME = "storagePoolName";

    private String name;
    private Long capacityLimitInKb;
    private String currentPath;
    private String originalPath;
    private String deviceState;
    private String errorState;
    private Long storagePoolId;
    private Long serverId;
    private String serverName;
    private String storagePoolName;

    /**
     * Assigns each field directly, with no validation or null checks; serverGuid and id go to the
     * inherited _serverGuid and _id. The id comes second and storagePoolId third, so swapping
     * positional Long arguments raises no compiler error.
     */
    public SdsDevice(Long serverGuid, Long id, Long storagePoolId, Long serverId, String name, Long capacityLimitInKb, String currentPath, String originalPath, String deviceState, String errorState, String serverName, String storagePoolName)
    {
        this.name = name;

        this._serverGuid = serverGuid;
        this._id = id;
        this.storagePoolId = storagePoolId;
        this.serverId = serverId;
        this.capacityLimitInKb = capacityLimitInKb;
        this.currentPath = currentPath;
        this.originalPath = originalPath;
        this.deviceState = deviceState;
        this.errorState = errorState;
        this.serverName = serverName;
        this.storagePoolName = storagePoolName;
    }

    public String getName()
    {
        return this.name;
    }

    public Long getStoragePoolId()
    {
        return this.storagePoolId;
    }

    public Long getServerId()
    {
        return this.serverId;
    }

    public Long getCapacityLimitInKb()
    {
        return this.capacityLimitInKb;
    }

    public void setCapacityLimitInKb(Long capacityLimitInKb)
    {
        this.capacityLimitInKb = capacityLimitInKb;
    }

    public String getCurrentPath()
    {
        return this.currentPath;
    }

    public void setCurrentPath(String currentPath)
    {
        this.currentPath = currentPath;
    }

    public String getOriginalPath()
    {
        return this.originalPath;
    }

    public void setOriginalPath(String originalPath)
    {
        this.originalPath = originalPath;
    }

    public String getDeviceState()
    {
        return this.deviceState;
    }

    public void setDeviceState(String deviceState)
    {
        this.deviceState = deviceState;
    }

    public String getErrorState()
    {
        return this.errorState;
    }

    public void setErrorState(String errorState)
    {
        this.errorState = errorState;
    }

    public void setName(String name) { this.name = name; }

    public void setStoragePoolId(Long storagePoolId) { this.storagePoolId = storagePoolId; }

    public void setServerId(Long serverId) { this.serverId = serverId; }

    public String getServerName()
    {
        return this.serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    public String getStoragePoolName()
    {
        return this.storagePoolName;
    }

    public void setStoragePoolName(String storagePoolName)
    {
        this.storagePoolName = storagePoolName;
    }

    public String getType()
    {
        return SDS_DEVICE_TYPE;
    }

    /**
     * Compares the key against each constant in turn and returns the first match; the keys are
     * distinct, so the order does not change the result. An unknown key returns null, which
     * callers cannot tell apart from a null field, and a null key throws NullPointerException from
     * equals.
     */
    public Object getProperty(String propertyName)
    {
        if (propertyName.equals(NAME))
        {
            return this.getName();
        }

        if (propertyName.equals(CAPACITY_LIMIT_IN_KB))
        {
            return this.getCapacityLimitInKb();
        }

        if (propertyName.equals(CURRENT_PATH))
        {
            return this.getCurrentPath();
        }

        if (propertyName.equals(ORIGINAL_PATH))
        {
            return this.getOriginalPath();
        }

        if (propertyName.equals(DEVICE_STATE))
        {
            return this.getDeviceState();
        }

        if (propertyName.equals(ERROR_STATE))
        {
            return this.getErrorState();
        }

        // Computed on each lookup, so this Boolean is built from the current errorState rather
        // than read from a stored value.
        if (propertyName.equals(HAS_ERRORS))
        {
            return this.hasErrors();
        }

        if (propertyName.equals(SERVER_NAME))
        {
            return this.getServerName();
        }

        if (propertyName.equals(STORAGE_POOL_NAME))
        {
            return this.getStoragePoolName();
        }

        return null;
    }

    @Override
    public String toString()
    {
        // The id is printed in hexadecimal: a device named sdb with id 255 renders as "SDS device:
        // sdb (ff)".
        return "SDS device: " + this.getName() + " (" + Long.toHexString(_id) + ")";
    }

    public boolean hasErrors()
    {
        // The comparison is exact and case-sensitive: any errorState other than "NO_ERROR",
        // including a different casing, counts as an error. A null errorState throws
        // NullPointerException because equals is called on it.
        return !this.getErrorState().equals("NO_ERROR");
    }
}
