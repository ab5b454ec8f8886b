/*
 * Holds one server's state, given partly through its constructor and partly through later setters,
 * and exposes it through typed accessors and through getProperty, which maps a string key to a
 * getter. Several values are derived rather than stored: getName falls back to the first IP when
 * no name is set, notPartOfFaultSet negates partOfFaultSet, and isDisplayAddToFsCmd combines its
 * stored flag with fault-set membership. getProperty returns these derived values, while toString
 * prints the raw fields.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

import java.util.List;

public class Server extends ModelObject
{
    /**
     * Type string returned by getType for every instance.
     */
    private static final String SERVER_TYPE = "ecs:Server";

    private static final String SERVER_PROPERTY_NAME = "name";
    private static final String SERVER_PROPERTY_IPS = "ips";
    private static final String SERVER_PROPERTY_SERVER_STATE = "serverState";
    private static final String SERVER_PROPERTY_SVM_NAME = "svmName";
    private static final String SERVER_PROPERTY_ESX_NAME = "esxName";
    private static final String SERVER_PROPERTY_DEVICES_COUNT = "devicesCount";
    private static final String SERVER_PROPERTY_MDM_CONNECTION_STATE = "mdmConnectionState";
    private static final String SERVER_PROPERTY_CAPACITY_LIMIT_IN_KB = "capacityLimitInKb";
    private static final String SERVER_PROPERTY_PART_OF_FAULT_SET = "isPartOfFaultSet";
    /**
     * Lookup key for the negated fault-set flag, so a caller can read either polarity by name
     * without negating it itself.
     */
    private static final String SERVER_PROPERTY_NOT_PART_OF_FAULT_SET = "notPartOfFaultSet";
    private static final String SERVER_PROPERTY_DISPLAY_ADD_TO_FS_CMD = "displayAddToFsCmd";
    private static final String SERVER_PROPERTY_RM_CACHE_ENABLED = "rmCacheEnabled";
    private static final String SERVER_PROPERTY_RM_CACHE_SIZE = "rmCacheSize";

    private String name;
    private List<String> ips;
    private String serverState;
    /**
     * svmName, esxName and vCenterName are not constructor parameters; they stay null until their
     * setters are called.
     */
    private String svmName;
    private String esxName;
    private Long devicesCount;
    private String mdmConnectionState;
    private Long capacityLimitInKb;
    private Long protectionDomainId;
    private String vCenterName;
    private boolean partOfFaultSet;
    /**
     * Raw flag as passed in; it is meant to be read through isDisplayAddToFsCmd, which also checks
     * fault-set membership.
     */
    private boolean displayAddToFsCmd;
    private boolean rmCacheEnabled;
    private Integer rmCacheSize;

    public boolean isDisplayAddToFsCmd() {
        // For example, a stored flag of true with partOfFaultSet true yields false; only a stored
        // true with partOfFaultSet false yields true.
        return displayAddToFsCmd && !isPartOfFaultSet(); // won't display if part of fault set
    }

    public void setDisplayAddToFsCmd(boolean displayAddToFsCmd) {
        this.displayAddToFsCmd = displayAddToFsCmd;
    }

    public boolean isPartOfFaultSet() {
        return partOfFaultSet;
    }

    public void setPartOfFaultSet(boolean partOfFaultSet) {
        this.partOfFaultSet = partOfFaultSet;
    }

    public boolean notPartOfFaultSet() {
        return !isPartOfFaultSet();
    }


    /**
     * Assigns fields directly without validation. ips keeps the given list reference, so later
     * changes the caller makes to that list show up here. svmName, esxName and vCenterName are
     * left null.
     */
    public Server(Long serverGuid, Long id, Long protectionDomainId, String name, List<String> ips, String serverState, Long devicesCount, String mdmConnectionState, Long capacityLimitInKb,boolean partOfFaultSet,boolean displayAddToFsCmd,boolean rmCacheEnabled,Integer rmCacheSize)
    {
        this._serverGuid = serverGuid;
        this._id = id;
        this.name = name;
        this.ips = ips;
        this.serverState = serverState;
        this.protectionDomainId = protectionDomainId;
        this.devicesCount = devicesCount;
        this.mdmConnectionState = mdmConnectionState;
        this.capacityLimitInKb = capacityLimitInKb;
        this.partOfFaultSet = partOfFaultSet;
        this.displayAddToFsCmd = displayAddToFsCmd;
        this.rmCacheEnabled = rmCacheEnabled;
        this.rmCacheSize = rmCacheSize;

    }

    public String getName()
    {
        // With a null or empty name the first entry of ips is returned instead, so ips must then
        // be non-null and non-empty or the list access throws. A name of "" with a single IP in
        // ips returns that IP.
        if (this.name == null || this.name.isEmpty())
            return this.ips.get(0);
        return this.name;
    }

    public void setName(String name){this.name = name;}

    public List<String> getIps()
    {
        return this.ips;
    }

    public void setIps(List<String> ips){this.ips = ips;}

    public String getServerState()
    {
        return this.serverState;
    }

    public void setServerState(String serverState){this.serverState = serverState;}

    public Long getProtectionDomainId()
    {
        return this.protectionDomainId;
    }

    public void setProtectionDomainId(Long protectionDomainId){this.protectionDomainId = protectionDomainId;}

    public String getSvmName()
    {
        return this.svmName;
    }

    public void setSvmName(String svmName){this.svmName = svmName;}

    public String getEsxName()
    {
        return this.esxName;
    }

    public void setEsxName(String esxName) {this.esxName = esxName;}

    public Long getDevicesCount()
    {
        return this.devicesCount;
    }

    public void setDevicesCount(Long devicesCount) {this.devicesCount = devicesCount;}

    public String getMdmConnectionState()
    {
        return this.mdmConnectionState;
    }

    public void setMdmConnectionState(String mdmConnectionState) {this.mdmConnectionState = mdmConnectionState;}

    public Long getCapacityLimitInKb()
    {
        return this.capacityLimitInKb;
    }

    public void setCapacityLimitInKb(Long capacityLimitInKb) {this.capacityLimitInKb = capacityLimitInKb;}

    public String getvCenterName(){ return this.vCenterName;}

    public void setvCenterName(String vCenterName){ this.vCenterName = vCenterName; }

    public boolean getRmCacheEnabled(){ return this.rmCacheEnabled;}

    public void setRmCacheEnabled(boolean rmCacheEnabled){ this.rmCacheEnabled = rmCacheEnabled; }

    public Integer getRmCacheSize(){ return this.rmCacheSize;}

    public void setRmCacheSize(Integer rmCacheSize){ this.rmCacheSize = rmCacheSize; }


    public String getType()
    {
        return SERVER_TYPE;
    }

    /**
     * Checks each key constant in turn and returns the first match; unknown keys and null fields
     * both yield null, and a null key throws NullPointerException. protectionDomainId and
     * vCenterName have no key here and can be read only through their getters.
     */
    public Object getProperty(String propertyName)
    {
        if (propertyName.equals(SERVER_PROPERTY_NAME))
        {
            return this.getName();
        }

        if (propertyName.equals(SERVER_PROPERTY_IPS))
        {
            return this.getIps();
        }

        if (propertyName.equals(SERVER_PROPERTY_SERVER_STATE))
        {
            return this.getServerState();
        }

        if (propertyName.equals(SERVER_PROPERTY_MDM_CONNECTION_STATE))
        {
            return this.getMdmConnectionState();
        }

        if (propertyName.equals(SERVER_PROPERTY_SVM_NAME))
        {
            return this.getSvmName();
        }

        if (propertyName.equals(SERVER_PROPERTY_ESX_NAME))
        {
            return this.getEsxName();
        }

        if (propertyName.equals(SERVER_PROPERTY_CAPACITY_LIMIT_IN_KB))
        {
            return this.getCapacityLimitInKb();
        }

        if (propertyName.equals(SERVER_PROPERTY_DEVICES_COUNT))
        {
            return this.getDevicesCount();
        }

        // This method returns Object, so the primitive boolean results here and below are
        // autoboxed to Boolean.
        if (propertyName.equals(SERVER_PROPERTY_PART_OF_FAULT_SET))
        {
            return this.isPartOfFaultSet();
        }

        if (propertyName.equals(SERVER_PROPERTY_NOT_PART_OF_FAULT_SET))
        {
            return this.notPartOfFaultSet();
        }

        if (propertyName.equals(SERVER_PROPERTY_DISPLAY_ADD_TO_FS_CMD))
        {
            // Returns the derived value, so a server in a fault set reports false even when its
            // stored flag is true.
            return this.isDisplayAddToFsCmd();
        }

        if (propertyName.equals(SERVER_PROPERTY_RM_CACHE_ENABLED))
        {
            return this.getRmCacheEnabled();
        }

        if (propertyName.equals(SERVER_PROPERTY_RM_CACHE_SIZE))
        {
            return this.getRmCacheSize();
        }

        return null;
    }

    @Override
    public String toString() {
        // Prints the stored fields as they are. name may print as null where getName would return
        // the first IP, and displayAddToFsCmd shows the raw flag, not the derived one.
        return "Server{" +
                "name='" + name + '\'' +
                ", ips=" + ips +
                ", serverState='" + serverState + '\'' +
                ", svmName='" + svmName + '\'' +
                ", esxName='" + esxName + '\'' +
                ", devicesCount=" + devicesCount +
                ", mdmConnectionState='" + mdmConnectionState + '\'' +
                ", capacityLimitInKb=" + capacityLimitInKb +
                ", protectionDomainId=" + protectionDomainId +
                ", vCenterName='" + vCenterName + '\'' +
                ", partOfFaultSet=" + partOfFaultSet +
                ", displayAddToFsCmd=" + displayAddToFsCmd +
                ", rmCacheEnabled=" + rmCacheEnabled +
                ", rmCacheSize=" + rmCacheSize +
                '}';
    }
}
