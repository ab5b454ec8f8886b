/*
 * Answers read-only questions about registered storage clusters by asking the proxy manager for a
 * cluster's structural model and walking its object tree. The tree runs from the system root
 * through protection domains, SDSs, devices, storage pools, volumes, fault sets, SDCs and SCSI
 * initiators, reached with getObjectSet, getObject and getSetSize. Each model object found is
 * turned into a plugin view object by one of the private transform methods, which also compute
 * counts and capacity totals. Methods spanning every cluster read the registered list from the
 * persistence service and mostly skip clusters whose model cannot be obtained, while
 * single-cluster methods let that failure propagate as CANNOT_CONNECT_TO_MDM_CLUSTER. The only
 * writes go through getMdmClusterById, which updates the stored entry when a cluster's live
 * management IPs differ from the persisted ones.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.DeviceState;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.MdmConnectionState;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.ScsiInitiator;
import com.emc.ecs.api.model.gen.ScsiInitiatorVolumeMapping;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.model.gen.SdcVolumeMappingInfo;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.SdsIp;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.ScaleIOAccessProxy;
import com.emc.ecs.model.matrix.IFastChangingPropertyModel;
import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScsiInitiatorObj;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.faultSet.FaultSetObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainForWizard;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.sdsDevice.SdsDevice;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server.Server;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read-only views over each registered cluster's structural model, fetched through the proxy
 * manager on every call. The list of registered clusters comes from the persistence file.
 */
public class MdmServiceImpl implements MdmService {


    /**
     * Shown in place of any state enum that is null.
     */
    private static final String NOT_AVAILABLE = "NOT_AVAILABLE";

    /**
     * State given to placeholder entries for clusters that cannot be reached.
     */
    private static final String CLUSTER_DISCONNECTED = "CLUSTER_DISCONNECTED";

    /**
     * Placeholder state when the cluster rejected the stored credentials.
     */
    private static final String CLUSTER_DISCONNECTED_INVALID_CREDENTIALS = "CLUSTER_DISCONNECTED_INVALID_CREDENTIALS";

    /**
     * Source of the registered cluster list and of each cluster's stored IM address.
     * getMdmClusterById also writes to it when management IPs change.
     */
    private final PersistenceService _persistenceService;
    /**
     * Hands out an access proxy, either by cluster id or by full connection details. Every method
     * here treats a null proxy as an unreachable cluster.
     */
    private final ScaleIOProxyMngrImpl _scaleIOProxyMngr;
    /**
     * Used only for the version-lookup fallbacks and for a missing IM entry. Persistence failures
     * elsewhere are printed with printStackTrace instead.
     */
    private EcsLogger _logger = ECSLogFactory.getLogger(this.getClass());

    /**
     * Only stores the two collaborators. No cluster is contacted and no file is read until a query
     * method runs.
     */
    public MdmServiceImpl(PersistenceService persistenceService, ScaleIOProxyMngrImpl scaleIOProxyMngr) {
        this._persistenceService = persistenceService;
        this._scaleIOProxyMngr = scaleIOProxyMngr;
    }

    /**
     * Returns entries in the order the persistence file lists them. With fullData, each entry is
     * either a live cluster or a placeholder, so callers can show every reachable or failing
     * registration side by side.
     */
    @Override
    public List<MdmCluster> getAllRegisteredClusters(boolean fullData) {
        List<MdmCluster> retList = new ArrayList<MdmCluster>();
        List<MdmCluster> registeredClustersInfo;

        try {
            registeredClustersInfo = this._persistenceService.getAllMdmClustersFromFile();
        } catch (PluginServiceException e) {
            // A failure to read the persistence file gives an empty list rather than an exception.
            e.printStackTrace();
            return retList;
        }

        // Without fullData, the persisted entries are returned as stored and no cluster is
        // contacted.
        if (!fullData) {
            return registeredClustersInfo;
        }

        for (MdmCluster registeredCluster : registeredClustersInfo) {
            MdmCluster cluster = null;
            // A registered cluster with no management IPs is left out completely: no live entry
            // and no disconnected placeholder.
            if (registeredCluster.getMdmManagementIps() == null || registeredCluster.getMdmManagementIps().isEmpty()) {
                continue;
            }
            try {
                // Besides building the live view, getMdmClusterById may rewrite this cluster's
                // persisted management IPs, so listing clusters with fullData can change the
                // persistence file.
                cluster = getMdmClusterById(registeredCluster.getId());
                // Drops the entry when the cluster reached under this id reports a different id,
                // so the list never shows one system under another's registration.
                if (!cluster.getId().equals(registeredCluster.getId())) {
                    //connected cluster does not match the registered one
                    continue;
                }
                // Only entries whose live id matches the registered id reach the list, so each
                // registered id yields at most one live entry.
                retList.add(cluster);
            } catch (PluginServiceException serviceException) {
                //placeholder entry for an unreachable cluster
                String clusterState = CLUSTER_DISCONNECTED;
                // Invalid credentials get their own disconnected state so they can be told apart
                // from plain unreachability.
                if (serviceException.getErrorCode() == ErrorCode.INVALID_MDM_CREDENTIALS) {
                    clusterState = CLUSTER_DISCONNECTED_INVALID_CREDENTIALS;
                }
                // Placeholder for an unreachable cluster. It keeps only the registered id, state
                // and management IPs. Counts and ports are -1 and the remaining fields are null or
                // false.
                cluster = new MdmCluster(registeredCluster.getId(), null, clusterState, null, null,
                        -1L, -1L,
                        -1L, -1L,
                        -1L, -1L, registeredCluster.getMdmManagementIps(),
                        null, null, null,
                        -1, -1, -1, -1,
                        -1L, null, false, null);

                retList.add(cluster);

            }
        }

        return retList;
    }

    /**
     * Produces one ProtectionDomainObj per domain of the system, in the set's iteration order.
     * Each conversion walks the domain's SDSs, devices and pools, so the cost grows with the size
     * of the domain.
     */
    @Override
    public List<ProtectionDomainObj> getProtectionDomainsByClusterId(Long clusterId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(clusterId);
        // The model root is the system object, so the domains read here are those of the whole
        // cluster.
        com.emc.ecs.api.model.gen.System cluster = model.getRoot();
        InterSet<ProtectionDomain> domains = model.getObjectSet(cluster, ProtectionDomain.class);
        List<ProtectionDomainObj> protectionDomains = new ArrayList<ProtectionDomainObj>();

        for (ProtectionDomain domain : domains.values()) {
            protectionDomains.add(this.transformProtectionDomain(domain, model));
        }

        return protectionDomains;
    }

    /**
     * The domain list comes from getProtectionDomainsByClusterId, which obtains its own model.
     * Each domain is then looked up again by id in the model fetched here, to reach its pools,
     * fault sets and SDSs for the wizard view.
     */
    @Override
    public List<ProtectionDomainForWizard> getProtectionDomainsForWizards(Long clusterId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(clusterId);
        List<ProtectionDomainForWizard> pds = new LinkedList<ProtectionDomainForWizard>();

        for (ProtectionDomainObj pd : this.getProtectionDomainsByClusterId(clusterId)) {
            ProtectionDomainForWizard pdForWizard = new ProtectionDomainForWizard(pd);
            // getObjectSet needs the model object as its parent, so the converted domain's id is
            // turned back into a ProtectionDomain here.
            ProtectionDomain pdFromModel = model.getObject(ProtectionDomain.class, pd.getId());
            //add storage pools
            List<StoragePoolObj> poolsForDomain = new ArrayList<StoragePoolObj>();
            // Every pool of the domain is converted in full, with device and volume counts and
            // capacity, not just its name.
            InterSet<StoragePool> pools = model.getObjectSet(pdFromModel, StoragePool.class);
            for (StoragePool pool : pools.values()) {
                poolsForDomain.add(this.transformStoragePool(pool, clusterId, model));
            }
            pdForWizard.setSps(poolsForDomain);

            //add fault sets
            List<FaultSetObj> setsForDomain = new ArrayList<>();
            // Fault sets of the domain, each converted with its own SDS count and the domain's
            // name.
            InterSet<FaultSet> sets = model.getObjectSet(pdFromModel, FaultSet.class);
            for(FaultSet fs : sets.values()) {
                setsForDomain.add(this.transformFaultSet(fs, clusterId, model));
            }
            pdForWizard.setFss(setsForDomain);

            //calculate RM Cache limits
            InterSet<Sds> sdss = model.getObjectSet(pdFromModel, Sds.class);
            // The maximum starts at a floor of 131072 KB, so the reported maximum is never below
            // that value. The minimum starts at Integer.MAX_VALUE so that the first SDS always
            // replaces it. For example, SDSs with 65536 and 262144 give max 262144 and min 65536.
            // A single SDS with 65536 gives max 131072 and min 65536.
            Integer maxRmCacheSize = 131072;
            Integer minRmCacheSize = Integer.MAX_VALUE;
            // One pass updates both bounds. The first SDS always replaces the minimum and replaces
            // the maximum only if it exceeds the floor.
            for (Sds sds : sdss.values()) {
                if (maxRmCacheSize < sds.getRmcacheSizeInKb())
                    maxRmCacheSize = sds.getRmcacheSizeInKb();
                if (minRmCacheSize > sds.getRmcacheSizeInKb())
                    minRmCacheSize = sds.getRmcacheSizeInKb();

            }

            // With no SDS in the domain, both limits are reported as -1 instead of the seed
            // values.
            pdForWizard.setMaxRmCacheOnSds(sdss.isEmpty() ? -1 : maxRmCacheSize);
            pdForWizard.setMinRmCacheOnSds(sdss.isEmpty() ? -1 : minRmCacheSize);

            pds.add(pdForWizard);
        }
        return pds;
    }

