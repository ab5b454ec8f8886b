/*
 * Holds one plan as a general-settings object plus a typed field per task kind. Tasks can be read
 * kind by kind, flattened by getAllTasks into one ordered list, or filtered by device kind and
 * host. The copy constructor makes an independent snapshot by deep-copying the settings and each
 * task through copy(), while getters and setters hand over the stored lists and tasks themselves.
 * Every method tolerates null lists and null single tasks, since setters may store them.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.ArrayList;
import java.util.List;

/**
 * A whole deployment plan: the general settings and every task, in lists for the kinds that can
 * repeat and single fields for the kinds done once per plan (null when the plan has none). Lists
 * start empty.
 */
public class DeploymentConfig {

    /**
     * Null until set; the copy constructor passes null through rather than creating empty
     * settings.
     */
    private GeneralConfig generalConfig;
    /**
     * Starting each list empty lets callers add tasks to a new plan without null checks. Setters
     * can still replace a list with null.
     */
    private List<VmDeploymentTask> vmDeploymentTasks = new ArrayList<VmDeploymentTask>();
    private List<ChangeCredentialsTask> changeCredentialsTasks = new ArrayList<ChangeCredentialsTask>();
    private List<InstallPackageTask> installPackageTasks = new ArrayList<InstallPackageTask>();
    private List<CreateFSTask> createFsTasks = new ArrayList<CreateFSTask>();
    private List<CreatePDTask> createPDTasks = new ArrayList<CreatePDTask>();
    private List<CreateSPTask> createSPTasks = new ArrayList<CreateSPTask>();
    private List<RemoveDefaultSPTask> removeDefaultSPTasks = new ArrayList<RemoveDefaultSPTask>();
    private List<CreateDSTask> createDSTasks = new ArrayList<CreateDSTask>();
    private List<CreateVmdkTask> createVmdkTasks = new ArrayList<CreateVmdkTask>();
    private List<CreateRdmTask> createRdmTasks = new ArrayList<CreateRdmTask>();
    private List<AddExistingVmdkTask> addExistingVmdkTasks = new ArrayList<AddExistingVmdkTask>();
    private List<AddSdsDeviceTask> addSdsDeviceTasks = new ArrayList<AddSdsDeviceTask>();
    private List<IscsiMapTask> iscsiMapTasks = new ArrayList<IscsiMapTask>();
    private List<InstallVibTask> installVibTasks = new ArrayList<InstallVibTask>();
    private List<HotAddMemoryTask> hotAddMemoryTasks = new ArrayList<HotAddMemoryTask>();
    /**
     * Each single-task field stays null when the plan has no such step; getAllTasks and the copy
     * constructor skip or keep that null.
     */
    private AddPrimaryMdmTask addPrimaryMdmTask;
    private AddSecondaryMdmTask addSecondaryMdmTask;
    private AddTBTask addTBTask;
    private SwitchToClusterModeTask switchToClusterModeTask;
    private SetSystemNameTask setSystemNameTask;
    private CallHomeConfigurationTask callHomeConfigTask;
    private SyslogConfigurationTask syslogConfigurationTask;

    public DeploymentConfig() {
    }

