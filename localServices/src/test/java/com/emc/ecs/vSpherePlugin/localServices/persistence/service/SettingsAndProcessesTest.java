/*
 * Tests three stores on their real files through PersistenceService: the switch-SDC-mode process,
 * the server configuration with its general settings and SVM credentials, and the devices awaiting
 * removal. A test runs only when none of the three files exists, and afterwards the process is
 * cleared and every store file is deleted. The tests check round trips, including one read
 * straight from the file after the store's cache is dropped. They also check defaults when a file
 * is missing, merging of credentials by SVM IP, encryption of passwords, concurrent writers and
 * writes the disk refuses.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import static com.emc.ecs.vSpherePlugin.localServices.persistence.service.StoreTestSupport.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.emc.ecs.vSpherePlugin.common.models.base.DevicesConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.SdcDetails;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SvmCredentials;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcDeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcModeTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The switch-SDC-mode process, the general settings, the SVM credentials and the
 * devices awaiting removal.
 */
public class SettingsAndProcessesTest {
    private final PersistenceService ps = new PersistenceServiceImpl();
    private boolean owned;

    @Before
    public void guard() {
        StoreTestSupport.assumeAbsent("sdcSwitchModeConfig.cfg", "serverConfig.cfg", "devicesConfig.cfg");
        owned = true;
    }

    @After
    public void cleanUp() throws Exception {
        if (owned) {
            // The process is cleared before the file is deleted, so the next test does not start
            // from a config held in memory by the singleton store, which caches it in cachedCfg.
            SdcSwitchModeStore.getInstance().clearSwitchSdcModeProcess();
            SdcSwitchModeStore.getInstance().deleteStore();
            ServerConfigStore.getInstance().deleteStore();
            DevConfigStore.getInstance().deleteStore();
        }
    }

    private static SvmCredentials creds(String ip, String user, String password) {
        SvmCredentials creds = new SvmCredentials();
        creds.setSvmIp(ip);
        creds.setUsername(user);
        creds.setDecryptedPassword(password);
        return creds;
    }

    @Test
    public void switchSdcModeProcessIsStoredUpdatedReadAfterARestartAndCleared() throws Exception {
        SdcDetails inSvm = new SdcDetails("sdc-1", "esx-1", "127.1.0.21", "svm-1", "127.1.0.31");
        SdcDetails onEsx = new SdcDetails("sdc-2", "esx-2", "127.1.0.22", null, null);
        SwitchSdcDeploymentConfig cfg = new SwitchSdcDeploymentConfig();
        cfg.getGeneralPreEsxTasks().add(new SwitchSdcModeTask(null, "CHECK_CLUSTER", TaskStatus.SUCCEEDED.name()));
        cfg.getSdcToTasksMap().put("127.1.0.31", Arrays.asList(new SwitchSdcModeTask(inSvm, "INSTALL_VIB", "NOT_STARTED"),
                new SwitchSdcModeTask(inSvm, "REMOVE_SVM_SDC", "NOT_STARTED")));
        cfg.getSdcToTasksMap().put("127.1.0.22", Arrays.asList(new SwitchSdcModeTask(onEsx, "INSTALL_VIB", "NOT_STARTED")));
        ps.storeSwitchSdcModeConfig(cfg);
        SwitchSdcModeTask failed = new SwitchSdcModeTask(inSvm, "REMOVE_SVM_SDC", TaskStatus.FAILED.name());
        failed.setErrorCode("SDC_REMOVAL_FAILED");
        ps.updateSwitchSdcTaskState(failed);

        // as after a restart of the plug-in: nothing cached, the file is read
        Field cache = SdcSwitchModeStore.class.getDeclaredField("cachedCfg");
        // Reflection clears the private cache, so the read that follows must come from the file.
        cache.setAccessible(true);
        cache.set(SdcSwitchModeStore.getInstance(), null);
        SwitchSdcDeploymentConfig back = ps.getSwitchSdcModeConfig();
        assertEquals("CHECK_CLUSTER", back.getGeneralPreEsxTasks().get(0).getTaskType());
        assertNull(back.getGeneralPreEsxTasks().get(0).getSdc());
        List<SwitchSdcModeTask> svmTasks = back.getSdcToTasksMap().get("127.1.0.31");
        assertEquals(Arrays.asList("INSTALL_VIB", "REMOVE_SVM_SDC"),
                Arrays.asList(svmTasks.get(0).getTaskType(), svmTasks.get(1).getTaskType()));
        // SdcDetails compares equal after serialization, so every field that equality uses is
        // stored.
        assertEquals(inSvm, svmTasks.get(1).getSdc());
        assertEquals("FAILED", svmTasks.get(1).getTaskStatus());
        assertEquals("SDC_REMOVAL_FAILED", svmTasks.get(1).getErrorCode());
        assertEquals("NOT_STARTED", svmTasks.get(0).getTaskStatus());
        assertEquals(onEsx, back.getSdcToTasksMap().get("127.1.0.22").get(0).getSdc());

        ps.clearSwitchSdcModeProcess();
        assertTrue(ps.getSwitchSdcModeConfig().getSdcToTasksMap().isEmpty());
        assertTrue(ps.getSwitchSdcModeConfig().getGeneralPreEsxTasks().isEmpty());
    }

