/*
 * Declares the plugin's local persistence operations as one interface, with no implementation. The
 * MdmCluster methods take the same arguments as MdmClustersStore's public methods (a cluster, an
 * override flag, a Long id, a username and plaintext password), so each returns or updates one
 * id-keyed cluster. Task lookups mostly take a VmDeploymentTask and return the matching task or
 * tasks for that VM or host. Most methods throw PluginServiceException. Flag getters, log writers
 * and a few lookups declare no checked exception.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.DevicesConfig;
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

import java.util.List;

/**
 * Operations over the plugin's locally persisted state: registered MDM clusters, deployment and
 * switch-SDC configurations and their tasks, the deployment, rollback and network-creation logs,
 * SVM credentials, devices awaiting removal, and general settings.
 */
public interface PersistenceService {

    /**
     * Returns a list with no id keys, so a single cluster is fetched by id through
     * getMdmClusterEntryFromFile.
     */
    List<MdmCluster> getAllMdmClustersFromFile() throws PluginServiceException;

    /**
     * MdmClustersStore.addMdmClusterEntry takes the same pair. There, override decides whether a
     * registered cluster sharing a management IP is deleted or the add is silently skipped.
     */
    void addMdmClusterEntryToFile(MdmCluster mdmCluster, boolean override) throws PluginServiceException;

    void removeMdmClusterEntry(Long mdmClusterId) throws PluginServiceException;

    MdmCluster getMdmClusterEntryFromFile(Long id) throws PluginServiceException;

    void storeDeploymentConfig(DeploymentConfig deploymentConfig) throws PluginServiceException;

    /**
     * Declares no checked exception, so a failed check can only show in the returned boolean.
     */
    boolean isDeploymentProcessExists();

    boolean isRollbackProcessExists();

    /**
     * Two overloads accept either free text or a DeployTask. Neither declares a checked exception,
     * so a failed write cannot reach the caller as PluginServiceException.
     */
    void writeToRollbackLogStore(String message);

    void writeToRollbackLogStore(DeployTask deployTask);

    List<VmDeploymentTask> getClusterDeploymentTasks() throws PluginServiceException;

    DeploymentConfig getDeploymentConfig() throws PluginServiceException;

    SwitchSdcDeploymentConfig getSwitchSdcModeConfig() throws PluginServiceException;

    /**
     * Takes the cluster id on its own, so the deployment configuration can receive it after the
     * config is stored.
     */
    void addClusterIdToDeploymentCfg(Long clusterId) throws PluginServiceException;

    CreateVmdkTask getCreateVmdkTaskForDs(CreateDSTask task) throws PluginServiceException;

    List<AddSdsDeviceTask> getAddSdsDeviceTasksForHost(VmDeploymentTask vmDeploymentTask) throws PluginServiceException;

    List<InstallPackageTask> getClusterInstallTasks() throws PluginServiceException;

    List<InstallPackageTask> getCallHomeInstallTasks() throws PluginServiceException;

    InstallPackageTask getSdsInstallTask(VmDeploymentTask vmDeploymentTask) throws PluginServiceException;

    InstallPackageTask getSdcInstallTask(VmDeploymentTask vmDeploymentTask) throws PluginServiceException;

    InstallPackageTask getIMInstallTask(VmDeploymentTask vmDeploymentTask) throws PluginServiceException;

    InstallPackageTask getLIAInstallTask(VmDeploymentTask vmDeploymentTask) throws PluginServiceException;

    InstallPackageTask getIScsiInstallTask(VmDeploymentTask vmDeploymentTask) throws PluginServiceException;

    HotAddMemoryTask getHotAddMemoryTask(VmDeploymentTask vmDeploymentTask) throws PluginServiceException;

    void removeExistingDeploymentCfg() throws PluginServiceException;

    String getDeploymentLog() throws PluginServiceException;

    String getRollbackLog() throws PluginServiceException;

    /**
     * Takes the whole list of VM deployment tasks in one call.
     */
    void updateVmIdsInTasks(List<VmDeploymentTask> vmDeployTasks) throws PluginServiceException;

    List<DeployTask> getCreateSvmDeviceInitTaskForDeployment(VmDeploymentTask vmDeploymentTask) throws PluginServiceException;

    /**
     * These flag getters declare no exception, unlike their setters below, which throw
     * PluginServiceException.
     */
    boolean isAllowSvmAndOlderVersions();

    boolean isAllowSingleMdmCreation();

    ServerConfig getServerConfig();

    /**
     * Sets only the single-MDM flag. setGeneralSettings sets it together with the other flags.
     */
    void setisAllowSingleMdmCreation(boolean isAllowSingleMdmCreation) throws PluginServiceException;