    /**
     * A deep copy: changing the copy, its general settings or any of its tasks leaves other as it
     * was.
     */
    public DeploymentConfig(DeploymentConfig other) {
        // GeneralConfig.copy gives the copy its own template-id list, so edits to the copy's
        // settings leave other's untouched.
        this.generalConfig = other.generalConfig == null ? null : other.generalConfig.copy();
        // Each list is rebuilt holding copies of its tasks, in the same order. A null list stays
        // null rather than becoming empty, so the copy keeps other's shape.
        this.vmDeploymentTasks = copyTasks(other.vmDeploymentTasks);
        this.changeCredentialsTasks = copyTasks(other.changeCredentialsTasks);
        this.installPackageTasks = copyTasks(other.installPackageTasks);
        this.createFsTasks = copyTasks(other.createFsTasks);
        this.createPDTasks = copyTasks(other.createPDTasks);
        this.createSPTasks = copyTasks(other.createSPTasks);
        this.removeDefaultSPTasks = copyTasks(other.removeDefaultSPTasks);
        this.createDSTasks = copyTasks(other.createDSTasks);
        this.createVmdkTasks = copyTasks(other.createVmdkTasks);
        this.createRdmTasks = copyTasks(other.createRdmTasks);
        this.addExistingVmdkTasks = copyTasks(other.addExistingVmdkTasks);
        this.addSdsDeviceTasks = copyTasks(other.addSdsDeviceTasks);
        this.iscsiMapTasks = copyTasks(other.iscsiMapTasks);
        this.installVibTasks = copyTasks(other.installVibTasks);
        this.hotAddMemoryTasks = copyTasks(other.hotAddMemoryTasks);
        // Single tasks go through the same null-keeping copy as list entries.
        this.addPrimaryMdmTask = copyTask(other.addPrimaryMdmTask);
        this.addSecondaryMdmTask = copyTask(other.addSecondaryMdmTask);
        this.addTBTask = copyTask(other.addTBTask);
        this.switchToClusterModeTask = copyTask(other.switchToClusterModeTask);
        this.setSystemNameTask = copyTask(other.setSystemNameTask);
        this.callHomeConfigTask = copyTask(other.callHomeConfigTask);
        this.syslogConfigurationTask = copyTask(other.syslogConfigurationTask);
    }

    @SuppressWarnings("unchecked")
    private static <T extends DeployTask> T copyTask(T task) {
        // The cast is unchecked because copy() returns DeployTask. It holds because Object.clone
        // keeps the runtime class, and the shown overrides return their own class.
        return task == null ? null : (T) task.copy();
    }

    private static <T extends DeployTask> List<T> copyTasks(List<T> tasks) {
        if (tasks == null) {
            return null;
        }
        // Sized to the source; any null entry stays null, since copyTask passes null through.
        final List<T> copies = new ArrayList<T>(tasks.size());
        for (T task : tasks) {
            copies.add(copyTask(task));
        }
        return copies;
    }

    public GeneralConfig getGeneralConfig() {
        return generalConfig;
    }

    public void setGeneralConfig(GeneralConfig generalConfig) {
        this.generalConfig = generalConfig;
    }

    public List<VmDeploymentTask> getVmDeploymentTasks() {
        return vmDeploymentTasks;
    }

    /**
     * The list is stored itself, not copied, so later changes by the caller show up in this plan
     * and the reverse. The same holds for every setter and getter here.
     */
    public void setVmDeploymentTasks(List<VmDeploymentTask> vmDeploymentTasks) {
        this.vmDeploymentTasks = vmDeploymentTasks;
    }

    public List<ChangeCredentialsTask> getChangeCredentialsTasks() {
        return changeCredentialsTasks;
    }

    public void setChangeCredentialsTasks(List<ChangeCredentialsTask> changeCredentialsTasks) {
        this.changeCredentialsTasks = changeCredentialsTasks;
    }

    public List<InstallPackageTask> getInstallPackageTasks() {
        return installPackageTasks;
    }

    public void setInstallPackageTasks(List<InstallPackageTask> installPackageTasks) {
        this.installPackageTasks = installPackageTasks;
    }

    public List<CreateFSTask> getCreateFsTasks() {
        return createFsTasks;
    }

    public void setCreateFsTasks(List<CreateFSTask> createFsTasks) {
        this.createFsTasks = createFsTasks;
    }

    public List<CreatePDTask> getCreatePDTasks() {
        return createPDTasks;
    }

    public void setCreatePDTasks(List<CreatePDTask> createPDTasks) {
        this.createPDTasks = createPDTasks;
    }

    public List<CreateSPTask> getCreateSPTasks() {
        return createSPTasks;
    }

    public void setCreateSPTasks(List<CreateSPTask> createSPTasks) {
        this.createSPTasks = createSPTasks;
    }

    public List<RemoveDefaultSPTask> getRemoveDefaultSPTasks() {
        return removeDefaultSPTasks;
    }

