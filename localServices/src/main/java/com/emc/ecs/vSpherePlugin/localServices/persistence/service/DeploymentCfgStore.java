/*
 * Keeps a deployment's task list in an XML file and serves it through an in-memory cache shared by
 * every caller of the single instance. The first getDeploymentCfg call reads the file under a file
 * lock and caches the result; each later read hands out a new DeploymentConfig built from the
 * cache while holding cacheLock. Update methods change the cached tasks in place under cacheLock,
 * then writeDeploymentCfgToFile snapshots the cache, takes an exclusive file lock and rewrites the
 * whole document. The update methods use cachedCfg directly, so the cache must already have been
 * loaded by getDeploymentCfg. Status updates are also appended to the deployment log.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.ChangeCredentialsTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.HotAddMemoryTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.IscsiMapTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * this is a singelton class *
 */
public class DeploymentCfgStore extends PersistenceXmlStore {

    /**
     * Root element name used when building a new document in storeTasks and
     * createInitialFileContent, and reported by getDocRoot.
     */
    private static final String DOC_ROOT = "deployment_tasks";
    /**
     * Guards only the creation of the singleton, not the cache or the file.
     */
    private static final Object _lock = new Object();
    /**
     * Volatile so that a thread passing the unsynchronized null check in getInstance sees a fully
     * constructed store.
     */
    private static volatile DeploymentCfgStore _instance;
    private DeploymentLogStore _logStore;
    /**
     * Static monitor around every read or write of cachedCfg; file I/O is done outside it, on a
     * copy.
     */
    private static final Object cacheLock = new Object();
    /**
     * Null until getDeploymentCfg loads it, and set back to null by deleteStore and clearCache;
     * update methods mutate the objects inside it directly.
     */
    private DeploymentConfig cachedCfg = null;

    /**
     * Double-checked locking: the outer check skips synchronization once the instance exists, the
     * inner one stops two threads that both saw null from creating two instances.
     */
    public static DeploymentCfgStore getInstance() {
        if (_instance == null) {
            synchronized (_lock) {
                if (_instance == null) {
                    _instance = new DeploymentCfgStore();
                }
            }
        }
        return _instance;
    }

    private DeploymentCfgStore() {

        _logStore = DeploymentLogStore.getInstance();
    }

    /**
     * Passes null for both the file and the lock, so storeTasks runs with no handle or lock held
     * by the caller.
     */
    public void lockAndStoreTasks(DeploymentConfig config) throws PluginServiceException{
        storeTasks(config, null, null);
    }

    /**
     * Builds a fresh document holding only the root and config's tasks, so the file is replaced as
     * a whole rather than merged. checkPath runs first so a missing file is created before
     * writing; a parser configuration failure is reported as CANNOT_STORE_TASKS.
     */
    public void storeTasks(DeploymentConfig config, RandomAccessFile file, FileLock lock) throws PluginServiceException {
        checkPath();
        Document doc;
        try {
            doc = createEmptyXmlDoc();
        } catch (ParserConfigurationException e) {
            throw new PluginServiceException(ErrorCode.CANNOT_STORE_TASKS, e.getMessage());
        }
        Element root = doc.createElement(DOC_ROOT);
        doc.appendChild(root);
        DeploymentCfgXmlParser.addTasksToDoc(config, doc, root);
        writeXmlDocToFile(file, lock, doc);
    }

    /**
     * On a cache miss the file is read once; every call, hit or miss, returns a new
     * DeploymentConfig made by the copy constructor, never the cached object itself.
     */
    public DeploymentConfig getDeploymentCfg() throws PluginServiceException {
        DeploymentConfig clonedObj = null;
        synchronized (cacheLock){
            if(cachedCfg == null) {
                cachedCfg = (DeploymentConfig) lockAndReadXml(true);
            }
            clonedObj = new DeploymentConfig(cachedCfg);

        }
        return  clonedObj;
    }

