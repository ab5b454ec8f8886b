/*
 * JUnit tests that run PersistenceServiceImpl against the real store files. Each test stores a
 * sample plan from StoreTestSupport, then reads it back, queries it or updates it, and checks the
 * file, the cache and the logs. Reads are served from a cache, so the tests call
 * clearDeploymentCache before a read whenever they need to see what was written to the file. A
 * guard checks that the four files are absent before each test, and cleanup deletes the stores
 * only when that check passed.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreatePDTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The deployment plan in deployment.cfg, its task queries and its task updates.
 */
public class DeploymentPlanTest {
    private static final String[] FILES = {"deployment.cfg", "deployment.log", "rollback.log", "networkCreation.log"};
    private final PersistenceService ps = new PersistenceServiceImpl();
    /**
     * Set only after the guard passes, so cleanup never deletes files that existed before the
     * test.
     */
    private boolean owned;

    @Before
    public void guard() {
        // If this throws, the next line is never reached, owned stays false, and cleanUp leaves
        // the files alone.
        StoreTestSupport.assumeAbsent(FILES);
        owned = true;
    }

    @After
    public void cleanUp() {
        if (owned) {
            // Deletes all four stores through their singleton instances, including the logs a test
            // wrote.
            DeploymentCfgStore.getInstance().deleteStore();
            DeploymentLogStore.getInstance().deleteStore();
            RollbackLogStore.getInstance().deleteStore();
            NetworkCreationLogStore.getInstance().deleteStore();
        }
    }

    @Test
    public void planIsStoredWithEncryptedPasswordsAndReadBackWithTheSameValues() throws Exception {
        DeploymentConfig plan = StoreTestSupport.samplePlan();
        ps.storeDeploymentConfig(plan);
        assertTrue(ps.isDeploymentProcessExists());
        String file = StoreTestSupport.read("deployment.cfg");
        // No plain-text secret may appear in the file. Their encrypted forms do appear, as the
        // next check shows for the primary MDM task.
        for (String secret : StoreTestSupport.SECRETS) {
            assertFalse(secret, file.contains(secret));
        }
        assertTrue(file.contains(plan.getAddPrimaryMdmTask().getEncryptedPassword()));
        // Reading back right after storing must give the same values, with the passwords decrypted
        // again.
        StoreTestSupport.assertSameValues("plan", plan, ps.getDeploymentConfig());

        // the cache serves the plan read first until it is cleared
        plan.getSetSystemNameTask().setName("system-2");
        // This store writes the new name to the file, but the read below still gets the plan
        // cached by the earlier read, so system-1 shows until the cache is cleared.
        ps.storeDeploymentConfig(plan);
        assertEquals("system-1", ps.getDeploymentConfig().getSetSystemNameTask().getName());
        ps.clearDeploymentCache();
        assertEquals("system-2", ps.getDeploymentConfig().getSetSystemNameTask().getName());
        // addClusterIdToDeploymentCfg writes to the file, so the cache is cleared again before
        // reading. The id 42L comes back as the string "42".
        ps.addClusterIdToDeploymentCfg(42L);
        ps.clearDeploymentCache();
        DeploymentConfig back = ps.getDeploymentConfig();
        assertEquals("system-2", back.getSetSystemNameTask().getName());
        assertEquals("42", back.getGeneralConfig().getClusterId());
        // The OS password is decrypted on read and equals the first sample secret.
        assertEquals(StoreTestSupport.SECRETS[0], back.getGeneralConfig().getDecryptedOsPassword());

        // removing the plan takes its logs with it
        ps.writeToRollbackLogStore("rolled back");
        // Both log writes create files, so the removal below has logs to take with it and
        // isRollbackProcessExists can be checked turning false.
        ps.writeToNetworkCreationLogStore("network");
        ps.removeExistingDeploymentCfg();
        assertFalse(ps.isDeploymentProcessExists());
        assertFalse(ps.isRollbackProcessExists());
        // All four files, logs included, must be gone after removeExistingDeploymentCfg.
        for (String name : FILES) {
            assertFalse(name, StoreTestSupport.file(name).exists());
        }
    }

    /**
     * If the VM lacks the role, its install task must be null. If it has the role, the task must
     * carry that role and the VM's management IP.
     */
    private static void assertInstall(VmDeploymentTask vm, ScaleIORole role, InstallPackageTask task) {
        if (!vm.getScaleioRoles().contains(role)) {
            assertNull(role + " on " + vm.getName(), task);
        } else {
            assertEquals(role, task.getRole());
            assertEquals(vm.getMgmtIp(), task.getIp());
        }
    }

    /**
     * Turns tasks into comparable strings: the device id for SDS-device and device tasks, and the
     * simple class name for anything else, for example CreateDSTask in the expected lists below.
     * AddSdsDeviceTask is checked first, so it wins if a task is both kinds.
     */
    private static List<String> deviceIds(List<? extends DeployTask> tasks) {
        List<String> ids = new ArrayList<>();
        for (DeployTask task : tasks) {
            ids.add(task instanceof AddSdsDeviceTask ? ((AddSdsDeviceTask) task).getDeviceId()
                    : task instanceof AddDeviceTask ? ((AddDeviceTask) task).getDeviceId() : task.getClass().getSimpleName());
        }
        return ids;
    }

