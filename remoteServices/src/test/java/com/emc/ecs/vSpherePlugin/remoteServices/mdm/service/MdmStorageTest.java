/*
 * Exercises the storage side of MdmService and MdmCmdService against a StandInMdm at 127.0.0.22.
 * It reads protection domains, storage pools, fault sets, SDSs and devices with the counts and
 * links between them, and runs the commands that create, change and remove them, including the
 * error codes of refused commands. Objects are built either with MdmFixture.addSds, which places
 * every device in pd1/sp1, or with explicit commands and tasks. Ids are compared through f.ids,
 * which keeps only this system's objects in listing order.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.emc.ecs.api.model.gen.CommandService;
import com.emc.ecs.api.model.gen.StandInMdm;
import com.emc.ecs.model.ScaleIOAccessProxy;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.faultSet.FaultSetObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainForWizard;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.sdsDevice.SdsDevice;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server.Server;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmFixture.GB;
import static com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmFixture.device;
import static com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmFixture.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Domains, pools and fault sets, SDSs and devices, and the commands that change them. */
public class MdmStorageTest {
    /**
     * The address of the one SDS each test adds; device sizes are keyed by this address and a
     * path.
     */
    private static final String SDS1 = "127.0.22.1";
    private final MdmFixture f = new MdmFixture("127.0.0.22");
    private Long id;

    @Before
    public void register() throws Exception {
        id = f.register();
    }

    @After
    public void cleanUp() throws Exception {
        f.cleanUp();
    }

    @Test
    public void domainsPoolsAndFaultSetsAreReadWithTheirRelations() throws Exception {
        // Creates pd1, sp1 and fs1 along the way, with one 100 GB device.
        f.addSds(id, SDS1, "esx1", "fs1", "/dev/sdb");
        Long pd = f.mdm.getPdIdByName(id, "pd1");
        // A second pool, named default, in the same domain; it never gets devices.
        Long sp2 = f.mdmCmd.createSP(id, pd, "default");
        Long sds = f.ids(f.mdm.getServersByMdmId(id)).get(0);
        List<Long> pools = f.ids(f.mdm.getStoragePoolsByProtectionDomain(id, pd));
        Long sp = pools.get(0);
        assertEquals(Arrays.asList(sp, sp2), pools);
        assertEquals(pools, f.ids(f.mdm.getAllStoragePools()));

        ProtectionDomainObj domain = f.mdm.getProtectionDomainById(id, pd);
        assertEquals("pd1", domain.getName());
        // One server, one device and two pools; the capacity limit is that single device, 100 * GB
        // in KB.
        assertEquals(Arrays.asList(1L, 1L, 2L, 100 * GB), Arrays.asList(domain.getServersCount(),
                domain.getDevicesCount(), domain.getSpsCount(), domain.getCapacityLimitInKb()));
        assertEquals(1, domain.getFsCount());
        assertEquals(Arrays.asList(pd), f.ids(f.mdm.getProtectionDomainsByClusterId(id)));
        assertEquals(Arrays.asList(pd), f.ids(f.mdm.getAllProtectionDomains()));
        // A pool id is not accepted as a domain id, even though the pool exists.
        assertEquals(ErrorCode.FD_NOT_FOUND, refused(() -> f.mdm.getProtectionDomainById(id, sp)));

        StoragePoolObj pool = f.mdm.getStoragePoolById(id, sp);
        assertEquals(pd, pool.getProtectionDomainId());
        assertEquals(1L, (long) pool.getDevicesCount());
        assertEquals("default", f.mdm.getSpById(sp2, id).getName());
        assertEquals(pd, f.mdm.getProtectionDomainForStoragePool(id, sp2).getId());
        // The SDS is offered the names of both pools of its domain, though its device sits in sp1
        // only.
        assertEquals(Arrays.asList("default", "sp1"), f.mdm.getStoragePoolNamesByServerId(id, sds));

        FaultSetObj fs = f.mdm.getFsByServerId(id, sds);
        Long fsId = fs.getId();
        assertEquals("fs1", fs.getName());
        assertEquals("pd1", f.mdm.getFaultSetById(id, fsId).getPdName());
        assertEquals(1, f.mdm.getFaultSetById(id, fsId).getNumOfSds());
        assertEquals(Arrays.asList(fsId), f.ids(f.mdm.getAllFaultSets()));
        assertEquals(Arrays.asList(fsId), f.ids(f.mdm.getFaultSetsByClusterId(id)));
        assertEquals(Arrays.asList(fsId), f.ids(f.mdm.getFaultSetsByPdIs(id, pd)));
        assertEquals(Arrays.asList(fsId), f.ids(f.mdm.getFaultSetsForSdsAddition(id, sds)));
        assertEquals(pd, f.mdm.getPdByFsId(id, fsId).getId());
        assertEquals(Arrays.asList(sds), f.ids(f.mdm.getServersByFsId(id, fsId)));

        ProtectionDomainForWizard wizard = f.mdm.getProtectionDomainsForWizards(id).get(0);
        assertEquals(pools, f.ids(wizard.getSps()));
        assertEquals(Arrays.asList(fsId), f.ids(wizard.getFss()));
        // Every SDS uses the 128 MB read cache the tasks ask for, so the minimum and maximum are
        // both 128 * 1024 = 131072, the cache in KB.
        assertEquals(131072, wizard.getMinRmCacheOnSds(), 0);
        assertEquals(131072, wizard.getMaxRmCacheOnSds(), 0);
    }