    /**
     * Builds the domain summary by walking the model: SDSs under the domain, devices under each
     * SDS, pools under the domain and volumes under each pool. For example, two SDSs with 2 and 3
     * devices of 100 KB each give serversCount 2, devicesCount 5 and totalCapacityInKb 500.
     */
    private ProtectionDomainObj transformProtectionDomain(ProtectionDomain domain, IDataModel model) {
        String name = domain.getName();
        // Sums servers, devices and capacity over every SDS in the domain, and volumes over every
        // pool.
        Long serversCount = new Long(0l);
        Long devicesCount = new Long(0l);
        Long volumesCount = new Long(0l);
        Long spsCount = new Long(0l);
        Long totalCapacityInKb = new Long(0l);

        InterSet<Sds> servers = model.getObjectSet(domain, Sds.class);
        // Each SDS of the domain counts as one server.
        serversCount += servers.size();

        for (Sds server : servers.values()) {
            InterSet<Device> devices = model.getObjectSet(server, Device.class);
            devicesCount += devices.size();
            for (Device device : devices.values()) {
                totalCapacityInKb += device.getCapacityLimitInKb();
            }
        }

        InterSet<StoragePool> pools = model.getObjectSet(domain, StoragePool.class);
        // Assigned rather than accumulated: the pool count is the size of this one set.
        spsCount = (long) pools.size();
        for (StoragePool pool : pools.values()) {
            InterSet<Volume> volumes = model.getObjectSet(pool, Volume.class);
            volumesCount += volumes.size();
        }

        // The fault-set count comes from a separate set lookup, and the cluster name is the model
        // root's name. The domain state is rendered with toString, so it must be present.
        return new ProtectionDomainObj(name, domain.getSystemId(), domain.getId(), serversCount, devicesCount,
                volumesCount, spsCount, model.getObjectSet(domain, FaultSet.class).size(),
                domain.getProtectionDomainState().toString(), totalCapacityInKb, model.getRoot().getName());
    }


    /**
     * Takes the cluster id, not a model, so systemMajorAndMinorVersion fetches a model again for
     * every client converted. A list of 10 SDCs therefore reads the system version 10 times.
     */
    private ClientObj transformClient(Long mdmId, Sdc sdc) {
        Boolean versionEnoughForEsxSdc = true;
        try {
            // Each client conversion re-reads the system version through getStructuralModel. If
            // that fails, it falls back to allowing the command, the same as a version of 1.31 or
            // above.
            versionEnoughForEsxSdc = systemMajorAndMinorVersion(mdmId) >= 1.31;
        } catch (PluginServiceException e) {
            _logger.error("problem querying model for it's version. assumming 1.31 for RMCache command on volume.");
        }

        // A missing MDM connection state is shown as NOT_AVAILABLE. The version flag computed
        // above travels with the client object.
        return new ClientObj(mdmId, sdc.getId(), sdc.getName(), sdc.getSdcIp(),
                sdc.getMdmConnectionState() != null ?
                        sdc.getMdmConnectionState().toString() : NOT_AVAILABLE, versionEnoughForEsxSdc);
    }


    /**
     * Builds the pool view from the devices and volumes found directly under the pool in the
     * model, together with the pool's RM cache settings and the cluster name from the model root.
     */
    private StoragePoolObj transformStoragePool(StoragePool pool, Long clusterId, IDataModel model) {
        InterSet<Device> devices = model.getObjectSet(pool, Device.class);
        // Counts and capacity cover only the devices and volumes attached to this pool.
        Long devicesCount = new Long(devices.size());
        InterSet<Volume> volumes = model.getObjectSet(pool, Volume.class);
        Long volumesCount = new Long(volumes.size());
        Long totalCapacityInKb = new Long(0l);
        for (Device device : devices.values()) {
            totalCapacityInKb += device.getCapacityLimitInKb();
        }

        // The RM cache write-handling mode is rendered with toString, so it must be present. Zero
        // padding and RM cache use are passed through as read from the pool.
        return new StoragePoolObj(clusterId, pool.getProtectionDomainId(), pool.getId(), pool.getName(), devicesCount,
                volumesCount, pool.getUseRmcache(), pool.getRmcacheWriteHandlingMode().toString(), model.getRoot().getName(), totalCapacityInKb, pool.getZeroPadEnabled());
    }


    /**
     * Same 1.31 threshold as transformClient, but read from a model already in hand. Callers
     * compute it once and reuse it for every volume in a list.
     */
    private boolean getAllowRmCommand(IDataModel model) {
        // Starts at true, so a failed version lookup leaves the command allowed.
        Boolean allowRmCommand = true;
        try {
            allowRmCommand = systemMajorAndMinorVersion(model) >= 1.31;
        } catch (PluginServiceException e) {
            _logger.error("problem querying model for it's version. assumming 1.31 for RMCache command on volume.");
        }
        return allowRmCommand;
    }

    /**
     * Receives allowRmCommand from the caller rather than computing it, so list methods can read
     * the version once per model and share the result across every volume.
     */
    private com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume transformVolume(
            Volume volume, Long clusterId, Boolean allowRmCommand) {


        // A volume with no name is shown by its id in hex. For example, id 255 becomes "ff". The
        // mapped-SDC count is 0 when the mapping list is null, a missing volume type shows as
        // NOT_AVAILABLE, and the device name comes from getDeviceName.
        return new com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume(clusterId, volume.getStoragePoolId(), volume.getId(),
                (volume.getName() == null) ? Long.toHexString(volume.getId() ) : volume.getName(),
                volume.getVolumeSizeInKb(),
                volume.getMappedSdcsInfoList() != null ? volume.getMappedSdcsInfoList().size() : 0,
                volume.getIsObfuscated(),
                volume.getVolumeType() != null ?
                        volume.getVolumeType().toString() : NOT_AVAILABLE,
                volume.getUseRmcache(),
                allowRmCommand,
                getDeviceName(clusterId, volume.getId()));

    }

    /**
     * Static and public, so it needs neither an instance nor a model: only the two ids.
     */
    public static String getDeviceName(Long clusterId, Long volumeId){
        // Builds the EUI identifier from the cluster id in hex followed by the volume id in hex,
        // with no padding and no separator. For example, cluster 0x1a2b and volume 255 give
        // "eui.1a2bff". Long.toHexString already returns lowercase, and a negative id comes out as
        // 16 two's-complement digits.
        return "eui."+Long.toHexString(clusterId).toLowerCase()+Long.toHexString(volumeId).toLowerCase();

    }

    /**
     * Public form of the version check. It fetches a model through getSystemVersion and parses its
     * version name into major.minor.
     */
    @Override
    public double systemMajorAndMinorVersion(Long clusterId) throws PluginServiceException {
        return versionMajorMinorAsNumber(getSystemVersion(clusterId));
    }

    private double versionMajorMinorAsNumber(String version){
        // Turns a version name into major.minor as a double by splitting on runs of non-digits and
        // taking pieces 1 and 2. Piece 0 is whatever comes before the first non-digit run, so the
        // name is expected to start with a non-digit prefix. For example "v1.32.100" splits to
        // ["", "1", "32", "100"], giving 1.32. A name with fewer than two digit groups after the
        // prefix throws ArrayIndexOutOfBoundsException, which the PluginServiceException handlers
        // in the callers do not catch.
        return Double.parseDouble(version.split("\\D+")[1] + "." + version.split("\\D+")[2]);
    }

    /**
     * Overload for callers that already hold a model, so no second fetch is made. It parses the
     * root's version name the same way as the id-based form.
     */
    private double systemMajorAndMinorVersion(IDataModel model) throws PluginServiceException {
        return versionMajorMinorAsNumber(model.getRoot().getSystemVersionName());
    }


    /**
     * Builds a fault-set view with its state, the name of its protection domain and the number of
     * SDSs in the set. The domain is found through the fault set's own domain id.
     */
    private FaultSetObj transformFaultSet(FaultSet fs, Long clusterId, IDataModel model) {

        InterSet<Sds> sdsForSet = model.getObjectSet(fs, Sds.class);

        return new FaultSetObj(clusterId, fs.getProtectionDomainId(), fs.getId(), fs.getName(),
                fs.getFaultSetState().toString(),
                model.getObject(ProtectionDomain.class, fs.getProtectionDomainId()).getName(),
                sdsForSet.size());
    }

