/*
 * Represents a protection domain. It holds counts of servers, devices, volumes, storage pools and
 * fault sets, along with a state string, a capacity limit in KB and the owning system name.
 * getProperty maps string keys to these values and to the derived isEmpty flag, and returns null
 * for any other key. ProtectionDomainForWizard builds on this class by passing each of these
 * values back through the constructor.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

public class ProtectionDomainObj extends ModelObject {

	private static final String PROTECTION_DOMAIN_TYPE = "ecs:ProtectionDomain";

	private static final String PROTECTION_DOMAIN_PROPERTY_NAME = "name";
	private static final String PROTECTION_DOMAIN_PROPERTY_SERVERS_COUNT = "serversCount";
	private static final String PROTECTION_DOMAIN_PROPERTY_DEVICES_COUNT = "devicesCount";
	private static final String PROTECTION_DOMAIN_PROPERTY_VOLUMES_COUNT = "volumesCount";
	private static final String PROTECTION_DOMAIN_PROPERTY_SPS_COUNT = "spsCount";
	private static final String PROTECTION_DOMAIN_PROPERTY_FS_COUNT = "fsCount";
	private static final String PD_STATE = "pdState";
	private static final String CAPACITY_LIMIT_IN_KB = "capacityLimitInKb";
	private static final String SYSTEM_NAME = "systemName";
    /**
     * Key for the derived isEmpty value, which has no field of its own.
     */
    private static final String IS_EMPTY = "isEmpty";

	private String name;
	private Long serversCount;
	private Long devicesCount;
	private Long volumesCount;
	private Long spsCount;
	/**
	 * Unlike the other counts, this is a primitive int, so getProperty returns it boxed as an
	 * Integer rather than a Long.
	 */
	private int fsCount;
	private String pdState;
	private Long capacityLimitInKb;
	private String systemName;

	/**
	 * serverGuid and id go into the inherited _serverGuid and _id fields; every other argument is
	 * stored unchanged.
	 */
	public ProtectionDomainObj(String name, Long serverGuid, Long id, Long serversCount, Long devicesCount,
			Long volumesCount, Long spsCount, int fsCount, String pdState, Long capacityLimitInKb, String systemName) {
		this.name = name;
		_id = id;
		_serverGuid = serverGuid;
		this.serversCount = serversCount;
		this.devicesCount = devicesCount;
		this.volumesCount = volumesCount;
		this.spsCount = spsCount;
		this.pdState = pdState;
		this.capacityLimitInKb = capacityLimitInKb;
		this.systemName = systemName;
		this.fsCount = fsCount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getServersCount() {
		return serversCount;
	}

	public void setServersCount(Long serversCount) {
		this.serversCount = serversCount;
	}

	public Long getDevicesCount() {
		return devicesCount;
	}

	public void setDevicesCount(Long devicesCount) {
		this.devicesCount = devicesCount;
	}

	public Long getVolumesCount() {
		return volumesCount;
	}

	public void setVolumesCount(Long volumesCount) {
		this.volumesCount = volumesCount;
	}

	public Long getSpsCount() {
		return spsCount;
	}

	public void setSpsCount(Long spsCount) {
		this.spsCount = spsCount;
	}

	public String getPdState() {
		return pdState;
	}

	public void setPdState(String pdState) {
		this.pdState = pdState;
	}

	public Long getCapacityLimitInKb() {
		return capacityLimitInKb;
	}

	public void setCapacityLimitInKb(Long capacityLimitInKb) {
		this.capacityLimitInKb = capacityLimitInKb;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	/**
	 * Unboxes both counts and treats the domain as empty when it has at most one storage pool and
	 * no servers; for example, spsCount 1 with serversCount 0 gives true, while spsCount 2 with
	 * serversCount 0 gives false.
	 */
	public boolean isEmpty() {
		return ((spsCount <= 1) && (serversCount == 0));
	}

	public int getFsCount() {
		return fsCount;
	}

	public void setFsCount(int fsCount) {
		this.fsCount = fsCount;
	}

	public String getType() {
		return PROTECTION_DOMAIN_TYPE;
	}

    /**
     * Keys are compared with case-sensitive equals called on propertyName, so the key must not be
     * null; the order of the checks does not matter because every key is distinct.
     */
    public Object getProperty(String propertyName) {
		if (propertyName.equals(PROTECTION_DOMAIN_PROPERTY_NAME))
			return getName();
		if (propertyName.equals(PROTECTION_DOMAIN_PROPERTY_SERVERS_COUNT))
			return getServersCount();
		if (propertyName.equals(PROTECTION_DOMAIN_PROPERTY_DEVICES_COUNT))
			return getDevicesCount();
		if (propertyName.equals(PROTECTION_DOMAIN_PROPERTY_VOLUMES_COUNT))
			return getVolumesCount();
		if (propertyName.equals(PROTECTION_DOMAIN_PROPERTY_SPS_COUNT))
			return getSpsCount();
		if (propertyName.equals(PD_STATE))
			return getPdState();
		if (propertyName.equals(CAPACITY_LIMIT_IN_KB))
			return getCapacityLimitInKb();
        if (propertyName.equals(IS_EMPTY))
            return isEmpty();
		if (propertyName.equals(SYSTEM_NAME))
			return getSystemName();
		if (propertyName.equals(PROTECTION_DOMAIN_PROPERTY_FS_COUNT))
			return getFsCount();
        return null;
    }

	@Override
	public String toString() {
		// The id is printed in hexadecimal; for example, an id of 4096 appears as "(1000)".
		return ("Protection domain " + getName() + " (" + Long.toHexString(_id) + ")");
	}

}