    @Test
    public void domainPoolAndFaultSetCommands() throws Exception {
        // Domain names must be unique within a system, so a second pd1 is refused with
        // FD_NAME_IN_USE.
        Long pd = f.mdmCmd.createPD(id, "pd1");
        assertEquals(ErrorCode.FD_NAME_IN_USE, refused(() -> f.mdmCmd.createPD(id, "pd1")));
        Long sp = f.mdmCmd.createSP(id, pd, "sp1");
        Long sp2 = f.mdmCmd.createSP(id, pd, "sp2");
        Long fs = f.mdmCmd.addFaultSet(id, pd, "pd1", "fs1");
        assertEquals(Arrays.asList(sp, sp2), f.ids(f.mdm.getStoragePoolsByProtectionDomain(id, pd)));
        assertEquals(Arrays.asList(fs), f.ids(f.mdm.getFaultSetsByPdIs(id, pd)));

        f.mdmCmd.setZeroPadding(id, sp, true);
        // Sets both the cache flag and the write mode; below, the same call is cut off between the
        // two.
        f.mdmCmd.configSpRmCache(id, sp, false, "PASSTHROUGH");
        StoragePoolObj pool = f.mdm.getStoragePoolById(id, sp);
        assertTrue(pool.getZeroPaddingPolicy());
        assertFalse(pool.getUseRmCache());
        assertEquals("PASSTHROUGH", pool.getWriteHandlingMode());
        // the connection drops after the cache flag is set, before the write mode is
        ScaleIOAccessProxy dropping = new ScaleIOAccessProxy(f.ip, StandInMdm.DEFAULT_USER, StandInMdm.DEFAULT_PASSWORD) {
            // Counts command-service lookups on this proxy. The second lookup disconnects before
            // handing out the service, and configSpRmCache reaches it when it moves on to the
            // write mode.
            private int commands;

            @Override
            public CommandService getCommandService() {
                if (++commands == 2) {
                    disconnect();
                }
                return super.getCommandService();
            }
        };
        // A manager whose per-system lookup always returns the dropping proxy, so cmd uses that
        // proxy instead of the shared cache.
        MdmCmdService cmd = new MdmCmdServiceImpl(new ScaleIOProxyMngrImpl(f.persistence) {
            @Override
            public ScaleIOAccessProxy getAccessProxy(Long systemId) {
                return dropping;
            }
        });
        // A connection lost partway through the command is reported as INTERNAL_SCALEIO_ERROR.
        assertEquals(ErrorCode.INTERNAL_SCALEIO_ERROR, refused(() -> cmd.configSpRmCache(id, sp, true, "CACHED")));
        f.mdmCmd.disableFaultSet(id, fs);
        assertTrue(f.mdm.getFaultSetById(id, fs).getDisabled());
        f.mdmCmd.enableFaultSet(id, fs);
        assertTrue(f.mdm.getFaultSetById(id, fs).getEnabled());
        // A domain that still holds fault sets cannot be removed, and pd1 still has fs1 here.
        assertEquals(ErrorCode.FD_HAS_FAULT_SETS, refused(() -> f.mdmCmd.removePD(id, pd)));

        f.addSds(id, SDS1, "esx1", null, "/dev/sdb");
        Long sds = f.ids(f.mdm.getServersByMdmId(id)).get(0);
        // Once sp1 has a device, its zero padding can no longer be changed and the pool cannot be
        // removed.
        assertEquals(ErrorCode.NOT_ALLOWED_IN_SP_WITH_DEVS, refused(() -> f.mdmCmd.setZeroPadding(id, sp, false)));
        assertEquals(ErrorCode.STORAGE_POOL_HAS_DEVS, refused(() -> f.mdmCmd.removeSP(id, sp)));
        f.mdmCmd.addSdsToFaultSet(id, fs, sds);
        assertTrue(f.mdm.getServerById(id, sds).isPartOfFaultSet());
        f.mdmCmd.removeSdsFromFaultSet(id, sds);
        assertFalse(f.mdm.getServerById(id, sds).isPartOfFaultSet());
        // The SDS is put back so that clearFaultSet has a member to take out.
        f.mdmCmd.addSdsToFaultSet(id, fs, sds);
        f.mdmCmd.clearFaultSet(id, fs);
        assertTrue(f.mdm.getServersByFsId(id, fs).isEmpty());

        f.mdmCmd.removeFaultSet(id, fs);
        assertTrue(f.mdm.getFaultSetsByPdIs(id, pd).isEmpty());
        // sp2 never got devices, so unlike sp1 it can be removed.
        f.mdmCmd.removeSP(id, sp2);
        assertEquals(Arrays.asList(sp), f.ids(f.mdm.getStoragePoolsByProtectionDomain(id, pd)));
        // A domain with no pools or fault sets can be removed, after which looking it up gives
        // FD_NOT_FOUND.
        Long empty = f.mdmCmd.createPD(id, "pd2");
        f.mdmCmd.removePD(id, empty);
        assertEquals(ErrorCode.FD_NOT_FOUND, refused(() -> f.mdm.getProtectionDomainById(id, empty)));
    }

