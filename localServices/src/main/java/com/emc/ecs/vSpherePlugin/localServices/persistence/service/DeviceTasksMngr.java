/*
 * Declares the operations a device task manager offers over deployment tasks: updating the status
 * of one DeployTask or a list of them, and returning the CreateDSTask, CreateVmdkTask,
 * CreateRdmTask, AddExistingVmdkTask, AddSdsDeviceTask and AddDeviceTask objects tied to a
 * deployment task id or a VmDeploymentTask. Every method can fail with PluginServiceException. No
 * behaviour is defined here; implementations supply it.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;

import java.util.List;

public interface DeviceTasksMngr {
    void updateTaskStatus(DeployTask task) throws PluginServiceException;

    /**
     * Accepts a list of any DeployTask subtype, so a typed list such as List<CreateVmdkTask> can
     * be passed as it is.
     */
    void updateTasksStatus(List<? extends DeployTask> tasks) throws PluginServiceException;

    CreateVmdkTask getCreateVmdkTaskForDs(CreateDSTask dsTask) throws PluginServiceException;

    List<DeployTask> getCreateSvmDeviceInitTaskForDeployment(VmDeploymentTask depTask) throws PluginServiceException;

    List<AddSdsDeviceTask> getAddSdsDeviceTasksForHost(VmDeploymentTask depTask) throws PluginServiceException;

    void updateDeviceDisplayNameAndPathInTasks(List<AddDeviceTask> addDevTasksForRemoval) throws PluginServiceException;

    List<AddExistingVmdkTask> getAddExistingVmdkTasks(final String deploymentTaskId) throws PluginServiceException;

    /**
     * Overload of the one-argument form with an extra allStatuses flag; the implementation decides
     * what the one-argument form uses instead.
     */
    List<AddExistingVmdkTask> getAddExistingVmdkTasks(final String deploymentTaskId, boolean allStatuses) throws PluginServiceException;

    List<CreateDSTask> getCreateDsTasks(String depTaskId) throws PluginServiceException;

    List<CreateRdmTask> getCreateRdmTasks(String depTaskId) throws PluginServiceException;

    List<CreateVmdkTask> getCreateVmdkTasks(String depTaskId) throws PluginServiceException;

    /**
     * The skipStoreOperation overloads of these three lookups and of getAllAddDeviceTasks take the
     * same id or VmDeploymentTask plus a flag whose effect each implementation defines.
     */
    List<CreateDSTask> getCreateDsTasks(String depTaskId, boolean skipStoreOperation) throws PluginServiceException;

    List<CreateRdmTask> getCreateRdmTasks(String depTaskId, boolean skipStoreOperation) throws PluginServiceException;

    List<CreateVmdkTask> getCreateVmdkTasks(String depTaskId, boolean skipStoreOperation) throws PluginServiceException;

    List<AddDeviceTask> getAllAddDeviceTasks(VmDeploymentTask vmTask) throws PluginServiceException;

    List<AddDeviceTask> getAllAddDeviceTasks(VmDeploymentTask vmTask, boolean skipStoreOperation) throws PluginServiceException;
}