    @Test
    public void generalSettingsAreStoredAndReadBack() throws Exception {
        // The setters create the file when it is missing.
        ps.setIsAllowVmdkCreation(true);
        ps.setisAllowSingleMdmCreation(true);
        assertTrue(ps.isAllowVmdkCreation());
        assertTrue(ps.isAllowSingleMdmCreation());
        // The limit was never set, so 100 is the default.
        assertEquals(100, ps.getParallelismLimit());
        // the implementation takes: VMDK creation, RDM on non-parallel controllers, single MDM, limit
        ps.setGeneralSettings(false, true, false, 8);
        assertFalse(ps.isAllowVmdkCreation());
        assertFalse(ps.isAllowSingleMdmCreation());
        // The third argument is not this flag, which still reads false.
        assertFalse(ps.isAllowSvmAndOlderVersions());
        assertEquals(8, ps.getParallelismLimit());
        ServerConfig cfg = ps.getServerConfig();
        assertTrue(cfg.isAllowRdmOnNonParallelCtrls());
        // These two values are never set by this test, so they come from the store's defaults.
        assertEquals(10, cfg.getSpareCapacityPercentage());
        assertTrue(cfg.isVmdkEagerZeroed());
        // The tag is checked with the spelling "paralellism_limit", exactly as the store writes
        // it.
        assertTrue(StoreTestSupport.read("serverConfig.cfg").contains("<paralellism_limit>8</paralellism_limit>"));
    }

    @Test
    public void svmCredentialsAreMergedStoredEncryptedAndDecrypted() throws Exception {
        ps.addOrUpdateCredsForSvm(creds("127.1.0.31", "root", "Svm#Pass1"));
        ps.storeSvmCredentialsList(Arrays.asList(creds("127.1.0.32", "admin", "Svm#Pass2"),
                creds("127.1.0.31", "root", "Svm#Pass3")));
        ps.addOrUpdateCredsForSvm(creds("127.1.0.32", "admin2", "Svm#Pass4"));
        String file = StoreTestSupport.read("serverConfig.cfg");
        // No plain password of any entry, all sharing the prefix Svm#Pass, may appear in the file.
        assertFalse(file.contains("Svm#Pass"));
        assertEquals(2, ps.getServerConfig().getSvmCredentialsList().size());
        assertEquals("Svm#Pass3", ps.getDecryptedSvmPassword("127.1.0.31"));
        SvmCredentials b = ps.getCredsForSvm("127.1.0.32");
        assertEquals("admin2", b.getUsername());
        assertEquals("Svm#Pass4", b.getDecryptedPassword());
        assertEquals("127.1.0.32", ps.getCredsForSvm(Arrays.asList("127.1.0.99", "127.1.0.32")).getSvmIp());
    }

    @Test
    public void devicesAwaitingRemovalAreStoredAndDropped() throws Exception {
        ps.setWaitingForDeviceRemoval("root", 7L, "disk-1", 11L, 21L, true);
        ps.setWaitingForDeviceRemoval("root", 7L, "disk-2", 11L, 22L, false);
        List<DevicesConfig.DevForRemoval> devs = ps.getDevsForRemoval();
        assertEquals(2, devs.size());
        DevicesConfig.DevForRemoval first = devs.get(0);
        assertEquals(Arrays.<Object>asList("root", 7L, "disk-1", 11L, 21L, true), Arrays.<Object>asList(first.getUserName(),
                first.getMdmId(), first.getDiskObjectId(), first.getSdsId(), first.getDevId(), first.isDeleteDevice()));
        assertFalse(devs.get(1).isDeleteDevice());
        // Removal matches on MDM id, disk, SDS id and device id, so only disk-1 goes.
        ps.stopWaitingForDeviceRemoval(7L, "disk-1", 11L, 21L);
        devs = ps.getDevicesConfig().getDevsForRemoval();
        assertEquals(1, devs.size());
        assertEquals("disk-2", devs.get(0).getDiskObjectId());
    }