    @Test
    public void poolNamedAsAnotherDomainsPoolIsFoundInItsOwnDomain() throws Exception {
        // Both domains hold a pool named sp1. The task names pdB and sp1, so the pool must be
        // looked up within pdB, not by name alone.
        f.mdmCmd.createSP(id, f.mdmCmd.createPD(id, "pdA"), "sp1");
        Long pdB = f.mdmCmd.createPD(id, "pdB");
        Long sp = f.mdmCmd.createSP(id, pdB, "sp1");
        assertEquals(Arrays.asList(sp), f.ids(f.mdm.getStoragePoolsByProtectionDomain(id, pdB)));

        f.standIn().setDeviceSize(SDS1, "/dev/sdb", 100 * GB);
        f.mdmCmd.addSdsWithDevices(Arrays.asList(device(SDS1, "esx1", "pdB", "sp1", null, "/dev/sdb", "esx1-sdb")), id);
        // The SDS was added, so sp1 was resolved inside pdB.
        assertEquals(1, f.mdm.getServersByMdmId(id).size());
    }

    @Test
    public void serversAndDevicesAreReadWithTheirRelations() throws Exception {
        f.addSds(id, SDS1, "esx1", null, "/dev/sdb", "/dev/sdc");
        Long pd = f.mdm.getPdIdByName(id, "pd1");
        Server sds = f.mdm.getServersByProtectionDomainId(id, pd).get(0);
        Long sdsId = sds.getId();
        assertEquals(Arrays.asList(SDS1), sds.getIps());
        // Two 100 GB devices give a capacity limit of 200 * GB in KB.
        assertEquals(Arrays.asList(2L, 200 * GB), Arrays.asList(sds.getDevicesCount(), sds.getCapacityLimitInKb()));
        // The SDS takes its host's name with -ESX appended.
        assertEquals(Arrays.asList("esx1-ESX", "NORMAL", "MDM_CONNECTED"),
                Arrays.asList(sds.getName(), sds.getServerState(), sds.getMdmConnectionState()));
        assertEquals(131072, (int) sds.getRmCacheSize());
        assertFalse(sds.isPartOfFaultSet());
        assertEquals("esx1-ESX", f.mdm.getServerById(id, sdsId).getName());
        assertEquals("esx1-ESX", f.mdm.getSdsById(id, sdsId).getName());
        assertEquals(Arrays.asList(sdsId), f.ids(f.mdm.getAllServers()));
        assertEquals(pd, f.mdm.getProtectionDomainForServer(id, sdsId).getId());

        List<Long> devices = f.ids(f.mdm.getSdsDevicesByServerId(id, sdsId));
        Long d1 = devices.get(0);
        SdsDevice device = f.mdm.getSdsDeviceById(id, d1);
        Long sp = device.getStoragePoolId();
        assertEquals(Arrays.asList("esx1-sdb", "esx1-ESX", "sp1", "/dev/sdb", "DEVICE_NORMAL"), Arrays.asList(
                device.getName(), device.getServerName(), device.getStoragePoolName(), device.getCurrentPath(),
                device.getDeviceState()));
        assertEquals(100 * GB, (long) device.getCapacityLimitInKb());
        assertFalse(device.hasErrors());
        assertEquals(devices, f.ids(f.mdm.getSdsDevicesByStoragePoolId(id, sp)));
        assertEquals(devices, f.ids(f.mdm.getAllSdsDevices()));
        assertEquals("sp1", f.mdm.getStoragePoolForSdsDevice(id, d1).getName());
        assertEquals(sdsId, f.mdm.getServerForSdsDevice(id, d1).getId());
        assertEquals(sdsId, f.mdm.getSdsIdByDeviceId(id, d1));
        assertEquals("/dev/sdb", f.mdm.getDeviceCurrentPathById(id, d1));
        assertEquals("esx1-sdb", f.mdm.getDeviceNameById(id, d1));
        // Compared as a set, so the order of the two device names does not matter.
        assertEquals(new HashSet<>(Arrays.asList("esx1-sdb", "esx1-sdc")), f.mdm.getAllDeviceNamesBySystemId(id));
        // Ids are checked against their kind: an SDS id is not taken as a device, and a device id
        // is not taken as a server.
        assertEquals(ErrorCode.DEVICE_DOES_NOT_EXIST, refused(() -> f.mdm.getSdsDeviceById(id, sdsId)));
        assertEquals(ErrorCode.SERVER_DOES_NOT_EXIST, refused(() -> f.mdm.getServerById(id, d1)));
    }

