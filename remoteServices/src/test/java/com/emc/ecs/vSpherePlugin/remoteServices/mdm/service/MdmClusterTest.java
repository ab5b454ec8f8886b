package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.model.ScaleIOAccessProxy;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmFixture.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Clusters, cluster setup, error translation, and clusters that cannot be reached. */
public class MdmClusterTest {
    private final MdmFixture f = new MdmFixture("127.0.0.21");
    private final List<String> ips = Arrays.asList(f.ip);
    private Long id;

    @Before
    public void register() throws Exception {
        id = f.register();
    }

    @After
    public void cleanUp() throws Exception {
        f.cleanUp();
    }

    /**
     * Checks fields through MdmCluster.toString(), each given as name=value as that string prints
     * it; the failure message shows the whole string.
     */
    private static void assertShows(MdmCluster cluster, String... fields) {
        for (String field : fields) {
            assertTrue(cluster + " lacks " + field, cluster.toString().contains(field));
        }
    }

    @Test
    public void registeredClusterShowsItsLiveState() throws Exception {
        // The returned system id is the root id of the StandInMdm's structural model, the same key
        // the proxy cache uses.
        assertEquals(f.standIn().getRoot().getId(), id);
        f.addSds(id, "127.0.21.1", "esx1", null, "/dev/sdb");
        Long sp = f.mdm.getStoragePoolsByProtectionDomain(id, f.mdm.getPdIdByName(id, "pd1")).get(0).getId();
        f.mdmCmd.createVolume(id, sp, "vol1", 8, false, false, false);
        f.standIn().connectSdc("127.0.21.8", "guid-8");
        f.standIn().connectSdc("127.0.21.9", "guid-9");
        // Two SDCs are known and one is still connected, which gives clientsCount=2 and
        // connectedClientsCount=1 below.
        f.standIn().disconnectSdc("guid-8");
        f.mdmCmd.setSystemName(id, "sys21");

        MdmCluster cluster = f.mdm.getMdmClusterById(id);
        assertEquals("sys21", cluster.getName());
        assertEquals(ips, cluster.getMdmManagementIps());
        // totalCapacity is in KB: one 100 GB device is 100 * 1048576 = 104857600.
        assertShows(cluster, "systemVersionName='R2_0.0.0'", "serversCount=1", "devicesCount=1", "volumesCount=1",
                "clientsCount=2", "connectedClientsCount=1", "totalCapacity=104857600", "clusterMode='SINGLE_MODE'");
        assertEquals("esx1-ESX", f.mdm.getServersByMdmId(id).get(0).getName());

        MdmCluster stored = null;
        // Keeps the last entry whose id matches, because the list can hold other registered
        // systems too.
        for (MdmCluster c : f.mdm.getAllRegisteredClusters(false)) {
            stored = id.equals(c.getId()) ? c : stored;
        }
        assertEquals(ips, stored.getMdmManagementIps());
        // Passing false returns the stored entries without live counts, so serversCount is null;
        // passing true, below, reads the counts from the MDM.
        assertShows(stored, "serversCount=null");
        MdmCluster live = null;
        for (MdmCluster c : f.mdm.getAllRegisteredClusters(true)) {
            live = id.equals(c.getId()) ? c : live;
        }
        assertShows(live, "serversCount=1", "clientsCount=2");

        assertEquals("R2_0.0.0", f.mdm.getSystemVersion(id));
        // R2_0.0.0 gives 2.0, and R1_32.1.7 gives major 1 and minor 32, read as 1.32. The change
        // shows at once, so the version is read on each call.
        assertEquals(2.0, f.mdm.systemMajorAndMinorVersion(id), 0);
        f.standIn().setSystemVersionName("R1_32.1.7");
        assertEquals(1.32, f.mdm.systemMajorAndMinorVersion(id), 0);

        ScaleIOAccessProxy before = f.proxies.getAccessProxy(id);
        // Drops and disconnects the cached proxy, so the next lookup must open a new one from the
        // stored entry.
        f.mdm.disconnectFromCluster(id);
        assertFalse(before.isConnected());
        assertEquals("sys21", f.mdm.getMdmClusterById(id).getName()); // reconnects from the stored entry
        assertNotSame(before, f.proxies.getAccessProxy(id));
    }

    @Test // placeholders for clusters that cannot be reached or refuse the stored login
    public void unreachableAndRefusingClustersAreListedAsPlaceholders() throws Exception {
        // Flipping the lowest bit gives an id that differs from the registered one; for example, 6
        // becomes 7.
        Long unreachableId = id ^ 1;
        // not a loopback address: the stand-in refuses it at once, without any network traffic
        f.addEntry(unreachableId, "mdm.invalid");
        ScaleIOAccessProxy admin = new ScaleIOAccessProxy(f.ip, "admin", "admin");
        // Changes the admin password over a connection of its own, so the stored admin/admin login
        // no longer works.
        admin.getCommandService().setPassword("admin".toCharArray(), "changed1".toCharArray()).get();
        admin.disconnect();
        // Without this, getAccessProxy(systemId) would return the cached, still connected proxy,
        // and the changed password would never be checked.
        f.mdm.disconnectFromCluster(id);

        assertEquals(ErrorCode.INVALID_MDM_CREDENTIALS, refused(() -> f.mdm.getMdmClusterById(id)));
        assertEquals(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER, refused(() -> f.mdm.getMdmClusterById(unreachableId)));
        Map<Long, MdmCluster> listed = new HashMap<>();
        for (MdmCluster c : f.mdm.getAllRegisteredClusters(true)) {
            listed.put(c.getId(), c);
        }
        // A refused cluster is still listed, with state CLUSTER_DISCONNECTED_INVALID_CREDENTIALS,
        // a serversCount of -1 and its stored IPs.
        assertShows(listed.get(id), "clusterState='CLUSTER_DISCONNECTED_INVALID_CREDENTIALS'", "serversCount=-1",
                "mdmManagementIps=[127.0.0.21]");
        assertShows(listed.get(unreachableId), "clusterState='CLUSTER_DISCONNECTED'", "mdmManagementIps=[mdm.invalid]");
        assertTrue(f.mdm.getAllServers().isEmpty()); // the lists across clusters skip both

        // testMdmUser takes IPs and credentials directly, so it reports the password now in force
        // rather than the stored one.
        assertFalse(f.mdmCmd.testMdmUser(ips, "admin", "admin"));
        assertTrue(f.mdmCmd.testMdmUser(ips, "admin", "changed1"));
        assertFalse(f.mdmCmd.testMdmUser(Arrays.asList("mdm.invalid"), "admin", "changed1"));
    }