    /**
     * Each device conversion makes two extra lookups, one for its SDS name and one for its pool
     * name. Both objects are expected to exist for any device in the model.
     */
    private SdsDevice transformDevice(Device device, Long clusterId, IDataModel model) {
        String serverName = model.getObject(Sds.class, device.getSdsId()).getName();
        String storagePoolName = model.getObject(StoragePool.class, device.getStoragePoolId()).getName();

        // Current and original path names are passed through unchanged. A null device state or
        // error state shows as NOT_AVAILABLE.
        return new SdsDevice(clusterId, device.getId(), device.getStoragePoolId(), device.getSdsId(), device.getName(),
                device.getCapacityLimitInKb(),
                device.getDeviceCurrentPathname(),
                device.getDeviceOriginalPathname(),
                device.getDeviceState() != null ?
                        device.getDeviceState().toString() : NOT_AVAILABLE,
                device.getErrorState() != null ?
                        device.getErrorState().toString() : NOT_AVAILABLE, serverName, storagePoolName);
    }


    /**
     * Builds a server view from the SDS's devices, its IP list, its states, its fault-set
     * membership and its RM cache settings.
     */
    private Server transformServer(Sds server, Long clusterId, IDataModel model) {
        InterSet<Device> devices = model.getObjectSet(server, Device.class);
        Long devicesCount = new Long(devices.size());
        Long totalCapacityInKb = new Long(0l);
        // Capacity here sums getCapacityLimitInKb, matching the domain and pool totals.
        for (Device dev : devices.values()) {
            totalCapacityInKb += dev.getCapacityLimitInKb();
        }

        List<String> ipsList = new ArrayList<String>();
        // IPs keep the SDS's list order. Only the address of each entry is kept.
        for (SdsIp sdsIp : server.getSdsIpsList()) {
            ipsList.add(sdsIp.getIp());
        }

        // Marks whether the server's domain has any fault set, independent of whether this server
        // belongs to one.
        boolean pdHasFs = false;
        // The domain is looked up by the server's domain id. A missing domain simply leaves
        // pdHasFs false rather than failing.
        ProtectionDomain pd = model.getObject(ProtectionDomain.class, server.getProtectionDomainId());
        if (pd != null) {
            InterSet<FaultSet> faultSets = model.getObjectSet(pd.getHandle(), FaultSet.class);
            if (faultSets.size() > 0) {
                pdHasFs = true;
            }
        }

        // Membership in a fault set is derived only from whether the SDS has a fault-set id. For
        // example, a null id gives false even when pdHasFs is true.
        return new Server(clusterId, server.getId(),
                server.getProtectionDomainId(),
                server.getName(), ipsList,
                server.getSdsState() != null ?
                        server.getSdsState().toString() : NOT_AVAILABLE,
                devicesCount,
                server.getMdmConnectionState() != null ?
                        server.getMdmConnectionState().toString() : NOT_AVAILABLE,
                totalCapacityInKb, server.getFaultSetId() != null, pdHasFs, server.getRmcacheEnabled(), server.getRmcacheSizeInKb());
    }

    /**
     * Builds the same view as the list methods, for one domain.
     */
    @Override
    public ProtectionDomainObj getProtectionDomainById(Long clusterId, Long pdId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(clusterId);

        ProtectionDomainObj protectionDomain = null;
        // An unknown domain id is reported as FD_NOT_FOUND.
        ProtectionDomain domain = model.getObject(ProtectionDomain.class, pdId);

        if (domain != null) {
            protectionDomain = this.transformProtectionDomain(domain, model);
        }

        if (protectionDomain == null) {
            throw new PluginServiceException(ErrorCode.FD_NOT_FOUND);
        }

        return protectionDomain;
    }

    /**
     * Queries pools through a Handle built from the id, so the domain object is not fetched first.
     * A null result from that lookup becomes FD_NOT_FOUND.
     */
    @Override
    public List<StoragePoolObj> getStoragePoolsByProtectionDomain(Long mdmClusterId, Long pdId) throws PluginServiceException {
        List<StoragePoolObj> sps = new ArrayList<StoragePoolObj>();
        IDataModel model = this.getStructuralModel(mdmClusterId);
        // A null set from a handle lookup is taken to mean the parent domain is unknown.
        InterSet<StoragePool> pools = model.getObjectSet(new Handle(ProtectionDomain.class, pdId), StoragePool.class);
        if (pools == null) {
            throw new PluginServiceException(ErrorCode.FD_NOT_FOUND);
        }

        for (StoragePool pool : pools.values()) {
            sps.add(this.transformStoragePool(pool, mdmClusterId, model));

        }

        return sps;
    }

    /**
     * Lists the names of the pools in the protection domain of the given SDS, looked up through a
     * handle built from the SDS's domain id.
     */
    @Override
    public List<String> getStoragePoolNamesByServerId(Long mdmClusterId, Long serverId) throws PluginServiceException {
        List<String> spNames = new ArrayList<String>();
        IDataModel model = this.getStructuralModel(mdmClusterId);
        Sds sds = model.getObject(Sds.class, serverId);
        Long pdId = sds.getProtectionDomainId();
        InterSet<StoragePool> pools = model.getObjectSet(new Handle(ProtectionDomain.class, pdId), StoragePool.class);
        for (StoragePool pool : pools.values()) {
            spNames.add(pool.getName());
        }
        // Order: null names first, then "default", then the rest in natural String order. For
        // example, ["b", "default", "a"] sorts to ["default", "a", "b"].
        Collections.sort(spNames, new Comparator<String>() {
            @Override
            public int compare(String sp1, String sp2) {
                if (sp1 == null) {
                    return -1;
                }
                if (sp2 == null) {
                    return 1;
                }
                if ("default".equals(sp1)) {
                    return -1;
                }
                if ("default".equals(sp2)) {
                    return 1;
                }
                return sp1.compareTo(sp2);
            }
        });
        return spNames;
    }

    /**
     * Walks every registered cluster and converts every protection domain found under each
     * reachable system root. Results are grouped by cluster in file order.
     */
    @Override
    public List<ProtectionDomainObj> getAllProtectionDomains() throws PluginServiceException {
        List<ProtectionDomainObj> pds = new ArrayList<ProtectionDomainObj>();
        // A persistence failure propagates to the caller. Clusters that cannot be reached are
        // skipped silently.
        List<MdmCluster> clusters = this._persistenceService.getAllMdmClustersFromFile();

        for (MdmCluster clusterConnectionInfo : clusters) {
            IDataModel model = null;
            try {
                model = this.getStructuralModel(clusterConnectionInfo.getId());
            } catch (PluginServiceException serviceException) {
                continue;
            }

            com.emc.ecs.api.model.gen.System cluster = model.getRoot();
            InterSet<ProtectionDomain> domains = model.getObjectSet(cluster, ProtectionDomain.class);
            if (domains == null) {
                continue;
            }
            for (ProtectionDomain domain : domains.values()) {
                pds.add(this.transformProtectionDomain(domain, model));

            }
        }

        return pds;
    }


    /**
     * Pools are first gathered from every domain under the system root, then converted in one pass
     * for that cluster.
     */
    @Override
    public List<StoragePoolObj> getAllStoragePools() throws PluginServiceException {
        List<StoragePoolObj> sps = new ArrayList<StoragePoolObj>();
        List<MdmCluster> clusters = this._persistenceService.getAllMdmClustersFromFile();

        for (MdmCluster clusterConnectionInfo : clusters) {
            // The pool list is rebuilt for each cluster, so every pool is converted with its own
            // cluster's model and id.
            List<StoragePool> pools = new ArrayList<StoragePool>();
            IDataModel model = null;
            try {
                model = this.getStructuralModel(clusterConnectionInfo.getId());
            } catch (PluginServiceException serviceException) {
                continue;
            }
            com.emc.ecs.api.model.gen.System cluster = model.getRoot();
            InterSet<ProtectionDomain> domains = model.getObjectSet(cluster, ProtectionDomain.class);
            if (domains != null) {
                for (ProtectionDomain domain : domains.values()) {
                    InterSet<StoragePool> domainPools = model.getObjectSet(domain, StoragePool.class);
                    if (domainPools == null) {
                        continue;
                    }
                    for (StoragePool domainPool : domainPools.values()) {
                        pools.add(domainPool);
                    }
                }
            }

            for (StoragePool storagePool : pools) {
                sps.add(this.transformStoragePool(storagePool, clusterConnectionInfo.getId(), model));
            }
        }

        return sps;
    }