    public void setRemoveDefaultSPTasks(List<RemoveDefaultSPTask> removeDefaultSPTasks) {
        this.removeDefaultSPTasks = removeDefaultSPTasks;
    }

    public List<CreateDSTask> getCreateDSTasks() {
        return createDSTasks;
    }

    public void setCreateDSTasks(List<CreateDSTask> createDSTasks) {
        this.createDSTasks = createDSTasks;
    }

    public List<CreateVmdkTask> getCreateVmdkTasks() {
        return createVmdkTasks;
    }

    public void setCreateVmdkTasks(List<CreateVmdkTask> createVmdkTasks) {
        this.createVmdkTasks = createVmdkTasks;
    }

    public List<CreateRdmTask> getCreateRdmTasks() {
        return createRdmTasks;
    }

    public void setCreateRdmTasks(List<CreateRdmTask> createRdmTasks) {
        this.createRdmTasks = createRdmTasks;
    }

    public List<AddExistingVmdkTask> getAddExistingVmdkTasks() {
        return addExistingVmdkTasks;
    }

    public void setAddExistingVmdkTasks(List<AddExistingVmdkTask> addExistingVmdkTasks) {
        this.addExistingVmdkTasks = addExistingVmdkTasks;
    }

    public List<AddSdsDeviceTask> getAddSdsDeviceTasks() {
        return addSdsDeviceTasks;
    }

    public void setAddSdsDeviceTasks(List<AddSdsDeviceTask> addSdsDeviceTasks) {
        this.addSdsDeviceTasks = addSdsDeviceTasks;
    }

    public List<IscsiMapTask> getIscsiMapTasks() {
        return iscsiMapTasks;
    }

    public void setIscsiMapTasks(List<IscsiMapTask> iscsiMapTasks) {
        this.iscsiMapTasks = iscsiMapTasks;
    }

    public List<InstallVibTask> getInstallVibTasks() {
        return installVibTasks;
    }

    public void setInstallVibTasks(List<InstallVibTask> installVibTasks) {
        this.installVibTasks = installVibTasks;
    }

    public List<HotAddMemoryTask> getHotAddMemoryTasks() {
        return hotAddMemoryTasks;
    }

    public void setHotAddMemoryTasks(List<HotAddMemoryTask> hotAddMemoryTasks) {
        this.hotAddMemoryTasks = hotAddMemoryTasks;
    }

    public AddPrimaryMdmTask getAddPrimaryMdmTask() {
        return addPrimaryMdmTask;
    }

    public void setAddPrimaryMdmTask(AddPrimaryMdmTask addPrimaryMdmTask) {
        this.addPrimaryMdmTask = addPrimaryMdmTask;
    }

    public AddSecondaryMdmTask getAddSecondaryMdmTask() {
        return addSecondaryMdmTask;
    }

    public void setAddSecondaryMdmTask(AddSecondaryMdmTask addSecondaryMdmTask) {
        this.addSecondaryMdmTask = addSecondaryMdmTask;
    }

    public AddTBTask getAddTBTask() {
        return addTBTask;
    }

    public void setAddTBTask(AddTBTask addTBTask) {
        this.addTBTask = addTBTask;
    }

    public SwitchToClusterModeTask getSwitchToClusterModeTask() {
        return switchToClusterModeTask;
    }

    public void setSwitchToClusterModeTask(SwitchToClusterModeTask switchToClusterModeTask) {
        this.switchToClusterModeTask = switchToClusterModeTask;
    }

    public SetSystemNameTask getSetSystemNameTask() {
        return setSystemNameTask;
    }

    public void setSetSystemNameTask(SetSystemNameTask setSystemNameTask) {
        this.setSystemNameTask = setSystemNameTask;
    }

    public CallHomeConfigurationTask getCallHomeConfigTask() {
        return callHomeConfigTask;
    }

    public void setCallHomeConfigTask(CallHomeConfigurationTask callHomeConfigTask) {
        this.callHomeConfigTask = callHomeConfigTask;
    }

    public SyslogConfigurationTask getSyslogConfigurationTask() {
        return syslogConfigurationTask;
    }