    @Test
    public void setupCommandsChangeTheCluster() throws Exception {
        f.mdmCmd.setInitialLicenseType(id, true);
        assertShows(f.mdm.getMdmClusterById(id), "licenseType='limitCapacityLicense'");
        f.mdmCmd.setInitialLicenseType(id, false);
        assertShows(f.mdm.getMdmClusterById(id), "licenseType='limitTimeLicense'");

        f.mdmCmd.addSecondaryMdm(id, Arrays.asList("127.0.21.12"));
        f.mdmCmd.addTieBreaker(id, Arrays.asList("127.0.21.13"));
        f.mdmCmd.switchToClusterMode(id);
        // A second call on a cluster already in cluster mode is expected to succeed.
        f.mdmCmd.switchToClusterMode(id);
        f.mdmCmd.setSystemName(id, "sys21");
        MdmCluster cluster = f.mdm.getMdmClusterById(id);
        assertEquals("sys21", cluster.getName());
        assertShows(cluster, "clusterMode='CLUSTER_MODE'", "clusterState='CLUSTERED_NORMAL'",
                "secondaryMdmActorIps=[127.0.21.12]", "tiebreakerMdmActorIps=[127.0.21.13]");

        f.mdmCmd.addUser(id, "monitor", "Monitor123");
        assertTrue(f.mdmCmd.testMdmUser(ips, "monitor", "Monitor123"));
        assertFalse(f.mdmCmd.testMdmUser(ips, "monitor", "wrong"));
        // A user name that already exists is refused with USER_ALREADY_EXIST, even with a
        // different password.
        assertEquals(ErrorCode.USER_ALREADY_EXIST, refused(() -> f.mdmCmd.addUser(id, "monitor", "Other1234")));

        f.mdmCmd.startRemoteSyslog(id, "127.0.21.4", 514, 16);
        // The target reads back as address:port followed by the third argument.
        assertEquals(Arrays.asList("127.0.21.4:514 16"), f.standIn().getRemoteSyslogTargets());

        assertFalse(f.mdmCmd.isRemoteReadOnlyState(id));
        f.standIn().setRemoteReadOnlyLimitState(true);
        assertTrue(f.mdmCmd.isRemoteReadOnlyState(id));

        // spare capacity: the pool must rebuild its largest SDS, 300 of its 500 GB
        f.addSds(id, "127.0.21.1", "esx1", null, "/dev/sdb", "/dev/sdc");
        f.addSds(id, "127.0.21.2", "esx2", null, "/dev/sdb", "/dev/sdc", "/dev/sdd");
        f.mdmCmd.setSystemSpareCapacities(id);
        Long sp = f.mdm.getStoragePoolsByProtectionDomain(id, f.mdm.getPdIdByName(id, "pd1")).get(0).getId();
        // esx1 holds 200 GB and esx2 holds 300 GB, 500 GB in all. Rebuilding the 300 GB SDS needs
        // 300 / 500 = 60 percent spare.
        assertEquals(60, f.standIn().getObject(StoragePool.class, sp).getSparePercentage());

        List<String> both = Arrays.asList(f.ip, "127.0.0.121");
        f.mdmCmd.modifyMgmtIps(id, both);
        assertEquals(both, f.mdm.getMdmClusterById(id).getMdmManagementIps());
        // The new IP list reaches both the live cluster and the entry in the persistence file.
        assertEquals(both, f.persistence.getMdmClusterEntryFromFile(id).getMdmManagementIps());
    }

    @Test
    public void resultCodesTranslateToTheErrorCodesOfTheSameName() {
        for (ResultCode code : ResultCode.values()) {
            // Every ResultCode must have an ErrorCode of the same name, except the three pairs
            // spelled out here. ErrorCode.valueOf throws for a missing name, which fails the test
            // on that code.
            ErrorCode expected = code == ResultCode.VOL_ALREADY_MAPPED_TO_THIS_INI ? ErrorCode.VOL_ALREADY_MAPPED_TO_INI
                    : code == ResultCode.LIA_INVALID_PASSWORD ? ErrorCode.LIA_BAD_TOKEN
                    : code == ResultCode.ILLEGAL_NUM_IPS ? ErrorCode.NOT_SUPPORTED
                    : ErrorCode.valueOf(code.name());
            assertEquals(code.name(), expected, f.mdmCmd.translateSioError(code));
        }
    }
}