    /**
     * An unknown pool id is reported as STORAGE_POOL_NOT_FOUND.
     */
    @Override
    public StoragePoolObj getStoragePoolById(Long mdmClusterId, Long storagePoolId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);
        StoragePool pool = model.getObject(StoragePool.class, storagePoolId);
        if (pool == null) {
            throw new PluginServiceException(ErrorCode.STORAGE_POOL_NOT_FOUND);
        }
        return this.transformStoragePool(pool, mdmClusterId, model);
    }

    /**
     * Two lookups in sequence: the pool by id, then its domain by the pool's domain id. Each
     * failure has its own error code.
     */
    @Override
    public ProtectionDomainObj getProtectionDomainForStoragePool(Long mdmClusterId, Long spId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);
        StoragePool pool = model.getObject(StoragePool.class, spId);
        if (pool == null) {
            throw new PluginServiceException(ErrorCode.STORAGE_POOL_NOT_FOUND);
        }

        ProtectionDomain protectionDomain = model.getObject(ProtectionDomain.class, pool.getProtectionDomainId());
        if (protectionDomain == null) {
            throw new PluginServiceException(ErrorCode.PROTECTION_DOMAIN_DOES_NOT_EXIST);
        }
        return this.transformProtectionDomain(protectionDomain, model);
    }


    /**
     * Collects volumes found directly under each reachable system root and converts each with the
     * cluster id it came from, so getDeviceName builds identifiers from the right cluster.
     */
    @Override
    public List<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume> getAllVolumes() throws PluginServiceException {
       List<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume> retList = new LinkedList<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume>();
       List<MdmCluster> registeredclusters = this._persistenceService.getAllMdmClustersFromFile();

       for (MdmCluster connectionInfo : registeredclusters) {
           IDataModel model;
           try {
               model = this.getStructuralModel(connectionInfo.getId());
           } catch (PluginServiceException serviceException) {
               continue;
           }

           InterSet<Volume> volumes = model.getObjectSet(model.getRoot(), Volume.class);

           // Read once per cluster, because clusters can run different versions.
           Boolean allowRmCmd = getAllowRmCommand(model);
           for (Volume vol : volumes.values()) {
               retList.add(this.transformVolume(vol, connectionInfo.getId(), allowRmCmd));
           }
       }
        // Volumes from all clusters are merged and sorted by name, with null names placed first.
        Collections.sort(retList, new Comparator<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume>(){
            @Override
            public int compare(com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume vol1,
                    com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume vol2){
                if(vol1.getName() == null){
                    return -1;
                }
                if(vol2.getName() == null){
                    return 1;
                }
                return vol1.getName().compareTo(vol2.getName());
            }
        });
       return retList;
    }

    /**
     * Never throws. A persistence failure returns false, and a connection failure only moves on to
     * the next cluster.
     */
    @Override
    public boolean hasIscsiInitiatorsInAllSystems() {
        List<MdmCluster> registeredclusters;
        try {
            registeredclusters = this._persistenceService.getAllMdmClustersFromFile();
        } catch (PluginServiceException e) {
            return false;
        }

        for (MdmCluster connectionInfo : registeredclusters) {
            try {
                IDataModel model = this.getStructuralModel(connectionInfo.getId());
                // Returns true on the first reachable cluster with at least one SCSI initiator.
                // Unreachable clusters are skipped, and an unreadable persistence file gives
                // false.
                int num = model.getSetSize(model.getRoot().getHandle(), ScsiInitiator.class);
                if(num > 0){
                    return true;
                }
            } catch (PluginServiceException serviceException) {
                continue;
            }
        }

        return false;
    }


    /**
     * An unknown volume id is reported as VOL_NOT_FOUND. For a single volume, the version check is
     * read from the same model.
     */
    @Override
    public com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume getVolumeById(Long mdmClusterId, Long volumeId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);
        Volume volume = model.getObject(Volume.class, volumeId);
        if (volume == null) {
            throw new PluginServiceException(ErrorCode.VOL_NOT_FOUND);
        }
        return this.transformVolume(volume, mdmClusterId, getAllowRmCommand(model));
    }

    /**
     * Volumes under one pool, reached through a handle built from the pool id. A null set is
     * reported as STORAGE_POOL_NOT_FOUND.
     */
    @Override
    public List<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume> getVolumesByStoragePoolId(Long mdmClusterId, Long storagePoolId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);
        InterSet<Volume> volumeSet = model.getObjectSet(new Handle(StoragePool.class, storagePoolId), Volume.class);
        if (volumeSet == null) {
            throw new PluginServiceException(ErrorCode.STORAGE_POOL_NOT_FOUND);
        }
        List<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume> retList = new LinkedList<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume>();

        Boolean allowRmCmd = getAllowRmCommand(model);

        for (Volume volume : volumeSet.values()) {
            retList.add(this.transformVolume(volume, mdmClusterId, allowRmCmd));
        }
        return retList;
    }

    /**
     * Resolves the volume first and then its pool, with a distinct error code for each missing
     * step.
     */
    @Override
    public StoragePoolObj getStoragePoolForVolume(Long mdmClusterId, Long volumeId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);
        Volume volume = model.getObject(Volume.class, volumeId);
        if (volume == null) {
            throw new PluginServiceException(ErrorCode.VOL_NOT_FOUND);
        }

        StoragePool pool = model.getObject(StoragePool.class, volume.getStoragePoolId());
        if (pool == null) {
            throw new PluginServiceException(ErrorCode.STORAGE_POOL_NOT_FOUND);
        }
        return this.transformStoragePool(pool, mdmClusterId, model);
    }

    /**
     * Devices are read directly under each reachable system root. Each one is converted with the
     * SDS and pool name lookups from transformDevice.
     */
    @Override
    public List<SdsDevice> getAllSdsDevices() throws PluginServiceException {
        List<SdsDevice> retList = new ArrayList<SdsDevice>();
        List<MdmCluster> registeredclusters = this._persistenceService.getAllMdmClustersFromFile();
        for (MdmCluster connectionInfo : registeredclusters) {
            IDataModel model;
            try {
                model = this.getStructuralModel(connectionInfo.getId());
                InterSet<Device> devices = model.getObjectSet(model.getRoot(), Device.class);
                for (Device device : devices.values()) {
                    retList.add(this.transformDevice(device, connectionInfo.getId(), model));
                }
            } catch (PluginServiceException serviceException) {
                continue;
            }

        }

        return retList;
    }

    /**
     * An unknown device id is reported as DEVICE_DOES_NOT_EXIST.
     */
    @Override
    public SdsDevice getSdsDeviceById(Long mdmClusterId, Long sdsDeviceId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);
        Device device = model.getObject(Device.class, sdsDeviceId);
        if (device == null) {
            throw new PluginServiceException(ErrorCode.DEVICE_DOES_NOT_EXIST);
        }
        return this.transformDevice(device, mdmClusterId, model);
    }

    /**
     * Devices under one pool, reached through a handle. A null set is reported as
     * STORAGE_POOL_NOT_FOUND, the same code getVolumesByStoragePoolId uses.
     */
    @Override
    public List<SdsDevice> getSdsDevicesByStoragePoolId(Long mdmClusterId, Long storagePoolId) throws PluginServiceException {
        List<SdsDevice> retList = new LinkedList<SdsDevice>();
        IDataModel model = this.getStructuralModel(mdmClusterId);
        InterSet<Device> devices = model.getObjectSet(new Handle(StoragePool.class, storagePoolId), Device.class);
        if (devices == null) {
            throw new PluginServiceException(ErrorCode.STORAGE_POOL_NOT_FOUND);
        }
        for (Device device : devices.values()) {
            retList.add(this.transformDevice(device, mdmClusterId, model));
        }


        return retList;
    }


    /**
     * A missing pool here is reported as STORAGE_POOL_DOES_NOT_EXIST, a different code from the
     * STORAGE_POOL_NOT_FOUND used by the other pool lookups.
     */
    @Override
    public StoragePoolObj getStoragePoolForSdsDevice(Long mdmClusterId, Long sdsDeviceId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);
        Device device = model.getObject(Device.class, sdsDeviceId);
        if (device == null) {
            throw new PluginServiceException(ErrorCode.DEVICE_DOES_NOT_EXIST);
        }
        StoragePool pool = model.getObject(StoragePool.class, device.getStoragePoolId());
        if (pool == null) {
            throw new PluginServiceException(ErrorCode.STORAGE_POOL_DOES_NOT_EXIST);
        }
        return this.transformStoragePool(pool, mdmClusterId, model);
    }

    /**
     * Servers are read directly under each reachable system root. Unreachable clusters are skipped
     * without a placeholder.
     */
    @Override
    public List<Server> getAllServers() throws PluginServiceException {
        List<Server> retList = new LinkedList<Server>();
        List<MdmCluster> registeredClusters = this._persistenceService.getAllMdmClustersFromFile();

        for (MdmCluster connectionInfo : registeredClusters) {
            IDataModel model;
            try {
                model = this.getStructuralModel(connectionInfo.getId());
            } catch (PluginServiceException serviceException) {
                continue;
            }

            InterSet<Sds> sdses = model.getObjectSet(model.getRoot(), Sds.class);
            for (Sds sds : sdses.values()) {
                retList.add(this.transformServer(sds, connectionInfo.getId(), model));

            }
        }

        return retList;
    }

    /**
     * An unknown SDS id is reported as SERVER_DOES_NOT_EXIST. getSdsById does the same lookup but
     * reports TGT_NOT_FOUND.
     */
    @Override
    public Server getServerById(Long mdmClusterId, Long serverId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);
        Sds sds = model.getObject(Sds.class, serverId);
        if (sds == null) {
            throw new PluginServiceException(ErrorCode.SERVER_DOES_NOT_EXIST);
        }
        return this.transformServer(sds, mdmClusterId, model);

    }

    /**
     * SDSs under one domain, reached through a handle. A null set is reported as FD_NOT_FOUND.
     */
    @Override
    public List<Server> getServersByProtectionDomainId(Long mdmClusterId, Long protectionDomainId) throws PluginServiceException {
        List<Server> retList = new ArrayList<Server>();
        IDataModel model = this.getStructuralModel(mdmClusterId);

        InterSet<Sds> servers = model.getObjectSet(new Handle(ProtectionDomain.class, protectionDomainId), Sds.class);
        if (servers == null) {
            throw new PluginServiceException(ErrorCode.FD_NOT_FOUND);
        }
        for (Sds server : servers.values()) {
            retList.add(this.transformServer(server, mdmClusterId, model));
        }

        return retList;
    }


    /**
     * Resolves the SDS and then its domain, converting the domain with its full counts.
     */
    @Override
    public ProtectionDomainObj getProtectionDomainForServer(Long mdmClusterId, Long serverId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);
        Sds sds = model.getObject(Sds.class, serverId);
        if (sds == null) {
            throw new PluginServiceException(ErrorCode.SERVER_DOES_NOT_EXIST);
        }

        ProtectionDomain protectionDomain = model.getObject(ProtectionDomain.class, sds.getProtectionDomainId());

        if (protectionDomain == null) {
            throw new PluginServiceException(ErrorCode.PROTECTION_DOMAIN_DOES_NOT_EXIST);
        }
        return this.transformProtectionDomain(protectionDomain, model);
    }

    /**
     * Unlike most methods here, errors come back inside the CommandResult instead of being thrown.
     */
    @Override
    public CommandResult getVolumesByServerId(Long mdmClusterId, Long serverId) {
        // This starting value is always replaced: by SUCCESS with the list, or by the caught
        // exception's code.
        CommandResult result = new CommandResult(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER, null);
        // The volumes of the pools in the server's protection domain, as getStoragePoolNamesByServerId
        // lists those pools.
        try {
            List<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume> volumes = new LinkedList<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume>();
            // Each of the three nested calls obtains the model again. If any of them throws, the
            // volumes gathered so far are discarded and only the error code is returned.
            Long pdId = getProtectionDomainForServer(mdmClusterId, serverId).getId();
            for (StoragePoolObj pool : getStoragePoolsByProtectionDomain(mdmClusterId, pdId)) {
                volumes.addAll(getVolumesByStoragePoolId(mdmClusterId, pool.getId()));
            }
            result = new CommandResult(ErrorCode.SUCCESS, volumes);
        } catch (PluginServiceException e) {
            result = new CommandResult(e.getErrorCode(), null);
        }
        return result;
    }

    /**
     * Gives one IP per mapping, in mapping order, with duplicates kept. An unknown volume is
     * reported as VOL_NOT_FOUND.
     */
    @Override
    public List<String> getSdcsIpForVolume(Long mdmClusterId, Long volumeId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);

        Volume volume = model.getObject(Volume.class, volumeId);
        if (volume == null) {
            throw new PluginServiceException(ErrorCode.VOL_NOT_FOUND);
        }

        // A volume with no mapping list gives an empty list.
        if(volume.getMappedSdcsInfoList() == null)
            return new ArrayList<String>();

        List<String> result = new ArrayList<String>(volume.getMappedSdcsInfoList().size());
        for (SdcVolumeMappingInfo sdc : volume.getMappedSdcsInfoList()) {
            result.add(sdc.getSdcIp());
        }
        return result;
    }

    /**
     * Maps each mapped SDC's IP to the name recorded in the volume's mapping info, rather than to
     * the SDC object's own name.
     */
    @Override
    public Map<String, String> getSdcNameForIpPerVolume(Long mdmClusterId, Long volumeId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);

        Volume volume = model.getObject(Volume.class, volumeId);
        if (volume == null) {
            throw new PluginServiceException(ErrorCode.VOL_NOT_FOUND);
        }
        if(volume.getMappedSdcsInfoList() == null)
            return new HashMap<String, String>();

        HashMap<String, String> result = new HashMap<String, String>(volume.getMappedSdcsInfoList().size());
        for (SdcVolumeMappingInfo sdc : volume.getMappedSdcsInfoList()) {
            // Keyed by SDC IP, so two mappings with one IP keep only the last name.
            result.put(sdc.getSdcIp(), sdc.getSdcName());
        }
        return result;
    }

    /**
     * Covers every SDC directly under the system root, whether or not it is mapped to any volume.
     */
    @Override
    public Map<String, String> getSdcNameForIp(Long mdmClusterId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);

        InterSet<Sdc> sdcs = model.getObjectSet(model.getRoot(), Sdc.class);
        HashMap<String, String> result = new HashMap<String, String>(sdcs.size());
        for(Sdc sdc : sdcs.values()) {
            // Same IP keying as getSdcNameForIpPerVolume, over all SDCs of the system.
            result.put(sdc.getSdcIp(), sdc.getName());
        }
        return result;
    }


    /**
     * Devices under one SDS, reached through a handle. A null set is reported as TGT_NOT_FOUND.
     */
    @Override
    public List<SdsDevice> getSdsDevicesByServerId(Long mdmClusterId, Long serverId) throws PluginServiceException {
        List<SdsDevice> retList = new ArrayList<SdsDevice>();
        IDataModel model = this.getStructuralModel(mdmClusterId);
        InterSet<Device> devices = model.getObjectSet(new Handle(Sds.class, serverId), Device.class);
        if (devices == null) {
            throw new PluginServiceException(ErrorCode.TGT_NOT_FOUND);
        }
        for (Device device : devices.values()) {
            retList.add(this.transformDevice(device, mdmClusterId, model));
        }
        return retList;

    }


    /**
     * Resolves the device and then its SDS. A missing device and a missing SDS give different
     * codes.
     */
    @Override
    public Server getServerForSdsDevice(Long mdmClusterId, Long sdsDeviceId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);
        Device device = model.getObject(Device.class, sdsDeviceId);
        if (device == null) {
            throw new PluginServiceException(ErrorCode.DEVICE_DOES_NOT_EXIST);
        }
        Sds sds = model.getObject(Sds.class, device.getSdsId());
        if (sds == null) {
            throw new PluginServiceException(ErrorCode.TGT_NOT_FOUND);
        }
        return this.transformServer(sds, mdmClusterId, model);
    }


    /**
     * Same conversion as getServerById, but an unknown id is reported as TGT_NOT_FOUND.
     */
    @Override
    public Server getSdsById(Long mdmClusterId, Long serverId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(mdmClusterId);
        Sds sds = model.getObject(Sds.class, serverId);
        if (sds == null) {
            throw new PluginServiceException(ErrorCode.TGT_NOT_FOUND);
        }
        return this.transformServer(sds, mdmClusterId, model);
    }

    /**
     * Unlike getMdmClusterById, this path never reads or rewrites the persisted management IPs,
     * although getMdmCluster still reads the IM entry by the cluster's id.
     */
    @Override
    public MdmCluster getMdmClusterByIp(MdmCluster mdmCluster) throws PluginServiceException {
        IDataModel model = null;
        // Connects using the supplied connection details rather than a registered id, so this
        // works for a cluster not yet in the file.
        ScaleIOAccessProxy proxy = this._scaleIOProxyMngr.getAccessProxy(mdmCluster);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        model = proxy.getStructuralModel();
        // The model is used as returned by the proxy, since this path does not go through
        // getStructuralModel.
        MdmCluster cluster = getMdmCluster(model);
        // Carries the caller's credentials over to the cluster built from the model.
        cluster.setUsername(mdmCluster.getUsername());
        cluster.setDecryptedPassword(mdmCluster.getDecryptedPassword());
        return cluster;
    }

    /**
     * Aggregates a whole-cluster summary from one model: per-domain server, device, capacity and
     * volume totals, SDC counts taken directly under the system, the stored IM address, and a
     * license label.
     */
    private MdmCluster getMdmCluster(IDataModel model) {
        // The root is cast to the generated System type to reach its cluster-level getters.
        com.emc.ecs.api.model.gen.System cluster = (com.emc.ecs.api.model.gen.System) model.getRoot();
        Long serversCount = new Long(0l);
        Long devicesCount = new Long(0l);
        Long totalCapacity = new Long(0l);
        Long volumesCount = new Long(0l);
        Long clientsCount = new Long(0l);
        Long connectedClientsCount = new Long(0l);

        InterSet<ProtectionDomain> domains = model.getObjectSet(cluster, ProtectionDomain.class);
        for (ProtectionDomain domain : domains.values()) {
            InterSet<Sds> servers = model.getObjectSet(domain, Sds.class);
            serversCount += servers.size();
            for (Sds server : servers.values()) {
                // Devices are counted with getSetSize but summed from the full set, so both
                // lookups are expected to agree.
                devicesCount += model.getSetSize(server, Device.class);
                InterSet<Device> devices = model.getObjectSet(server, Device.class);
                for (Device device : devices.values()) {
                    // The cluster total sums getMaxCapacityInKb, while the domain, pool and server
                    // totals sum getCapacityLimitInKb. The cluster figure therefore need not equal
                    // the sum of its domains.
                    totalCapacity += device.getMaxCapacityInKb();
                }
            }

            InterSet<StoragePool> pools = model.getObjectSet(domain, StoragePool.class);
            for (StoragePool pool : pools.values()) {
                // Volumes are counted per pool with getSetSize, so each pool's volumes are counted
                // without converting them.
                volumesCount += model.getSetSize(pool, Volume.class);
            }

        }

        InterSet<Sdc> sdcs = model.getObjectSet(cluster, Sdc.class);
        // The client count includes every SDC, whatever its connection state.
        clientsCount = (long) sdcs.size();
        for (Sdc sdc : sdcs.values()) {
            // Only SDCs in MDM_CONNECTED count as connected. Any other state, including null, does
            // not.
            if (sdc.getMdmConnectionState() == MdmConnectionState.MDM_CONNECTED) {
                connectedClientsCount++;
            }
        }

        String imIp = null;
        try {
            // The IM address comes from the persisted entry. If there is no entry, it is logged
            // and left null, and the cluster is still built.
            imIp = this._persistenceService.getMdmClusterEntryFromFile(cluster.getId()).getImIp();
        } catch (PluginServiceException e) {
            this._logger.warn("Couldn't find IM entry for cluster "+cluster.getName());
        }

        // The license label is chosen in three ways: an initial license with a negative max
        // capacity gives "limitTimeLicense" (for example, -1 GB), an initial license with a
        // non-negative capacity gives "limitCapacityLicense" (for example, 100 GB), and a license
        // that is not initial gives "fixedLicense". Counts use the totals computed above.
        MdmCluster mdmCluster = new MdmCluster(cluster.getId(), cluster.getName(),
                cluster.getMdmClusterState().toString(), cluster.getMdmMode().toString(),
                cluster.getSystemVersionName(), clientsCount, connectedClientsCount,
                serversCount, devicesCount,
                totalCapacity, volumesCount, cluster.getMdmManagementIpsList(),
                cluster.getPrimaryMdmActorIpsList(), cluster.getSecondaryMdmActorIpsList(),
                cluster.getTiebreakerMdmActorIpsList(),
                cluster.getMdmManagementPort(),
                cluster.getPrimaryMdmActorPort(),
                cluster.getSecondaryMdmActorPort(),
                cluster.getTiebreakerMdmActorPort(),
                cluster.getLicenseInfo().getInstallId(), imIp, cluster.getRemoteReadOnlyLimitState(),
                cluster.getLicenseInfo().getIsInitialLicense() ? (cluster.getLicenseInfo().getMaxCapacityInGb().longValue() < 0 ? "limitTimeLicense" : "limitCapacityLicense") : "fixedLicense");

        return mdmCluster;
    }

    /**
     * A null proxy throws CANNOT_CONNECT_TO_MDM_CLUSTER, but the proxy's model is used as returned
     * rather than going through getStructuralModel.
     */
    @Override
    public MdmCluster getMdmClusterById(Long clusterId) throws PluginServiceException {
        IDataModel model = null;
        ScaleIOAccessProxy proxy = this._scaleIOProxyMngr.getAccessProxy(clusterId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        model = proxy.getStructuralModel();
        MdmCluster cluster = getMdmCluster(model);

        // Keeps the persisted management IPs in line with the live cluster. The two lists count as
        // equal when each contains all of the other, so order and duplicates are ignored: [a,b]
        // against [b,a] writes nothing, while [a] against [a,b] rewrites the entry. A persistence
        // failure is only printed, and the live cluster is still returned.
        try {
            List<MdmCluster> registeredClustersInfo = this._persistenceService.getAllMdmClustersFromFile();
            for (MdmCluster systemInFile : registeredClustersInfo) {
                // Entries are matched by id, and the loop visits every stored entry, so each entry
                // carrying this id is compared and may be updated.
                if (systemInFile.getId().equals(cluster.getId())) {
                    List<String> existingMgmtIps = systemInFile.getMdmManagementIps();
                    if (existingMgmtIps.containsAll(cluster.getMdmManagementIps())
                            && cluster.getMdmManagementIps().containsAll(existingMgmtIps)) {
                        continue;
                    }
                    // The whole live cluster object is handed to the persistence service, not just
                    // its IP list.
                    this._persistenceService.updateMdmClusterEntry(cluster);
                }
            }
        } catch (PluginServiceException e) {
            e.printStackTrace();
        }


        return cluster;
    }

    /**
     * Same contract as getStructuralModel, applied to the fast-changing property model.
     */
    private IFastChangingPropertyModel getFastChangingModel(Long mdmClusterId) throws PluginServiceException {
        IFastChangingPropertyModel model = null;
        ScaleIOAccessProxy proxy = this._scaleIOProxyMngr.getAccessProxy(mdmClusterId);
        if (proxy != null) {
            model = proxy.getFastChangingPropertyModel();
        }

        if (model == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        return model;
    }

    /**
     * Every lookup goes through here, so a missing proxy or a null model both surface as
     * CANNOT_CONNECT_TO_MDM_CLUSTER.
     */
    private IDataModel getStructuralModel(Long mdmClusterId) throws PluginServiceException {
        IDataModel model = null;
        ScaleIOAccessProxy proxy = this._scaleIOProxyMngr.getAccessProxy(mdmClusterId);
        if (proxy != null) {
            model = proxy.getStructuralModel();
        }

        if (model == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        return model;
    }

    /**
     * Matching is exact and case-sensitive, using String.equals on each domain's name.
     */
    @Override
    public Long getPdIdByName(Long mdmClusterId, String pdName) throws PluginServiceException {
        Long pdId = null;
        IDataModel model = this.getStructuralModel(mdmClusterId);
        com.emc.ecs.api.model.gen.System cluster = model.getRoot();
        InterSet<ProtectionDomain> pds = model.getObjectSet(cluster, ProtectionDomain.class);
        for (ProtectionDomain pd : pds.values()) {
            // Takes the first domain with the given name in set iteration order.
            if (pd.getName().equals(pdName)) {
                pdId = pd.getId();
                break;
            }
        }

        if (pdId == null) {
            throw new PluginServiceException(ErrorCode.FD_NOT_FOUND);
        }
        return pdId;
    }

    /**
     * Gives every SDC of every reachable registered cluster. A null SDC set is skipped like an
     * unreachable cluster.
     */
    @Override
    public List<ClientObj> getAllClients() throws PluginServiceException {
        List<ClientObj> retList = new ArrayList<ClientObj>();
        List<MdmCluster> clusters = this._persistenceService.getAllMdmClustersFromFile();

        for (MdmCluster clusterConnectionInfo : clusters) {
            IDataModel model;
            try {
                model = this.getStructuralModel(clusterConnectionInfo.getId());
            } catch (PluginServiceException serviceException) {
                continue;
            }
            com.emc.ecs.api.model.gen.System cluster = model.getRoot();
            InterSet<Sdc> sdcs = model.getObjectSet(cluster, Sdc.class);
            if (sdcs == null) {
                continue;
            }
            for (Sdc sdc : sdcs.values()) {
                // transformClient fetches the version again for each SDC, so large clusters cause
                // many model lookups.
                retList.add(this.transformClient(clusterConnectionInfo.getId(), sdc));

            }
        }

        return retList;
    }

    /**
     * Filters the registered list by id before connecting, so only the matching cluster is
     * contacted.
     */
    @Override
    public List<ClientObj> getAllClients(Long mdmClusterId) throws PluginServiceException {
        List<ClientObj> retList = new LinkedList<ClientObj>();
        List<MdmCluster> clusters = this._persistenceService.getAllMdmClustersFromFile();

        // Only ids found in the persistence file are queried. An unregistered or unreachable id
        // yields an empty list.
        for (MdmCluster clusterConnectionInfo : clusters) {
            if (!clusterConnectionInfo.getId().equals(mdmClusterId)) {
                continue;
            }
            IDataModel model;
            try {
                model = this.getStructuralModel(clusterConnectionInfo.getId());
            } catch (PluginServiceException serviceException) {
                continue;
            }
            com.emc.ecs.api.model.gen.System cluster = model.getRoot();
            InterSet<Sdc> sdcs = model.getObjectSet(cluster, Sdc.class);
            if (sdcs == null) {
                continue;
            }
            for (Sdc sdc : sdcs.values()) {
                retList.add(this.transformClient(clusterConnectionInfo.getId(), sdc));

            }
            // Ids are matched exactly once, so the scan stops after the matching cluster.
            break;
        }

        return retList;
    }

    /**
     * Scans the registered list for the cluster id, then the cluster's SDCs for the IP. The client
     * view is built from the first match.
     */
    @Override
    public ClientObj getClientByIp(Long mdmClusterId, String ip) throws PluginServiceException {
        List<MdmCluster> clusters = this._persistenceService.getAllMdmClustersFromFile();

        // SDC_NOT_FOUND is also thrown when the cluster is not registered or cannot be reached,
        // not only when no SDC has the IP.
        for (MdmCluster clusterConnectionInfo : clusters) {
            if (!clusterConnectionInfo.getId().equals(mdmClusterId)) {
                continue;
            }
            IDataModel model = null;
            try {
                model = this.getStructuralModel(clusterConnectionInfo.getId());
            } catch (PluginServiceException serviceException) {
                continue;
            }
            com.emc.ecs.api.model.gen.System cluster = model.getRoot();
            InterSet<Sdc> sdcs = model.getObjectSet(cluster, Sdc.class);
            if (sdcs == null) {
                continue;
            }
            for (Sdc sdc : sdcs.values()) {
                // Returns the first SDC whose IP matches. A null ip throws NullPointerException
                // here.
                if (ip.equals(sdc.getSdcIp())) {
                    return this.transformClient(clusterConnectionInfo.getId(), sdc);
                }
            }
            // Stops after the first entry with the matching id, so later duplicate entries are not
            // tried and the method falls through to SDC_NOT_FOUND.
            break;
        }
        throw new PluginServiceException(ErrorCode.SDC_NOT_FOUND);
    }

    /**
     * An unknown fault-set id is reported as FAULT_SET_DOES_NOT_EXIST.
     */
    @Override
    public FaultSetObj getFaultSetById(Long clusterId, Long faultSetId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(clusterId);
        FaultSet set = model.getObject(FaultSet.class, faultSetId);
        if (set == null) {
            throw new PluginServiceException(ErrorCode.FAULT_SET_DOES_NOT_EXIST);
        }
        return this.transformFaultSet(set, clusterId, model);
    }

    /**
     * An unknown SDC id is reported as SDC_NOT_FOUND. The conversion fetches the version once more
     * through transformClient.
     */
    @Override
    public ClientObj getClientById(Long clusterId, Long clientId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(clusterId);
        Sdc sdc = model.getObject(Sdc.class, clientId);
        if (sdc == null) {
            throw new PluginServiceException(ErrorCode.SDC_NOT_FOUND);
        }
        return this.transformClient(clusterId, sdc);
    }

    /**
     * Fault sets are read directly under each reachable system root. A null set is skipped like an
     * unreachable cluster.
     */
    @Override
    public List<FaultSetObj> getAllFaultSets() throws PluginServiceException {
        List<FaultSetObj> retList = new ArrayList<FaultSetObj>();
        List<MdmCluster> registeredClusters = this._persistenceService.getAllMdmClustersFromFile();



        for (MdmCluster connectionInfo : registeredClusters) {
            IDataModel model;
            try {
                model = this.getStructuralModel(connectionInfo.getId());
            } catch (PluginServiceException serviceException) {
                continue;
            }
            InterSet<FaultSet> faultSets = model.getObjectSet(model.getRoot(), FaultSet.class);
            if (faultSets == null) {
                continue;
            }

            for (FaultSet faultSet : faultSets.values()) {
                retList.add(this.transformFaultSet(faultSet, connectionInfo.getId(), model));

            }
        }

        return retList;
    }

    /**
     * Lists the SDSs under a fault set, each converted with full device totals and IPs.
     */
    @Override
    public List<Server> getServersByFsId(Long clusterId, Long fsId) throws PluginServiceException {
        List<Server> retList = new LinkedList<Server>();
        IDataModel model = this.getStructuralModel(clusterId);
        FaultSet fs = model.getObject(FaultSet.class, fsId);
        InterSet<Sds> servers = model.getObjectSet(fs, Sds.class);
        // A null server set is reported as the fault set not existing.
        if (servers == null) {
            throw new PluginServiceException(ErrorCode.FAULT_SET_DOES_NOT_EXIST);
        }

        for (Sds sds : servers.values()) {
            retList.add(this.transformServer(sds, clusterId, model));
        }

        return retList;
    }

    /**
     * Resolves the SDS and then looks up its fault set by the SDS's fault-set id.
     */
    @Override
    public FaultSetObj getFsByServerId(Long clusterId, Long sdsId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(clusterId);
        Sds server = model.getObject(Sds.class, sdsId);
        FaultSet fs = model.getObject(FaultSet.class, server.getFaultSetId());
        // A server in no fault set has none.
        if (fs == null) {
            return null;
        }
        return this.transformFaultSet(fs, clusterId, model);
    }

    /**
     * Lists the fault sets under the given protection domain, each converted with its SDS count.
     */
    @Override
    public List<FaultSetObj> getFaultSetsByPdIs(Long clusterId, Long pdId) throws PluginServiceException {
        List<FaultSetObj> retList = new ArrayList<FaultSetObj>();
        IDataModel model = this.getStructuralModel(clusterId);
        ProtectionDomain pd = model.getObject(ProtectionDomain.class, pdId);
        InterSet<FaultSet> sets = model.getObjectSet(pd, FaultSet.class);
        for (FaultSet fs : sets.values()) {
            retList.add(this.transformFaultSet(fs, clusterId, model));
        }

        return retList;
    }


    /**
     * Resolves the fault set and converts its parent domain with the full domain counts.
     */
    @Override
    public ProtectionDomainObj getPdByFsId(Long clusterId, Long fsId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(clusterId);
        FaultSet fs = model.getObject(FaultSet.class, fsId);
        ProtectionDomain pd = model.getObject(ProtectionDomain.class, fs.getProtectionDomainId());

        return this.transformProtectionDomain(pd, model);
    }


    /**
     * Lists every fault set in the SDS's protection domain, including any set the SDS already
     * belongs to. An unknown SDS is reported as SERVER_DOES_NOT_EXIST.
     */
    @Override
    public List<FaultSetObj> getFaultSetsForSdsAddition(Long clusterId, Long sdsId) throws PluginServiceException {
        List<FaultSetObj> retList = new LinkedList<FaultSetObj>();
        IDataModel model = this.getStructuralModel(clusterId);
        Sds sds = model.getObject(Sds.class, sdsId);
        if (sds == null) {
            throw new PluginServiceException(ErrorCode.SERVER_DOES_NOT_EXIST);
        }

        Long pdId = sds.getProtectionDomainId();
        ProtectionDomain pd = model.getObject(ProtectionDomain.class, pdId);

        InterSet<FaultSet> faultSets = model.getObjectSet(pd, FaultSet.class);
        // A null fault-set lookup is reported as the domain not existing.
        if (faultSets == null) {
            throw new PluginServiceException(ErrorCode.PROTECTION_DOMAIN_DOES_NOT_EXIST);
        }

        for (FaultSet fs : faultSets.values()) {
            retList.add(this.transformFaultSet(fs, clusterId, model));
        }

        return retList;
    }

    /**
     * Only delegates to the proxy manager. No local state is held here to clear.
     */
    @Override
    public void disconnectFromCluster(Long clusterId) {
        this._scaleIOProxyMngr.disconnectFromCluster(clusterId);
    }

    /**
     * Fault sets directly under the system root. A null set is reported as
     * FAULT_SET_DOES_NOT_EXIST rather than giving an empty list.
     */
    @Override
    public List<FaultSetObj> getFaultSetsByClusterId(Long mdmId) throws PluginServiceException {
        List<FaultSetObj> faultSets = new LinkedList<>();
        IDataModel model = getStructuralModel(mdmId);
        InterSet<FaultSet> sets = model.getObjectSet(model.getRoot(), FaultSet.class);
        if (sets == null) {
            throw new PluginServiceException(ErrorCode.FAULT_SET_DOES_NOT_EXIST);
        }
        for (FaultSet set : sets.values()) {
            faultSets.add(this.transformFaultSet(set, mdmId, model));
        }
        return faultSets;
    }

    /**
     * Volumes mapped to one SDC, reached through a handle built from the client id. A null set is
     * reported as SDC_NOT_FOUND, and the version check is read once for all volumes.
     */
    @Override
    public LinkedList<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume> getVolumesByClientId(Long mdmId, Long clientId) throws PluginServiceException {
        LinkedList<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume> volumes = new LinkedList<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume>();
        IDataModel model = getStructuralModel(mdmId);

        InterSet<Volume> volumeSet = model.getObjectSet(new Handle(Sdc.class, clientId), Volume.class);
        if (volumeSet == null) {
            throw new PluginServiceException(ErrorCode.SDC_NOT_FOUND);
        }

        // One version read shared by every volume in the result.
        Boolean allowRmCmd = getAllowRmCommand(model);

        for (Volume volume : volumeSet.values()) {
            volumes.add(this.transformVolume(volume, mdmId, allowRmCmd));
        }

        return volumes;
    }

    /**
     * IQNs come from the volume's own SCSI mapping list, in mapping order, rather than from the
     * initiator objects in the model.
     */
    @Override
    public List<String> getScsiInitiatorIqnsForVolume(Long systemId, Long volumeId) throws PluginServiceException {
        List<String> iqns = new LinkedList<>();

        IDataModel model = getStructuralModel(systemId);
        Volume vol = model.getObject(Volume.class, volumeId);
        List<ScsiInitiatorVolumeMapping> initiators = vol.getMappedScsiInitiatorsInfoList();
        // No mapping list means no initiators, so the empty list is returned.
        if (initiators == null) {
            return iqns;
        }

        for (ScsiInitiatorVolumeMapping scsiInit : initiators) {
            iqns.add(scsiInit.getScsiInitiatorIqn());
        }

        return iqns;
    }

    /**
     * Matching uses scsiInitiatorObj's IQN. The result is a HashSet, so the order is not kept and
     * duplicates are decided by the volume view's equality.
     */
    @Override
    public Set<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume> getVolumesForScsiInitiator(String iqn, ScsiInitiatorObj scsiInitiatorObj, Long systemId) throws PluginServiceException {
        Set<com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume> volumes = new HashSet<>();
        IDataModel model = this.getStructuralModel(systemId);
        InterSet<ScsiInitiator> scsiInitSet = model.getObjectSet(model.getRoot(), ScsiInitiator.class);
        ScsiInitiator selectedInitiator = null;
        for (ScsiInitiator scsiInitiator : scsiInitSet.values()) {
            // Matches initiators by IQN and uses the first hit. With no match, the result is an
            // empty set rather than an error.
            if (scsiInitiatorObj.getIqn().equals(scsiInitiator.getIqn())) {
                selectedInitiator = scsiInitiator;
                break;
            }
        }
        if (selectedInitiator != null) {
            InterSet<Volume> volumeSet = model.getObjectSet(new Handle(ScsiInitiator.class, selectedInitiator.getId()), Volume.class);

            // Read only when an initiator matched, and shared across its volumes.
            Boolean allowRmCmd = getAllowRmCommand(model);
            for (Volume volume : volumeSet.values()) {
                volumes.add(this.transformVolume(volume, systemId, allowRmCmd));
            }
        }

        return volumes;
    }

    /**
     * Maps SDC IP to SDC id, scoped by the optional volume id as described below.
     */
    @Override
    public Map<String, Long> getSdcIdMapByIp(Long systemId, Long volId) throws PluginServiceException {
        IDataModel model = this.getStructuralModel(systemId);
        Map<String, Long> result;
        // With a volume id, only SDCs mapped to that volume are listed, and an unmapped volume
        // gives an empty map. Without one, all SDCs of the system are listed. Keys are SDC IPs, so
        // SDCs sharing an IP keep only the last one seen.
        if (volId != null) {
            Volume vol = model.getObject(Volume.class, volId);
            if (vol.getMappedSdcsInfoList() == null) {
                return new HashMap<String, Long>();
            }
            result = new HashMap<String, Long>(vol.getMappedSdcsInfoList().size());
            for (SdcVolumeMappingInfo mappedSdc : vol.getMappedSdcsInfoList()) {
                // The ids here come from the volume's mapping info rather than from SDC objects.
                result.put(mappedSdc.getSdcIp(), mappedSdc.getSdcId());
            }

        } else {
            InterSet<Sdc> sdcs = model.getObjectSet(model.getRoot(), Sdc.class);
            result = new HashMap<String, Long>(sdcs.size());
            if (sdcs != null) {
                for (Sdc sdc : sdcs.values()) {
                    result.put(sdc.getSdcIp(), sdc.getId());
                }
            }
        }

        return result;
    }

    /**
     * Returns the device's current path name as stored in the model.
     */
    @Override
    public String getDeviceCurrentPathById(Long mdmId, Long sdsDeviceId) throws PluginServiceException {
        IDataModel model = getStructuralModel(mdmId);
        Device device = model.getObject(Device.class, sdsDeviceId);


        return device.getDeviceCurrentPathname();
    }

    /**
     * Returns the device's name as stored in the model, not the EUI identifier built by
     * getDeviceName.
     */
    @Override
    public String getDeviceNameById(Long mdmId, Long sdsDeviceId) throws PluginServiceException {
        IDataModel model = getStructuralModel(mdmId);
        Device device = model.getObject(Device.class, sdsDeviceId);

        return device.getName();
    }

    /**
     * Returns true only when the device is gone from the model and its id is no longer listed
     * under the given SDS. It returns false while the device still exists in
     * DEVICE_REMOVE_PENDING. It throws when the device exists in any other state.
     */
    @Override
    public boolean isDeviceFinishedRemoval(Long mdmId, Long sdsDeviceId, Long sdsId) throws PluginServiceException {
        // Fetches both the structural and the fast-changing model, so either one being unavailable
        // throws CANNOT_CONNECT_TO_MDM_CLUSTER before any device check.
        IDataModel model = getStructuralModel(mdmId);
        // fails early when the fast-changing model is unavailable
        getFastChangingModel(mdmId);
        Device device = model.getObject(Device.class, sdsDeviceId);
        if (device != null) {
            // The comparison is by enum identity, so a null device state also counts as not being
            // deleted and throws.
            if (device.getDeviceState() != DeviceState.DEVICE_REMOVE_PENDING) {
                throw new PluginServiceException(ErrorCode.DEVICE_NOT_BEING_DELETED);
            }
        }

        if (device == null) {
            // A null id set means the SDS's device list could not be read, which is a different
            // case from an empty list.
            Set<Long> devicesInSds = model.getIdSet(new Handle(Sds.class, sdsId), Device.class);
            if (devicesInSds == null) {
                throw new PluginServiceException(ErrorCode.CANNOT_GET_DEVICE_LIST_FOR_SDS);
            }
            // For example, device 7 checked against an SDS listing {3, 5} gives true, and against
            // {3, 7} gives false.
            return !devicesInSds.contains(sdsDeviceId);
        } else {
            return false;
        }
    }

    /**
     * Returns the id of the SDS that owns the device, read from the device object.
     */
    @Override
    public Long getSdsIdByDeviceId(Long mdmId, Long sdsDeviceId) throws PluginServiceException {
        IDataModel model = getStructuralModel(mdmId);
        Device device = model.getObject(Device.class, sdsDeviceId);


        return device.getSdsId();
    }

    /**
     * Despite the IP wording, keys are initiator names and each value pairs the name with the IQN.
     * A null initiator set gives an empty map.
     */
    @Override
    public Map<String, ScsiInitiatorObj> getScsiInitiatorIpMap(Long mdmId) throws PluginServiceException {
        IDataModel model = getStructuralModel(mdmId);
        Map<String, ScsiInitiatorObj> result = new HashMap<>();
        InterSet<ScsiInitiator> scsiInitiatorInterSet = model.getObjectSet(model.getRoot(), ScsiInitiator.class);
        if (scsiInitiatorInterSet != null) {
            for (ScsiInitiator scsiInitiator : scsiInitiatorInterSet.values()) {
                // Keyed by initiator name, so initiators sharing a name keep only the last one
                // seen.
                result.put(scsiInitiator.getName(), new ScsiInitiatorObj(scsiInitiator.getName(), scsiInitiator.getIqn()));
            }
        }
        return result;
    }

    /**
     * Converts the pool with the given id in the system's model. The primitive id is boxed for the
     * lookup.
     */
    @Override
    public StoragePoolObj getSpById(long spId, Long systemId) throws PluginServiceException {
        IDataModel model = getStructuralModel(systemId);
        StoragePool sp = model.getObject(StoragePool.class, spId);
        return this.transformStoragePool(sp, systemId, model);
    }

    /**
     * Returns the raw version name from the system root. The numeric major.minor form comes from
     * systemMajorAndMinorVersion.
     */
    @Override
    public String getSystemVersion(Long systemId) throws PluginServiceException {
        IDataModel model = getStructuralModel(systemId);
        return model.getRoot().getSystemVersionName();
    }

    /**
     * Same output as getAllServers restricted to one system, but a connection failure throws here
     * instead of being skipped.
     */
    @Override
    public List<Server> getServersByMdmId(Long systemId) throws PluginServiceException {
        List<Server> retList = new ArrayList<>();
        IDataModel model;

        model = this.getStructuralModel(systemId);

        InterSet<Sds> sdses = model.getObjectSet(model.getRoot(), Sds.class);
        for (Sds sds : sdses.values()) {
            retList.add(this.transformServer(sds, systemId, model));

        }


        return retList;
    }

    /**
     * Device names are read from devices found directly under the system root's handle.
     */
    @Override
    public Set<String> getAllDeviceNamesBySystemId(Long systemId) throws PluginServiceException {
        Set<String> retSet = new HashSet<>();

        IDataModel model;

        model = this.getStructuralModel(systemId);

        // Names are collected into a set, so devices sharing a name appear once.
        InterSet<Device> devices = model.getObjectSet(model.getRoot().getHandle(), Device.class);
        for (Device device : devices.values()) {
            retSet.add(device.getName());
        }

        return retSet;
    }
}
