/*
 * Tests the MDM cluster registry through PersistenceService against the real mdmClusters.xml, with
 * no mocks in between. Each test runs only when that file is absent beforehand, and the file is
 * deleted through the MdmClustersStore singleton afterwards, so every test starts from an empty
 * registry. The tests cover the full life of an entry, IM registration, conflicts on id and IPs,
 * the error paths for absent or unknown data, concurrent writers and a write the disk refuses.
 * Throughout, a password must never appear in plain text in the file, while its encrypted form
 * must.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import static com.emc.ecs.vSpherePlugin.localServices.persistence.service.StoreTestSupport.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The registered MDM clusters in mdmClusters.xml.
 */
public class MdmClusterRegistryTest {
    private final PersistenceService ps = new PersistenceServiceImpl();
    private boolean owned;

    @Before
    public void guard() {
        StoreTestSupport.assumeAbsent("mdmClusters.xml");
        owned = true;
    }

    @After
    public void cleanUp() {
        if (owned) {
            MdmClustersStore.getInstance().deleteStore();
        }
    }

    /** A cluster as the MDM service reads it live, with the credentials the user gave. */
    private static MdmCluster cluster(long id, String name, String password, String... ips) {
        // Only the id, name and management IPs vary between clusters; every other constructor
        // value is fixed, so the tests compare just what they vary.
        MdmCluster cluster = new MdmCluster(id, name, "CLUSTER_NORMAL", "THREE_NODES", "R2_0", 1L, 1L, 3L, 6L,
                1000L, 2L, Arrays.asList(ips), null, null, null, 6611, 9011, 9011, 9011, 77L, null, false,
                "fixedLicense");
        cluster.setUsername("admin");
        cluster.setDecryptedPassword(password);
        return cluster;
    }

    @Test
    public void clusterIsRegisteredListedFoundUpdatedAndRemoved() throws Exception {
        ps.addMdmClusterEntryToFile(cluster(7, "system-7", "Mdm#Pass7", "127.1.0.71", "127.1.0.72"), false);
        ps.addMdmClusterEntryToFile(cluster(8, "system-8", "Mdm#Pass7", "127.1.0.81"), false);
        String file = StoreTestSupport.read("mdmClusters.xml");
        assertFalse(file.contains("Mdm#Pass7"));

        List<MdmCluster> all = ps.getAllMdmClustersFromFile();
        assertEquals(2, all.size());
        // The list is expected in insertion order, with cluster 7 first.
        assertEquals(Long.valueOf(7), all.get(0).getId());
        // Confirms that the encrypted form is what the file holds.
        assertTrue(file.contains(all.get(0).getEncryptedPassword()));
        MdmCluster seven = ps.getMdmClusterEntryFromFile(7L);
        assertEquals(Arrays.asList("127.1.0.71", "127.1.0.72"), seven.getMdmManagementIps());
        assertEquals("admin", seven.getUsername());
        assertEquals("Mdm#Pass7", seven.getDecryptedPassword());
        assertEquals("Mdm#Pass7", ps.getMdmClusterEntryFromFile(8L).getDecryptedPassword());
        assertEquals(Long.valueOf(8), ps.getMdmClusterIdFromName("system-8"));

        ps.registerIm(7L, "127.1.0.75");
        ps.updateMdmClusterEntry(cluster(7, "system-7", null, "127.1.0.73"));
        // Credentials change through their own call, after the full update that passed a null
        // password.
        ps.updateMdmClusterEntryCreads(7L, "admin2", "Mdm#Pass8");
        seven = ps.getMdmClusterEntryFromFile(7L);
        assertEquals(Collections.singletonList("127.1.0.73"), seven.getMdmManagementIps());
        assertEquals("admin2", seven.getUsername());
        assertEquals("Mdm#Pass8", seven.getDecryptedPassword());
        assertEquals("127.1.0.75", seven.getImIp());
        assertEquals(Long.valueOf(7), ps.getMdmClusterIdFromName("system-7"));
        // Removing the IM must clear it both from the read entry and from the file text.
        ps.removeImIpFromClusterEntry(7L);
        assertNull(ps.getMdmClusterEntryFromFile(7L).getImIp());
        assertFalse(StoreTestSupport.read("mdmClusters.xml").contains("127.1.0.75"));

        ps.removeMdmClusterEntry(7L);
        assertEquals(1, ps.getAllMdmClustersFromFile().size());
        assertNull(ps.getMdmClusterIdFromName("system-7"));
    }

