/*
 * Represents a fault set inside a protection domain. The constructor stores the cluster id as the
 * server guid, together with the domain id, name, state string, domain name and SDS count. Enabled
 * and disabled are both derived from the state string, and getProperty exposes them, the stored
 * fields and an isEmpty flag by key, returning null for unknown keys.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.faultSet;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

public class FaultSetObj extends ModelObject {
	/**
	 * This is the only state value the class tells apart; any other state string, including null,
	 * counts as enabled.
	 */
	private static final String FS_STATE_DISABLED = "FS_STATE_DISABLED";
	private static final String FAULT_SET_TYPE = "ecs:FaultSet";
	private static final String NAME = "name";
	private static final String FAULT_SET_STATE = "faultSetState";
	private static final String ENABLED = "enabled";
	private static final String DISABLED = "disabled";
	private static final String IS_EMPTY = "isEmpty";
	private static final String PD_NAME = "pdName";
	private static final String NUM_OF_SDS = "numOfSds";

	private String name;
	private String faultSetState;
	private Long pdId;
	private String pdName;
	private int numOfSds;

	/**
	 * The cluster id goes into the inherited _serverGuid, and the protection domain id is kept
	 * separately in pdId.
	 */
	public FaultSetObj(Long clusterId, Long pdId, Long id, String name, String state, String pdName, int numOfSds) {
		_id = id;
		_serverGuid = clusterId;
		this.pdId = pdId;
		this.name = name;
		this.faultSetState = state;
		this.pdName = pdName;
		this.numOfSds = numOfSds;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFaultSetState() {
		return faultSetState;
	}

	public void setFaultSetState(String faultSetState) {
		this.faultSetState = faultSetState;
	}

	public Long getPdId() {
		return pdId;
	}

	public void setPdId(Long pdId) {
		this.pdId = pdId;
	}

	/**
	 * Always the inverse of getDisabled; for example, a null state gives enabled true and disabled
	 * false.
	 */
	public boolean getEnabled() {
		return (!FS_STATE_DISABLED.equals(faultSetState));
	}

	public boolean getDisabled() {
		return (FS_STATE_DISABLED.equals(faultSetState));
	}

	public String getPdName() {
		return pdName;
	}

	public void setPdName(String pdName) {
		this.pdName = pdName;
	}

	public int getNumOfSds() {
		return numOfSds;
	}

	public void setNumOfSds(int numOfSds) {
		this.numOfSds = numOfSds;
	}

	public String getType() {
		return FAULT_SET_TYPE;
	}

    public Object getProperty(String propertyName) {
		if (propertyName.equals(NAME))
			return getName();
		if (propertyName.equals(FAULT_SET_STATE))
			return getFaultSetState();
		if (propertyName.equals(ENABLED))
			return getEnabled();
		if (propertyName.equals(DISABLED))
			return getDisabled();
        // isEmpty has no backing field and is true only when the SDS count is exactly zero.
        if (propertyName.equals(IS_EMPTY))
            return numOfSds == 0;
		if (propertyName.equals(PD_NAME))
			return getPdName();
		if (propertyName.equals(NUM_OF_SDS))
			return getNumOfSds();
        return null;
    }

	@Override
	public String toString() {
		// The id is printed in hexadecimal; for example, an id of 255 appears as "(ff)".
		return ("Fault set " + getName() + " (" + Long.toHexString(_id) + ")");
	}

}