    @Test
    public void missingFilesUnknownSvmIpsAndEmptyFieldsTakeTheirPaths() throws Exception {
        ServerConfig defaults = ps.getServerConfig();
        assertFalse(defaults.isAllowVmdkCreation());
        assertEquals(100, ps.getParallelismLimit());
        assertTrue(ps.getDevsForRemoval().isEmpty());
        assertTrue(ps.getSwitchSdcModeConfig().getSdcToTasksMap().isEmpty());
        assertNull(ps.getCredsForSvm("127.1.0.31"));
        assertFalse(StoreTestSupport.file("serverConfig.cfg").exists());

        ps.addOrUpdateCredsForSvm(creds("127.1.0.31", "root", null));
        // An empty user name is still stored, and its password can still be read.
        ps.addOrUpdateCredsForSvm(creds("127.1.0.32", "", "Svm#Pass2"));
        assertNull(ps.getCredsForSvm("127.1.0.99"));
        assertNull(ps.getDecryptedSvmPassword("127.1.0.99"));
        assertEquals("", ps.getDecryptedSvmPassword("127.1.0.31"));
        assertEquals("Svm#Pass2", ps.getDecryptedSvmPassword("127.1.0.32"));
        // a stored config that has no parallelism limit, as one written before the setting
        String noLimit = StoreTestSupport.read("serverConfig.cfg").replaceAll("<paralellism_limit>.*</paralellism_limit>", "");
        Files.write(StoreTestSupport.file("serverConfig.cfg").toPath(), noLimit.getBytes(StandardCharsets.UTF_8));
        // A file lacking the limit still takes a new one when the settings are written.
        ps.setGeneralSettings(false, false, false, 8);
        assertEquals(8, ps.getParallelismLimit());

        // an empty field ends the reading of the devices section: earlier entries are kept, and
        // the entry is gone from the file at its next write
        ps.setWaitingForDeviceRemoval("root", 7L, "disk-1", 11L, 21L, true);
        // The empty user name is the empty field that ends the reading.
        ps.setWaitingForDeviceRemoval("", 7L, "disk-2", 11L, 22L, true);
        assertEquals(1, ps.getDevsForRemoval().size());
        // This write keeps disk-1, drops disk-2 and appends disk-3.
        ps.setWaitingForDeviceRemoval("root", 7L, "disk-3", 11L, 23L, true);
        List<DevicesConfig.DevForRemoval> devs = ps.getDevsForRemoval();
        assertEquals(Arrays.asList("disk-1", "disk-3"),
                Arrays.asList(devs.get(0).getDiskObjectId(), devs.get(1).getDiskObjectId()));
    }

    @Test
    public void devicesSetWaitingAtOnceAreAllKept() throws Exception {
        // Device ids 100 to 109 and 200 to 209 are distinct, so all 20 entries must be kept.
        StoreTestSupport.atOnce(() -> waitForRange(100), () -> waitForRange(200));
        assertEquals(20, ps.getDevsForRemoval().size());
    }

    private Void waitForRange(long first) throws Exception {
        for (long dev = first; dev < first + 10; dev++) {
            ps.setWaitingForDeviceRemoval("root", 7L, "disk-" + dev, 11L, dev, true);
        }
        return null;
    }

    @Test
    public void storeFilesThatCannotBeWrittenFailTheChange() throws Exception {
        ps.setIsAllowVmdkCreation(true);
        ps.setWaitingForDeviceRemoval("root", 7L, "disk-1", 11L, 21L, true);
        // Both files must be made immutable; if the second cannot be, the test is skipped and
        // finally still clears the first.
        Assume.assumeTrue(StoreTestSupport.chattr("+i", "serverConfig.cfg"));
        try {
            Assume.assumeTrue(StoreTestSupport.chattr("+i", "devicesConfig.cfg"));
            // A refused write of the server config fails as CANNOT_STORE_TASKS.
            assertFails(ErrorCode.CANNOT_STORE_TASKS, () -> {
                ps.setIsAllowVmdkCreation(false);
                return null;
            });
            // The devices file takes the same error path.
            assertFails(ErrorCode.CANNOT_STORE_TASKS, () -> {
                ps.stopWaitingForDeviceRemoval(7L, "disk-1", 11L, 21L);
                return null;
            });
        } finally {
            StoreTestSupport.chattr("-i", "serverConfig.cfg");
            StoreTestSupport.chattr("-i", "devicesConfig.cfg");
        }
    }
}