    @Test
    public void imIpRegisteredForAClusterIsReported() throws Exception {
        ps.addMdmClusterEntryToFile(cluster(7, "system-7", "Mdm#Pass7", "127.1.0.71"), false);
        assertFalse(ps.isImRegistered(7L));
        ps.registerIm(7L, "127.1.0.75");
        assertTrue(ps.isImRegistered(7L));
        assertEquals("127.1.0.75", ps.getRegisteredIm(7L));
        assertEquals("Mdm#Pass7", ps.getMdmClusterEntryFromFile(7L).getDecryptedPassword());
    }

    @Test
    public void registrationConflictsOnIdAndIpsFollowTheOverrideFlag() throws Exception {
        ps.addMdmClusterEntryToFile(cluster(7, "system-7", "Mdm#Pass7", "127.1.0.71", "127.1.0.72"), false);
        // With the override flag false, a second cluster with the same id is refused even though
        // its name and IPs differ.
        assertFails(ErrorCode.MDM_ALREADY_REGISTERED, () -> {
            ps.addMdmClusterEntryToFile(cluster(7, "other", "x", "127.1.0.99"), false);
            return null;
        });
        // an IP already registered: nothing is stored unless the new cluster overrides the old
        ps.addMdmClusterEntryToFile(cluster(9, "system-9", "Mdm#Pass9", "127.1.0.72"), false);
        // The IP conflict is not an error: the call returns and stores nothing.
        assertEquals(1, ps.getAllMdmClustersFromFile().size());
        ps.addMdmClusterEntryToFile(cluster(9, "system-9", "Mdm#Pass9", "127.1.0.72"), true);
        List<MdmCluster> all = ps.getAllMdmClustersFromFile();
        assertEquals(1, all.size());
        assertEquals(Long.valueOf(9), all.get(0).getId());
        assertEquals("Mdm#Pass9", all.get(0).getDecryptedPassword());
    }

    @Test
    public void missingFileIncompleteClusterAndUnknownIdsTakeTheirErrorPaths() throws Exception {
        // A missing file reads as empty for list and name lookups, but a lookup by id throws
        // UNREGISTERED_CLUSTER.
        assertTrue(ps.getAllMdmClustersFromFile().isEmpty());
        assertNull(ps.getMdmClusterIdFromName("system-7"));
        assertFails(ErrorCode.UNREGISTERED_CLUSTER, () -> ps.getMdmClusterEntryFromFile(7L));
        assertFails(ErrorCode.UNREGISTERED_CLUSTER, () -> ps.isImRegistered(7L));
        assertFails(ErrorCode.UNREGISTERED_CLUSTER, () -> ps.getRegisteredIm(7L));
        assertFails(ErrorCode.REGISTER_MDM_CLUSTER_BAD_ARGS, () -> {
            // A cluster with no management IPs is refused as bad arguments.
            ps.addMdmClusterEntryToFile(cluster(7, "system-7", "Mdm#Pass7"), false);
            return null;
        });
        // updates of an unknown id change nothing
        ps.updateMdmClusterEntryCreads(7L, "admin", "x");
        ps.removeImIpFromClusterEntry(7L);
        ps.removeMdmClusterEntry(7L);
        assertTrue(ps.getAllMdmClustersFromFile().isEmpty());
    }

    @Test
    public void registrationsAtOnceAreAllKept() throws Exception {
        // Two threads each register ten clusters; a total of 20 shows that no write overwrote the
        // other thread's.
        StoreTestSupport.atOnce(() -> registerRange(100), () -> registerRange(200));
        assertEquals(20, ps.getAllMdmClustersFromFile().size());
    }

    private Void registerRange(long first) throws Exception {
        for (long id = first; id < first + 10; id++) {
            ps.addMdmClusterEntryToFile(cluster(id, "system-" + id, "Mdm#Pass7", "127.1.1." + id), false);
        }
        return null;
    }

    @Test
    public void aStoreFileThatCannotBeWrittenFailsTheUpdate() throws Exception {
        ps.addMdmClusterEntryToFile(cluster(7, "system-7", "Mdm#Pass7", "127.1.0.71"), false);
        // Skipped where the immutable flag cannot be set, for example without the needed
        // privilege.
        Assume.assumeTrue(StoreTestSupport.chattr("+i", "mdmClusters.xml"));
        try {
            // A refused write surfaces as CANNOT_STORE_TASKS rather than as a raw I/O error.
            assertFails(ErrorCode.CANNOT_STORE_TASKS, () -> {
                ps.updateMdmClusterEntryCreads(7L, "admin2", "Mdm#Pass8");
                return null;
            });
        } finally {
            // Cleared in finally so that cleanUp can delete the file even when the assertion
            // fails.
            StoreTestSupport.chattr("-i", "mdmClusters.xml");
        }
    }
}
