/*
 * Declares SSH operations on a list of ESX hosts that share one username and password. They
 * install, upgrade, configure and uninstall the SDC driver, remove its module parameters and read
 * its adapter name, and each of these may throw PluginServiceException. getVibsOnVirgo alone takes
 * no hosts or credentials.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;

import java.util.List;

public interface EsxSshService {
	public List<String> getVibsOnVirgo();

	public void uninstallSdcDriver(List<String> hosts, String username, String password)
			throws PluginServiceException;

	public void removeSdcModuleParams(List<String> hosts, String username, String password)
			throws PluginServiceException;

	/**
	 * supportUnsignedVib carries the same meaning as in installSdcDriver.
	 */
	public void upgradeSdcDriver(List<String> hosts, String username, String password, String selectedVibPath, boolean supportUnsignedVib)
			throws PluginServiceException;

	/**
	 * Besides the hosts, this takes the system id, the primary and secondary MDM data IP lists,
	 * and an MdmCmdService.
	 */
	public void configureSdcDriver(List<String> hosts, String username, String password, Long systemId,
			List<String> primaryMdmDataIps, List<String> secondaryMdmDataIps, MdmCmdService mdmCmdService)
			throws PluginServiceException;

	/**
	 * selectedVibPath names the VIB to install, and supportUnsignedVib is the flag that
	 * upgradeSdcDriver's comment refers to.
	 */
	public void installSdcDriver(List<String> hosts, String username, String password, String selectedVibPath, boolean supportUnsignedVib)
			throws PluginServiceException;

	public String getSdcAdapterName(List<String> hosts, String username, String password)
			throws PluginServiceException;
}
