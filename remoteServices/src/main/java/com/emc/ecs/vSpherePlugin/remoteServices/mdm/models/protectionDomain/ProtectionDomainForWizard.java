/*
 * Extends a protection domain with the storage pools, fault sets and RM cache bounds that a wizard
 * needs. The constructor copies every constructor-level value from an existing
 * ProtectionDomainObj. The extra fields start as null or 0.0 and are filled only through their
 * setters.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain;

import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.faultSet.FaultSetObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;

import java.util.List;

public class ProtectionDomainForWizard extends ProtectionDomainObj {

	private List<StoragePoolObj> sps;
	private List<FaultSetObj> fss;
	private double minRmCacheOnSds;
	private double maxRmCacheOnSds;

	/**
	 * Reads each value through the source's getters, so later setter calls on the source do not
	 * change this copy; the lists and cache bounds are not taken from the source.
	 */
	public ProtectionDomainForWizard(ProtectionDomainObj source) {
		super(source.getName(), source.getServerGuid(), source.getId(), source.getServersCount(),
				source.getDevicesCount(), source.getVolumesCount(), source.getSpsCount(), source.getFsCount(),
				source.getPdState(), source.getCapacityLimitInKb(), source.getSystemName());
	}

	public List<StoragePoolObj> getSps() {
		return sps;
	}

	/**
	 * Stores the given list reference as it is, so changes the caller makes to that list remain
	 * visible here.
	 */
	public void setSps(List<StoragePoolObj> sps) {
		this.sps = sps;
	}

	public List<FaultSetObj> getFss() {
		return fss;
	}

	public void setFss(List<FaultSetObj> fss) {
		this.fss = fss;
	}

	public double getMinRmCacheOnSds() {
		return minRmCacheOnSds;
	}

	public void setMinRmCacheOnSds(double minRmCacheOnSds) {
		this.minRmCacheOnSds = minRmCacheOnSds;
	}

	public double getMaxRmCacheOnSds() {
		return maxRmCacheOnSds;
	}

	public void setMaxRmCacheOnSds(double maxRmCacheOnSds) {
		this.maxRmCacheOnSds = maxRmCacheOnSds;
	}

	@Override
	public String toString() {
		// Appends the parent's text, which carries the domain name and its hexadecimal id, after
		// the wizard-specific fields.
		return "ProtectionDomainForWizard{" +
				"sps=" + sps +
				", fss=" + fss +
				", minRmCacheOnSds=" + minRmCacheOnSds +
				", maxRmCacheOnSds=" + maxRmCacheOnSds +
				"} " + super.toString();
	}
}
