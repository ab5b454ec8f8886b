/*
 * Shared helpers for the store tests: they locate and read store files in the SIO folder, skip a
 * test whose files already exist, assert the ErrorCode of a PluginServiceException, and set a
 * file's immutable flag to make writes fail. They also run calls on parallel threads and compare
 * model objects field by field. samplePlan builds a deployment plan of two ESX hosts that touches
 * most task types, carries the six plain secrets from SECRETS, and mixes task statuses so that a
 * round trip of statuses and error details can be checked.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddPrimaryMdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSecondaryMdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddTBTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CallHomeConfigurationTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.ChangeCredentialsTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateFSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreatePDTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeployTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.HotAddMemoryTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallVibTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.IscsiMapTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.RemoveDefaultSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SetSystemNameTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SwitchToClusterModeTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SyslogConfigurationTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Assume;

/**
 * Test support: the real store files, and a sample deployment plan of two ESX hosts.
 */
final class StoreTestSupport {
    /** The plain secrets of the sample plan; none may be found in the stored file. */
    static final String[] SECRETS = {"Os#Pass1", "Lia#Token1", "Mdm#Pass1", "Smtp#Pass1", "Home#Pass1", "Esx#Pass1"};

    private StoreTestSupport() {
    }

    static File file(String name) {
        // The name is appended with no separator, so the folder path as returned is expected to
        // end with one.
        return new File(PersistenceStore.getSioFolderPath() + name);
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
    }

    /** Skips the test when a store file is there already: it is not the test's to overwrite. */
    static void assumeAbsent(String... names) {
        for (String name : names) {
            // Raises an assumption failure, which marks the test skipped rather than failed.
            Assume.assumeFalse(name + " exists already", file(name).exists());
        }
    }

    /**
     * The call returns a value so that void calls can be passed as lambdas ending in return null.
     * fail throws an AssertionError, which the catch does not take, and any other exception
     * propagates unchanged.
     */
    static void assertFails(ErrorCode expected, Callable<?> call) throws Exception {
        try {
            call.call();
            fail("expected " + expected);
        } catch (PluginServiceException e) {
            assertEquals(expected, e.getErrorCode());
        }
    }

    /** Sets (+i) or clears (-i) a store file's immutable flag, so that writes to it fail as on a disk that refuses them. */
    static boolean chattr(String flag, String name) throws Exception {
        // Returns true only when chattr exits with 0. A missing chattr program throws from start
        // rather than returning false, and inheritIO sends its messages to the test's console.
        return new ProcessBuilder("chattr", flag, file(name).getPath()).inheritIO().start().waitFor() == 0;
    }

    /** Runs each call on its own thread, all at once, and waits for them. */
    static void atOnce(Callable<?>... calls) throws Exception {
        List<Future<?>> done = new ArrayList<>();
        // The pool is as large as the number of calls, so none waits in a queue; zero calls makes
        // newFixedThreadPool throw.
        ExecutorService pool = Executors.newFixedThreadPool(calls.length);
        try {
            for (Callable<?> call : calls) {
                done.add(pool.submit(call));
            }
            for (Future<?> f : done) {
                // get waits for every call and rethrows any call's failure as an
                // ExecutionException, which fails the test.
                f.get();
            }
        } finally {
            // In finally, so the threads are released even when a call fails.
            pool.shutdown();
        }
    }

