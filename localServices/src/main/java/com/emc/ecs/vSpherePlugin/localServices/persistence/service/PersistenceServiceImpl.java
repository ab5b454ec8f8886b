/*
 * Implements PersistenceService as a facade over eight singleton stores: the MDM cluster registry,
 * the deployment config, the SDC switch-mode config, the deployment log, the rollback log, the
 * server config, the devices config and the network creation log. Each store is reached through a
 * private getter that calls the store's getInstance() on first use and caches the result in a
 * field. Most public methods pass straight through to one store. The logic of this class is in a
 * few places: cluster lookups that copy entries or raise UNREGISTERED_CLUSTER, the ordered removal
 * of deployment files, server-config reads that turn a PluginServiceException into false or null,
 * and setters that write back only when a value changed.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.DevicesConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SvmCredentials;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcDeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcModeTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.ChangeCredentialsTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.HotAddMemoryTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.IscsiMapTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PersistenceServiceImpl implements PersistenceService
{
    /**
     * Every store reference starts as null and is filled by its getter below, so members should
     * read stores through the getters; reading a field directly before its getter has run sees
     * null.
     */
    private MdmClustersStore _mdmClusterStore;
    private DeploymentCfgStore _deploymentCfgStore;
    private SdcSwitchModeStore _sdcSwitchModeDeploymentStore; 

    private DeploymentLogStore deploymentLogStore;

    private RollbackLogStore rollbackLogStore;

    private ServerConfigStore serverConfigStore;
    private DevConfigStore devicesConfigStore;
    private NetworkCreationLogStore networkCreationLogStore;

    /**
     * Lazy getter: the first call stores MdmClustersStore.getInstance() in the field, and later
     * calls return that cached reference without calling getInstance() again.
     */
    private MdmClustersStore getMdmClusterStore()
    {
        if (_mdmClusterStore == null)
        {
            _mdmClusterStore = MdmClustersStore.getInstance();
        }
        return _mdmClusterStore;
    }

    /**
     * Same lazy caching as getMdmClusterStore; each of the following getters repeats the pattern
     * for its own store and field.
     */
    private DeploymentCfgStore getDeploymentCfgStore()
    {
        if (_deploymentCfgStore == null)
        {
            _deploymentCfgStore = DeploymentCfgStore.getInstance();
        }
        return _deploymentCfgStore;
    }
    
    private SdcSwitchModeStore getSdcSwitchModeDeploymentStore() {
		if (_sdcSwitchModeDeploymentStore == null) {
			_sdcSwitchModeDeploymentStore = SdcSwitchModeStore.getInstance();
		}
		return _sdcSwitchModeDeploymentStore;
	}

    private DeploymentLogStore getDeploymentLogStore()
    {
        if (deploymentLogStore == null)
        {
            deploymentLogStore = DeploymentLogStore.getInstance();
        }
        return deploymentLogStore;
    }

    private RollbackLogStore getRollbackLogStore()
    {
        if (rollbackLogStore == null)
        {
            rollbackLogStore = RollbackLogStore.getInstance();
        }
        return rollbackLogStore;
    }


    private ServerConfigStore getServerConfigStore()
    {
        if (serverConfigStore == null)
        {
            serverConfigStore = ServerConfigStore.getInstance();
        }
        return serverConfigStore;
    }

    private DevConfigStore getDevicesConfigStore()
    {
        if (devicesConfigStore == null)
        {
            devicesConfigStore = DevConfigStore.getInstance();
        }
        return devicesConfigStore;
    }

    private NetworkCreationLogStore getNetworkCreationLogStore()
    {
        if (networkCreationLogStore == null)
        {
            networkCreationLogStore = NetworkCreationLogStore.getInstance();
        }
        return networkCreationLogStore;
    }

    @Override
    public List<MdmCluster> getAllMdmClustersFromFile()
            throws PluginServiceException
    {

        // Each value is added through MdmCluster.clone(), so the list holds the clones rather than
        // the map's own entry objects. A null map from the store gives an empty list, never null.
        List<MdmCluster> retList = new ArrayList<MdmCluster>();
        Map<Long, MdmCluster> map = this.getMdmClusterStore().getAllEntries();
        if (map != null)
        {
            for (MdmCluster cluster : map.values())
            {
                retList.add(cluster.clone());
            }
        }
        return retList;
    }

    @Override
    public void addMdmClusterEntryToFile(MdmCluster mdmCluster, boolean override) throws PluginServiceException
    {
        this.getMdmClusterStore().addMdmClusterEntry(mdmCluster, override);
    }

    @Override
    public void updateMdmClusterEntry(MdmCluster mdmCluster) throws PluginServiceException
    {
        // Delegates to the store's IP update. registerIm reaches the same store call through
        // updateMdmClusterIm after it sets the IM IP.
        this.getMdmClusterStore().updateMdmClusterEntryIps(mdmCluster);
    }

    @Override
    public void updateMdmClusterEntryCreads(Long systemId, String username, String decryptedPassword)
            throws PluginServiceException
    {
        this.getMdmClusterStore().updateMdmClusterEntryCreds(systemId, username, decryptedPassword);
    }

    @Override
    public void removeImIpFromClusterEntry(Long systemId) throws PluginServiceException {
        this.getMdmClusterStore().removeImIpFromEntry(systemId);
    }

    @Override
    public MdmCluster getMdmClusterEntryFromFile(Long id)
            throws PluginServiceException
    {
        // Unlike getAllMdmClustersFromFile, this returns the map value itself, not a clone. A null
        // map and an absent id end the same way, with UNREGISTERED_CLUSTER, so a non-null result
        // is guaranteed to callers such as isImRegistered and registerIm.
        MdmCluster retVal = null;
        Map<Long, MdmCluster> map = this.getMdmClusterStore().getAllEntries();
        if (map != null)
        {
            retVal = map.get(id);
        }
        if (retVal == null)
        {
            throw new PluginServiceException(ErrorCode.UNREGISTERED_CLUSTER);
        }
        return retVal;
    }

    @Override
    public Long getMdmClusterIdFromName(String name)
    {
        // Linear scan over all entries in which the first cluster whose name equals the argument
        // wins. The name must be non-null, because equals is called on it. A store read error is
        // printed and then treated like no match, so null means either "not found" or "could not
        // read".
        try
        {
            Map<Long, MdmCluster> map = getMdmClusterStore().getAllEntries();
            for (MdmCluster cluster : map.values())
            {
                if (name.equals(cluster.getName()))
                {
                    return cluster.getId();
                }
            }
        }
        catch (PluginServiceException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void storeDeploymentConfig(DeploymentConfig config) throws PluginServiceException
    {
        // Storing goes through the store's locking write; this class adds no locking of its own.
        getDeploymentCfgStore().lockAndStoreTasks(config);
    }
    
    @Override
	public void storeSwitchSdcModeConfig(SwitchSdcDeploymentConfig switchSdcDeploymentConfig)
			throws PluginServiceException {
		// The switch-mode config is written by the switch-mode store's own storeServerConfig, not
		// by ServerConfigStore.
		this.getSdcSwitchModeDeploymentStore().storeServerConfig(switchSdcDeploymentConfig);

	}

	@Override
	public void updateSwitchSdcTaskState(SwitchSdcModeTask switchSdcModeTask) throws PluginServiceException {
		this.getSdcSwitchModeDeploymentStore().updateSwitchSdcTaskState(switchSdcModeTask);
	}

	@Override
	public void clearSwitchSdcModeProcess() throws PluginServiceException {
		this.getSdcSwitchModeDeploymentStore().clearSwitchSdcModeProcess();
		
	}

    @Override
    public boolean isDeploymentProcessExists() {
        return getDeploymentCfgStore().isDeploymentCfgExists();
    }

    @Override
    public boolean isRollbackProcessExists() {
        return getRollbackLogStore().isRollbackLogExists();
    }

    /**
     * This getter and the task getters below are pass-throughs. The matching of a task to its
     * host, datastore or install package happens inside DeploymentCfgStore.
     */
    @Override
    public List<VmDeploymentTask> getClusterDeploymentTasks() throws PluginServiceException {
        return getDeploymentCfgStore().getClusterDeploymentTasks();
    }

    @Override
    public DeploymentConfig getDeploymentConfig() throws PluginServiceException {
        return getDeploymentCfgStore().getDeploymentCfg();
    }

	@Override
	public SwitchSdcDeploymentConfig getSwitchSdcModeConfig() throws PluginServiceException {
		return getSdcSwitchModeDeploymentStore().getDeploymentCfg();
	}

    @Override
    public void addClusterIdToDeploymentCfg(Long clusterId) throws PluginServiceException {
        getDeploymentCfgStore().addClusterIdToDeploymentCfg(clusterId);
    }

    @Override
    public CreateVmdkTask getCreateVmdkTaskForDs(CreateDSTask task) throws PluginServiceException {
        return getDeploymentCfgStore().getCreateVmdkTaskForDs(task);
    }

    @Override
    public List<AddSdsDeviceTask> getAddSdsDeviceTasksForHost(
            VmDeploymentTask sdsDeploymentTask) throws PluginServiceException {
        return getDeploymentCfgStore().getAddSdsDeviceTasksForHost(sdsDeploymentTask);
    }

    @Override
    public List<InstallPackageTask> getClusterInstallTasks() throws PluginServiceException {
        return getDeploymentCfgStore().getClusterInstallTasks();
    }

    @Override
    public List<InstallPackageTask> getCallHomeInstallTasks() throws PluginServiceException {
        return getDeploymentCfgStore().getCallHomeInstallTasks();
    }

    @Override
    public InstallPackageTask getSdsInstallTask(VmDeploymentTask sdsDeploymentTask) throws PluginServiceException {
        return getDeploymentCfgStore().getSdsInstallTask(sdsDeploymentTask);
    }

    @Override
    public InstallPackageTask getSdcInstallTask(VmDeploymentTask sdcDeploymentTask) throws PluginServiceException {
        return getDeploymentCfgStore().getSdcInstallTask(sdcDeploymentTask);
    }

    @Override
    public InstallPackageTask getIMInstallTask(VmDeploymentTask imDeploymentTask) throws PluginServiceException {
        return getDeploymentCfgStore().getImInstallTask(imDeploymentTask);
    }

    @Override
    public InstallPackageTask getLIAInstallTask(VmDeploymentTask vmDeploymentTask) throws PluginServiceException
    {
        return getDeploymentCfgStore().getLIAInstallTask(vmDeploymentTask);
    }

    @Override
    public InstallPackageTask getIScsiInstallTask(VmDeploymentTask sdcDeploymentTask) throws PluginServiceException {
        return getDeploymentCfgStore().getIScsiInstallTask(sdcDeploymentTask);
    }

    @Override
    public HotAddMemoryTask getHotAddMemoryTask(VmDeploymentTask deploymentTask) throws PluginServiceException {
        return getDeploymentCfgStore().getHotAddMemoryTask(deploymentTask);

    }

    @Override
    public void removeExistingDeploymentCfg() throws PluginServiceException {
        // Deletion runs in a fixed order. The deployment config and the deployment log are always
        // deleted, and each must succeed. The first failure throws CANNOT_DELETE_FILE and stops,
        // leaving the later stores in place. For example, if the log deletion fails, the config is
        // already gone while any rollback or network log still exists.
        if (!getDeploymentCfgStore().deleteStore())
        {
            throw new PluginServiceException(ErrorCode.CANNOT_DELETE_FILE);
        }
        if (!getDeploymentLogStore().deleteStore())
        {
            throw new PluginServiceException(ErrorCode.CANNOT_DELETE_FILE);
        }
        // The rollback log is only deleted when isRollbackProcessExists reports it present. A
        // deployment that never rolled back therefore does not depend on deleting an absent log.
        if (isRollbackProcessExists())
        {
            if (!getRollbackLogStore().deleteStore())
            {
                throw new PluginServiceException(ErrorCode.CANNOT_DELETE_FILE);
            }
        }
        // Same guard for the network creation log, which exists only when a network creation wrote
        // to it.
        if (getNetworkCreationLogStore().isNetworkCreationLogExists())
        {
            if (!getNetworkCreationLogStore().deleteStore()) {
                throw new PluginServiceException(ErrorCode.CANNOT_DELETE_FILE);

            }
        }
    }

    @Override
    public String getDeploymentLog() throws PluginServiceException {
        return getDeploymentLogStore().readLog();
    }

    @Override
    public String getRollbackLog() throws PluginServiceException {
        return getRollbackLogStore().readLog();
    }

    /**
     * Declares no checked exception, so writing a rollback line cannot abort the caller with a
     * PluginServiceException.
     */
    @Override
    public void writeToRollbackLogStore(String msg) {
        getRollbackLogStore().writeToLog(msg);
    }

    @Override
    public void updateVmIdsInTasks(List<VmDeploymentTask> tasks) throws PluginServiceException {
        getDeploymentCfgStore().updateVmIdInTasks(tasks);
    }

    @Override
    public List<DeployTask> getCreateSvmDeviceInitTaskForDeployment(
            VmDeploymentTask task) throws PluginServiceException
    {
        return getDeploymentCfgStore().getCreateSvmDeviceInitTaskForDeployment(task);
    }

    @Override
    public IscsiMapTask getIscsiMapTaskForEsx(VmDeploymentTask task) throws PluginServiceException {
        return getDeploymentCfgStore().getIscsiMapTaskForEsx(task);
    }

    @Override
    public void updateDeviceDisplayNameAndPathInTasks(
            List<AddDeviceTask> tasks) throws PluginServiceException {
        getDeploymentCfgStore().updateDevicePathAndDispNameInAddSdsDeviceTasks(tasks);
    }

    /**
     * A server-config read failure is reported as false. Callers therefore cannot tell a disabled
     * flag from an unreadable config. The two checks that follow use the same fallback.
     */
    @Override
    public boolean isAllowSvmAndOlderVersions()
    {
        try
        {
            ServerConfig cfg = getServerConfigStore().getServerConfig();
            return cfg.isAllowSvmAndOlderVersions();
        } catch (PluginServiceException e)
        {
            return false;
        }
    }

    @Override
    public boolean isAllowSingleMdmCreation()
    {
        try
        {
            ServerConfig cfg = getServerConfigStore().getServerConfig();
            return cfg.isAllowSingleMdmCreation();
        }
        catch (PluginServiceException e)
        {
            return false;
        }
    }

    @Override
    public boolean isAllowVmdkCreation()
    {
        try
        {
            ServerConfig cfg = getServerConfigStore().getServerConfig();
            return cfg.isAllowVmdkCreation();
        }
        catch (PluginServiceException e)
        {
            return false;
        }
    }

    @Override
    public ServerConfig getServerConfig()
    {
        // Returns null instead of throwing when the config cannot be read. getParallelismLimit and
        // getDecryptedSvmPassword test for that null to choose their fallbacks.
        try
        {
            return getServerConfigStore().getServerConfig();
        }
        catch (PluginServiceException e)
        {
            return null;
        }
    }

    @Override
    public DevicesConfig getDevicesConfig()
    {
        // Same null-on-failure contract as getServerConfig; getDevsForRemoval relies on it.
        try
        {
            return getDevicesConfigStore().getDevicesConfig();
        }
        catch (PluginServiceException e)
        {
            return null;
        }

    }

    @Override
    public void setisAllowSingleMdmCreation(boolean allow) throws PluginServiceException
    {
        // Unlike the flag getters, this setter lets a read failure propagate. It writes the config
        // back only when the stored flag differs from the requested one, so an unchanged value
        // causes no store write.
        ServerConfig cfg = getServerConfigStore().getServerConfig();
        if (cfg.isAllowSingleMdmCreation() != allow)
        {
            cfg.setAllowSingleMdmCreation(allow);
            getServerConfigStore().storeServerConfig(cfg);
        }
    }

    @Override
    public void setIsAllowVmdkCreation(boolean allow) throws PluginServiceException
    {
        // Same read, compare and write-only-on-change flow as setisAllowSingleMdmCreation, applied
        // to the VMDK flag.
        ServerConfig cfg = getServerConfigStore().getServerConfig();
        if (cfg.isAllowVmdkCreation() != allow)
        {
            cfg.setAllowVmdkCreation(allow);
            getServerConfigStore().storeServerConfig(cfg);
        }
    }

    @Override
    public void setGeneralSettings(boolean allowVmdk, boolean allowRdmOnNonParallelCtrls, boolean allowSingleMdm,
            Integer parallelismLimit) throws PluginServiceException
    {
        ServerConfig cfg = getServerConfigStore().getServerConfig();
        // If any one of the four settings differs, all four are assigned and the config is stored
        // once. Objects.equals allows a null limit. For example, stored 100 and requested null
        // count as different, so null is stored, and getParallelismLimit then falls back to 100.
        if ((cfg.isAllowVmdkCreation() != allowVmdk)
                || (cfg.isAllowSingleMdmCreation() != allowSingleMdm)
                || (!Objects.equals(cfg.getParalellismLimit(), parallelismLimit))
                || (cfg.isAllowRdmOnNonParallelCtrls() != allowRdmOnNonParallelCtrls))
        {
            cfg.setAllowVmdkCreation(allowVmdk);
            cfg.setAllowSingleMdmCreation(allowSingleMdm);
            cfg.setParalellismLimit(parallelismLimit);
            cfg.setAllowRdmOnNonParallelCtrls(allowRdmOnNonParallelCtrls);
            getServerConfigStore().storeServerConfig(cfg);
        }
    }

    @Override
    public void addOrUpdateCredsForSvm(SvmCredentials creds) throws PluginServiceException
    {
        getServerConfigStore().addOrUpdateCredsForSvm(creds);
    }

    @Override
    public SvmCredentials getCredsForSvm(List<String> svmIps) throws PluginServiceException
    {
        return getServerConfigStore().getCredsForSvm(svmIps);
    }

    @Override
    public SvmCredentials getCredsForSvm(String svmIp) throws PluginServiceException
    {
        // The single-IP overload wraps the IP in a one-element list and reuses the list lookup, so
        // both overloads match credentials the same way.
        return getServerConfigStore().getCredsForSvm(Arrays.asList(svmIp));
    }

    @Override
    public void setWaitingForDeviceRemoval(String userName, Long mdmId, String diskObjectId, Long sdsId, Long devId,
            boolean deleteDevice) throws PluginServiceException
    {
        // Records a device as waiting for removal in the devices-config store.
        // stopWaitingForDeviceRemoval clears it using the same mdmId, diskObjectId, sdsId and
        // devId keys, without the user name or delete flag.
        getDevicesConfigStore().setWaitingForDeviceRemoval(userName, mdmId, diskObjectId, sdsId, devId, deleteDevice);

    }

    @Override
    public void stopWaitingForDeviceRemoval(Long mdmId, String diskObjectId, Long sdsId, Long devId) throws PluginServiceException {
        getDevicesConfigStore().stopWaitingForDeviceRemoval(mdmId, diskObjectId, sdsId, devId);
    }

    @Override
    public void storeSvmCredentialsList(List<SvmCredentials> credsList) throws PluginServiceException {
        getServerConfigStore().storeSvmCredentialsList(credsList);
    }


    @Override
    public ChangeCredentialsTask getChangeCredentialsTask(VmDeploymentTask task) throws PluginServiceException {
        return getDeploymentCfgStore().getChangeCredentialsTask(task);
    }

    @Override
    public void removeMdmClusterEntry(Long mdmId) throws PluginServiceException {
        getMdmClusterStore().removeMdmClusterEntry(mdmId);

    }

    @Override
    public void writeToNetworkCreationLogStore(String msg) {
        getNetworkCreationLogStore().writeToLog(msg);
    }

    @Override
    public String getNetworkCreationLog() throws PluginServiceException {
        return getNetworkCreationLogStore().readLog();
    }

    @Override
    public void updateTaskStatus(DeployTask task) throws PluginServiceException {
        getDeploymentCfgStore().updateDeploymentTaskStatus(task);
    }

    @Override
    public void updateTasksStatus(List<? extends DeployTask> tasks) throws PluginServiceException {
        // A null or empty list returns at once, so the store is not called for an update with
        // nothing to write.
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        getDeploymentCfgStore().updateDeploymentTasksStatus(tasks);
    }

    @Override
    public void updateVmdkSize(CreateVmdkTask createVmdkTask) throws PluginServiceException {
        getDeploymentCfgStore().updateVmdkSize(createVmdkTask);
    }

    @Override
    public List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname) throws PluginServiceException {
        return getAddExistingVmdkTasks(hostname, false);
    }

    @Override
    public List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname, boolean showSucceededTasks) throws PluginServiceException {
        // With a hostname, tasks are filtered by host, and succeeded tasks are included only when
        // showSucceededTasks is true. With a null hostname, the no-argument overload is used and
        // showSucceededTasks is not passed on. The single-argument overload calls this with false.
        if (hostname != null) {
            return getDeploymentCfgStore().getDeploymentCfg().getAddExistingVmdkTasks(hostname, showSucceededTasks);
        }
        else {
            return getDeploymentCfgStore().getDeploymentCfg().getAddExistingVmdkTasks();
        }
    }

    @Override
    public List<DevicesConfig.DevForRemoval> getDevsForRemoval() {
        // Yields null rather than an empty list when the devices config cannot be read, so callers
        // must check for null.
        DevicesConfig cfg = getDevicesConfig();
        return cfg == null ? null : cfg.getDevsForRemoval();
    }

    @Override
    public void removeNetworkCreationLogStore() {
        // Unlike removeExistingDeploymentCfg, this ignores the result of deleteStore, so a failed
        // deletion is not reported to the caller.
        if (getNetworkCreationLogStore().isNetworkCreationLogExists()) {
            getNetworkCreationLogStore().deleteStore();
        }
    }

	@Override
	public boolean isImRegistered(Long systemId) throws PluginServiceException {
		// An unknown system id throws UNREGISTERED_CLUSTER from the lookup rather than returning
		// false. Only a registered cluster with a null IM IP gives false.
		return this.getMdmClusterEntryFromFile(systemId).getImIp() != null;
	}

	@Override
	public String getRegisteredIm(Long systemId) throws PluginServiceException {
		return this.getMdmClusterEntryFromFile(systemId).getImIp();
	}

	@Override
	public void registerIm(Long systemId, String imIp) throws PluginServiceException {
		// The lookup throws for an unknown id before anything is changed. The IM IP is then set on
		// the returned entry and persisted through the store's IP update.
		MdmCluster mdmCluster = getMdmClusterEntryFromFile(systemId);
		mdmCluster.setImIp(imIp);
		updateMdmClusterIm(mdmCluster);
	}

	private void updateMdmClusterIm(MdmCluster mdmCluster) throws PluginServiceException {
		getMdmClusterStore().updateMdmClusterEntryIps(mdmCluster);
	}
	@Override
	public void writeToRollbackLogStore(DeployTask task) {
		// Logs the task's toString() text, so the rollback log shows whatever
		// DeployTask.toString() produces. The task must be non-null.
		getRollbackLogStore().writeToLog(task.toString());		
	}

    @Override
    public int getParallelismLimit() {
        // The default of 100 applies when the server config is unreadable (getServerConfig returns
        // null) or when its limit is null. Otherwise the stored value is unboxed and returned.
        int parallelismLimit = 100;
        ServerConfig serverConfig = getServerConfig();
        if (serverConfig != null) {
            if (serverConfig.getParalellismLimit() != null) {
                parallelismLimit = serverConfig.getParalellismLimit();
            }
        }
        return parallelismLimit;
    }

    /**
     * Returns the password of the first credentials entry whose IP equals vmIp, or null when no
     * entry matches or the server config cannot be read.
     */
    @Override
    public String getDecryptedSvmPassword(String vmIp)
    {
        ServerConfig cfg = getServerConfig();
        if (cfg == null)
        {
            return null;
        }
        // The stored IP is the receiver of equals, so a null vmIp matches no entry and the method
        // returns null. The loop returns on the first match in list order.
        List<SvmCredentials> credsList = cfg.getSvmCredentialsList();
        for (SvmCredentials creds : credsList)
        {
            if (creds.getSvmIp().equals(vmIp))
            {
                return creds.getDecryptedPassword();
            }
        }
        return null;
    }

    @Override
    public void clearDeploymentCache()
    {
        // Clears only the deployment-config store's cache. No other store held by this class is
        // touched.
        getDeploymentCfgStore().clearCache();
    }
}
