/*
 * Builds the service graph the tests share: one PersistenceServiceImpl, one ScaleIOProxyMngrImpl
 * over it, and MdmServiceImpl and MdmCmdServiceImpl over both, so all commands go through one
 * proxy cache. register() logs in to the StandInMdm at ip and stores the result, while addEntry()
 * writes an entry without contacting anything. Both record the ids that cleanUp() later
 * disconnects and removes. The helpers add SDSs with sized devices, filter objects to the last
 * registered system and capture the error code of a refused command.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.emc.ecs.api.model.gen.StandInMdm;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.ModelObject;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.MdmClustersStore;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceServiceImpl;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceStore;
import org.junit.function.ThrowingRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertThrows;

/**
 * The services joined as PluginHost joins them, and clusters registered as the UI registers them,
 * against the in-process MDM stand-in. cleanUp() removes the store entries it wrote (and the
 * clusters file when it created it) and forgets the stand-in systems.
 */
public class MdmFixture {
    /**
     * A gigabyte counted in KB, matching the capacity getters that report KB: 100 * GB is
     * 104857600.
     */
    static final long GB = 1024L * 1024L;
    /**
     * Read once when the fixture is built, before any entry is written, so cleanUp() can tell
     * whether this fixture created the clusters file.
     */
    private final boolean storeExisted = new File(PersistenceStore.getSioFolderPath() + "mdmClusters.xml").exists();
    final PersistenceService persistence = new PersistenceServiceImpl();
    /**
     * Field initializers run in textual order, so persistence is already set when it is handed
     * over here. mdm and mdmCmd then share this one cache.
     */
    final ScaleIOProxyMngrImpl proxies = new ScaleIOProxyMngrImpl(persistence);
    public final MdmService mdm = new MdmServiceImpl(persistence, proxies);
    public final MdmCmdService mdmCmd = new MdmCmdServiceImpl(proxies);

    final String ip;
    /** The system registered last. */
    public Long id;
    /**
     * Every id written by register() or addEntry(), in the order written.
     */
    private final List<Long> entries = new ArrayList<>();

    public MdmFixture(String ip) {
        this.ip = ip;
    }

    /** Registers the cluster at ip with admin/admin as the UI does and returns the system id. */
    public Long register() throws PluginServiceException {
        for (MdmCluster stale : persistence.getAllMdmClustersFromFile()) {
            // left by an interrupted run at this fixture's address
            if (stale.getMdmManagementIps() != null && stale.getMdmManagementIps().contains(ip)) {
                persistence.removeMdmClusterEntry(stale.getId());
            }
        }
        MdmCluster cluster = new MdmCluster();
        cluster.setMdmManagementIps(Arrays.asList(ip));
        cluster.setUsername(StandInMdm.DEFAULT_USER);
        cluster.setDecryptedPassword(StandInMdm.DEFAULT_PASSWORD);
        // Logs in with the default credentials and returns the cluster carrying the id of the
        // system it reached.
        MdmCluster result = mdm.getMdmClusterByIp(cluster);
        persistence.addMdmClusterEntryToFile(result, false);
        entries.add(result.getId());
        id = result.getId();
        return id;
    }

    /** Writes an entry to the store directly, without contacting anything. */
    void addEntry(Long id, String address) throws PluginServiceException {
        MdmCluster entry = new MdmCluster();
        entry.setId(id);
        entry.setMdmManagementIps(Arrays.asList(address));
        entry.setUsername(StandInMdm.DEFAULT_USER);
        entry.setDecryptedPassword(StandInMdm.DEFAULT_PASSWORD);
        persistence.addMdmClusterEntryToFile(entry, false);
        entries.add(id);
    }

    public StandInMdm standIn() {
        return StandInMdm.find(ip);
    }

    public void cleanUp() throws PluginServiceException {
        for (Long id : entries) {
            // Disconnecting first drops the cached proxy, so a later fixture at the same address
            // logs in afresh.
            mdm.disconnectFromCluster(id);
            persistence.removeMdmClusterEntry(id);
        }
        StandInMdm.forget(ip);
        // The store file is deleted only when it did not exist before and no entries remain, which
        // leaves entries written by others in place.
        if (!storeExisted && persistence.getAllMdmClustersFromFile().isEmpty()) {
            MdmClustersStore.getInstance().deleteStore();
        }
    }

    /**
     * Adds the SDS at sdsIp (named host-ESX) with one 100 GB device per path, named host-sdX, to
     * pool sp1 of domain pd1 (both created when missing), in faultSet unless it is null.
     */
    void addSds(Long systemId, String sdsIp, String host, String faultSet, String... paths)
            throws PluginServiceException {
        List<AddSdsDeviceTask> tasks = new ArrayList<>();
        for (String path : paths) {
            // A path that is never sized fails with TGT_ADD_DEV_OPEN_ERROR, as
            // sdsAndDeviceCommands shows, so every path is sized before its task runs.
            standIn().setDeviceSize(sdsIp, path, 100 * GB);
            // Device names join host and path; for example, esx1 and /dev/sdb give esx1-sdb.
            tasks.add(device(sdsIp, host, "pd1", "sp1", faultSet, path, host + path.replace("/dev/", "-")));
        }
        mdmCmd.addSdsWithDevices(tasks, systemId);
    }

    /** One device of the SDS at sdsIp, as the deployment plans it (RAM read cache 128 MB). */
    static AddSdsDeviceTask device(String sdsIp, String host, String pd, String sp, String fs, String path,
                                   String name) {
        AddSdsDeviceTask task = new AddSdsDeviceTask();
        task.setSdsIp(sdsIp);
        task.setShortEsxName(host);
        task.setPdName(pd);
        task.setSpName(sp);
        task.setFaultSetName(fs);
        task.setDevicePath(path);
        task.setDeviceDisplayName(name);
        task.setRmCacheSizeInMb(128);
        return task;
    }

    /** The ids of those objects that belong to the system registered last, in their order. */
    List<Long> ids(Collection<? extends ModelObject> objects) {
        List<Long> ids = new ArrayList<>();
        for (ModelObject o : objects) {
            // Cross-cluster lists may hold objects of other registered systems, so only objects
            // whose server guid equals the last registered id are kept.
            if (id.equals(o.getServerGuid())) {
                ids.add(o.getId());
            }
        }
        return ids;
    }

    public static ErrorCode refused(ThrowingRunnable command) {
        // Fails the test when nothing, or another exception type, is thrown; otherwise it returns
        // the code for comparison.
        return assertThrows(PluginServiceException.class, command).getErrorCode();
    }
}