    /** Compares every field, down through the model objects and lists (task equality alone ignores status and ids). */
    static void assertSameValues(String path, Object expected, Object actual) throws IllegalAccessException {
        // Lists are compared by size and then element by element, with the index in the path, e.g.
        // plan.addSdsDeviceTasks[3].deviceId.
        if (expected instanceof List && actual instanceof List) {
            assertEquals(path + ".size", ((List<?>) expected).size(), ((List<?>) actual).size());
            for (int i = 0; i < ((List<?>) expected).size(); i++) {
                assertSameValues(path + "[" + i + "]", ((List<?>) expected).get(i), ((List<?>) actual).get(i));
            }
        } else if (expected == null || actual == null || expected instanceof Enum
                || !expected.getClass().getName().startsWith("com.emc.ecs.vSpherePlugin.common.models")) {
            assertEquals(path, expected, actual);
        } else {
            // The runtime classes must match before their fields are walked.
            assertEquals(path, expected.getClass(), actual.getClass());
            // Walks up to Object so that fields declared in superclasses, such as those of
            // DeployTask, are compared too.
            for (Class<?> c = expected.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Static fields hold no per-object value and are skipped.
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        assertSameValues(path + "." + field.getName(), field.get(expected), field.get(actual));
                    }
                }
            }
        }
    }

    /**
     * Returns the same task with its own type, so setters of the subclass can follow.
     */
    private static <T extends DeployTask> T on(String host, T task) {
        task.setHostname(host);
        return task;
    }

    private static InstallPackageTask install(String host, String ip, ScaleIORole role) {
        InstallPackageTask task = on(host, new InstallPackageTask());
        task.setIp(ip);
        task.setRole(role);
        // Only SDS packages get an install parameter; every other role gets null.
        task.setInstallParam(role == ScaleIORole.SDS ? "CONF=IOPS" : null);
        return task;
    }

    private static <T extends AddDeviceTask> T device(String host, String ip, T task, String ds, String devId) {
        // The VMDK name is derived from the device id: naa.a1 gives naa.a1.vmdk.
        on(host, task).setDsName(ds);
        task.setVmdkName(devId + ".vmdk");
        task.setDeviceId(devId);
        task.setVmMgmtIp(ip);
        return task;
    }

    /**
     * Hosts esx-a (VM with the primary MDM, SDS, SDC, LIA, iSCSI target) and esx-b (secondary
     * MDM, SDS, SDC, LIA, installation manager). Each host has a datastore to create with a VMDK
     * on it, a VMDK on an existing datastore, an RDM and an existing VMDK (done on esx-a), and an
     * SDS device for each of those four devices.
     */
    static DeploymentConfig samplePlan() {
        DeploymentConfig cfg = new DeploymentConfig();
        GeneralConfig general = new GeneralConfig();
        general.setvCenterName("vc-1");
        general.setDns1("127.1.9.1");
        general.setDns2("127.1.9.2");
        general.setOsUser("root");
        // Each secret comes from SECRETS, so a test can search the stored file for every one of
        // them.
        general.setDecryptedOsPassword(SECRETS[0]);
        general.setDecryptedLiaToken(SECRETS[1]);
        general.setClusterIp("127.1.0.100");
        general.setTemplateIds(Arrays.asList("tpl-1", "tpl-2"));
        general.setMgmtNetworkLabel("mgmt");
        general.setDataNetworkLabel("data-1");
        general.setDataNetworkLabel2("data-2");
        general.setImIp("127.1.0.12");
        general.setDisableLunNumberComparison(true);
        general.setIsNewSystem(true);
        general.setLicenseType("fixedLicense");
        cfg.setGeneralConfig(general);

        AddPrimaryMdmTask primary = on("esx-a", new AddPrimaryMdmTask());
        primary.setMgmtIps(Arrays.asList("127.1.0.11", "127.1.0.111"));
        primary.setDataIps(Arrays.asList("127.2.0.11", "127.3.0.11"));
        primary.setDecryptedPassword(SECRETS[2]);
        cfg.setAddPrimaryMdmTask(primary);
        AddSecondaryMdmTask secondary = on("esx-b", new AddSecondaryMdmTask());
        secondary.setIp("127.2.0.12");
        secondary.setIp2("127.3.0.12");
        secondary.setMgmtIp("127.1.0.12");
        cfg.setAddSecondaryMdmTask(secondary);
        AddTBTask tb = on("esx-a", new AddTBTask());
        tb.setIp("127.2.0.13");
        tb.setIp2("127.3.0.13");
        cfg.setAddTBTask(tb);
        cfg.setSwitchToClusterModeTask(on("esx-a", new SwitchToClusterModeTask()));
        // Three tasks are marked FAILED with an error code and details, so those fields take part
        // in a round trip.
        for (DeployTask failed : Arrays.asList(secondary, tb, cfg.getSwitchToClusterModeTask())) {
            failed.setStatus(TaskStatus.FAILED);
            failed.setErrorCode(ErrorCode.INTERNAL_ERROR);
            failed.setErrorDetails("no answer");
        }
        CreatePDTask pd = new CreatePDTask();
        pd.setPdName("pd-1");
        cfg.getCreatePDTasks().add(pd);
        CreateFSTask fs = new CreateFSTask();
        fs.setFsName("fs-1");
        fs.setPdName("pd-1");
        cfg.getCreateFsTasks().add(fs);
        CreateSPTask sp = new CreateSPTask();
        sp.setSpName("sp-1");
        sp.setPdName("pd-1");
        sp.setPdId("pd-id-1");
        sp.setZeroPadding(true);
        cfg.getCreateSPTasks().add(sp);
        RemoveDefaultSPTask removeSp = new RemoveDefaultSPTask();
        removeSp.setPdName("pd-1");
        cfg.getRemoveDefaultSPTasks().add(removeSp);
        SetSystemNameTask name = new SetSystemNameTask();
        name.setName("system-1");
        cfg.setSetSystemNameTask(name);
        SyslogConfigurationTask syslog = on("esx-a", new SyslogConfigurationTask());
        syslog.setSyslogServer("127.1.9.3");
        syslog.setSyslogPort(514);
        syslog.setSyslogFacility(16);
        cfg.setSyslogConfigurationTask(syslog);
        CallHomeConfigurationTask callHome = on("esx-a", new CallHomeConfigurationTask());
        callHome.setSmtpHostname("smtp.local");
        callHome.setSmtpPort(587);
        callHome.setUseTls(true);
        callHome.setSmtpUsername("mailer");
        callHome.setSmtpDecryptedPassword(SECRETS[3]);
        callHome.setMdmUsername("monitor");
        callHome.setMdmDecryptedPassword(SECRETS[4]);
        callHome.setEmailFrom("from@local");
        callHome.setEmailTo("to@local");
        callHome.setCustomerName("customer");
        callHome.setSeverity("error");
        cfg.setCallHomeConfigTask(callHome);
        InstallVibTask vib = on("esx-a", new InstallVibTask());
        vib.setEsxIps(Arrays.asList("127.1.1.1", "127.1.1.2"));
        vib.setDecryptedPassword(SECRETS[5]);
        cfg.getInstallVibTasks().add(vib);
        // The call-home package on esx-a comes first in the list, before the per-host packages.
        cfg.getInstallPackageTasks().add(install("esx-a", "127.1.0.11", ScaleIORole.CALL_HOME));

        for (String h : new String[] {"a", "b"}) {
            String host = "esx-" + h;
            String ip = h.equals("a") ? "127.1.0.11" : "127.1.0.12";
            List<ScaleIORole> roles = Arrays.asList(h.equals("a") ? ScaleIORole.PRIMARY_MDM : ScaleIORole.SECONDARY_MDM,
                    ScaleIORole.SDS, ScaleIORole.SDC, ScaleIORole.LIA,
                    h.equals("a") ? ScaleIORole.ISCSI_TARGET : ScaleIORole.INSTALLATION_MANAGER);
            VmDeploymentTask vm = on(host, new VmDeploymentTask());
            vm.setName("svm-" + h);
            vm.setScaleioRoles(roles);
            vm.setMgmtIp(ip);
            vm.setDataIp(ip.replace("127.1.", "127.2."));
            vm.setDataIp2(ip.replace("127.1.", "127.3."));
            vm.setMgmtSubnetMask("255.255.0.0");
            vm.setDataSubnetMask("255.255.255.0");
            vm.setDataSubnetMask2("255.255.255.128");
            vm.setDefaultGateway("127.1.0.1");
            vm.setOsHostName("svm-host-" + h);
            vm.setDsName("local-" + h);
            vm.setFaultSetName("fs-1");
            vm.setVmId("vm-" + h);
            vm.setMemorySizeInMb(3072L);
            vm.setExistingVm(false);
            cfg.getVmDeploymentTasks().add(vm);
            for (ScaleIORole role : roles) {
                cfg.getInstallPackageTasks().add(install(host, ip, role));
            }
            ChangeCredentialsTask creds = on(host, new ChangeCredentialsTask());
            creds.setIp(ip);
            cfg.getChangeCredentialsTasks().add(creds);
            HotAddMemoryTask memory = on(host, new HotAddMemoryTask());
            memory.setIp(ip);
            memory.setMemoryInMb(4096);
            cfg.getHotAddMemoryTasks().add(memory);
            IscsiMapTask iscsi = on(host, new IscsiMapTask());
            iscsi.setLocalSdcIp1(ip);
            iscsi.setLocalSdcIp2(ip.replace("127.1.", "127.2."));
            iscsi.setRemoteSdcIp1("127.1.7.1");
            iscsi.setRemoteSdcIp2("127.1.7.2");
            iscsi.setSdcsToRemove("127.1.7.3");
            cfg.getIscsiMapTasks().add(iscsi);
            CreateDSTask ds = on(host, new CreateDSTask());
            ds.setDsName("ds-" + h);
            ds.setDeviceId("naa." + h + "1");
            cfg.getCreateDSTasks().add(ds);
            CreateVmdkTask onNewDs = device(host, ip, new CreateVmdkTask(), "ds-" + h, "naa." + h + "1");
            onNewDs.setDeviceSize(100L);
            // One VMDK task succeeded and one is not started, so both statuses are stored.
            onNewDs.setStatus(TaskStatus.SUCCEEDED);
            CreateVmdkTask onLocalDs = device(host, ip, new CreateVmdkTask(), "local-" + h, "naa." + h + "2");
            onLocalDs.setDeviceSize(50L);
            cfg.getCreateVmdkTasks().addAll(Arrays.asList(onNewDs, onLocalDs));
            cfg.getCreateRdmTasks().add(device(host, ip, new CreateRdmTask(), "local-" + h, "naa." + h + "3"));
            AddExistingVmdkTask existing = device(host, ip, new AddExistingVmdkTask(), "old-" + h, "naa." + h + "4");
            // The existing VMDK is done on esx-a only, as the plan's description says.
            existing.setStatus(h.equals("a") ? TaskStatus.SUCCEEDED : TaskStatus.NOT_STARTED);
            cfg.getAddExistingVmdkTasks().add(existing);
            for (int d = 1; d <= 4; d++) {
                AddSdsDeviceTask sds = on(host, new AddSdsDeviceTask());
                // The SDS IPs are the VM's data IPs, so they agree with the VM task.
                sds.setSdsIp(vm.getDataIp());
                sds.setSdsIp2(vm.getDataIp2());
                sds.setDeviceId("naa." + h + d);
                // d runs from 1, so the paths are /dev/sdb to /dev/sde.
                sds.setDevicePath("/dev/sd" + (char) ('a' + d));
                sds.setDeviceDisplayName("disk-" + h + d);
                sds.setSpName("sp-1");
                sds.setPdName("pd-1");
                sds.setFaultSetName("fs-1");
                sds.setShortEsxName(host);
                sds.setVmId(vm.getVmId());
                sds.setNumIoBufs(4);
                sds.setRmCacheSizeInMb(128);
                cfg.getAddSdsDeviceTasks().add(sds);
            }
        }
        return cfg;
    }
}