    @Test
    public void queriesGiveTheTasksOfTheGivenVmAndNoneOfTheOtherHost() throws Exception {
        ps.storeDeploymentConfig(StoreTestSupport.samplePlan());
        List<VmDeploymentTask> vms = ps.getClusterDeploymentTasks();
        // The sample plan has two VMs; the first is on esx-a, as asserted below.
        assertEquals(2, vms.size());
        for (VmDeploymentTask vm : vms) {
            assertInstall(vm, ScaleIORole.SDS, ps.getSdsInstallTask(vm));
            assertInstall(vm, ScaleIORole.SDC, ps.getSdcInstallTask(vm));
            assertInstall(vm, ScaleIORole.INSTALLATION_MANAGER, ps.getIMInstallTask(vm));
            assertInstall(vm, ScaleIORole.LIA, ps.getLIAInstallTask(vm));
            assertInstall(vm, ScaleIORole.ISCSI_TARGET, ps.getIScsiInstallTask(vm));
            assertEquals(vm.getMgmtIp(), ps.getHotAddMemoryTask(vm).getIp());
            assertEquals(vm.getMgmtIp(), ps.getChangeCredentialsTask(vm).getIp());
            // Gathers every per-host task kind for the VM and checks that each one is on the VM's
            // host, so no query mixes in tasks from the other host.
            List<DeployTask> all = new ArrayList<DeployTask>(ps.getAddSdsDeviceTasksForHost(vm));
            all.addAll(ps.getCreateSvmDeviceInitTaskForDeployment(vm));
            all.addAll(ps.getAddExistingVmdkTasks(vm.getHostname(), true));
            all.add(ps.getIscsiMapTaskForEsx(vm));
            for (DeployTask task : all) {
                assertEquals(task.toString(), vm.getHostname(), task.getHostname());
            }
        }
        VmDeploymentTask a = vms.get(0);
        VmDeploymentTask b = vms.get(1);
        assertEquals("esx-a", a.getHostname());
        // devices whose VMDK, RDM or existing VMDK is not attached yet are left out
        assertEquals(Arrays.asList("naa.a1", "naa.a4"), deviceIds(ps.getAddSdsDeviceTasksForHost(a)));
        assertEquals(Arrays.asList("naa.b1"), deviceIds(ps.getAddSdsDeviceTasksForHost(b)));
        // the VMDK on a datastore still to be created comes with that datastore's task
        assertEquals(Arrays.asList("CreateDSTask", "naa.a2", "naa.a3"), deviceIds(ps.getCreateSvmDeviceInitTaskForDeployment(a)));
        assertEquals(Arrays.asList("CreateDSTask", "naa.b2", "naa.b3", "naa.b4"), deviceIds(ps.getCreateSvmDeviceInitTaskForDeployment(b)));
        // Maps the second datastore task to its VMDK, the one for device naa.b1.
        assertEquals("naa.b1", ps.getCreateVmdkTaskForDs(ps.getDeploymentConfig().getCreateDSTasks().get(1)).getDeviceId());
        // A host with no existing-VMDK tasks gives an empty list, not null.
        assertEquals(0, ps.getAddExistingVmdkTasks("esx-a").size());
        assertEquals(Arrays.asList("naa.b4"), deviceIds(ps.getAddExistingVmdkTasks("esx-b")));
        // With a null host and false, the query returns 2 tasks, while the one-argument form gives
        // 0 for esx-a and 1 for esx-b.
        assertEquals(2, ps.getAddExistingVmdkTasks(null, false).size());
        assertEquals(2, ps.getClusterInstallTasks().size());
        assertEquals(ScaleIORole.CALL_HOME, ps.getCallHomeInstallTasks().get(0).getRole());
        // The role is checked before the size, so an empty list fails with an index error rather
        // than a size mismatch.
        assertEquals(1, ps.getCallHomeInstallTasks().size());
    }