    @Test // with isDeviceFinishedRemoval
    public void sdsAndDeviceCommands() throws Exception {
        f.standIn().setDeviceSize(SDS1, "/dev/sdb", 100 * GB);
        f.standIn().setDeviceSize(SDS1, "/dev/sdc", 100 * GB);
        List<AddSdsDeviceTask> tasks = Arrays.asList(device(SDS1, "esx1", "pd1", "sp1", "fs1", "/dev/sdb", "d1"),
                device(SDS1, "esx1", "pd1", "sp1", "fs1", "/dev/sdc", "d2"));
        // A new SDS gets all its tasks in one call, and each task's status is filled in
        // afterwards.
        f.mdmCmd.addSdsWithDevices(tasks, id);
        assertEquals(Arrays.asList(TaskStatus.SUCCEEDED, TaskStatus.SUCCEEDED),
                Arrays.asList(tasks.get(0).getStatus(), tasks.get(1).getStatus()));
        Long sdsId = f.ids(f.mdm.getServersByMdmId(id)).get(0);
        // fs1 did not exist before this call; the task created it and the SDS joined it.
        assertEquals("fs1", f.mdm.getFsByServerId(id, sdsId).getName());
        assertEquals(2, f.mdm.getSdsDevicesByServerId(id, sdsId).size());

        // devices for an SDS that exists are added one by one, each task with its own outcome
        f.standIn().setDeviceSize(SDS1, "/dev/sdd", 100 * GB);
        // /dev/sde is never sized, so opening it fails with TGT_ADD_DEV_OPEN_ERROR while /dev/sdd
        // succeeds.
        List<AddSdsDeviceTask> more = Arrays.asList(device(SDS1, "esx1", "pd1", "sp1", "fs1", "/dev/sdd", "d3"),
                device(SDS1, "esx1", "pd1", "sp1", "fs1", "/dev/sde", "d4"));
        f.mdmCmd.addSdsWithDevices(more, id);
        assertEquals(TaskStatus.SUCCEEDED, more.get(0).getStatus());
        assertEquals(TaskStatus.FAILED, more.get(1).getStatus());
        assertEquals(ErrorCode.TGT_ADD_DEV_OPEN_ERROR, more.get(1).getErrorCode());
        List<Long> devices = f.ids(f.mdm.getSdsDevicesByServerId(id, sdsId));
        Long d1 = devices.get(0);
        // Device ids come in the order the devices were added: d1 and d2 first, then d3 at index
        // 2.
        Long d3 = devices.get(2);
        assertEquals("d3", f.mdm.getDeviceNameById(id, d3));

        f.mdmCmd.removeSdsDevice(id, d3);
        // Removal is not immediate: the device stays listed as DEVICE_REMOVE_PENDING until the
        // StandInMdm completes removals.
        assertEquals("DEVICE_REMOVE_PENDING", f.mdm.getSdsDeviceById(id, d3).getDeviceState());
        assertFalse(f.mdm.isDeviceFinishedRemoval(id, d3, sdsId));
        f.standIn().completeDeviceRemovals();
        assertTrue(f.mdm.isDeviceFinishedRemoval(id, d3, sdsId));
        assertEquals(ErrorCode.DEVICE_DOES_NOT_EXIST, refused(() -> f.mdm.getSdsDeviceById(id, d3)));
        assertEquals(ErrorCode.DEVICE_DOES_NOT_EXIST, refused(() -> f.mdmCmd.removeSdsDevice(id, d3)));
        // Asking whether a device that is not being removed has finished gives
        // DEVICE_NOT_BEING_DELETED rather than false.
        assertEquals(ErrorCode.DEVICE_NOT_BEING_DELETED, refused(() -> f.mdm.isDeviceFinishedRemoval(id, d1, sdsId)));

        f.standIn().failDevice(SDS1, "/dev/sdb");
        // A failed device reports errors until clearDeviceError resets it.
        assertTrue(f.mdm.getSdsDeviceById(id, d1).hasErrors());
        f.mdmCmd.clearDeviceError(id, d1);
        assertFalse(f.mdm.getSdsDeviceById(id, d1).hasErrors());
    }
}