    /**
     * Each received task is compared by equals against every cached task with no early exit, so
     * all equal cached tasks are updated. Logging and the file write happen after cacheLock is
     * released.
     */
    public void updateDeploymentTasksStatus(List<? extends DeployTask> tasks) throws PluginServiceException {
        synchronized (cacheLock){

            for (DeployTask receivedTask : tasks) {
                for (DeployTask existingTask : cachedCfg.getAllTasks()) {
                    if (receivedTask.equals(existingTask)) {
                        updateTaskStatus(existingTask, receivedTask);
                    }
                }
            }
        }

        // Logs the received task's toString, not the merged cached task.
        for (DeployTask receivedTask : tasks) {
            writeMessageToDeploymentLog(receivedTask);
        }
        writeDeploymentCfgToFile();
    }

    public void updateDeploymentTaskStatus(DeployTask task) throws PluginServiceException {
        ArrayList<DeployTask> wrapperList = new ArrayList<>();
        wrapperList.add(task);
        updateDeploymentTasksStatus(wrapperList);
    }

    private void writeMessageToDeploymentLog(DeployTask updatedTask) {
        _logStore.writeToLog(updatedTask.toString());
    }

    /**
     * Opens the store for read and write, takes an exclusive lock and writes a snapshot of the
     * cache. A null lock raises CANNOT_AQUIRE_EXCLUSIVE_LOCK, but the catch below rewraps that and
     * any other failure as ERROR_PARSING_DEPLOYMENT_XML. The finally block releases the lock and
     * file on every path.
     */
    private void writeDeploymentCfgToFile() throws PluginServiceException {

        RandomAccessFile file = null;
        FileLock lock = null;

        try {
            file = new RandomAccessFile(_path, "rw");
            lock = aquireExclusiveLock(file);
            if(lock == null){
                throw new PluginServiceException(ErrorCode.CANNOT_AQUIRE_EXCLUSIVE_LOCK);
            }
            DeploymentConfig cfg = null;
            synchronized (cacheLock){
                // Copy taken under cacheLock so other threads can keep updating the cache while
                // this copy is serialized.
                cfg = new DeploymentConfig(cachedCfg);
            }

            storeTasks(cfg, file, lock);

        } catch (Exception e) {

            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.ERROR_PARSING_DEPLOYMENT_XML, e);

        } finally {
            releaseResources(lock, file);

        }
    }

    /**
     * Copies the status, and keeps the error code and details only for FAILED. Example: a task
     * that was FAILED with an error code and now arrives as SUCCEEDED ends with status SUCCEEDED
     * and both error fields null.
     */
    private void updateTaskStatus(DeployTask taskToUpdate, DeployTask newTask) {
        taskToUpdate.setStatus(newTask.getStatus());
        if (newTask.getStatus() != TaskStatus.FAILED) {
            taskToUpdate.setErrorCode(null);
            taskToUpdate.setErrorDetails(null);
        } else {
            taskToUpdate.setErrorCode(newTask.getErrorCode());
            taskToUpdate.setErrorDetails(newTask.getErrorDetails());
        }

    }

    /**
     * For each incoming task, only the first AddSdsDeviceTask with the same hostname and device id
     * gets the device path, display name and status. Then only the first matching task from
     * getAllAddDeviceTasks gets the display name and status, but not the path.
     */
    public void updateDevicePathAndDispNameInAddSdsDeviceTasks(List<AddDeviceTask> tasks) throws PluginServiceException {
        synchronized (cacheLock){
            List<AddDeviceTask> allAddDevTasks = cachedCfg.getAllAddDeviceTasks();

            for (AddDeviceTask newTask: tasks) {

                for (AddSdsDeviceTask addSdsDev : cachedCfg.getAddSdsDeviceTasks()) {
                    if (addSdsDev.getHostname().equals(newTask.getHostname()) && addSdsDev.getDeviceId().equals(newTask.getDeviceId())) {
                        addSdsDev.setDevicePath(newTask.getDevicePath());
                        addSdsDev.setDeviceDisplayName(newTask.getDeviceDisplayName());
                        addSdsDev.setStatus(newTask.getStatus());
                        break;
                    }

                }
                for (AddDeviceTask addDevTask : allAddDevTasks) {
                    if (addDevTask.getHostname().equals(newTask.getHostname()) && addDevTask.getDeviceId().equals(newTask.getDeviceId())) {
                        addDevTask.setDeviceDisplayName(newTask.getDeviceDisplayName());
                        addDevTask.setStatus(newTask.getStatus());
                        break;
                    }

                }


            }
        }
        writeDeploymentCfgToFile();
    }

    /**
     * Only the first cached vmdk task matching hostname, datastore name and vmdk name gets the new
     * size; with no match the cache is unchanged but the file is still rewritten.
     */
    public void updateVmdkSize(CreateVmdkTask createVmdkTask) throws PluginServiceException {
        synchronized (cacheLock){
            for(CreateVmdkTask task : cachedCfg.getCreateVmdkTasks()){
                if(task.getHostname().equals(createVmdkTask.getHostname()) && task.getDsName().equals(createVmdkTask.getDsName())&&
                        task.getVmdkName().equals(createVmdkTask.getVmdkName())){
                    task.setDeviceSize(createVmdkTask.getDeviceSize());
                    break;
                }
            }
        }

        writeDeploymentCfgToFile();
    }

    /**
     * Sets only the display name, on the first matching add-device task and the first matching SDS
     * device task, each matched by hostname and device id.
     */
    public void updateDeviceDisplayNameInTasks(AddDeviceTask task) throws PluginServiceException {
        synchronized (cacheLock){

            List<AddDeviceTask> allAddDevTasks = cachedCfg.getAllAddDeviceTasks();

            for (AddDeviceTask addDevTask : allAddDevTasks) {
                if (addDevTask.getHostname().equals(task.getHostname()) && addDevTask.getDeviceId().equals(task.getDeviceId())) {
                    addDevTask.setDeviceDisplayName(task.getDeviceDisplayName());
                    break;
                }
            }

            for (AddSdsDeviceTask addSdsDev : cachedCfg.getAddSdsDeviceTasks()) {
                if (addSdsDev.getHostname().equals(task.getHostname()) && addSdsDev.getDeviceId().equals(task.getDeviceId())) {
                    addSdsDev.setDeviceDisplayName(task.getDeviceDisplayName());
                    break;
                }

            }

        }//end of lock

        writeDeploymentCfgToFile();
    }

    /**
     * For each VM task, copies its VM id to the first equal cached VM task, to every add-device
     * task whose VM management IP equals the task's management IP, and to every SDS device task on
     * the same host.
     */
    public void updateVmIdInTasks(List<VmDeploymentTask> tasks) throws PluginServiceException {
        synchronized (cacheLock){
            for (VmDeploymentTask task : tasks) {

                for (VmDeploymentTask existingTask : cachedCfg.getVmDeploymentTasks()) {
                    if (existingTask.equals(task)) {
                        existingTask.setVmId(task.getVmId());
                        break;
                    }
                }

                List<AddDeviceTask> allAddDeviceTasks = cachedCfg.getAllAddDeviceTasks();

                for (AddDeviceTask addDevTask : allAddDeviceTasks) {
                    if (addDevTask.getVmMgmtIp().equals(task.getMgmtIp())) {
                        addDevTask.setVmId(task.getVmId());
                    }
                }

                for (AddSdsDeviceTask addSdsDevTask : cachedCfg.getAddSdsDeviceTasks()) {
                    // The host match applies only when the incoming VM lacks the
                    // INSTALLATION_MANAGER role; a VM carrying that role leaves the SDS device
                    // tasks on its host untouched.
                    if (addSdsDevTask.getHostname().equals(task.getHostname()) &&
                            !task.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)) {
                        addSdsDevTask.setVmId(task.getVmId());
                    }
                }

            }
        }//end of lock
        writeDeploymentCfgToFile();
    }

    /**
     * Cluster VMs are those with PRIMARY_MDM, SECONDARY_MDM or TB among their roles; a null task
     * list or null role list yields no match instead of an exception.
     */
    public List<VmDeploymentTask> getClusterDeploymentTasks() throws PluginServiceException {
        List<VmDeploymentTask> tasksToReturn = new ArrayList<>();
        DeploymentConfig cfg = getDeploymentCfg();

        if (cfg.getVmDeploymentTasks() != null) {
            for (VmDeploymentTask vmDeployTask : cfg.getVmDeploymentTasks()) {
                if (vmDeployTask.getScaleioRoles() != null && isClusterRole(vmDeployTask.getScaleioRoles())) {
                    tasksToReturn.add(vmDeployTask);
                }
            }
        }
        return tasksToReturn;

    }

    /**
     * Creation goes through the base class createFile when the backing file does not yet exist.
     */
    private void checkPath() throws PluginServiceException {
        if (!_path.exists()) {
            createFile();
        }
    }

    @Override
    protected String getFileName() {
        return "deployment.cfg";
    }

    @Override
    protected void createInitialFileContent() throws PluginServiceException {
        Document doc = null;
        try {
            doc = createEmptyXmlDoc();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return;
        }

        Element root = doc.createElement(DOC_ROOT);
        doc.appendChild(root);
        lockAndWriteXmlDocToFile(doc);

    }

    @Override
    protected Object convertDocToObject(Document doc, boolean decrypt) {
        return DeploymentCfgXmlParser.convertDocToObject(doc, decrypt);
    }

    @Override
    protected String getDocRoot() {
        return DOC_ROOT;
    }

    @Override
    protected Object getEmptyDocStructure() {
        return null;
    }

    /**
     * Selects VMs having SDS, SDC or INSTALLATION_MANAGER. A VM with roles PRIMARY_MDM and SDS is
     * returned here and by getClusterDeploymentTasks. Unlike that method, this one does not check
     * the lists for null.
     */
    public List<VmDeploymentTask> getNonClusterDeploymentTasks() throws PluginServiceException {
        DeploymentConfig cfg = getDeploymentCfg();
        List<VmDeploymentTask> tasksToReturn = new ArrayList<>();
        for (VmDeploymentTask vmDeployTask : cfg.getVmDeploymentTasks()) {
            if (vmDeployTask.getScaleioRoles().contains(ScaleIORole.SDS)
                    || vmDeployTask.getScaleioRoles().contains(ScaleIORole.SDC)
                    || vmDeployTask.getScaleioRoles().contains(ScaleIORole.INSTALLATION_MANAGER)) {
                tasksToReturn.add(vmDeployTask);
            }
        }

        return tasksToReturn;
    }

    /**
     * Uses the single-role overload, so each install task is tested by its one role.
     */
    public List<InstallPackageTask> getClusterInstallTasks() throws PluginServiceException {
        DeploymentConfig cfg = getDeploymentCfg();
        List<InstallPackageTask> tasksToReturn = new ArrayList<>();
        for (InstallPackageTask task : cfg.getInstallPackageTasks()) {
            if (isClusterRole(task.getRole()))
                tasksToReturn.add(task);
        }
        return tasksToReturn;

    }

    public List<InstallPackageTask> getCallHomeInstallTasks() throws  PluginServiceException{
        DeploymentConfig cfg = getDeploymentCfg();
        List<InstallPackageTask> tasksToReturn = new ArrayList<>();
        for(InstallPackageTask task : cfg.getInstallPackageTasks()){
            if(task.getRole() == ScaleIORole.CALL_HOME)
                tasksToReturn.add(task);
        }

        return tasksToReturn;
    }

    /**
     * Returns the first install task whose IP equals the VM's management IP and whose role is SDS,
     * or null. The following getters use the same pattern for other roles.
     */
    public InstallPackageTask getSdsInstallTask(VmDeploymentTask sdsDepTask) throws PluginServiceException {
        DeploymentConfig cfg = getDeploymentCfg();
        for (InstallPackageTask task : cfg.getInstallPackageTasks()) {
            if (sdsDepTask.getMgmtIp().equals(task.getIp()) && task.getRole() == ScaleIORole.SDS) {
                return task;
            }
        }
        return null;
    }

    public InstallPackageTask getImInstallTask(VmDeploymentTask imDepTask) throws PluginServiceException {
        DeploymentConfig cfg = getDeploymentCfg();

        for (InstallPackageTask task : cfg.getInstallPackageTasks()) {
            if (imDepTask.getMgmtIp().equals(task.getIp()) && task.getRole() == ScaleIORole.INSTALLATION_MANAGER) {
                return task;
            }
        }
        return null;
    }

    public InstallPackageTask getSdcInstallTask(VmDeploymentTask sdcDepTask) throws PluginServiceException {
        DeploymentConfig cfg = getDeploymentCfg();

        for (InstallPackageTask task : cfg.getInstallPackageTasks()) {
            if (sdcDepTask.getMgmtIp().equals(task.getIp()) && task.getRole() == ScaleIORole.SDC) {
                return task;
            }
        }
        return null;
    }

    public InstallPackageTask getLIAInstallTask(VmDeploymentTask vmDepTask) throws PluginServiceException {
        DeploymentConfig cfg = getDeploymentCfg();

        for (InstallPackageTask task : cfg.getInstallPackageTasks()) {
            if (vmDepTask.getMgmtIp().equals(task.getIp()) && task.getRole() == ScaleIORole.LIA) {
                return task;
            }
        }
        return null;
    }

    public InstallPackageTask getIScsiInstallTask(VmDeploymentTask sdcDepTask) throws PluginServiceException {
        DeploymentConfig cfg = getDeploymentCfg();

        for (InstallPackageTask task : cfg.getInstallPackageTasks()) {
            if (sdcDepTask.getMgmtIp().equals(task.getIp()) && task.getRole() == ScaleIORole.ISCSI_TARGET) {
                return task;
            }
        }
        return null;
    }

    /**
     * Matches by IP alone, since credential tasks carry no role.
     */
    public ChangeCredentialsTask getChangeCredentialsTask(VmDeploymentTask deploymentTask) throws PluginServiceException {
        DeploymentConfig cfg = getDeploymentCfg();
        for (ChangeCredentialsTask task : cfg.getChangeCredentialsTasks()) {
            if (deploymentTask.getMgmtIp().equals(task.getIp()))
                return task;
        }
        return null;
    }

    /**
     * Matches by ESX hostname, not IP, and returns the first match or null.
     */
    public IscsiMapTask getIscsiMapTaskForEsx(VmDeploymentTask sdcDeployTask) throws PluginServiceException {
        DeploymentConfig cfg = getDeploymentCfg();

        for (IscsiMapTask task : cfg.getIscsiMapTasks()) {
            if (task.getHostname().equals(sdcDeployTask.getHostname())) {
                return task;
            }
        }

        return null;
    }

    public HotAddMemoryTask getHotAddMemoryTask(VmDeploymentTask deploymentTask) throws PluginServiceException {
        DeploymentConfig cfg = getDeploymentCfg();
        for (HotAddMemoryTask task : cfg.getHotAddMemoryTasks()) {
            if (deploymentTask.getMgmtIp().equals(task.getIp())) {
                return task;
            }
        }
        return null;
    }

    /**
     * Gathers a host's device-setup tasks: every CreateDSTask, every CreateRdmTask, every
     * AddExistingVmdkTask not yet SUCCEEDED, and only those CreateVmdkTasks whose datastore is not
     * created by a CreateDSTask on the same host. Example: host h1 with a CreateDSTask for ds1 and
     * vmdk tasks on ds1 and ds2 yields the ds1 datastore task and the ds2 vmdk task.
     */
    public List<DeployTask> getCreateSvmDeviceInitTaskForDeployment(VmDeploymentTask sdsDeployTask) throws PluginServiceException {
        DeploymentConfig cfg = getDeploymentCfg();
        List<DeployTask> retList = new ArrayList<>();
        for (CreateDSTask task : cfg.getCreateDSTasks()) {
            if (task.getHostname().equals(sdsDeployTask.getHostname())) {
                retList.add(task);
            }
        }

        for (CreateVmdkTask task : cfg.getCreateVmdkTasks()) {
            if (task.getHostname().equals(sdsDeployTask.getHostname())) {
                boolean initialVmdkTask = true;
                for (CreateDSTask createDsTask : cfg.getCreateDSTasks()) {
                    if (createDsTask.getHostname().equals(task.getHostname()) &&
                            createDsTask.getDsName().equals(task.getDsName())) {
                        initialVmdkTask = false;
                        break;
                    }
                }
                if (initialVmdkTask) {
                    retList.add(task);
                }


            }
        }

        for (CreateRdmTask createRdmTask : cfg.getCreateRdmTasks()) {
            if (createRdmTask.getHostname().equals(sdsDeployTask.getHostname())) {
                retList.add(createRdmTask);
            }
        }

        for (AddExistingVmdkTask addExistingVmdkTask : cfg.getAddExistingVmdkTasks()) {
            if (addExistingVmdkTask.getHostname().equals(sdsDeployTask.getHostname()) &&
                    isUnfinishedTask(addExistingVmdkTask)) {
                retList.add(addExistingVmdkTask);
            }
        }
        return retList;
    }

    /**
     * Returns the first vmdk task on the same host and datastore as the given task, or null;
     * getCreateSvmDeviceInitTaskForDeployment leaves out exactly these vmdk tasks.
     */
    public CreateVmdkTask getCreateVmdkTaskForDs(CreateDSTask createDSTask) throws PluginServiceException {
        DeploymentConfig cfg = getDeploymentCfg();

        for (CreateVmdkTask task : cfg.getCreateVmdkTasks()) {
            if (task.getHostname().equals(createDSTask.getHostname()) && task.getDsName().equals(createDSTask.getDsName())) {
                return task;
            }
        }
        return null;
    }

    /**
     * Returns SDS device tasks whose VM id equals the VM's id and that already have a device path.
     * A task is dropped while an add-device task with the same hostname and device id is not yet
     * SUCCEEDED; a task with a null VM id never matches.
     */
    public List<AddSdsDeviceTask> getAddSdsDeviceTasksForHost(VmDeploymentTask sdsDeploymentTask) throws PluginServiceException {
        DeploymentConfig cfg = getDeploymentCfg();
        List<AddSdsDeviceTask> addSdsTasks = new ArrayList<>();
            List<AddDeviceTask> allAddDevTasks = cfg.getAllAddDeviceTasks();
            for (AddSdsDeviceTask addTask : cfg.getAddSdsDeviceTasks()) {
                if (addTask.getVmId() != null && addTask.getVmId().equals(sdsDeploymentTask.getVmId()) && addTask.getDevicePath() != null) {
                    boolean addToRetList = true;
                    for (AddDeviceTask addDevTask : allAddDevTasks) {
                        if (addDevTask.getHostname().equals(addTask.getHostname()) &&
                                addDevTask.getDeviceId().equals(addTask.getDeviceId()) && isUnfinishedTask(addDevTask)) {
                            addToRetList = false;

                            break;
                        }
                    }
                    if (addToRetList) {
                        addSdsTasks.add(addTask);
                    }

                }

            }

        return addSdsTasks;
    }

    /**
     * True if any of the three cluster roles is present.
     */
    private boolean isClusterRole(List<ScaleIORole> roles) {
        return roles.contains(ScaleIORole.PRIMARY_MDM) || roles.contains(ScaleIORole.SECONDARY_MDM) || roles.contains(ScaleIORole.TB);
    }

    private boolean isClusterRole(ScaleIORole role) {
        return role == ScaleIORole.PRIMARY_MDM || role == ScaleIORole.SECONDARY_MDM || role == ScaleIORole.TB;
    }

    /**
     * Any status other than SUCCEEDED counts, including FAILED.
     */
    private boolean isUnfinishedTask(DeployTask task) {
        return task.getStatus() != TaskStatus.SUCCEEDED;
    }

    /**
     * Stored as the decimal string of the id; a null clusterId fails with NullPointerException
     * before anything is written.
     */
    public void addClusterIdToDeploymentCfg(Long clusterId) throws PluginServiceException {
        synchronized (cacheLock){
            cachedCfg.getGeneralConfig().setClusterId(clusterId.toString());
        }
        writeDeploymentCfgToFile();
    }

    /**
     * Checks only that the file exists, not that it holds valid XML.
     */
    public boolean isDeploymentCfgExists() {
        return _path.exists();
    }

    /**
     * The cache is dropped only when the base class reports a successful delete; on failure the
     * cached config is kept.
     */
    @Override
    public boolean deleteStore() {
        if(super.deleteStore()){
            synchronized (cacheLock){
                cachedCfg = null;
            }
            return true;
        }

        return false;
    }

    /**
     * The next getDeploymentCfg call reloads from the file.
     */
    public void clearCache(){
        synchronized (cacheLock){
            cachedCfg = null;
        }
    }

}
