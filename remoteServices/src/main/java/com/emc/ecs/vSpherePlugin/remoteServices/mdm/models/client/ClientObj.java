/*
 * Models one client as reported by an MDM. The constructor fixes the owning server id, the
 * client's own id, name, ip, connection state and a version flag for ESX mode, and setters later
 * add the ESX, SVM, vCenter, VM-address and version details. getProperty maps a fixed set of
 * string keys to values, several of them derived instead of stored, and returns null for any other
 * key. The "allowSwitchSdc" result is true only when the constructor flag is true, hasSvm has been
 * set to true and setMajorVersionAllowsEsxMode(true) has been called.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client;

import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;

import java.util.List;

public class ClientObj extends ModelObject {
	private static final String CLIENT_TYPE = "ecs:Client";

	private static final String CLIENT_PROPERTY_NAME = "name";
	private static final String CLIENT_PROPERTY_IP = "ip";
	private static final String CLIENT_PROPERTY_ESX_NAME = "esxName";
	private static final String CLIENT_PROPERTY_SVM_NAME = "svmName";
	private static final String CLIENT_PROPERTY_MDM_CONNECTION_STATE = "mdmConnectionState";
	private static final String CLIENT_PROPERTY_VC_NAME = "vcName";
	private static final String CLIENT_PROPERTY_HAS_SVM = "hasSvm";

    /**
     * Key for a value that is computed in getProperty, not stored in any field.
     */
    private static final String CLIENT_PROPERTY_ALLOW_SWITCH_MODE = "allowSwitchSdc";
    private static final String CLIENT_PROPERTY_ON_ESX = "onEsx";

	private String name;
	private String ip;
	private String mdmConnectionState;

	private String esxName;
	private String svmName;

	private String vcName;
	/**
	 * Starts as false, so isEsxMode and allowSwitchSdc treat the client as having no SVM until
	 * setHasSvm is called.
	 */
	private Boolean hasSvm = false;

	/**
	 * Final and set only from the constructor's allowSwitchMode argument, so it cannot change
	 * after construction.
	 */
	private final Boolean versionEnoughForEsxSdc;
	/**
	 * Defaults to false, which keeps allowSwitchSdc false until the setter is called.
	 */
	private boolean majorVersionAllowsEsxMode;
	private List<String> vmIps;
	private String esxVersion;

	public ClientObj(Long mdmId, Long id, String name, String ip, String mdmConnectionState, Boolean allowSwitchMode) {
		_serverGuid = mdmId;
		_id = id;
		this.name = name;
		this.ip = ip;
		this.mdmConnectionState = mdmConnectionState;

		this.versionEnoughForEsxSdc = allowSwitchMode;
	}

	public String getType() {
		return CLIENT_TYPE;
	}

	@Override
	public String toString() {
		return "ClientObj [name=" + name + ", ip=" + ip + ", esxName=" + esxName + ", svmName=" + svmName + "]";
	}

    /**
     * Keys are compared with exact, case-sensitive equals called on propertyName, so the key must
     * not be null; unknown keys fall through to null.
     */
    public Object getProperty(String propertyName) {
		if (propertyName.equals(CLIENT_PROPERTY_NAME))
			return getName();
		if (propertyName.equals(CLIENT_PROPERTY_IP))
			return getIp();
        if (propertyName.equals(CLIENT_PROPERTY_ESX_NAME))
            return getEsxName();
        if (propertyName.equals(CLIENT_PROPERTY_SVM_NAME))
            return getSvmName();
        if (propertyName.equals(CLIENT_PROPERTY_MDM_CONNECTION_STATE))
			return getMdmConnectionState();
        if (propertyName.equals(CLIENT_PROPERTY_VC_NAME))
            return getVcName();
        // Both hasSvm and onEsx come from svmName, not from the hasSvm field, so for any client
        // they are always opposite values.
        if (propertyName.equals(CLIENT_PROPERTY_HAS_SVM))
            return getSvmName() != null;
        if (propertyName.equals(CLIENT_PROPERTY_ON_ESX))
            return getSvmName() == null;
        // All three conditions must hold: for example, a constructor flag of true and hasSvm true
        // with the major-version flag false gives false.
        if (propertyName.equals(CLIENT_PROPERTY_ALLOW_SWITCH_MODE))
            return (versionEnoughForEsxSdc && getHasSvm() && majorVersionAllowsEsxMode);

		return null;
	}

	public String getName() {
		return (name == null || name.isEmpty()) ? ip : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getEsxName() {
		return esxName;
	}

	public void setEsxName(String esxName) {
		this.esxName = esxName;
	}

	public String getSvmName() {
		return svmName;
	}

	public void setSvmName(String svmName) {
		this.svmName = svmName;
	}

	public String getMdmConnectionState() {
		return mdmConnectionState;
	}

	public void setMdmConnectionState(String mdmConnectionState) {
		this.mdmConnectionState = mdmConnectionState;
	}

	public void setVcName(String vcName) {
		this.vcName = vcName;
	}

	public String getVcName() {
		return vcName;
	}

	public Boolean getHasSvm() {
		return hasSvm;
	}

	public void setHasSvm(Boolean hasSvm) {
		this.hasSvm = hasSvm;
	}

    public Boolean getVersionEnoughForEsxSdc() {
        return versionEnoughForEsxSdc;
    }

    public void setMajorVersionAllowsEsxMode(boolean majorVersionAllowsEsxMode) {
        this.majorVersionAllowsEsxMode = majorVersionAllowsEsxMode;
    }

    public boolean isMajorVersionAllowsEsxMode() {
        return majorVersionAllowsEsxMode;
    }

    /**
     * ESX mode requires the hasSvm flag to be false and an ESX host name to be known; if esxName
     * is null the result is false whatever hasSvm is.
     */
    public boolean isEsxMode() {
        return !hasSvm && esxName != null;
	}

	public void setVmIps(List<String> vmIps) {
		this.vmIps = vmIps;
	}

	public List<String> getVmIps() {
		return vmIps;
	}

    public String getEsxVersion() {
        return esxVersion;
    }

    public void setEsxVersion(String esxVersion) {
        this.esxVersion = esxVersion;
    }
}