    public void setSyslogConfigurationTask(SyslogConfigurationTask syslogConfigurationTask) {
        this.syslogConfigurationTask = syslogConfigurationTask;
    }

    /**
     * Every task of the plan (the objects themselves, not copies), in the order a deployment runs
     * them. Missing lists and single tasks are skipped.
     */
    public List<DeployTask> getAllTasks() {
        // The call order here is the order callers see. For example, VM deployment, credentials
        // and packages come first, then the MDM, tie-breaker and cluster-mode single steps, then
        // fault sets, domains and pools.
        final List<DeployTask> all = new ArrayList<DeployTask>();
        addAll(all, vmDeploymentTasks);
        addAll(all, changeCredentialsTasks);
        addAll(all, installPackageTasks);
        // Single steps sit between the lists; each is added only when set, so a plan without a
        // tie-breaker just has one fewer entry.
        addOne(all, addPrimaryMdmTask);
        addOne(all, addSecondaryMdmTask);
        addOne(all, addTBTask);
        addOne(all, switchToClusterModeTask);
        addAll(all, createFsTasks);
        addAll(all, createPDTasks);
        addAll(all, createSPTasks);
        // RemoveDefaultSPTasks come after CreateSPTasks, so in this list a domain's new pools
        // precede removal of its default pool.
        addAll(all, removeDefaultSPTasks);
        addAll(all, createDSTasks);
        addAll(all, createVmdkTasks);
        addAll(all, createRdmTasks);
        addAll(all, addExistingVmdkTasks);
        addAll(all, addSdsDeviceTasks);
        // System name, call home and syslog follow the device tasks; iSCSI mapping, VIB installs
        // and memory hot-add close the list.
        addOne(all, setSystemNameTask);
        addOne(all, callHomeConfigTask);
        addOne(all, syslogConfigurationTask);
        addAll(all, iscsiMapTasks);
        addAll(all, installVibTasks);
        addAll(all, hotAddMemoryTasks);
        return all;
    }

    /**
     * The tasks that give a storage VM a device: new VMDKs, RDMs and existing VMDKs (the objects
     * themselves). SDS device tasks are not among them.
     */
    public List<AddDeviceTask> getAllAddDeviceTasks() {
        final List<AddDeviceTask> all = new ArrayList<AddDeviceTask>();
        // New VMDKs come first, then RDMs, then existing VMDKs. The List<? super T> bound on
        // addAll requires each element type to be an AddDeviceTask.
        addAll(all, createVmdkTasks);
        addAll(all, createRdmTasks);
        addAll(all, addExistingVmdkTasks);
        return all;
    }

    /**
     * The existing-VMDK tasks of one ESX host; those already SUCCEEDED only when
     * showSucceededTasks is true.
     */
    public List<AddExistingVmdkTask> getAddExistingVmdkTasks(String hostname, boolean showSucceededTasks) {
        final List<AddExistingVmdkTask> tasks = new ArrayList<AddExistingVmdkTask>();
        // A null list gives an empty result, never null.
        if (addExistingVmdkTasks == null) {
            return tasks;
        }
        for (AddExistingVmdkTask task : addExistingVmdkTasks) {
            // hostname must not be null, or equals throws NullPointerException; a task with a null
            // hostname just never matches. With showSucceededTasks false, a SUCCEEDED task on the
            // host is left out and tasks in any other status are kept.
            if (hostname.equals(task.getHostname())
                    && (showSucceededTasks || task.getStatus() != TaskStatus.SUCCEEDED)) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * The wildcards let one helper fill a List<DeployTask> or a List<AddDeviceTask> from a list of
     * any subclass. A null source adds nothing, but null entries inside a list are added as they
     * are.
     */
    private static <T> void addAll(List<? super T> all, List<? extends T> tasks) {
        if (tasks != null) {
            all.addAll(tasks);
        }
    }

    /**
     * A null single task is left out, so a step missing from the plan never appears as a null
     * entry.
     */
    private static <T> void addOne(List<? super T> all, T task) {
        if (task != null) {
            all.add(task);
        }
    }
}