    /**
     * The tasks of one host; showSucceededTasks keeps the tasks that already succeeded.
     */
    List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname,  boolean showSucceededTasks) throws PluginServiceException;

    /**
     * Returns the devices recorded by setWaitingForDeviceRemoval, which declares no checked
     * exception.
     */
    List<DevicesConfig.DevForRemoval> getDevsForRemoval();

    boolean isAllowVmdkCreation();

    void setIsAllowVmdkCreation(boolean allowVmdkCreation) throws PluginServiceException;

    /**
     * Sets the VMDK, RDM and single-MDM flags and the parallelism limit in one call.
     * parallelismLimit is an Integer, so null is accepted at the type level.
     */
    void setGeneralSettings(boolean allowVmdk, boolean allowRdmOnNonParallelCtrls,
                            boolean allowSingleMdm, Integer parallelismLimit) throws PluginServiceException;

    void addOrUpdateCredsForSvm(SvmCredentials svmCredentials) throws PluginServiceException;

    /**
     * Credentials can be looked up by a list of SVM IPs or by a single IP.
     */
    SvmCredentials getCredsForSvm(List<String> svmIps) throws PluginServiceException;

    SvmCredentials getCredsForSvm(String ip) throws PluginServiceException;

    /**
     * An entry is described by the MDM id, disk object id, SDS id and device id. userName and
     * deleteDevice are stored with it.
     */
    void setWaitingForDeviceRemoval(String userName, Long mdmId, String diskObjectId, Long sdsId,
                                    Long devId, boolean deleteDevice) throws PluginServiceException;

    /**
     * Takes the same four identifying values as setWaitingForDeviceRemoval, without userName or
     * deleteDevice.
     */
    void stopWaitingForDeviceRemoval(Long mdmId, String diskObjectId, Long sdsId, Long devId)
            throws PluginServiceException;

    /**
     * Takes a whole list of credentials in one call, whereas addOrUpdateCredsForSvm handles a
     * single entry.
     */
    void storeSvmCredentialsList(List<SvmCredentials> svmCredentialsList)
            throws PluginServiceException;

    ChangeCredentialsTask getChangeCredentialsTask(VmDeploymentTask vmDeploymentTask)
            throws PluginServiceException;

    /**
     * Like adding and removing a cluster entry, these three updates throw when the store cannot
     * be read or written.
     */
    void updateMdmClusterEntry(MdmCluster mdmCluster) throws PluginServiceException;

    /**
     * The password is passed in plaintext. The matching MdmClustersStore method encrypts it with
     * fresh encryption data before writing.
     */
    void updateMdmClusterEntryCreads(Long systemId, String username, String password)
            throws PluginServiceException;

    /**
     * Clears only the IM IP of one cluster and leaves its other fields untouched.
     */
    void removeImIpFromClusterEntry(Long systemId) throws PluginServiceException;

    /**
     * Takes AddDeviceTask objects so that their display names and paths can be updated together.
     */
    void updateDeviceDisplayNameAndPathInTasks(List<AddDeviceTask> devTasks)
            throws PluginServiceException;

    void writeToNetworkCreationLogStore(String message);

    /**
     * Unlike writeToNetworkCreationLogStore, reading the log declares PluginServiceException.
     */
    String getNetworkCreationLog() throws PluginServiceException;

    void updateTaskStatus(DeployTask task) throws PluginServiceException;

    /**
     * Batch form of updateTaskStatus; accepts a list of any DeployTask subtype.
     */
    void updateTasksStatus(List<? extends DeployTask> tasks) throws PluginServiceException;

    void updateVmdkSize(CreateVmdkTask task) throws PluginServiceException;

    /**
     * Overload without the showSucceededTasks flag.
     */
    List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname) throws PluginServiceException;

    IscsiMapTask getIscsiMapTaskForEsx(VmDeploymentTask vmDeploymentTask) throws PluginServiceException;

    /**
     * Maps a cluster name to its Long id and declares no checked exception.
     */
    Long getMdmClusterIdFromName(String clusterName);

    void removeNetworkCreationLogStore();

    DevicesConfig getDevicesConfig();

    /**
     * isImRegistered, getRegisteredIm and registerIm are all keyed by the same Long id; registerIm
     * records the IP that getRegisteredIm returns.
     */
    boolean isImRegistered(Long id) throws PluginServiceException;

    String getRegisteredIm(Long id) throws PluginServiceException;

    void registerIm(Long id, String ip) throws PluginServiceException;

    void storeSwitchSdcModeConfig(SwitchSdcDeploymentConfig dCfg) throws PluginServiceException;

    void updateSwitchSdcTaskState(SwitchSdcModeTask switchSdcModeTask) throws PluginServiceException;

    /**
     * Returns a primitive int, while setGeneralSettings accepts the limit as a nullable Integer.
     */
    int getParallelismLimit();

    /**
     * Looks the password up by a single SVM IP and returns it as a plaintext String.
     */
    String getDecryptedSvmPassword(String svmIp);

    void clearSwitchSdcModeProcess() throws PluginServiceException;

    /**
     * Declares no checked exception, unlike removeExistingDeploymentCfg.
     */
    void clearDeploymentCache();
}