    @Test
    public void taskUpdatesAreWrittenToTheFileAndTheDeploymentLog() throws Exception {
        ps.storeDeploymentConfig(StoreTestSupport.samplePlan());
        // cfg is the plan as read, so the setters below change it in memory; each update call then
        // has to write its change to the file.
        DeploymentConfig cfg = ps.getDeploymentConfig();
        CreatePDTask pd = cfg.getCreatePDTasks().get(0);
        pd.setStatus(TaskStatus.FAILED);
        pd.setErrorCode(ErrorCode.INTERNAL_ERROR);
        pd.setErrorDetails("pd failed");
        // The status, error code and details reach the file together, as the reads after the cache
        // is cleared show.
        ps.updateTaskStatus(pd);
        for (InstallPackageTask task : cfg.getInstallPackageTasks()) {
            task.setStatus(TaskStatus.STARTED);
        }
        ps.updateTasksStatus(cfg.getInstallPackageTasks());
        for (VmDeploymentTask vm : cfg.getVmDeploymentTasks()) {
            // Appends -new to each id, so vm-a becomes vm-a-new and vm-b becomes vm-b-new.
            vm.setVmId(vm.getVmId() + "-new");
        }
        // Besides the VM tasks, the new ids reach that VM's RDM, existing-VMDK and SDS device
        // tasks, except for the SDS devices checked at index 4.
        ps.updateVmIdsInTasks(cfg.getVmDeploymentTasks());
        CreateVmdkTask vmdk = cfg.getCreateVmdkTasks().get(1);
        vmdk.setDeviceSize(256L);
        // Only the second VMDK is resized, so the first must keep its size of 100.
        ps.updateVmdkSize(vmdk);
        CreateRdmTask rdm = cfg.getCreateRdmTasks().get(0);
        rdm.setDeviceDisplayName("rdm-disk");
        rdm.setDevicePath("/dev/sdx");
        rdm.setStatus(TaskStatus.SUCCEEDED);
        // The RDM's new display name and path also reach the SDS device task for the same device,
        // naa.a3, as checked below.
        ps.updateDeviceDisplayNameAndPathInTasks(Collections.<AddDeviceTask>singletonList(rdm));

        // Clearing the cache makes the read below come from the file, so every assertion after it
        // checks what was written.
        ps.clearDeploymentCache();
        DeploymentConfig back = ps.getDeploymentConfig();
        CreatePDTask pdBack = back.getCreatePDTasks().get(0);
        assertEquals(TaskStatus.FAILED, pdBack.getStatus());
        assertEquals(ErrorCode.INTERNAL_ERROR, pdBack.getErrorCode());
        assertEquals("pd failed", pdBack.getErrorDetails());
        for (InstallPackageTask task : back.getInstallPackageTasks()) {
            assertEquals(TaskStatus.STARTED, task.getStatus());
        }
        assertEquals("vm-a-new", back.getVmDeploymentTasks().get(0).getVmId());
        assertEquals("vm-a-new", back.getCreateRdmTasks().get(0).getVmId());
        assertEquals("vm-b-new", back.getAddExistingVmdkTasks().get(1).getVmId());
        // SDS devices follow the VM, except on the VM of the installation manager (esx-b)
        assertEquals("vm-a-new", back.getAddSdsDeviceTasks().get(0).getVmId());
        assertEquals("vm-b", back.getAddSdsDeviceTasks().get(4).getVmId());
        assertEquals(Long.valueOf(256), back.getCreateVmdkTasks().get(1).getDeviceSize());
        assertEquals(Long.valueOf(100), back.getCreateVmdkTasks().get(0).getDeviceSize());
        assertEquals("rdm-disk", back.getCreateRdmTasks().get(0).getDeviceDisplayName());
        assertEquals(TaskStatus.SUCCEEDED, back.getCreateRdmTasks().get(0).getStatus());
        AddSdsDeviceTask sds = back.getAddSdsDeviceTasks().get(2);
        assertEquals("naa.a3", sds.getDeviceId());
        assertEquals("/dev/sdx", sds.getDevicePath());
        assertEquals("rdm-disk", sds.getDeviceDisplayName());
        // Each updated task's toString goes into the deployment log in update order, so the PD
        // task appears before the first install task.
        String log = ps.getDeploymentLog();
        assertTrue(log.contains(pd.toString()));
        assertTrue(log.indexOf(pd.toString()) < log.indexOf(cfg.getInstallPackageTasks().get(0).toString()));

        // a later status other than FAILED drops the error
        pd.setStatus(TaskStatus.ROLLBACK_SUCCEEDED);
        // pd still holds the error code and details set above, so only updateTaskStatus itself can
        // be what drops them.
        ps.updateTaskStatus(pd);
        ps.clearDeploymentCache();
        pdBack = ps.getDeploymentConfig().getCreatePDTasks().get(0);
        assertEquals(TaskStatus.ROLLBACK_SUCCEEDED, pdBack.getStatus());
        assertNull(pdBack.getErrorCode());
        assertNull(pdBack.getErrorDetails());
    }

    @Test
    public void aPlanFileThatCannotBeParsedIsReportedAndNotCached() throws Exception {
        assertFalse(ps.isDeploymentProcessExists()); // the store makes its folder
        try (FileOutputStream out = new FileOutputStream(StoreTestSupport.file("deployment.cfg"))) {
            // Writes a plan whose dns1 element has no text, which the read must reject with
            // CANNOT_READ_PERSISTENT_XML.
            out.write("<deployment_tasks><general><dns1/></general></deployment_tasks>".getBytes("UTF-8"));
        }
        try {
            ps.getDeploymentConfig();
            fail("an element without text must not be read");
        } catch (PluginServiceException e) {
            assertEquals(ErrorCode.CANNOT_READ_PERSISTENT_XML, e.getErrorCode());
        }
        // After the failed read, a valid plan stores and reads normally, so the failure left
        // nothing cached to be served.
        ps.storeDeploymentConfig(StoreTestSupport.samplePlan());
        assertEquals("system-1", ps.getDeploymentConfig().getSetSystemNameTask().getName());
    }
}
