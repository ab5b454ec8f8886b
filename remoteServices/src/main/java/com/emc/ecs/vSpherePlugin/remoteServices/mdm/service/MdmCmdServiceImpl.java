/*
 * Drives a storage cluster's management service: each public method turns one request into one or
 * more commands sent over the access proxy that the proxy manager holds for a system id, and most
 * then refresh the proxy's structural model until the result is visible. Inputs given by id are
 * first resolved to model objects to get the handles the commands take, so object state lives in
 * the proxy's model, and this class keeps only the manager and a logger. addSdsWithDevices chains
 * the other methods: it reuses or creates the protection domain, each storage pool and the fault
 * set, then hands off to addSds for a new server or to addDevices for one already known. addUser
 * and testMdmUser open separate, non-cached logins, and translateSioError converts failing result
 * codes into the plugin's ErrorCode.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.CacheHandlingMode;
import com.emc.ecs.api.model.gen.ClusterMode;
import com.emc.ecs.api.model.gen.Device;
import com.emc.ecs.api.model.gen.ErrorState;
import com.emc.ecs.api.model.gen.FaultSet;
import com.emc.ecs.api.model.gen.FaultSetState;
import com.emc.ecs.api.model.gen.InitialLicenseType;
import com.emc.ecs.api.model.gen.ProtectionDomain;
import com.emc.ecs.api.model.gen.ScsiInitiator;
import com.emc.ecs.api.model.gen.ScsiInitiatorVolumeMapping;
import com.emc.ecs.api.model.gen.Sdc;
import com.emc.ecs.api.model.gen.SdcVolumeMappingInfo;
import com.emc.ecs.api.model.gen.Sds;
import com.emc.ecs.api.model.gen.SdsIp;
import com.emc.ecs.api.model.gen.SdsIpRole;
import com.emc.ecs.api.model.gen.StoragePool;
import com.emc.ecs.api.model.gen.UserRole;
import com.emc.ecs.api.model.gen.Volume;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.AddUserResponse;
import com.emc.ecs.api.net.gen.AddVolResponse;
import com.emc.ecs.api.net.gen.EncryptionState;
import com.emc.ecs.api.net.gen.FDKey;
import com.emc.ecs.api.net.gen.SPKey;
import com.emc.ecs.api.net.gen.TgtDevInfo;
import com.emc.ecs.api.net.gen.TgtDeviceTestMode;
import com.emc.ecs.api.net.gen.TgtHostName;
import com.emc.ecs.api.net.gen.VolRemoveMode;
import com.emc.ecs.installationUtils.SpareCapacityCalculator;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.RequestPublisher;
import com.emc.ecs.model.ScaleIOAccessProxy;
import com.emc.ecs.net.LayeredProtocolConnection;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs MDM commands through the access proxy for a given system id. Most methods follow the same
 * pattern: block on the command's future, map any non-SUCCESS code through translateSioError, then
 * poll the structural model until the change shows up or REQUEST_TIMEOUT is thrown. An exception
 * from the command itself becomes INTERNAL_SCALEIO_ERROR.
 */
public class MdmCmdServiceImpl implements MdmCmdService {
    /**
     * Instance logger. Some methods log through it while others print stack traces to standard
     * error, so failures from those methods do not reach this logger's output.
     */
    private EcsLogger log = ECSLogFactory.getLogger(getClass());

    /**
     * Port given to each SDS that addSds creates. Matching an existing SDS, in addSdsWithDevices
     * and in addSds, looks only at IP addresses and never at this port.
     */
    private static final int DEFAULT_SDS_PORT = 7072;
    /**
     * Appended to the short ESX host name to build the SDS name, so "esx01" becomes "esx01-ESX".
     */
    private static final String SDS_NAME_SUFFIX = "-ESX";
    /**
     * Source of every connection used here. getAccessProxy returns the cached proxy for a system
     * id, or null, which most methods turn into CANNOT_CONNECT_TO_MDM_CLUSTER. getNonCachedProxy
     * opens a fresh login and is used by addUser and testMdmUser.
     */
    private final ScaleIOProxyMngrImpl scaleIOProxyMngr;

    /**
     * No null check is made here, so a null manager surfaces only as a NullPointerException on the
     * first method call.
     */
    public MdmCmdServiceImpl(ScaleIOProxyMngrImpl scaleIOProxyMngr) {
        this.scaleIOProxyMngr = scaleIOProxyMngr;
    }

    /**
     * The create command returns only a result code, so the new domain's id is found afterwards by
     * looking up its name in the refreshed model.
     */
    @Override
    public Long createPD(Long mdmId, String pdName) throws PluginServiceException {
        // Command methods start the same way: resolve the cached proxy for the system id and fail
        // fast with CANNOT_CONNECT_TO_MDM_CLUSTER before touching the model or sending anything.
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        try {
            // get() blocks the calling thread until the MDM answers. Any exception from sending or
            // waiting falls into the catch below and becomes INTERNAL_SCALEIO_ERROR, while a reply
            // carrying a failing code is handled after the try.
            result = proxy.getCommandService().createProtectionDomain(pdName).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        // Poll a few times to get the pd id
        if (result != ResultCode.SUCCESS) {
            // Only a non-SUCCESS code reaches this branch, so translateSioError never sees SUCCESS
            // from here. The thrown exception carries the translated code and no cause.
            throw new PluginServiceException(translateSioError(result));
        } else {
            // Up to 11 checks 500 ms apart, about 5.5 seconds of sleep. This is the standard wait
            // used throughout this class.
            for (int i = 0; i <= 10; i++) {
                try {
                    // Refreshes the model so the lookup below can see the new object. A failed
                    // poll ends the wait here, and the method throws REQUEST_TIMEOUT.
                    proxy.pollNow();
                } catch (Exception e) {
                    // stop polling on failure
                    break;
                }

                // Get a list of all the PDs
                IDataModel model = proxy.getStructuralModel();
                // The model's System type is named in full so that it does not clash with
                // java.lang.System, which every Java file imports implicitly.
                com.emc.ecs.api.model.gen.System cluster = model.getRoot();
                // Domains are read from the refreshed model on every pass, so a domain created by
                // the command shows up as soon as a poll brings it in.
                InterSet<ProtectionDomain> pds = model.getObjectSet(cluster, ProtectionDomain.class);

                // See if our PD is there
                for (ProtectionDomain d : pds.values()) {
                    // The match is exact and case-sensitive, and the first domain found with this
                    // name is the one whose id is returned.
                    if (d.getName().equals(pdName)) {
                        return d.getId();
                    }
                }

                try {
                    // The 500 ms pause sets the pace of the wait. An InterruptedException is
                    // swallowed, which clears the thread's interrupt status and lets the loop run
                    // on to its limit.
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            // Timed out
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Waits until the domain id is gone from the model. pdId must name a domain that exists,
     * because its handle is read before the command is sent.
     */
    @Override
    public void removePD(Long mdmId, Long pdId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        // The domain is resolved from the model as last polled; no refresh is done before this
        // lookup.
        IDataModel model = proxy.getStructuralModel();
        com.emc.ecs.api.model.gen.System cluster = model.getRoot();
        // Get a list of all the PDs
        InterSet<ProtectionDomain> domains = model.getObjectSet(cluster, ProtectionDomain.class);
        // The domain is looked up directly by pdId in the set rather than by scanning names.
        ProtectionDomain domain  = domains.get(pdId);
        Handle neededDomain = domain.getHandle();
        try {
            result = proxy.getCommandService().removeProtectionDomain(neededDomain).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        // Poll a few times until the pd is gone
        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            for (int i = 0; i <= 10; i++) {
                // Unlike createPD, a failed poll is only printed, and the model is checked again.
                try {
                    // Only the three checked poll failures are caught and printed. Any other
                    // exception from pollNow propagates out of the method.
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                // Get a list of all the PDs
                domains = proxy.getStructuralModel().getObjectSet(cluster, ProtectionDomain.class);
                domain = domains.get(pdId);
                // Absence of the id is the only way out before the limit. A domain that is still
                // listed after all 11 passes yields REQUEST_TIMEOUT even though the MDM accepted
                // the removal.
                if (domain == null) {
                    return;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            // Call timed out
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);
        }
    }

    /**
     * Creates the pool in pdId and then returns the id of the first pool found with spName.
     */
    @Override
    public Long createSP(Long mdmId, Long pdId, String spName) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        // Get the PD
        ProtectionDomain domain = proxy.getStructuralModel().getObject(ProtectionDomain.class, pdId);
        if (domain == null) {
            throw new PluginServiceException(ErrorCode.FD_NOT_FOUND);
        }

        Handle domainHdl = domain.getHandle();
        try {
            // The pool is created under the domain's handle. Only the result code is read from the
            // reply, so the new pool's id has to be found by name afterwards.
            result = proxy.getCommandService().createStoragePool(
                        domainHdl,
                        spName,
                        true)
                    .get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        // Poll a few times to get the sp id
        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            for (int i = 0; i <= 10; i++) {
                try {
                    // As in createPD, the first poll failure breaks out of the loop and the method
                    // reports REQUEST_TIMEOUT, even if the pool was in fact created.
                    proxy.pollNow();
                } catch (Exception e) {
                    // stop polling on failure
                    break;
                }

                // Get a list of all the SPs
                IDataModel model = proxy.getStructuralModel();
                com.emc.ecs.api.model.gen.System cluster = model.getRoot();
                InterSet<ProtectionDomain> pds = model.getObjectSet(cluster, ProtectionDomain.class);
                for (ProtectionDomain d : pds.values()) {
                    // Only the domain whose id equals pdId is searched, so a pool with the same
                    // name in another domain never matches. pdId must be non-null, because equals
                    // is called on it.
                    if (!pdId.equals(d.getId())) {
                        continue;
                    }
                    // Pools are read as children of that domain object in the refreshed model.
                    InterSet<StoragePool> sps = model.getObjectSet(d, StoragePool.class);

                    // See if our SP is there
                    for (StoragePool p : sps.values()) {
                        // The first pool with an exactly equal, case-sensitive name is the one
                        // returned.
                        if (p.getName().equals(spName)) {
                            //SP is there
                            return p.getId();
                        }
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            // Call timed out
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);
        }
    }

    /**
     * Sets the pool's zero-padding policy and waits until the model reports the requested value. A
     * pool that is missing returns without error.
     */
    @Override
    public void setZeroPadding(Long mdmId, Long spId, boolean zeroPadding) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        IDataModel model = proxy.getStructuralModel();
        // The pool is read from the model as last polled. A missing pool ends the call before any
        // command is sent, and the caller sees a normal return.
        StoragePool pool  = model.getObject(StoragePool.class, spId);

        if (pool == null) {
            // Already not here
            return;
        }

        try {
            // The command takes the pool handle and the requested flag, and that flag is what the
            // polling below waits to see in the model.
            result = proxy.getCommandService().modifySpZeroPaddingPolicy(pool.getHandle(), zeroPadding).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                // Each pass reads the pool from proxy.getStructuralModel() again instead of the
                // model reference captured before the command.
                StoragePool p = proxy.getStructuralModel().getObject(StoragePool.class, spId);
                // If the pool has vanished from the model, the pass just sleeps, so a pool removed
                // in the meantime ends in REQUEST_TIMEOUT.
                if (p != null) {
                    // The model value is a boxed Boolean, so it is compared with equals against
                    // the autoboxed flag.
                    if (p.getZeroPadEnabled().equals(zeroPadding)) {
                        return;
                        //else wait for it to finish
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            // Timed out
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * A pool that is already missing counts as removed, so repeating the call is harmless.
     */
    @Override
    public void removeSP(Long mdmId, Long spId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        IDataModel model = proxy.getStructuralModel();
        StoragePool pool  = model.getObject(StoragePool.class, spId);

        if (pool == null) {
            // Already not here
            return;
        }

        try {
            // Removal goes by handle. Any non-SUCCESS reply becomes the translated ErrorCode
            // straight away, and no polling happens in that case.
            result = proxy.getCommandService().removeStoragePool(pool.getHandle()).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        // Poll a few times until the sp is gone
        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                // Success means getObject returns null for spId on a refreshed model. A pool still
                // present after 11 passes gives REQUEST_TIMEOUT.
                StoragePool p = proxy.getStructuralModel().getObject(StoragePool.class, spId);
                if (p == null) {
                    //SP is gone
                    return;
                    //else wait for it to finish
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            // Timed out
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Unlike domains and pools, the new volume's id comes from the command response, and polling
     * only confirms that it is visible.
     */
    @Override
    public Long createVolume(Long mdmId, Long spId, String volumeName, int sizeInMb, Boolean isThickProvisioning, Boolean isObfuscated, Boolean useRmCache) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        // Here the pool must exist, unlike in setZeroPadding and removeSP where a missing pool
        // returns quietly, so a missing one throws STORAGE_POOL_NOT_FOUND.
        StoragePool pool = proxy.getStructuralModel().getObject(StoragePool.class, spId);
        if (pool == null) {
            throw new PluginServiceException(ErrorCode.STORAGE_POOL_NOT_FOUND);
        }

        Handle poolHdl = pool.getHandle();

        // The domain handle comes from the pool's own domain, so the two always agree.
        ProtectionDomain domain = proxy.getStructuralModel().getObject(ProtectionDomain.class, pool.getProtectionDomainId());
        Handle domainHdl = domain.getHandle();

        Long volId = null;
        try {
            CommandResult<AddVolResponse> addVolResult = proxy.getCommandService().addVolume(
                volumeName,
                domainHdl,
                poolHdl,
                sizeInMb,
                isObfuscated ? EncryptionState.ENCRYPTION_ON : EncryptionState.ENCRYPTION_OFF,
                !isThickProvisioning,
                useRmCache
            ).get();
            // The code and the response come from the same CommandResult. The response may be
            // absent, and that case is checked after the try.
            result = addVolResult.getResultCode();
            AddVolResponse volIdResponse = addVolResult.getResponse();
            // Without a response volId stays null, and the method rejects that only after the
            // result code has been checked.
            if (volIdResponse != null) {
                volId = volIdResponse.getId();
                log.info("volume created: id="+volId);
            }
        } catch (Exception e) {
            // Any exception here, including one from unboxing the flags, is logged with its stack
            // trace and turned into INTERNAL_SCALEIO_ERROR.
            log.error("Failed to add volume", e);
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        // The result code is checked first, so a failing code is reported as its translated
        // ErrorCode even when no id came back; only a SUCCESS without an id gives
        // INTERNAL_SCALEIO_ERROR.
        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else if (volId == null) {
            log.error("volume created but no id returned");
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        // The wait runs only after a successful reply with an id. It looks the volume up by that
        // id instead of by name, so two volumes sharing a name cannot confuse it.
        for (int i = 0; i <= 10; i++) {
            try {
                proxy.pollNow();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RequestPublisher.TargetSystemMismatchException e) {
                e.printStackTrace();
            } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                e.printStackTrace();
            }
            // Look up the new volume
            IDataModel model = proxy.getStructuralModel();
            Volume volume = model.getObject(Volume.class, volId);

            // See if our volume is there
            if (volume != null) {
                // The returned id is the model's id for the object found under volId, the same
                // value the MDM reported in its response.
                return volume.getId();
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
            }
        }
        // Timed out
        throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);
    }

    /**
     * Does nothing if an initiator with this IQN already exists.
     */
    @Override
    public void addScsiInitiator(Long mdmId, String iqn, String name) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        IDataModel model = proxy.getStructuralModel();
        com.emc.ecs.api.model.gen.System cluster = model.getRoot();
        // The duplicate check scans every initiator under the root. Only the IQN is compared, so
        // an initiator with this IQN but a different name still counts as present and name is
        // ignored.
        InterSet<ScsiInitiator> initiators = model.getObjectSet(cluster, ScsiInitiator.class);
        for (ScsiInitiator initiator : initiators.values()) {
            if (initiator.getIqn() != null && initiator.getIqn().equals(iqn)) {
                // This one is already here
                return;
            }
        }

        // Create SCSI initiator
        ResultCode result;
        try {
            // The command sends the display name and the IQN. The name is used only here, never in
            // the checks before or after the command.
            result = proxy.getCommandService().addScsiInitiator(
                    name,
                    iqn)
                    .get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            // Verify it's in there
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }

                // Get a list of all the initiators
                model = proxy.getStructuralModel();
                cluster = model.getRoot();
                initiators = model.getObjectSet(cluster, ScsiInitiator.class);
                for (ScsiInitiator initiator : initiators.values()) {
                    // As in the check above, only an initiator with a non-null IQN that matches
                    // ends the wait.
                    if (initiator.getIqn() != null && initiator.getIqn().equals(iqn)) {
                        return;
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            // Timed out
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);
        }
    }

    /**
     * sdcIps holds the candidate addresses of one host. If any current mapping uses one of them,
     * the volume counts as mapped. Otherwise the first SDC whose IP is in the set receives the
     * mapping.
     */
    @Override
    public void mapVolumeToSdc(Long mdmId, Long volumeId, HashSet<String> sdcIps) throws PluginServiceException {
        // Logs the inputs. The HashSet prints in its own iteration order, which need not match the
        // order in which the addresses were added.
        log.info("mapVolumeToSdc(:mdmId = [" + mdmId + "], " +
                "volumeId = [" + volumeId + "], sdcIps = [" + sdcIps + "]" +
                ")");
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            log.error("failed to connect to mdm " + mdmId);
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        // validate the volume isn't already mapped to an sdc with one of our ips
        IDataModel model = proxy.getStructuralModel();
        // volumeId must name a volume in the model, because its mapping list is read straight off
        // the lookup result.
        Volume volume = model.getObject(Volume.class, volumeId);
        // The mapping list may be null, which is treated the same as having no mappings at all.
        List<SdcVolumeMappingInfo> mappings = volume.getMappedSdcsInfoList();

        log.info("mappings=" + mappings);

        if (mappings != null) {
            for (SdcVolumeMappingInfo map : mappings) {
                // A hit on any candidate address ends the call with no command, so repeating the
                // call for the same host does nothing. Addresses are compared as exact strings.
                if (sdcIps.contains(map.getSdcIp())) {
                    // the volume has already been mapped
                    return;
                }
            }
        }

        com.emc.ecs.api.model.gen.System cluster = model.getRoot();
        // Get a list of all the SDC's
        log.info("getting all sdcs from the model");
        // Every SDC of the system is a candidate, whichever protection domain its volumes belong
        // to.
        InterSet<Sdc> allSdcs = model.getObjectSet(cluster, Sdc.class);
        log.info("found sdcs: " + allSdcs);

        // See if our sdc is there
        Handle sdcHdl = null;
        log.info("looking for our sdc by ip..");
        for (Sdc sdc : allSdcs.values()) {
            // The first SDC whose IP is in sdcIps is chosen. If several SDCs match, the model's
            // iteration order decides which one receives the mapping.
            if (sdcIps.contains(sdc.getSdcIp())) {
                sdcHdl = sdc.getHandle();
                log.info("found sdc handle =" + sdcHdl);
                break;
            }
        }
        if (sdcHdl == null) {
            log.error("couldn't find our sdc by ip in the model");
            throw new PluginServiceException(ErrorCode.SDC_NOT_FOUND);
        }

        // map the volume to the sdc
        volume = model.getObject(Volume.class, volumeId);
        Handle volumeHdl = volume.getHandle();

        // Written in hex for the log lines only.
        String volumeStr = Long.toHexString(volumeHdl.getId());
        log.info("mapping volume " + volumeStr + " to sdc " + sdcIps);


        ResultCode result;
        try {
            // The command takes the volume and SDC handles. The single chosen SDC is the only
            // target even when sdcIps holds several addresses.
            result = proxy.getCommandService().mapVolumeToSdc(
                    volumeHdl,
                    sdcHdl,
                    true)
                    .get().getResultCode();

        } catch (Exception e) {
            log.error("Failed to map volume " + volumeStr +
                " to sdc " + Long.toHexString(sdcHdl.getId()), e);
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            log.error("Failed to map volume " + volumeStr +
                " to sdc " + Long.toHexString(sdcHdl.getId()) + ", got error code " + result);
            throw new PluginServiceException(translateSioError(result));
        } else {
            // Verify the volume has been added
            for (int i = 0; i <= 10; i++) {
                // Progress is logged on every pass, so a slow mapping leaves up to 11 such lines
                // in the log.
                log.info("polling model to see if volume " + volumeStr + " has been added");
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    log.error("failed to poll model", e);
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    log.error("failed to poll model", e);
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    log.error("failed to poll model", e);
                }

                // Re-read the volume mappings
                volume = model.getObject(Volume.class, volumeId);
                // The volume is read through the model reference taken at the start rather than
                // through a fresh proxy.getStructuralModel() call, which some other methods use.
                mappings = volume.getMappedSdcsInfoList();

                if (mappings != null) {
                    for (SdcVolumeMappingInfo map : mappings) {
                        // Success is judged by address, not by SDC id, so a mapping to any SDC
                        // reporting one of the candidate IPs ends the wait.
                        if (sdcIps.contains(map.getSdcIp())) {
                            // found our ip
                            log.info("volume " + volumeStr + " has been added.");
                            return;
                        }
                    }
                } else {
                    // A null list does not end the wait. The pass logs, sleeps and retries until
                    // the limit.
                    log.error("failed to retrieve volume mappings for " + volumeStr);
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            log.error("volume " + volumeStr + " hasn't been added yet. calling timeout.");
            // Timed out
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Installs the devices listed in tasks on one host's SDS. The primary and second IP, domain
     * name, host name, fault set name, I/O buffer count and cache size are all taken from the
     * first task, and the values later tasks carry for these are ignored. The domain, each task's
     * pool and the fault set are reused by name or created, then the devices go to addSds for a
     * new SDS or to addDevices for an existing one, which records results on the tasks.
     */
    @Override
    public void addSdsWithDevices(List<AddSdsDeviceTask> tasks, Long mdmId)
            throws PluginServiceException {
        // tasks.get(0) on an empty list throws IndexOutOfBoundsException before any connection is
        // attempted.
        String sdsIp = tasks.get(0).getSdsIp();
        String sdsIp2 = tasks.get(0).getSdsIp2();
        String pdName = tasks.get(0).getPdName();
        String hostname = tasks.get(0).getShortEsxName();
        String fsName = tasks.get(0).getFaultSetName();
        // numIoBufs and rmCacheSizeInMb are used only when a new SDS is created. rmCacheSizeInMb
        // is unboxed on that call to addSds, so it must be non-null in that case.
        Integer numIoBufs = tasks.get(0).getNumIoBufs();
        Integer rmCacheSizeInMb = tasks.get(0).getRmCacheSizeInMb();

        // Try to get/make the protection domain
        Long pdId = null;
        ProtectionDomain pdObject =  null;
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        IDataModel model = proxy.getStructuralModel();
        // model is captured once here and reused for every later lookup in this method, including
        // those made after createPD, createSP and addFaultSet have polled.
        InterSet<ProtectionDomain> domains = model.getObjectSet(model.getRoot(), ProtectionDomain.class);

        // See if the pd is already there
        for (ProtectionDomain domain : domains.values()) {
            // Domains are matched by exact name across the whole system, and the first match is
            // used.
            if (domain.getName().equals(pdName)) {
                // found it
                pdObject = domain;
                pdId = domain.getId();
                break;
            }
        }

        if (pdObject == null) {
            // its not there, make it
            try {
                // The error code from createPD is replaced by PROTECTION_DOMAIN_DOES_NOT_EXIST.
                pdId = createPD(mdmId, pdName);
                // The new domain is read by the id createPD returned. createPD returns only after
                // that id is visible in the proxy's model.
                pdObject = model.getObject(ProtectionDomain.class, pdId);
            } catch (PluginServiceException e) {
                // The original exception, whether REQUEST_TIMEOUT or a translated MDM code, is
                // dropped. Callers learn only that the domain could not be obtained.
                throw new PluginServiceException(ErrorCode.PROTECTION_DOMAIN_DOES_NOT_EXIST);
            }
        }

        // Create a list of targets for the sds
        List<TgtHostName> tgtHostList = new ArrayList<TgtHostName>();
        // Both addresses get the same combined SDS and SDC role. The second one is added only when
        // sdsIp2 is non-null.
        tgtHostList.add(new TgtHostName(sdsIp, SdsIpRole.SDS_AND_SDC_COMMUNICATION));
        if (sdsIp2 != null) {
            tgtHostList.add(new TgtHostName(sdsIp2, SdsIpRole.SDS_AND_SDC_COMMUNICATION));
        }

        // Create the protection domain key
        FDKey fdKey = new FDKey();
        fdKey.setId(pdId);

        // Create the device list
        List<TgtDevInfo> devInfoList = new ArrayList<TgtDevInfo>();

        // One TgtDevInfo is built per task, in task order, so devInfoList lines up index by index
        // with tasks.
        for (AddSdsDeviceTask task : tasks) {
            Long spId = null;
            // Pools are looked up only inside this domain. A pool name that is missing is created
            // on the spot, and any failure is reported as STORAGE_POOL_DOES_NOT_EXIST.
            InterSet<StoragePool> sps = model.getObjectSet(pdObject, StoragePool.class);

            for (StoragePool sp : sps.values()) {
                // A pool is reused only on an exact name match inside pdObject. Pools with this
                // name in other domains are ignored.
                if (sp.getName().equals(task.getSpName())) {
                    // found it
                    spId = sp.getId();
                    break;
                }
            }
            // spId is still null only when no pool in the domain matched the task's pool name.
            if (spId == null) {
                // make the storage pool
                try {
                    // createSP creates the pool under pdId, waits until it appears in the model
                    // and returns its id.
                    spId = createSP(mdmId, pdId, task.getSpName());
                } catch (PluginServiceException e) {
                    // When this throws, no device command has been sent yet, though pools created
                    // for earlier tasks in the loop remain.
                    throw new PluginServiceException(ErrorCode.STORAGE_POOL_DOES_NOT_EXIST);
                }
            }

            // got the sp id
            SPKey spKey = new SPKey();
            // SPKey carries only the pool id. The device is placed in that pool when the SDS is
            // added.
            spKey.setId(spId);

            TgtDevInfo devInfo = new TgtDevInfo();
            devInfo.setSpKey(spKey);
            // The device path and display name come from each task. addDevices later relies on the
            // display name to detect devices already present.
            devInfo.setPath(task.getDevicePath());
            devInfo.setName(task.getDeviceDisplayName());

            devInfoList.add(devInfo);
        }

        // All devices have a sp
        Handle fsHandle = null;
        // The fault set is used only for a non-empty name. Otherwise fsHandle stays null and the
        // SDS is added without a fault set.
        if(fsName != null && !fsName.isEmpty()){
            // Fault sets are searched only inside pdObject, by exact name.
            InterSet<FaultSet> existingFaultSets = model.getObjectSet(pdObject, FaultSet.class);

            for (FaultSet fs : existingFaultSets.values()) {
                if (fs.getName().equals(fsName)) {
                    // found it
                    fsHandle = fs.getHandle();
                    break;
                }
            }
            if (fsHandle == null) {
                // make the fault set
                try {
                    // pdId is non-null here, so addFaultSet looks the domain up by id and does not
                    // search by pdName.
                    Long fsId = addFaultSet(mdmId, pdId, pdName, fsName);
                    // The handle is read from the model using the id addFaultSet returned after it
                    // saw the fault set in a refreshed model.
                    fsHandle = model.getObject(FaultSet.class, fsId).getHandle();
                } catch (PluginServiceException e) {
                    // Any failure, including a timeout inside addFaultSet, becomes
                    // FAULT_SET_DOES_NOT_EXIST. The SDS has not been added at this point.
                    throw new PluginServiceException(ErrorCode.FAULT_SET_DOES_NOT_EXIST);
                }
            }
        }
        // Are the devices on an already existing sds?
        Sds foundSds = null;
        // An existing SDS is recognised only by the primary IP and only inside this domain. sdsIp2
        // plays no part in the match.
        InterSet<Sds> existingSdsSet = model.getObjectSet(pdObject, Sds.class);
        // The label lets the inner match break out of both loops at once, keeping the first SDS
        // found.
        SdsSearch:
        for(Sds existingSds: existingSdsSet.values()){
            for(SdsIp ip: existingSds.getSdsIpsList()){
                // The comparison is an exact string match against the primary IP taken from the
                // first task.
                if(ip.getIp().equals(sdsIp)){
                    // We found the existing SDS
                    foundSds = existingSds;
                    break SdsSearch;
                }
            }
        }

        // A new SDS receives all devices in a single call. For an existing SDS each device is
        // added separately, and the results are reported per task.
        if (foundSds == null) {
            //TODO: attach the devices to the SDS one by one to ensure atomicity of a single device task
            addSds(fsHandle, pdObject, proxy, hostname, tgtHostList, devInfoList, sdsIp, tasks, numIoBufs, rmCacheSizeInMb);
        } else {
            // addDevices never throws, so when this branch runs the method returns normally, and
            // callers must read each task's status and error code.
            addDevices(tasks, proxy, pdObject, foundSds);
        }
    }

    /**
     * Adds each task's device to an SDS that already exists, one command per device. This method
     * never throws. Each task's outcome is recorded on the task itself as SUCCEEDED, or as FAILED
     * with an error code, so one failing device does not stop the rest.
     */
    private void addDevices(List<AddSdsDeviceTask> tasks, ScaleIOAccessProxy proxy, ProtectionDomain pdObject, Sds foundSds) {
        //sds already exists, add the devices one by one.
        IDataModel model = proxy.getStructuralModel();
        // The device set is read once, before any command, and serves as the list of names to
        // skip.
        InterSet<Device> existingDevs = model.getObjectSet(model.getRoot(), Device.class);

        // The label lets a name match in the inner loop go straight on to the next task.
        Outer:
        for(AddSdsDeviceTask task: tasks){
            // check if this device already exists in this sds
            for(Device existingDev: existingDevs.values()){
                // The name check covers every device in the system, not just foundSds. A device
                // with the same display name on any SDS makes the task count as already done.
                if(existingDev.getName() != null && existingDev.getName().equals(task.getDeviceDisplayName())){
                    // that's our device name, don't do anything
                    task.setStatus(TaskStatus.SUCCEEDED);
                    continue Outer;
                }
            }

            // Find the handle of the task's SP
            Handle spHdl = null;
            // Pools are looked up in the domain given by the caller, by exact name.
            InterSet<StoragePool> sps = model.getObjectSet(pdObject, StoragePool.class);
            // There is no break, so if several pools in the domain share the name, the last one
            // found is used.
            for(StoragePool sp: sps.values()){
                // If no pool name matches, spHdl stays null and is passed to the command as it is.
                if(sp.getName()!=null && sp.getName().equals(task.getSpName())){
                    spHdl = sp.getHandle();
                }
            }
            ResultCode result = null;
            try {
                // The command targets the existing SDS by handle and names the pool, device path
                // and display name. The test mode is fixed to no test.
                result = proxy.getCommandService().addDeviceToSds(foundSds.getHandle(),
                        spHdl,
                        task.getDevicePath(),
                        task.getDeviceDisplayName(),
                        TgtDeviceTestMode.DEV_TEST_MODE_NO_TEST, 0)
                        .get().getResultCode();
            } catch (Exception e) {
                // The exception is logged with the task's SDS IP and device path, and the task is
                // marked FAILED with INTERNAL_SCALEIO_ERROR. The loop goes on with the next task.
                log.error("Failed to add sds device " + task.getSdsIp() + ":" + task.getDevicePath(), e);
                task.setStatus(TaskStatus.FAILED);
                task.setErrorCode(ErrorCode.INTERNAL_SCALEIO_ERROR);
                continue;
            }

            // A failing code is translated and stored on the task rather than thrown, so later
            // tasks still run.
            if (result != ResultCode.SUCCESS) {
                task.setStatus(TaskStatus.FAILED);
                task.setErrorCode(translateSioError(result));
                continue;
            }else{
                // Each device gets up to 61 checks 3 seconds apart, about three minutes, before it
                // is marked timed out.
                for(int i=0;i<=60;i++){
                    try {
                        proxy.pollNow();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (RequestPublisher.TargetSystemMismatchException e) {
                        e.printStackTrace();
                    } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                        e.printStackTrace();
                    }

                    // Devices are re-read from the root of the captured model after each poll and
                    // found by display name anywhere in the system.
                    InterSet<Device> newDevs = model.getObjectSet(model.getRoot(), Device.class);
                    for(Device dev: newDevs.values()){
                        if(dev.getName()!=null && dev.getName().equals(task.getDeviceDisplayName())){
                            task.setStatus(TaskStatus.SUCCEEDED);
                            // This break leaves only the device loop. The status check below is
                            // what ends the polling.
                            break;
                        }
                    }

                    if(task.getStatus() == TaskStatus.SUCCEEDED){
                        break;
                    }

                    try {
                        // Tasks are handled one after another, so with three devices that never
                        // appear the method spends about 3 × 183 seconds, roughly nine minutes,
                        // before returning.
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                    }
                }
            }

            // Tasks that failed earlier have already continued to the next task. Reaching this
            // point without SUCCEEDED means the device never appeared within the wait.
            if(task.getStatus()!=TaskStatus.SUCCEEDED){
                // Only a task whose device never showed up lands here. Its status becomes FAILED
                // with REQUEST_TIMEOUT, whether polling kept failing or simply never found the
                // name.
                task.setStatus(TaskStatus.FAILED);
                task.setErrorCode(ErrorCode.REQUEST_TIMEOUT);
            }
        }
    }

    /**
     * Adds a new SDS with all of its devices in one command. The SDS name is the short host name
     * plus SDS_NAME_SUFFIX, and it listens on DEFAULT_SDS_PORT. Task statuses are set only when
     * the SDS shows up in the model, and every task then becomes SUCCEEDED together, because there
     * is no per-device result.
     */
    private void addSds(Handle fsHandle, ProtectionDomain pdObject, ScaleIOAccessProxy proxy, String hostname,
                        List<TgtHostName> tgtHostList, List<TgtDevInfo> devInfoList, String sdsIp,
                        List<AddSdsDeviceTask> tasks, Integer numIoBufs, int rmCacheSizeInMb) throws PluginServiceException{
        // add the sds and its devices to the pd
        IDataModel model = proxy.getStructuralModel();
        // The model is captured once and read again after each poll to look for the new SDS.
        ResultCode result = null;
        try {
            // All devices and both IP entries are sent in one command. fsHandle may be null, in
            // which case the SDS is added without a fault set.
            result = proxy.getCommandService().addSds(hostname + SDS_NAME_SUFFIX,
                    pdObject.getHandle(),
                    fsHandle,
                    tgtHostList,
                    DEFAULT_SDS_PORT,
                    TgtDeviceTestMode.DEV_TEST_MODE_NO_TEST,
                    false,
                    0,
                    devInfoList,
                    numIoBufs,
                    true,
                    rmCacheSizeInMb)
                    .get().getResultCode();
        } catch (Exception e) {
            // Only the host name goes into the message. The stack trace is attached through the
            // logger.
            log.error(String.format("Failed to perform Add Sds for host %s",hostname ), e);
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        // TGT_ADDR_AND_PORT_IN_USE means the SDS is already there, that is ok.
        if (result != ResultCode.SUCCESS && result != ResultCode.TGT_ADDR_AND_PORT_IN_USE) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            //Check if the sds has been added
            for (int i = 0; i <= 600; i++) {
                // The wait here is 601 passes with 500 ms sleeps, about 300 seconds, far longer
                // than the 11-pass wait used elsewhere in this class.
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    log.error("Failed to perform pollNow", e);
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    log.error("Failed to perform pollNow", e);
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    log.error("Failed to perform pollNow", e);
                }

                // Every SDS in the system is scanned on each pass, together with its full IP list.
                InterSet<Sds> sdss = model.getObjectSet(model.getRoot(), Sds.class);

                for (Sds sds : sdss.values()) {
                    for (SdsIp retrievedsdsIp : sds.getSdsIpsList()) {
                        // The match is by the primary IP against every SDS in the system, not only
                        // those in pdObject. This includes an SDS that was already there when the
                        // add returned TGT_ADDR_AND_PORT_IN_USE.
                        if (retrievedsdsIp.getIp().equals(sdsIp)) {
                            //TODO: This is not handling situation where the tasks for add device to sds and task for add sds was created at the same time!!!!!!!!
                            for (AddSdsDeviceTask task : tasks) {
                                // All tasks are marked SUCCEEDED together. There is no check of
                                // individual devices.
                                task.setStatus(TaskStatus.SUCCEEDED);
                            }
                            return;
                        }
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
        }
        // This is reached only after the wait runs out. The method throws REQUEST_TIMEOUT unless
        // every task already reports SUCCEEDED.
        for (AddSdsDeviceTask task : tasks) {
            // Tasks are marked only in the wait loop, which returns as soon as it does so, so
            // tasks reach this check with the status they had on entry; the first one not
            // SUCCEEDED triggers REQUEST_TIMEOUT.
            if (task.getStatus() != TaskStatus.SUCCEEDED) {
                throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);
            }
        }
    }

    /**
     * Applies the per-pool spare percentages from SpareCapacityCalculator. It stops at the first
     * pool that fails, leaving earlier pools changed, and it does not poll for the new values.
     */
    @Override
    public void setSystemSpareCapacities(Long mdmId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        IDataModel model = proxy.getStructuralModel();

        com.emc.ecs.api.model.gen.System system = model.getRoot();
        // Devices, SDSs and pools are read system-wide from the model as last polled, without a
        // refresh first.
        InterSet<Device> deviceList = model.getObjectSet(system, Device.class);
        InterSet<Sds> sdsList = model.getObjectSet(system, Sds.class);
        InterSet<StoragePool> storagePoolList = model.getObjectSet(system, StoragePool.class);

        // With no devices, every pool keeps its current spare policy.
        if (deviceList == null || deviceList.isEmpty()) {
            // No devices, nothing to set a spare percentage for
            return;
        }

        // The calculator receives all three sets and returns a percentage per pool. The order of
        // the commands below follows the map's iteration order.
        Map<StoragePool, Integer> sparePercentages = SpareCapacityCalculator.calculateSpareCapacity(deviceList, sdsList, storagePoolList);
        for (Map.Entry<StoragePool, Integer> entry : sparePercentages.entrySet()) {
            StoragePool storagePool = entry.getKey();
            int storagePoolSparePercentage = entry.getValue();

            ResultCode result = null;
            try {
                // Each pool's handle and percentage go out in a command of their own, blocking
                // until the reply.
                result = proxy.getCommandService().modifySparePolicy(storagePool.getHandle(), storagePoolSparePercentage).get().getResultCode();
            } catch (Exception e) {
                // The exception is neither logged nor printed here; only INTERNAL_SCALEIO_ERROR
                // reaches the caller.
                throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
            }

            if (result != ResultCode.SUCCESS) {
                throw new PluginServiceException(translateSioError(result));
            }
        }
    }

    /**
     * There is no polling; this returns once the MDM accepts the removal.
     */
    @Override
    public void removeScsiInitiator(Long mdmId, String iScsiIqn) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        try {
            // The initiator is named by IQN directly. No model lookup is made, so an unknown IQN
            // is judged by the MDM's result code alone.
            result = proxy.getCommandService().removeScsiInitiator(iScsiIqn).get().getResultCode();
        } catch (Exception e) {
            log.error("failed to remove scsi initiator", e);
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }
        if (result != ResultCode.SUCCESS) {
            // The raw result code is logged before translation, keeping the MDM's own value in the
            // log.
            log.error("result for remove scsi initiator: " + result);
            throw new PluginServiceException(translateSioError(result));
        }
    }

    /**
     * The wait ends when any mapping of the volume carries this IQN.
     */
    @Override
    public void mapVolumeToScsiInitiator(Long mdmId, Long volumeId, String iqn, Integer lunNumber) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;

        // map the volume to the iscsi initiator
        IDataModel model = proxy.getStructuralModel();
        // volumeId must name a volume in the model, since its handle is read from the lookup
        // result.
        Volume volume = model.getObject(Volume.class, volumeId);
        Handle volumeHdl = volume.getHandle();

        try {
            // lunNumber is passed through as given, together with the volume handle and the IQN.
            result = proxy.getCommandService().mapVolumeToiScsiInitiator(
                    volumeHdl,
                    iqn,
                    true,
                    lunNumber)
                    .get().getResultCode();

        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            // Verify the volume has been added
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                volume = model.getObject(Volume.class, volumeId);
                // The SCSI mapping list can be null, in which case the pass just sleeps and tries
                // again.
                List<ScsiInitiatorVolumeMapping> mappings = volume.getMappedScsiInitiatorsInfoList();
                if(mappings != null){
                    for(ScsiInitiatorVolumeMapping mapping: mappings){
                        // The IQN comparison is exact and case-sensitive. The LUN number of the
                        // mapping is not checked.
                        if(mapping.getScsiInitiatorIqn().equals(iqn)){
                            // found our mapping
                            return;
                        }
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            // Timed out
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Builds the handle from the id alone, without checking the model, so an id that does not
     * exist is left to the MDM to reject.
     */
    @Override
    public void removeSdc(Long mdmId, Long sdcId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        try {
            // The handle is made from the Sdc class and the id, so no model lookup is made before
            // the command.
            ResultCode resultCode = proxy.getCommandService().removeSdc(
                    new Handle(Sdc.class, sdcId))
                    .get().getResultCode();
            // This throw sits inside the try, so the catch below catches it and rethrows it with
            // the same CANNOT_REMOVE_SDC code.
            if(resultCode != ResultCode.SUCCESS){
                log.error("Couldn't remove SDC " + sdcId + ", got result " + resultCode);
                throw new PluginServiceException(ErrorCode.CANNOT_REMOVE_SDC);
            }
        } catch (Exception e) {
            // A non-success result is logged twice, once above with the code and once here with
            // the exception. Both paths end in CANNOT_REMOVE_SDC, so translateSioError is not used
            // in this method.
            log.error("Couldn't remove SDC " + sdcId, e);
            throw new PluginServiceException(ErrorCode.CANNOT_REMOVE_SDC);
        }
    }

    /**
     * Removes one device by id. The device must exist in the model, otherwise
     * DEVICE_DOES_NOT_EXIST is thrown before any command, and the removal is requested through the
     * device's handle.
     */
    @Override
    public void removeSdsDevice(Long mdmId, Long deviceId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        Device device = proxy.getStructuralModel().getObject(Device.class, deviceId);
        if (device == null) {
            throw new PluginServiceException(ErrorCode.DEVICE_DOES_NOT_EXIST);
        }

        Handle deviceHdl = device.getHandle();
        try {
            result = proxy.getCommandService().removeDevice(deviceHdl).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        // PENDING is accepted as well as SUCCESS, and there is no polling, so the device may still
        // be in the middle of removal when this returns.
        if (result != ResultCode.SUCCESS && result != ResultCode.PENDING) {
            throw new PluginServiceException(translateSioError(result));
        }
    }

    /**
     * There is no polling; this returns once the MDM accepts the unmap.
     */
    @Override
    public void unMapVolumeFromScsiInitiator(Long systemId, Long volumeId, String iqn) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(systemId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        IDataModel model = proxy.getStructuralModel();
        // Unlike the batch variant below, the volume is checked against the model first, and a
        // missing one gives VOL_NOT_FOUND.
        Volume vol = model.getObject(Volume.class, volumeId);
        if(vol == null){
            throw new PluginServiceException(ErrorCode.VOL_NOT_FOUND);
        }

        try {
            result = proxy.getCommandService().unmapVolumeFromiScsiInitiator(vol.getHandle(), iqn).get().getResultCode();
        } catch (Exception e) {
            // The cause is not kept; only INTERNAL_SCALEIO_ERROR is thrown.
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            // If the MDM replies VOL_NOT_MAPPED_TO_SCSI, this method throws its translated code,
            // whereas unMapVolumesFromScsiInitiator skips that code.
            throw new PluginServiceException(translateSioError(result));
        }
    }

    /**
     * Unmaps the volumes one at a time and stops at the first real error; volumes already handled
     * stay unmapped. Handles are built from the ids without a model lookup.
     */
    @Override
    public void unMapVolumesFromScsiInitiator(Long systemId, Set<Long> volumeIds, String iqn) throws PluginServiceException {
        log.info("unmapping "+volumeIds+" from iscsi initiator"+iqn);
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(systemId);
        if (proxy == null) {
            log.error("couldn't connect to mdm cluster " + systemId);
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result;
        // Volumes are handled in the set's iteration order. An empty set sends nothing and returns
        // normally once the proxy is found.
        for(Long volumeId: volumeIds){
            try {
                log.info("unmapping "+volumeId+" from iscsi initiator"+iqn);
                // The handle is built from Volume.class and the id, so volume ids are not checked
                // against the model first.
                result = proxy.getCommandService().unmapVolumeFromiScsiInitiator(
                        new Handle(Volume.class, volumeId),
                        iqn)
                        .get().getResultCode();
                // This line runs as soon as a reply arrives, before its code is checked, so it
                // also appears for replies that are then rejected.
                log.info("successfully unmapped "+volumeId+" from iscsi initiator"+iqn);
            } catch (Exception e) {
                log.error("failed to unmap "+volumeId+" from iscsi initiator"+iqn);
                throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
            }
            // A volume that was not mapped counts as done, so repeating the call is harmless.
            if(result == ResultCode.VOL_NOT_MAPPED_TO_SCSI){
                // The volume id is logged in hex here but in decimal in the other lines of this
                // loop; id 26, for example, appears as 1a here and 26 elsewhere.
                log.warn("volume "+Long.toHexString(volumeId)+" wasn't mapped to iscsi initiator"+iqn);
                continue;
            }
            if (result != ResultCode.SUCCESS) {
                log.error("failed to unmap "+volumeId+" from iscsi initiator"+iqn+ ", got result "+result);
                throw new PluginServiceException(translateSioError(result));
            }
        }
    }

    /**
     * Waits until none of the given IQNs or SDC ids still appear in the volume's mappings, then
     * returns the ones that are still mapped. An empty list means every removal is visible. Only
     * the map keys are read, and the values are ignored.
     */
    @Override
    public List<String> watchForUnMapModelUpdate(Long systemId, Long volId, Map<String, Object> removedIqns,
                                                 Map<String, String> removedSdcs) throws PluginServiceException{
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(systemId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        // The model reference is taken once and read again after every poll.
        IDataModel model = proxy.getStructuralModel();
        List<String> fails = new ArrayList<>();
        // Up to 21 checks 500 ms apart, about ten seconds. Poll errors are ignored, and the stale
        // model is checked again.
        for (int i = 0; i <= 20; i++) {
            try {
                proxy.pollNow();
            } catch (IOException e) {
            } catch (RequestPublisher.TargetSystemMismatchException e) {
            } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
            }
            // Each pass starts out assuming the update is done; any listed IQN or SDC still mapped
            // clears the flag.
            boolean updateFinished = true;
            // The list is rebuilt on every pass, so after a timeout it reflects only the last
            // check.
            fails = new ArrayList<>();

            // volId must name a volume in the model on every pass. The volume is fetched twice per
            // pass, once for each mapping list.
            List<ScsiInitiatorVolumeMapping> mappings = model.getObject(Volume.class, volId).getMappedScsiInitiatorsInfoList();
            if(mappings != null){
                for(ScsiInitiatorVolumeMapping mapping: mappings){
                    // Example: removedIqns has key iqnA and removedSdcs has key "17". A pass whose
                    // volume still lists iqnA and SDC 17 yields fails [iqnA, "17"]; once neither
                    // is listed, updateFinished stays true and an empty list is returned.
                    if(removedIqns.containsKey(mapping.getScsiInitiatorIqn())){
                        updateFinished = false;
                        fails.add(mapping.getScsiInitiatorIqn());
                    }
                }
            }
            List<SdcVolumeMappingInfo> sdcMappings = model.getObject(Volume.class, volId).getMappedSdcsInfoList();
            if (sdcMappings != null) {
                for(SdcVolumeMappingInfo sdc: sdcMappings){
                    // removedSdcs must be keyed by the SDC id's toString() form, because that is
                    // what is matched here.
                    if (removedSdcs.containsKey(sdc.getSdcId().toString())) {
                        updateFinished = false;
                        // SDC ids are converted with toString both for the lookup and for the
                        // returned list, so the list can mix IQNs with decimal id strings.
                        fails.add(sdc.getSdcId().toString());
                    }
                }
            }
            if(updateFinished){
                // fails is empty here, because adding any entry also clears updateFinished.
                return fails;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        // After 21 passes the list holds whatever was still mapped on the last pass. No exception
        // is thrown, and the caller decides what to do.
        return fails; // after timeout return fails (if any)
    }

    /**
     * The wait ends only when the count reaches 0. A volume that has vanished from the model does
     * not count as done.
     */
    @Override
    public void unmapVolumeFromAllScsiInitiators(Long mdmId, Long volumeId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        ResultCode result = null;
        IDataModel model = proxy.getStructuralModel();
        // The volume must be in the model before the command, since its handle is needed.
        Volume vol = model.getObject(Volume.class, volumeId);
        if(vol == null){
            throw new PluginServiceException(ErrorCode.VOL_NOT_FOUND);
        }

        try {
            // One command removes every SCSI initiator mapping of the volume.
            result = proxy.getCommandService().unmapVolumeFromAlliScsiInitiators(vol.getHandle()).get().getResultCode();
        } catch (Exception e) {
            // Neither logged nor printed; the exception is replaced by INTERNAL_SCALEIO_ERROR.
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            // Verify the mappings have been removed
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }

                // The volume is read through the captured model after each poll.
                Volume v = model.getObject(Volume.class, volumeId);
                if(v != null){
                    // Completion is judged by the count of SCSI mappings rather than by inspecting
                    // the list.
                    if(v.getMappedScsiInitiatorsInfoCount() == 0){
                        return;
                    }
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            // Timed out
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Same as the SCSI variant: the wait ends only when the SDC mapping count reaches 0 on a
     * volume that still exists.
     */
    @Override
    public void unmapVolumeFromAllSdcs(Long mdmId, Long volumeId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        ResultCode result = null;
        IDataModel model = proxy.getStructuralModel();
        Volume vol = model.getObject(Volume.class, volumeId);
        if(vol == null){
            throw new PluginServiceException(ErrorCode.VOL_NOT_FOUND);
        }

        try {
            // One command removes the volume's mappings to all SDCs.
            result = proxy.getCommandService().unmapVolumeToAllSdcs(vol.getHandle()).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            // Verify the mappings have been removed
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }

                // Read through the captured model after each poll; the SDC mapping count decides
                // completion.
                Volume v = model.getObject(Volume.class, volumeId);
                if(v != null){
                    if(v.getMappedSdcsInfoCount() == 0){
                        return;
                    }
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            // Timed out
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * There is no polling; this returns once the MDM accepts the unmap.
     */
    @Override
    public void unMapVolumeFromSdc(Long sdcId, Long systemId, Long volumeId) throws PluginServiceException {
        // A null SDC id returns quietly before any connection is made.
        if (sdcId == null)
            return;

        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(systemId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        IDataModel model = proxy.getStructuralModel();
        Volume vol = model.getObject(Volume.class, volumeId);
        // The SDC is looked up but not checked. If it is missing, reading its handle inside the
        // try below fails and the caller receives INTERNAL_SCALEIO_ERROR carrying that cause.
        Sdc sdc = model.getObject(Sdc.class, sdcId);
        // The volume check comes after both lookups, so a missing volume is reported as
        // VOL_NOT_FOUND whatever the SDC lookup returned.
        if(vol == null){
            throw new PluginServiceException(ErrorCode.VOL_NOT_FOUND);
        }

        try {
            result = proxy.getCommandService().unmapVolumeFromSdc(
                    vol.getHandle(),
                    sdc.getHandle(),
                    true)
                    .get().getResultCode();
        } catch (Exception e) {
            // Here the cause is attached to the thrown exception, unlike in most methods of this
            // class.
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR, e);
        }

        if (result != ResultCode.SUCCESS) {
            // If the MDM replies VOL_NOT_MAPPED_TO_INI, it is translated and thrown here, while
            // the batch method below skips that code.
            throw new PluginServiceException(translateSioError(result));
        }
    }

    /**
     * Unmaps each volume id from one SDC, using handles built from the ids without a model lookup.
     * A null sdcId returns after the log line and before connecting. A volume not mapped to the
     * SDC is skipped with a warning, and the first other failure stops the loop, leaving earlier
     * unmaps in place.
     */
    @Override
    public void unMapVolumesFromSdc(Long sdcId, Long systemId, Set<Long> volumeIds) throws PluginServiceException {
        log.info("unmapping volumes "+volumeIds+" from sdc "+sdcId);
        if (sdcId == null)
            return;

        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(systemId);
        if (proxy == null) {
            log.error("couldn't connect to mdm");
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result;
        for(Long volumeId: volumeIds){
            try {
                // Both ids are logged in hex; volume id 4096, for example, appears as 1000.
                log.info("removing volume "+Long.toHexString(volumeId)+" from "+Long.toHexString(sdcId));
                result = proxy.getCommandService().unmapVolumeFromSdc(
                        new Handle(Volume.class, volumeId),
                        new Handle(Sdc.class, sdcId),
                        true)
                        .get().getResultCode();
            } catch (Exception e) {
                log.error("failed to remove volume "+Long.toHexString(volumeId)+" from "+Long.toHexString(sdcId), e);
                // The cause is kept on the thrown exception.
                throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR, e);
            }
            // A volume that was not mapped to this SDC is skipped, so repeating the call is
            // harmless.
            if(result == ResultCode.VOL_NOT_MAPPED_TO_INI){
                log.warn("volume "+Long.toHexString(volumeId)+" wasn't mapped to initiator");
                continue;
            }
            if (result != ResultCode.SUCCESS) {
                log.error("failed to remove volume "+Long.toHexString(volumeId)+" from "+Long.toHexString(sdcId)+
                        ", got result "+result);
                throw new PluginServiceException(translateSioError(result));
            }
        }
    }

    /**
     * Waits until the volume id is no longer in the model.
     */
    @Override
    public void removeVolume(Long mdmId, Long volumeId) throws
            PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        IDataModel model = proxy.getStructuralModel();
        // The volume must exist, otherwise VOL_NOT_FOUND is thrown without sending a command.
        Volume vol = model.getObject(Volume.class, volumeId);
        if (vol == null) {
            throw new PluginServiceException(ErrorCode.VOL_NOT_FOUND);
        }
        try {
            // The removal mode is fixed to ONLY_ME for every call.
            result = proxy.getCommandService().removeVolume(vol.getHandle(),
                    VolRemoveMode.ONLY_ME)
                    .get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }
        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            //wait for volume to be removed
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }

                // Read through the captured model; null after a poll is the only success signal.
                Volume v = model.getObject(Volume.class, volumeId);
                if(v == null){
                    // the volume was removed successfully.
                    return;
                }
                // sleep before poll again
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            // Timed out
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * The command needs both the device and its SDS, so the SDS is found through the device's SDS
     * id.
     */
    @Override
    public void clearDeviceError(Long mdmId, Long deviceId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        IDataModel model = proxy.getStructuralModel();
        Device device = model.getObject(Device.class, deviceId);
        if (device == null) {
            throw new PluginServiceException(ErrorCode.DEVICE_DOES_NOT_EXIST);
        }

        Handle deviceHdl = device.getHandle();
        // The SDS is looked up by the device's SDS id and used without a check, so the device's
        // SDS must be in the model as well.
        Sds sds = model.getObject(Sds.class, device.getSdsId());
        Handle sdsHdl = sds.getHandle();
        try {
            // The command takes both handles, device first and SDS second.
            result = proxy.getCommandService().clearDeviceError(deviceHdl, sdsHdl).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            //Wait for deviceError state to be no-error
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                // The device is re-read after each poll and must still exist, since its error
                // state is read directly.
                Device updatedDev = model.getObject(Device.class, deviceId);
                // Any state other than NO_ERROR keeps the wait going until the limit.
                if (updatedDev.getErrorState() == ErrorState.NO_ERROR) {
                    // Error is cleared from device
                    return;
                }
                // sleep before poll again
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * If pdId is null, the domain is found by pdName. The first poll failure ends the wait with
     * REQUEST_TIMEOUT.
     */
    @Override
    public Long addFaultSet(Long mdmId, Long pdId, String pdName, String fsName) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        IDataModel model = proxy.getStructuralModel();
        ResultCode result = null;
        // With a null pdId the domain is found by scanning every domain for an exact match with
        // pdName.
        if(pdId == null){
            InterSet<ProtectionDomain> allPds = model.getObjectSet(model.getRoot(), ProtectionDomain.class);
            for(ProtectionDomain dom: allPds.values()){
                // There is no break, so if names repeat, the last matching domain is used.
                if(dom.getName().equals(pdName)){
                    pdId = dom.getId();
                }
            }
        }
        // Whether pdId came from the caller or from the name scan, the domain must resolve in the
        // model, or FD_NOT_FOUND is thrown.
        ProtectionDomain pd = model.getObject(ProtectionDomain.class, pdId);
        if(pd == null){
            throw new PluginServiceException(ErrorCode.FD_NOT_FOUND);
        }
        Handle pdHdl = pd.getHandle();
        try {
            // The fault set is created by domain handle and name. Only the result code is read, so
            // the id is found by name afterwards.
            result = proxy.getCommandService().addFaultSet(pdHdl, fsName).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }
        if(result != ResultCode.SUCCESS){
            throw new PluginServiceException(translateSioError(result));
        } else {
            // Poll a few times to get the fault set id
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (Exception e) {
                    // stop polling on failure
                    break;
                }
                // Fault sets are read as children of the domain object captured before the
                // command.
                InterSet<FaultSet> sets = model.getObjectSet(pd, FaultSet.class);
                for(FaultSet set: sets.values()){
                    // The first exact name match in this domain wins, and its id is returned.
                    if(set.getName().equals(fsName)){
                        return set.getId();
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            // Call timed out
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);
        }
    }

    /**
     * Waits until the fault set id is no longer in the model.
     */
    @Override
    public void removeFaultSet(Long mdmId, Long fsId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        IDataModel model = proxy.getStructuralModel();
        ResultCode result = null;
        // The fault set must exist in the model, because its handle is what the command takes.
        FaultSet fs = model.getObject(FaultSet.class, fsId);
        if(fs == null){
            throw new PluginServiceException(ErrorCode.FAULT_SET_NOT_FOUND);
        }
        Handle fsHdl = fs.getHandle();
        try {
            result = proxy.getCommandService().removeFaultSet(fsHdl).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            // Wait till the fs has been removed
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                // Absence of the id after a poll means the removal has completed.
                FaultSet faultSet = model.getObject(FaultSet.class, fsId);
                if (faultSet == null) {
                    // FS is removed, end the call
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Enables a fault set by id. It must exist, otherwise FAULT_SET_NOT_FOUND; after the MDM
     * accepts the command, the method waits up to 11 passes for its state to leave disabled, then
     * throws REQUEST_TIMEOUT.
     */
    @Override
    public void enableFaultSet(Long mdmId, Long fsId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        IDataModel model = proxy.getStructuralModel();
        ResultCode result = null;
        FaultSet fs = model.getObject(FaultSet.class, fsId);
        if(fs == null){
            throw new PluginServiceException(ErrorCode.FAULT_SET_NOT_FOUND);
        }
        Handle fsHdl = fs.getHandle();
        try {
            result = proxy.getCommandService().enableFaultSet(fsHdl).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            //wait for fault set to be enabled
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                // Re-read after each poll. The fault set must still exist, because its state is
                // read directly.
                FaultSet faultSet = model.getObject(FaultSet.class, fsId);
                // Any state other than disabled counts as enabled.
                if (faultSet.getFaultSetState() != FaultSetState.FS_STATE_DISABLED) {
                    // FS is no longer disabled, end the call
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Waits until the fault set contains no SDS.
     */
    @Override
    public void clearFaultSet(Long mdmId, Long fsId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        IDataModel model = proxy.getStructuralModel();
        ResultCode result = null;
        FaultSet fs = model.getObject(FaultSet.class, fsId);
        if(fs == null){
            throw new PluginServiceException(ErrorCode.FAULT_SET_NOT_FOUND);
        }
        Handle fsHdl = fs.getHandle();
        try {
            // Success of the command alone does not end the call; the wait below checks the fault
            // set's SDS membership.
            result = proxy.getCommandService().clearFaultSet(fsHdl).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }
        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            //wait for fault set to not contain Servers
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                FaultSet faultSet = model.getObject(FaultSet.class, fsId);
                // SDSs are read as children of the re-read fault set, and an empty set ends the
                // wait.
                InterSet<Sds> sdsList = model.getObjectSet(faultSet, Sds.class);
                if (sdsList.isEmpty()) {
                    // FS has no servers left, end the call
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Waits until the fault set reports the disabled state.
     */
    @Override
    public void disableFaultSet(Long mdmId, Long fsId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        IDataModel model = proxy.getStructuralModel();
        ResultCode result = null;
        FaultSet fs = model.getObject(FaultSet.class, fsId);
        if(fs == null){
            throw new PluginServiceException(ErrorCode.FAULT_SET_NOT_FOUND);
        }
        Handle fsHdl = fs.getHandle();
        try {
            result = proxy.getCommandService().disableFaultSet(fsHdl).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }
        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            //wait for fault set to be disabled
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                FaultSet faultSet = model.getObject(FaultSet.class, fsId);
                // Only FS_STATE_DISABLED ends the wait; any other state keeps it going.
                if (faultSet.getFaultSetState() == FaultSetState.FS_STATE_DISABLED) {
                    // FS is disabled, end the call
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Moves an SDS into a fault set. Both must exist in the model, otherwise FAULT_SET_NOT_FOUND
     * or SERVER_DOES_NOT_EXIST, with the fault set checked first; success is confirmed when the
     * SDS reports fsId as its fault set.
     */
    @Override
    public void addSdsToFaultSet(Long mdmId, Long fsId, Long sdsId) throws PluginServiceException{
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        IDataModel model = proxy.getStructuralModel();
        ResultCode result = null;

        FaultSet fs = model.getObject(FaultSet.class, fsId);
        if(fs == null){
            throw new PluginServiceException(ErrorCode.FAULT_SET_NOT_FOUND);
        }

        Handle fsHdl = fs.getHandle();

        Sds sds = model.getObject(Sds.class, sdsId);
        if(sds == null){
            throw new PluginServiceException(ErrorCode.SERVER_DOES_NOT_EXIST);
        }

        Handle sdsHdl = sds.getHandle();

        try {
            // The command takes the fault set handle first, then the SDS handle.
            result = proxy.getCommandService().addSdsToFaultSet(fsHdl, sdsHdl).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if(result != ResultCode.SUCCESS){
            throw new PluginServiceException(translateSioError(result));
        } else {
            //wait for fault set to have sds
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                // The SDS is re-read from the captured model after each poll.
                Sds updatedSds = model.getObject(Sds.class, sdsId);
                // The wait ends when the SDS reports this fault set id.
                if (updatedSds.getFaultSetId().equals(fsId)) {
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Takes an SDS out of its fault set by id. The SDS must exist, otherwise
     * SERVER_DOES_NOT_EXIST, and the wait ends once a refreshed model shows no fault set id on it.
     */
    @Override
    public void removeSdsFromFaultSet(Long mdmId, Long sdsId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        IDataModel model = proxy.getStructuralModel();
        ResultCode result = null;

        Sds sds = model.getObject(Sds.class, sdsId);
        if(sds == null){
            throw new PluginServiceException(ErrorCode.SERVER_DOES_NOT_EXIST);
        }

        Handle sdsHdl = sds.getHandle();

        try {
            // The command takes only the SDS handle and no fault set.
            result = proxy.getCommandService().removeSdsFromFaultSet(sdsHdl).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }
        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            //wait for sds to not have fault set
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                Sds updatedSds = model.getObject(Sds.class, sdsId);
                // A null fault set id on the SDS means it has left its fault set.
                if (updatedSds.getFaultSetId() == null) {
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Sets the initial license type and waits for the sign of the license's max capacity to
     * confirm it. Example: limitedCapacity=false sends UNLIMITED_CAPACITY and returns once
     * getMaxCapacityInGb() is negative, such as -1; true sends UNLIMITED_TIME and waits for a
     * positive value.
     */
    @Override
    public void setInitialLicenseType(Long mdmId, boolean limitedCapacity) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        try {
            result = proxy.getCommandService().setInitialLicenseType(limitedCapacity ? InitialLicenseType.UNLIMITED_TIME :InitialLicenseType.UNLIMITED_CAPACITY).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            //wait for initial license type to be set
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                // A negative max capacity counts as the unlimited-capacity license and a positive
                // one as the time-limited license. A value of 0 matches neither, so the wait would
                // run to timeout. Note that limitedCapacity=true sends UNLIMITED_TIME.
                com.emc.ecs.api.model.gen.System scaleio = proxy.getStructuralModel().getRoot();
                // done once the license's max capacity matches the requested type
                if ((scaleio.getLicenseInfo().getMaxCapacityInGb() < 0 && !limitedCapacity) || (scaleio.getLicenseInfo().getMaxCapacityInGb() > 0 && limitedCapacity)) {
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Adds a secondary MDM reachable at the given addresses unless the first address is already
     * listed as a secondary, then waits until the model lists at least one secondary.
     */
    @Override
    public void addSecondaryMdm(Long mdmId, List<String> ipList) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;

        // if this sec mdm ip we are trying to add already exists in the model, just return
        if(proxy.getStructuralModel().getRoot().getSecondaryMdmActorIpsList() != null &&
                proxy.getStructuralModel().getRoot().getSecondaryMdmActorIpsList().contains(ipList.get(0))){
            // Only ipList.get(0) is compared with the model, so ipList must not be empty. If its
            // first entry is already a secondary, the command is skipped even when the other
            // entries are not.
            return;
        }

        try {
            // The full address list is sent, with null as the second argument.
            result = proxy.getCommandService().addSecondaryMdm(ipList, null).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            //wait for a secondary mdm to be added
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                com.emc.ecs.api.model.gen.System scaleio = proxy.getStructuralModel().getRoot();
                // Any non-empty secondary list ends the wait, whether or not it contains the
                // addresses just added.
                if (scaleio.getSecondaryMdmActorIpsList() != null && !scaleio.getSecondaryMdmActorIpsList().isEmpty()) {
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Adds a tie-breaker through addVoter unless the first address is already a tie-breaker, then
     * waits until the model lists any tie-breaker.
     */
    @Override
    public void addTieBreaker(Long mdmId, List<String> ipList) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        // if this tb ip we are trying to add already exists in the model, just return
        if(proxy.getStructuralModel().getRoot().getTiebreakerMdmActorIpsList() != null &&
                proxy.getStructuralModel().getRoot().getTiebreakerMdmActorIpsList().contains(ipList.get(0))){
            // Only the first address is compared, so an empty ipList throws here.
            return;
        }

        ResultCode result = null;
        try {
            // The tie-breaker is added with the addVoter command, with null as its second argument
            // and false as its third.
            result = proxy.getCommandService().addVoter(ipList, null, false).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            //wait for a tie breaker to be added
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                com.emc.ecs.api.model.gen.System scaleio = proxy.getStructuralModel().getRoot();
                // Any tie-breaker in the list ends the wait, not necessarily the one just added.
                if (scaleio.getTiebreakerMdmActorIpsList() != null && !scaleio.getTiebreakerMdmActorIpsList().isEmpty()) {
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Already being in cluster mode counts as success, so the command is not sent twice.
     */
    @Override
    public void switchToClusterMode(Long mdmId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        if(proxy.getStructuralModel().getRoot().getMdmMode() == ClusterMode.CLUSTER_MODE){
            return;
        }

        ResultCode result = null;
        try {
            // The command takes no arguments; the mode reported on the system root is what the
            // wait checks.
            result = proxy.getCommandService().moveToClusterMode().get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            //wait for system to be in cluster mode
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                com.emc.ecs.api.model.gen.System scaleio = proxy.getStructuralModel().getRoot();
                if (scaleio.getMdmMode() == ClusterMode.CLUSTER_MODE) {
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * A system that already has this name returns without sending a command.
     */
    @Override
    public void setSystemName(Long systemId, String name) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(systemId);
        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        // if proxy already set to the name we wanted
        if(proxy.getStructuralModel().getRoot().getName() != null && proxy.getStructuralModel().getRoot().getName().equals(name)){
            return;
        }

        ResultCode result = null;
        try {
            // The rename targets the whole system, and the wait compares the root's name with name
            // exactly.
            result = proxy.getCommandService().renameSystem(name).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            //wait for system name to be renamed
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                com.emc.ecs.api.model.gen.System scaleio = proxy.getStructuralModel().getRoot();
                // if the new name is set, quit the method
                if (scaleio.getName().equals(name)) {
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Sends ips through the modify-management-IPs command, then waits up to 11 passes until every
     * requested address shows in the root's management IP list. No check of the current list is
     * made before sending.
     */
    @Override
    public void modifyMgmtIps(Long systemId, List<String> ips) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(systemId);
        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        ResultCode result = null;
        try {
            // ips is passed as given. An empty list makes containsAll below true on the first
            // pass.
            result = proxy.getCommandService().modifyMgmtIps(ips).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        } else {
            //wait for management ips to be updated
            for (int i = 0; i <= 10; i++) {
                try {
                    proxy.pollNow();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RequestPublisher.TargetSystemMismatchException e) {
                    e.printStackTrace();
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    e.printStackTrace();
                }
                // The model list may hold more addresses than ips, and order does not matter;
                // every requested address just has to be present.
                com.emc.ecs.api.model.gen.System scaleio = proxy.getStructuralModel().getRoot();
                // if all ips are set, quit the method
                if (scaleio.getMdmManagementIpsList().containsAll(ips)) {
                    return;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                }
            }
            throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);

        }
    }

    /**
     * Creates a monitor-role user, logs in as that user with the default password the MDM
     * returned, and sets the requested password. The login must use a separate, non-cached
     * connection, because the password change applies to the user who is logged in.
     */
    @Override
    public void addUser(Long systemId, String username, String password) throws PluginServiceException {
        // The cached proxy is used only to create the user and to read the management IPs, and it
        // is not disconnected here.
        ScaleIOAccessProxy cachedProxy = scaleIOProxyMngr.getAccessProxy(systemId);

        if(cachedProxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        ResultCode result = null;
        CommandResult<AddUserResponse> addUserResult = null;

        try {
            // The role is fixed to monitor. The reply carries the default password used for the
            // first login.
            addUserResult = cachedProxy.getCommandService().addUser(username, UserRole.USER_ROLE_MONITOR).get();
            result = addUserResult.getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        // If creation fails, nothing else happens and the translated code is thrown.
        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        }

        // The connection uses the management IPs from the cached model, so those must be current.
        ScaleIOAccessProxy newProxy = scaleIOProxyMngr.getNonCachedProxy(
                cachedProxy.getStructuralModel().getRoot().getMdmManagementIpsList(),
                username,
                addUserResult.getResponse().getDefaultPassword());

        // A failed login leaves the created user in place and is reported as
        // FAILED_TO_ADD_CALL_HOME_USER.
        if (newProxy == null) {
            throw new PluginServiceException(ErrorCode.FAILED_TO_ADD_CALL_HOME_USER);
        }

        ResultCode setPassResult = null;

        try {
            // The old password passed here is the server-issued default. A failure in this step
            // leaves the user created above in place.
            setPassResult =
                    newProxy.getCommandService().setPassword(
                            addUserResult.getResponse().getDefaultPassword().toCharArray(),
                            password.toCharArray()).get()
                            .getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.FAILED_TO_ADD_CALL_HOME_USER);
        } finally {
            // This connection is closed whatever the outcome, so it is never kept beyond this
            // call.
            newProxy.disconnect();
        }

        //TODO check if we need to retry?
        if (setPassResult != ResultCode.SUCCESS) {
            // A non-success password change also yields FAILED_TO_ADD_CALL_HOME_USER; the MDM's
            // own code is not translated.
            throw new PluginServiceException(ErrorCode.FAILED_TO_ADD_CALL_HOME_USER);
        }
    }

    /**
     * Returns true only if a fresh login with these credentials succeeds. The connection is closed
     * straight away.
     */
    @Override
    public boolean testMdmUser(List<String> mdmMgmtIps, String username, String password) {
        // A failed login shows up as a null proxy and becomes false.
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getNonCachedProxy(mdmMgmtIps, username, password);

        if (proxy == null) {
            return false;
        }

        // The login is dropped at once; success is judged only by having received a proxy.
        proxy.disconnect();
        return true;
    }

    /**
     * There is no polling; this returns once the MDM accepts the syslog target.
     */
    @Override
    public void startRemoteSyslog(Long systemId, String ip, Integer port, Integer facility) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(systemId);

        if(proxy == null){
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }

        ResultCode result;

        try {
            // ip, port and facility go to the command unchanged. No validation is done here, so
            // the MDM's result code decides.
            result = proxy.getCommandService().startRemoteSyslog(ip, port, facility).get().getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        }
    }

    /**
     * Sends two commands in order: first the pool's cache enable flag, then its write-handling
     * mode. Any writeMode other than the CACHED name selects PASSTHROUGH. A pool that is missing
     * returns without error.
     */
    @Override
    public void configSpRmCache(Long mdmId, Long spId, boolean enabled, String writeMode) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        IDataModel model = proxy.getStructuralModel();
        StoragePool pool  = model.getObject(StoragePool.class, spId);

        if (pool == null) {
            // Already not here
            return;
        }

        try {
            // The cache enable flag is sent first. A failure here stops the method before the
            // write mode is changed.
            result = proxy.getCommandService().setRamCacheUsedByStoragePool(pool.getHandle(), enabled).get().getResultCode();
        } catch (Exception e) {
            log.error(String.format("Failed to change RMCache config on sp %d", spId), e);
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        }

        try {
            // equals is case-sensitive, so a writeMode that differs from
            // CacheHandlingMode.CACHED.toString() even only in case selects PASSTHROUGH. A null
            // writeMode throws inside the try and becomes INTERNAL_SCALEIO_ERROR.
            result = proxy.getCommandService().setCacheWriteHandlingMode(
                            pool.getHandle(),
                            writeMode.equals(CacheHandlingMode.CACHED.toString()) ? CacheHandlingMode.CACHED : CacheHandlingMode.PASSTHROUGH)
                    .get().getResultCode();
        } catch (Exception e) {
            log.error(String.format("Failed to change RMCache write handling mode on sp %d", spId), e);
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            // A failure here leaves the enable flag already applied by the first command.
            throw new PluginServiceException(translateSioError(result));
        }

        for (int i = 0; i <= 10; i++) {
            try {
                proxy.pollNow();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RequestPublisher.TargetSystemMismatchException e) {
                e.printStackTrace();
            } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                e.printStackTrace();
            }
            // Re-read after each poll. The pool must still exist, since its flag is read directly.
            StoragePool p = proxy.getStructuralModel().getObject(StoragePool.class, spId);

            // Completion is judged only by the enable flag; the write mode is not checked.
            if (p.getUseRmcache().equals(enabled)) {
                // done
                return;
            }

            // wait for it to finish
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
            }
        }
        // Timed out
        throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);
    }

    /**
     * Waits only for the volume's cache flag to match. A volume that is missing returns without
     * error.
     */
    @Override
    public void configVolumeRmCache(Long mdmId, Long volumeId, boolean enabled) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(mdmId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
        ResultCode result = null;
        IDataModel model = proxy.getStructuralModel();
        Volume volume = model.getObject(Volume.class, volumeId);

        if (volume == null) {
            // Already not here
            return;
        }

        try {
            // One command sets the volume's cache flag, and nothing else about the volume is
            // changed.
            result = proxy.getCommandService().setRamCacheUsedByVolume(volume.getHandle(), enabled).get().getResultCode();
        } catch (Exception e) {
            log.error(String.format("Failed to change RMCache config on volume %d", volumeId), e);
            throw new PluginServiceException(ErrorCode.INTERNAL_SCALEIO_ERROR);
        }

        if (result != ResultCode.SUCCESS) {
            throw new PluginServiceException(translateSioError(result));
        }

        for (int i = 0; i <= 10; i++) {
            try {
                proxy.pollNow();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RequestPublisher.TargetSystemMismatchException e) {
                e.printStackTrace();
            } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                e.printStackTrace();
            }
            Volume updatedVolume = proxy.getStructuralModel().getObject(Volume.class, volumeId);

            // The model value is compared with equals against the autoboxed flag, and the volume
            // must still exist for it to be read.
            if (updatedVolume.getUseRmcache().equals(enabled)) {
                // done
                return;
            }

            // wait for it to finish
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
            }
        }
        // Timed out
        throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);
    }

    /**
     * Waits up to 120 passes 500 ms apart, 60 seconds in all, for an SDC with this GUID (case
     * ignored) to appear, then renames it once. There is no wait for the new name to reach the
     * model.
     */
    @Override
    public void renameSdc(Long systemId, String guid, String name) throws PluginServiceException {
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(systemId);
        if (proxy == null) {
            // This exception uses the message-and-code constructor: the message is the text of
            // CANNOT_CONNECT_TO_MDM_CLUSTER and the code is FAILED_TO_RENAME_SDC.
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER.toString(), ErrorCode.FAILED_TO_RENAME_SDC);
        }

        for (int i = 0; i < 120; i++) { //try for 60 seconds
            // The current model is checked before the first poll, so an SDC that is already known
            // is renamed without delay.
            IDataModel model = proxy.getStructuralModel();
            InterSet<Sdc> sdcs = model.getObjectSet(model.getRoot(), Sdc.class);

            Sdc ourSdc = null;
            for(Sdc sdc: sdcs.values()){
                // GUIDs are compared ignoring case, so an upper-case GUID from the caller matches
                // a lower-case one in the model.
                if(sdc.getSdcGuid().equalsIgnoreCase(guid)){
                    ourSdc = sdc;
                    break;
                }
            }

            if(ourSdc != null) {
                ResultCode result = null;
                try {
                    result = proxy.getCommandService().renameSdc(ourSdc.getHandle(), name).get().getResultCode();
                } catch(Exception e) {
                    log.error(String.format("Failed to change SDC %s name to %s", guid, name), e);
                    // The caught exception's message becomes the thrown message, with
                    // FAILED_TO_RENAME_SDC as the code.
                    throw new PluginServiceException(e.getMessage(), ErrorCode.FAILED_TO_RENAME_SDC);
                }

                if(result != ResultCode.SUCCESS) {
                    log.error("Rename SDC Got result " + result + ", failing.");
                    // The translated code is carried as the message, and the exception's own code
                    // stays FAILED_TO_RENAME_SDC.
                    throw new PluginServiceException(translateSioError(result).toString(), ErrorCode.FAILED_TO_RENAME_SDC);
                }
                return;
            }

            try{
                // Polling comes after the check, so each pass looks at what the previous poll
                // brought in.
                proxy.pollNow();
            } catch(IOException e) {
                e.printStackTrace();
            } catch(RequestPublisher.TargetSystemMismatchException e) {
                e.printStackTrace();
            } catch(LayeredProtocolConnection.InvalidCredentialsException e) {
                e.printStackTrace();
            }

            try{
                Thread.sleep(500);
            } catch(InterruptedException e1) {
            }

        }
        // Reached only if no SDC with this GUID appeared in 120 passes. Unlike the other failures
        // in this method, the code here is REQUEST_TIMEOUT.
        throw new PluginServiceException(ErrorCode.REQUEST_TIMEOUT);
    }

    /**
     * Reads the cached model without polling, so the value may lag behind the MDM.
     */
    @Override
    public boolean isRemoteReadOnlyState(Long systemId) throws PluginServiceException{
        ScaleIOAccessProxy proxy = scaleIOProxyMngr.getAccessProxy(systemId);
        if (proxy == null) {
            throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER);
        }
      return proxy.getStructuralModel().getRoot().getRemoteReadOnlyLimitState();
    }

    /**
     * Maps an MDM result code to the plugin's ErrorCode. Almost all cases return the constant of
     * the same name, and the exceptions are marked where they occur. A code without a case is
     * logged and becomes UNKNOWN_SIO_ERROR, and a null argument throws NullPointerException, as
     * any switch on a null enum does.
     */
    @Override
    public ErrorCode translateSioError(ResultCode sioResult) {
        switch (sioResult) {
            case ILLEGAL:
                return ErrorCode.ILLEGAL;

            case ERROR:
                return ErrorCode.ERROR;

            // removeSdsDevice accepts PENDING without calling this, but other callers still
            // receive ErrorCode.PENDING.
            case PENDING:
                return ErrorCode.PENDING;

            case NOT_FOUND:
                return ErrorCode.NOT_FOUND;

            case NOT_CONN:
                return ErrorCode.NOT_CONN;

            case CLOSED:
                return ErrorCode.CLOSED;

            case NOT_READY:
                return ErrorCode.NOT_READY;

            case ALREADY_EXISTS:
                return ErrorCode.ALREADY_EXISTS;

            case ABORTED:
                return ErrorCode.ABORTED;

            case NO_MORE_ELEMENTS:
                return ErrorCode.NO_MORE_ELEMENTS;

            case BUF_TOO_SMALL:
                return ErrorCode.BUF_TOO_SMALL;

            case INVALID:
                return ErrorCode.INVALID;

            case IO_FAULT_NOT_PRI:
                return ErrorCode.IO_FAULT_NOT_PRI;

            case IO_FAULT_NOT_SEC:
                return ErrorCode.IO_FAULT_NOT_SEC;

            case IO_FAULT_BLOCKED:
                return ErrorCode.IO_FAULT_BLOCKED;

            case IO_FAULT_NO_VOL:
                return ErrorCode.IO_FAULT_NO_VOL;

            case IO_FAULT_NO_COMB:
                return ErrorCode.IO_FAULT_NO_COMB;

            case IO_FAULT_WRONG_VOL_GEN:
                return ErrorCode.IO_FAULT_WRONG_VOL_GEN;

            case IO_FAULT_WRONG_COMB_GEN:
                return ErrorCode.IO_FAULT_WRONG_COMB_GEN;

            case IO_FAULT_TEST_FAILED:
                return ErrorCode.IO_FAULT_TEST_FAILED;

            case IO_HARD_ERROR:
                return ErrorCode.IO_HARD_ERROR;

            case IO_ZERO_BUF:
                return ErrorCode.IO_ZERO_BUF;

            case ZOMBIE:
                return ErrorCode.ZOMBIE;

            case NO_MAPPINGS:
                return ErrorCode.NO_MAPPINGS;

            case NO_CHANGE:
                return ErrorCode.NO_CHANGE;

            case ID_UNKNOWN:
                return ErrorCode.ID_UNKNOWN;

            case INTERFACE_ERROR:
                return ErrorCode.INTERFACE_ERROR;

            case NOT_NEEDED:
                return ErrorCode.NOT_NEEDED;

            case BUSY:
                return ErrorCode.BUSY;

            case IGNORE:
                return ErrorCode.IGNORE;

            case WRONG_STATE_TRANS:
                return ErrorCode.WRONG_STATE_TRANS;

            case TGT_WRONG_GEN_NUM:
                return ErrorCode.TGT_WRONG_GEN_NUM;

            case RETRY:
                return ErrorCode.RETRY;

            case DELAYED_RETRY:
                return ErrorCode.DELAYED_RETRY;

            case REMOTE_NOT_CONNECTED:
                return ErrorCode.REMOTE_NOT_CONNECTED;

            case DEV_MOUNTED:
                return ErrorCode.DEV_MOUNTED;

            case OBJECT_DELETING:
                return ErrorCode.OBJECT_DELETING;

            case TGT_ADD_DEVICE_VALIDATION_FAILED:
                return ErrorCode.TGT_ADD_DEVICE_VALIDATION_FAILED;

            case OLD_ACTOR_GENERATION:
                return ErrorCode.OLD_ACTOR_GENERATION;

            case OLD_VOTE_ID:
                return ErrorCode.OLD_VOTE_ID;

            case CLUSTER_DEGRADED:
                return ErrorCode.CLUSTER_DEGRADED;

            case OLD_DEGRADED_GENERATION:
                return ErrorCode.OLD_DEGRADED_GENERATION;

            case DEGRADED_INFO_MISMATCH:
                return ErrorCode.DEGRADED_INFO_MISMATCH;

            case ACTOR_HAS_LEASE:
                return ErrorCode.ACTOR_HAS_LEASE;

            case ACTOR_NO_LEASE:
                return ErrorCode.ACTOR_NO_LEASE;

            case NO_DEVICES:
                return ErrorCode.NO_DEVICES;

            case UNKNOWN_MSG:
                return ErrorCode.UNKNOWN_MSG;

            case MIGRATE_NOT_FOUND:
                return ErrorCode.MIGRATE_NOT_FOUND;

            case MIGRATE_COMPLETED:
                return ErrorCode.MIGRATE_COMPLETED;

            case TOO_MANY_OBJECTS:
                return ErrorCode.TOO_MANY_OBJECTS;

            case NO_TEST:
                return ErrorCode.NO_TEST;

            case IO_FAULT_OLD_SCSI_GEN:
                return ErrorCode.IO_FAULT_OLD_SCSI_GEN;

            case IO_FAULT_NEW_SCSI_GEN:
                return ErrorCode.IO_FAULT_NEW_SCSI_GEN;

            case IO_FAULT_RESERVATION_CONFLICT:
                return ErrorCode.IO_FAULT_RESERVATION_CONFLICT;

            case BAD_ITL:
                return ErrorCode.BAD_ITL;

            case WRONG_SEC_STATE:
                return ErrorCode.WRONG_SEC_STATE;

            case IO_FAULT_NO_SPACE:
                return ErrorCode.IO_FAULT_NO_SPACE;

            case IO_FAULT_QUIESCED:
                return ErrorCode.IO_FAULT_QUIESCED;

            case NEED_WRITE_ACCESS:
                return ErrorCode.NEED_WRITE_ACCESS;

            case WRONG_TGT_ID:
                return ErrorCode.WRONG_TGT_ID;

            case WRONG_COMB_CMD_GEN:
                return ErrorCode.WRONG_COMB_CMD_GEN;

            case NO_SPARES:
                return ErrorCode.NO_SPARES;

            case WRONG_CMD_PARAMS:
                return ErrorCode.WRONG_CMD_PARAMS;

            case INVALID_PERCENTAGE:
                return ErrorCode.INVALID_PERCENTAGE;

            case PARAMETER_OUT_OF_RANGE:
                return ErrorCode.PARAMETER_OUT_OF_RANGE;

            // The methods above check for SUCCESS before translating, so this case is not reached
            // from them.
            case SUCCESS:
                return ErrorCode.SUCCESS;

            case PASSWORD_ALREADY_USED:
                return ErrorCode.PASSWORD_ALREADY_USED;

            case NO_RESOURCES:
                return ErrorCode.NO_RESOURCES;

            case TIMEOUT:
                return ErrorCode.TIMEOUT;

            case COMMUNICATION_ERROR:
                return ErrorCode.COMMUNICATION_ERROR;

            case WRONG_RECONF_MODE:
                return ErrorCode.WRONG_RECONF_MODE;

            case TGT_ADD_DEV_OPEN_ERROR:
                return ErrorCode.TGT_ADD_DEV_OPEN_ERROR;

            case TGT_ADD_DEV_SIZE_PROBLEM:
                return ErrorCode.TGT_ADD_DEV_SIZE_PROBLEM;

            case TGT_ADD_DEV_IO_ERROR:
                return ErrorCode.TGT_ADD_DEV_IO_ERROR;

            case TGT_ACTIVE_ATTACH_TO_THIS_MDM:
                return ErrorCode.TGT_ACTIVE_ATTACH_TO_THIS_MDM;

            case TGT_ALREADY_ATTACH_TO_THIS_MDM:
                return ErrorCode.TGT_ALREADY_ATTACH_TO_THIS_MDM;

            case TGT_ACTIVE_ATTACH_TO_OTHER_MDM:
                return ErrorCode.TGT_ACTIVE_ATTACH_TO_OTHER_MDM;

            case TGT_ALREADY_ATTACH_TO_OTHER_MDM:
                return ErrorCode.TGT_ALREADY_ATTACH_TO_OTHER_MDM;

            case TGT_NOT_FOUND:
                return ErrorCode.TGT_NOT_FOUND;

            case VOL_NOT_FOUND:
                return ErrorCode.VOL_NOT_FOUND;

            case INI_NOT_FOUND:
                return ErrorCode.INI_NOT_FOUND;

            // The names differ here: VOL_ALREADY_MAPPED_TO_THIS_INI becomes
            // VOL_ALREADY_MAPPED_TO_INI.
            case VOL_ALREADY_MAPPED_TO_THIS_INI:
                return ErrorCode.VOL_ALREADY_MAPPED_TO_INI;

            case VOL_ALREADY_MAPPED_TO_ALL_INIS:
                return ErrorCode.VOL_ALREADY_MAPPED_TO_ALL_INIS;

            case VOL_ALREADY_MAPPED_TO_SCSI:
                return ErrorCode.VOL_ALREADY_MAPPED_TO_SCSI;

            // unMapVolumesFromSdc skips this code before it would get here.
            case VOL_NOT_MAPPED_TO_INI:
                return ErrorCode.VOL_NOT_MAPPED_TO_INI;

            // unMapVolumesFromScsiInitiator skips this code before it would get here.
            case VOL_NOT_MAPPED_TO_SCSI:
                return ErrorCode.VOL_NOT_MAPPED_TO_SCSI;

            case VOL_MAPPED_TO_ALL_INIS:
                return ErrorCode.VOL_MAPPED_TO_ALL_INIS;

            case TOO_MANY_MAPPINGS:
                return ErrorCode.TOO_MANY_MAPPINGS;

            case INVALID_VOL_ID:
                return ErrorCode.INVALID_VOL_ID;

            case INVALID_TGT_ID:
                return ErrorCode.INVALID_TGT_ID;

            case INVALID_INI_ID:
                return ErrorCode.INVALID_INI_ID;

            case HOST_NOT_FOUND:
                return ErrorCode.HOST_NOT_FOUND;

            case DUP_HOST_NAME:
                return ErrorCode.DUP_HOST_NAME;

            // addSds treats this code as success, so it reaches here only from other calls.
            case TGT_ADDR_AND_PORT_IN_USE:
                return ErrorCode.TGT_ADDR_AND_PORT_IN_USE;

            case TOO_MANY_TGTS_IN_FDOM:
                return ErrorCode.TOO_MANY_TGTS_IN_FDOM;

            case TOO_MANY_TGTS:
                return ErrorCode.TOO_MANY_TGTS;

            case TOO_MANY_VOLS_IN_SP:
                return ErrorCode.TOO_MANY_VOLS_IN_SP;

            case TOO_MANY_VOLS:
                return ErrorCode.TOO_MANY_VOLS;

            case TGT_NAME_IN_USE:
                return ErrorCode.TGT_NAME_IN_USE;

            case VOL_NAME_IN_USE:
                return ErrorCode.VOL_NAME_IN_USE;

            case DUPLICATE_TGT_DEVICE_NAME:
                return ErrorCode.DUPLICATE_TGT_DEVICE_NAME;

            case DUPLICATE_SDC_IP:
                return ErrorCode.DUPLICATE_SDC_IP;

            case TGT_NOT_UNDER_REMOVAL:
                return ErrorCode.TGT_NOT_UNDER_REMOVAL;

            case TGT_BEING_REMOVED:
                return ErrorCode.TGT_BEING_REMOVED;

            case VOL_MAPPED:
                return ErrorCode.VOL_MAPPED;

            case WRONG_CLUSTER_STATE:
                return ErrorCode.WRONG_CLUSTER_STATE;

            case TOO_MANY_VOTERS:
                return ErrorCode.TOO_MANY_VOTERS;

            case VOTER_NOT_CONFIG:
                return ErrorCode.VOTER_NOT_CONFIG;

            case PRIMARY_MDM_ALREADY_CONFIG:
                return ErrorCode.PRIMARY_MDM_ALREADY_CONFIG;

            case ALREADY_IN_SINGLE_MODE:
                return ErrorCode.ALREADY_IN_SINGLE_MODE;

            case ALREADY_IN_CLUSTER_MODE:
                return ErrorCode.ALREADY_IN_CLUSTER_MODE;

            case SECONDARY_MDM_NOT_CONFIG:
                return ErrorCode.SECONDARY_MDM_NOT_CONFIG;

            case SECONDARY_MDM_NOT_CONNECTED:
                return ErrorCode.SECONDARY_MDM_NOT_CONNECTED;

            case ERROR_CONFIG_SEC_MDM:
                return ErrorCode.ERROR_CONFIG_SEC_MDM;

            case UNABLE_TO_OPEN_VIRTUAL_INTF:
                return ErrorCode.UNABLE_TO_OPEN_VIRTUAL_INTF;

            case MISSING_VIRTUAL_IP:
                return ErrorCode.MISSING_VIRTUAL_IP;

            case VIRTUAL_IP_ALREADY_EXIST:
                return ErrorCode.VIRTUAL_IP_ALREADY_EXIST;

            case UNABLE_TO_REMOVE_VIRTUAL_INTF:
                return ErrorCode.UNABLE_TO_REMOVE_VIRTUAL_INTF;

            case UNABLE_TO_REMOVE_VIRTUAL_INTF_SEC_MDM_EXISTS:
                return ErrorCode.UNABLE_TO_REMOVE_VIRTUAL_INTF_SEC_MDM_EXISTS;

            case UNABLE_TO_REMOVE_VIRTUAL_INTF_VOTER_EXISTS:
                return ErrorCode.UNABLE_TO_REMOVE_VIRTUAL_INTF_VOTER_EXISTS;

            case BAD_HOSTNAME:
                return ErrorCode.BAD_HOSTNAME;

            case WRONG_ACTOR_USE_VIRTUAL:
                return ErrorCode.WRONG_ACTOR_USE_VIRTUAL;

            case CMD_ONLY_IN_CLUSTER:
                return ErrorCode.CMD_ONLY_IN_CLUSTER;

            case CMD_ONLY_IN_SINGLE:
                return ErrorCode.CMD_ONLY_IN_SINGLE;

            case CMD_ERROR_CLUSTER_DEGRADED:
                return ErrorCode.CMD_ERROR_CLUSTER_DEGRADED;

            case TOO_MANY_DEVICES:
                return ErrorCode.TOO_MANY_DEVICES;

            case TGT_DEVICE_NOT_FOUND:
                return ErrorCode.TGT_DEVICE_NOT_FOUND;

            case LICENSE_TOO_LONG:
                return ErrorCode.LICENSE_TOO_LONG;

            case LICENSE_ERROR:
                return ErrorCode.LICENSE_ERROR;

            case LICENSE_UNKNOWN_VER:
                return ErrorCode.LICENSE_UNKNOWN_VER;

            case LICENSE_NOT_SET:
                return ErrorCode.LICENSE_NOT_SET;

            case CONFIG_EXCEEDS_NEW_LICENSE:
                return ErrorCode.CONFIG_EXCEEDS_NEW_LICENSE;

            case CAPACITY_LICENSE_EXCEEDED:
                return ErrorCode.CAPACITY_LICENSE_EXCEEDED;

            case VOL_DECREASE_NOT_SUPPORTED:
                return ErrorCode.VOL_DECREASE_NOT_SUPPORTED;

            case SEC_IP_EQUAL_PRI_IP:
                return ErrorCode.SEC_IP_EQUAL_PRI_IP;

            case TGT_DEV_BEING_REMOVED:
                return ErrorCode.TGT_DEV_BEING_REMOVED;

            case NOT_ENOUGH_TGT_DEV:
                return ErrorCode.NOT_ENOUGH_TGT_DEV;

            case DEV_NOT_UNDER_REMOVAL:
                return ErrorCode.DEV_NOT_UNDER_REMOVAL;

            case TGT_ALREADY_ADDING_DEV:
                return ErrorCode.TGT_ALREADY_ADDING_DEV;

            case INVALID_DEV_ID:
                return ErrorCode.INVALID_DEV_ID;

            case TOO_MANY_FDS:
                return ErrorCode.TOO_MANY_FDS;

            case FD_NAME_IN_USE:
                return ErrorCode.FD_NAME_IN_USE;

            case FD_NOT_FOUND:
                return ErrorCode.FD_NOT_FOUND;

            case FD_HAS_TGTS:
                return ErrorCode.FD_HAS_TGTS;

            case NOT_ENOUGH_TGTS_IN_STORAGE_POOL:
                return ErrorCode.NOT_ENOUGH_TGTS_IN_STORAGE_POOL;

            case REMOVE_IN_PROGRESS:
                return ErrorCode.REMOVE_IN_PROGRESS;

            case ENCRYPTION_AT_REST_ALREADY_ENABLED:
                return ErrorCode.ENCRYPTION_AT_REST_ALREADY_ENABLED;

            case ENCRYPTION_AT_REST_ALREADY_DISABLED:
                return ErrorCode.ENCRYPTION_AT_REST_ALREADY_DISABLED;

            case NET_TEST_NOT_FOUND:
                return ErrorCode.NET_TEST_NOT_FOUND;

            case NET_TEST_IN_PROGRESS:
                return ErrorCode.NET_TEST_IN_PROGRESS;

            case TOO_MANY_SCSI_INTIATORS:
                return ErrorCode.TOO_MANY_SCSI_INTIATORS;

            case SCSI_WITH_NAME_ALREADY_EXISTS:
                return ErrorCode.SCSI_WITH_NAME_ALREADY_EXISTS;

            case ISCSI_WITH_IQN_ALRADY_EXISTS:
                return ErrorCode.ISCSI_WITH_IQN_ALRADY_EXISTS;

            case LUN_NUM_BUSY:
                return ErrorCode.LUN_NUM_BUSY;

            case NO_MORE_LUN_NUM_AVAILABLE:
                return ErrorCode.NO_MORE_LUN_NUM_AVAILABLE;

            case SCSI_INITIATOR_NOT_FOUND:
                return ErrorCode.SCSI_INITIATOR_NOT_FOUND;

            case SCSI_INITIATOR_IS_MAPPED:
                return ErrorCode.SCSI_INITIATOR_IS_MAPPED;

            case DRL_ALREADY_HARDENED:
                return ErrorCode.DRL_ALREADY_HARDENED;

            case DRL_ALREADY_MEM_ONLY:
                return ErrorCode.DRL_ALREADY_MEM_ONLY;

            case LICENSE_TIME_EXCEEDED:
                return ErrorCode.LICENSE_TIME_EXCEEDED;

            case TGT_DEV_ALREADY_ACTIVE:
                return ErrorCode.TGT_DEV_ALREADY_ACTIVE;

            case TGT_DEV_WRONG_TEST_MODE:
                return ErrorCode.TGT_DEV_WRONG_TEST_MODE;

            case TGT_DEV_WRONG_TEST_STATE:
                return ErrorCode.TGT_DEV_WRONG_TEST_STATE;

            case TGT_DEV_TEST_IN_PROGRESS:
                return ErrorCode.TGT_DEV_TEST_IN_PROGRESS;

            case VOL_ALLOC_ERROR_BUSY:
                return ErrorCode.VOL_ALLOC_ERROR_BUSY;

            case CAPACITY_HIGHLY_UNBALANCED:
                return ErrorCode.CAPACITY_HIGHLY_UNBALANCED;

            case VOL_CREATE_FAIL:
                return ErrorCode.VOL_CREATE_FAIL;

            case INVALID_PASSWORD:
                return ErrorCode.INVALID_PASSWORD;

            case NO_PERMISSIONS:
                return ErrorCode.NO_PERMISSIONS;

            case TOO_MANY_STORAGE_POOLS:
                return ErrorCode.TOO_MANY_STORAGE_POOLS;

            case STORAGE_POOL_ALREADY_EXISTS:
                return ErrorCode.STORAGE_POOL_ALREADY_EXISTS;

            case STORAGE_POOL_NOT_FOUND:
                return ErrorCode.STORAGE_POOL_NOT_FOUND;

            case STORAGE_POOL_HAS_DEVS:
                return ErrorCode.STORAGE_POOL_HAS_DEVS;

            case STORAGE_POOL_NAME_ALREADY_EXISTS:
                return ErrorCode.STORAGE_POOL_NAME_ALREADY_EXISTS;

            case INVALID_STORAGE_POOL_ID:
                return ErrorCode.INVALID_STORAGE_POOL_ID;

            case DEFAULT_STORAGE_POOL_CAN_NOT_BE_REMOVED:
                return ErrorCode.DEFAULT_STORAGE_POOL_CAN_NOT_BE_REMOVED;

            case FD_HAS_STORAGE_POOLS:
                return ErrorCode.FD_HAS_STORAGE_POOLS;

            case INSTALL_ID_MISMATCH:
                return ErrorCode.INSTALL_ID_MISMATCH;

            case CUSTOMER_ID_MISMATCH:
                return ErrorCode.CUSTOMER_ID_MISMATCH;

            case LICENSE_UNSUPPORTED_VER:
                return ErrorCode.LICENSE_UNSUPPORTED_VER;

            case INI_HAS_MAPPINGS:
                return ErrorCode.INI_HAS_MAPPINGS;

            case TOO_MANY_VOLS_IN_VTREE:
                return ErrorCode.TOO_MANY_VOLS_IN_VTREE;

            case TOO_MANY_SNAPS_IN_VTREE:
                return ErrorCode.TOO_MANY_SNAPS_IN_VTREE;

            case NOTHING_TO_DO:
                return ErrorCode.NOTHING_TO_DO;

            case TOO_MANY_DEVICES_IN_STORAGE_POOL:
                return ErrorCode.TOO_MANY_DEVICES_IN_STORAGE_POOL;

            case VOL_NOT_FOUND_FOR_SNAP_GROUP:
                return ErrorCode.VOL_NOT_FOUND_FOR_SNAP_GROUP;

            case TOO_MANY_IPS:
                return ErrorCode.TOO_MANY_IPS;

            case LAST_IP:
                return ErrorCode.LAST_IP;

            case NO_DEFAULT_STORAGE_POOL:
                return ErrorCode.NO_DEFAULT_STORAGE_POOL;

            case VTREE_SIZE_UNAVAILABLE:
                return ErrorCode.VTREE_SIZE_UNAVAILABLE;

            case VOL_SIZE_TOO_LARGE:
                return ErrorCode.VOL_SIZE_TOO_LARGE;

            case CAPACITY_TOO_LOW_FOR_SNAP:
                return ErrorCode.CAPACITY_TOO_LOW_FOR_SNAP;

            case IP_BELONGS_TO_OTHER_TGT:
                return ErrorCode.IP_BELONGS_TO_OTHER_TGT;

            case TGT_IP_NOT_FOUND:
                return ErrorCode.TGT_IP_NOT_FOUND;

            case INVALID_PORT:
                return ErrorCode.INVALID_PORT;

            case BAD_THRESHOLD_VALUE:
                return ErrorCode.BAD_THRESHOLD_VALUE;

            case STORAGE_POOL_HAS_VOLS:
                return ErrorCode.STORAGE_POOL_HAS_VOLS;

            case FD_AND_SP_MISMATCH:
                return ErrorCode.FD_AND_SP_MISMATCH;

            case VTREE_ID_MISMATCH:
                return ErrorCode.VTREE_ID_MISMATCH;

            case TGT_MUST_HAVE_TGT_IP_ROLE:
                return ErrorCode.TGT_MUST_HAVE_TGT_IP_ROLE;

            case TGT_IP_ALREADY_EXISTS:
                return ErrorCode.TGT_IP_ALREADY_EXISTS;

            case ROLE_ALREADY_SET:
                return ErrorCode.ROLE_ALREADY_SET;

            case CLUSTER_ID_MISMATCH:
                return ErrorCode.CLUSTER_ID_MISMATCH;

            case BAD_THROTTLING_VALUE:
                return ErrorCode.BAD_THROTTLING_VALUE;

            case IO_FAULT_VOL_NOT_THIN:
                return ErrorCode.IO_FAULT_VOL_NOT_THIN;

            case IO_FAULT_VOL_HAS_SNAPSHOTS:
                return ErrorCode.IO_FAULT_VOL_HAS_SNAPSHOTS;

            case DEV_ALREADY_EXISTS:
                return ErrorCode.DEV_ALREADY_EXISTS;

            case DEV_SIZE_TOO_SMALL:
                return ErrorCode.DEV_SIZE_TOO_SMALL;

            case DEV_SIZE_TOO_LARGE:
                return ErrorCode.DEV_SIZE_TOO_LARGE;

            case NO_RESULTS_RETURNED:
                return ErrorCode.NO_RESULTS_RETURNED;

            case SECONDARY_MDM_ALREADY_EXISTS:
                return ErrorCode.SECONDARY_MDM_ALREADY_EXISTS;

            case SECONDARY_MDM_COMMUNICATION_ERROR:
                return ErrorCode.SECONDARY_MDM_COMMUNICATION_ERROR;

            case VOL_REMOVE_IN_PROGRESS:
                return ErrorCode.VOL_REMOVE_IN_PROGRESS;

            case FD_NOT_ACTIVE:
                return ErrorCode.FD_NOT_ACTIVE;

            case IO_FAULT_IS_QUIESCED:
                return ErrorCode.IO_FAULT_IS_QUIESCED;

            case NO_TGTS_IN_FD:
                return ErrorCode.NO_TGTS_IN_FD;

            case FD_CAPACITY_NOT_PROTECTED:
                return ErrorCode.FD_CAPACITY_NOT_PROTECTED;

            case FD_NOT_SHUTDOWN:
                return ErrorCode.FD_NOT_SHUTDOWN;

            case FD_STATE_CHANGE_IN_PROGRESS:
                return ErrorCode.FD_STATE_CHANGE_IN_PROGRESS;

            case TGT_NOT_HEALTHY:
                return ErrorCode.TGT_NOT_HEALTHY;

            case TGT_DEV_NOT_HEALTHY:
                return ErrorCode.TGT_DEV_NOT_HEALTHY;

            case WRONG_QUIESCE_GEN:
                return ErrorCode.WRONG_QUIESCE_GEN;

            case FD_ALREADY_EXISTS:
                return ErrorCode.FD_ALREADY_EXISTS;

            case INVALID_DRL:
                return ErrorCode.INVALID_DRL;

            case VOTER_COMMUNICATION_ERROR:
                return ErrorCode.VOTER_COMMUNICATION_ERROR;

            case VOL_SIZE_ILLEGAL:
                return ErrorCode.VOL_SIZE_ILLEGAL;

            case LONG_NAME:
                return ErrorCode.LONG_NAME;

            case INVALID_NAME:
                return ErrorCode.INVALID_NAME;

            case INVALID_FD_ID:
                return ErrorCode.INVALID_FD_ID;

            case INVALID_SCSI_ID:
                return ErrorCode.INVALID_SCSI_ID;

            case INVALID_VTREE_ID:
                return ErrorCode.INVALID_VTREE_ID;

            case INVALID_SNAP_ID:
                return ErrorCode.INVALID_SNAP_ID;

            case INVALID_TGT_DEV_ID:
                return ErrorCode.INVALID_TGT_DEV_ID;

            case PASSWORD_TOO_SHORT:
                return ErrorCode.PASSWORD_TOO_SHORT;

            case USER_NOT_FOUND:
                return ErrorCode.USER_NOT_FOUND;

            case VOTER_ALREADY_CONFIGURED:
                return ErrorCode.VOTER_ALREADY_CONFIGURED;

            case WRONG_RECEIVE_GROUP:
                return ErrorCode.WRONG_RECEIVE_GROUP;

            case BAD_PRIMARY_MDM_IP:
                return ErrorCode.BAD_PRIMARY_MDM_IP;

            case SEC_IP_EQUAL_TB_IP:
                return ErrorCode.SEC_IP_EQUAL_TB_IP;

            case TB_IP_EQUAL_SEC_IP:
                return ErrorCode.TB_IP_EQUAL_SEC_IP;

            case TB_IP_EQUAL_PRIMARY_IP:
                return ErrorCode.TB_IP_EQUAL_PRIMARY_IP;

            case ILLEGAL_CMD_FOR_TB:
                return ErrorCode.ILLEGAL_CMD_FOR_TB;

            case BAD_SECONDARY_MDM_IP:
                return ErrorCode.BAD_SECONDARY_MDM_IP;

            case TB_IS_MDM:
                return ErrorCode.TB_IS_MDM;

            case TGT_DEVICE_NAME_CHANGED:
                return ErrorCode.TGT_DEVICE_NAME_CHANGED;

            case MISMATCHING_SWID:
                return ErrorCode.MISMATCHING_SWID;

            case INVALID_LICENSE_ISSUER:
                return ErrorCode.INVALID_LICENSE_ISSUER;

            case ENTERPRISE_FEATURES_NOT_ENABLED:
                return ErrorCode.ENTERPRISE_FEATURES_NOT_ENABLED;

            case PERMISSION_DENIED:
                return ErrorCode.PERMISSION_DENIED;

            case INVALID_SESSION:
                return ErrorCode.INVALID_SESSION;

            case PASSWORD_CHANGE_REQUIRED:
                return ErrorCode.PASSWORD_CHANGE_REQUIRED;

            case USER_ALREADY_EXIST:
                return ErrorCode.USER_ALREADY_EXIST;

            case TOO_MANY_USERS:
                return ErrorCode.TOO_MANY_USERS;

            case TOO_MANY_SESSIONS:
                return ErrorCode.TOO_MANY_SESSIONS;

            case OLD_PASSWORD_MISMATCH:
                return ErrorCode.OLD_PASSWORD_MISMATCH;

            case USER_CAN_NOT_MODIFY_HIMSELF:
                return ErrorCode.USER_CAN_NOT_MODIFY_HIMSELF;

            case PASSWORD_LACKS_DIVERSITY:
                return ErrorCode.PASSWORD_LACKS_DIVERSITY;

            case NUM_PARALLEL_MSG_TOO_LOW:
                return ErrorCode.NUM_PARALLEL_MSG_TOO_LOW;

            case NUM_PARALLEL_MSG_TOO_HIGH:
                return ErrorCode.NUM_PARALLEL_MSG_TOO_HIGH;

            case NETWORK_TEST_SIZE_TOO_HIGH:
                return ErrorCode.NETWORK_TEST_SIZE_TOO_HIGH;

            case NETWORK_TEST_LENGTH_TOO_HIGH:
                return ErrorCode.NETWORK_TEST_LENGTH_TOO_HIGH;

            case NETWORK_TEST_MUST_LIMIT_EITHER_TIME_OR_SIZE:
                return ErrorCode.NETWORK_TEST_MUST_LIMIT_EITHER_TIME_OR_SIZE;

            case NOT_ENOUGH_TGTS_IN_FD_FOR_TEST:
                return ErrorCode.NOT_ENOUGH_TGTS_IN_FD_FOR_TEST;

            case NOT_ALLOWED_IN_SP_WITH_DEVS:
                return ErrorCode.NOT_ALLOWED_IN_SP_WITH_DEVS;

            case TOO_MANY_FAULT_SETS:
                return ErrorCode.TOO_MANY_FAULT_SETS;

            case FAULT_SET_ALREADY_EXISTS:
                return ErrorCode.FAULT_SET_ALREADY_EXISTS;

            case FAULT_SET_NOT_FOUND:
                return ErrorCode.FAULT_SET_NOT_FOUND;

            case FAULT_SET_NAME_ALREADY_EXISTS:
                return ErrorCode.FAULT_SET_NAME_ALREADY_EXISTS;

            case INVALID_FAULT_SET_ID:
                return ErrorCode.INVALID_FAULT_SET_ID;

            case FAULT_SET_HAS_TGTS:
                return ErrorCode.FAULT_SET_HAS_TGTS;

            case FD_HAS_FAULT_SETS:
                return ErrorCode.FD_HAS_FAULT_SETS;

            case TOO_MANY_TGTS_IN_FS:
                return ErrorCode.TOO_MANY_TGTS_IN_FS;

            case INVALID_FS_ID:
                return ErrorCode.INVALID_FS_ID;

            case FD_AND_FS_MISMATCH:
                return ErrorCode.FD_AND_FS_MISMATCH;

            case TGT_ALREADY_IN_FS:
                return ErrorCode.TGT_ALREADY_IN_FS;

            case MISSING_PARAM_FOR_POLICY:
                return ErrorCode.MISSING_PARAM_FOR_POLICY;

            case TGT_MUST_HAVE_INI_IP_ROLE:
                return ErrorCode.TGT_MUST_HAVE_INI_IP_ROLE;

            case DUPLICATE_INI_NAME:
                return ErrorCode.DUPLICATE_INI_NAME;

            case LIA_PACKAGE_ALREADY_INSTALLED:
                return ErrorCode.LIA_PACKAGE_ALREADY_INSTALLED;

            case LIA_PACKAGE_NOT_INSTALLED:
                return ErrorCode.LIA_PACKAGE_NOT_INSTALLED;

            case LICENSE_CAPACITY_MISMATCH:
                return ErrorCode.LICENSE_CAPACITY_MISMATCH;

            case LIA_MULTIPLE_PACKAGES_INSTALLED:
                return ErrorCode.LIA_MULTIPLE_PACKAGES_INSTALLED;

            case LIA_COMMAND_FAILED:
                return ErrorCode.LIA_COMMAND_FAILED;

            // The names differ here: LIA_INVALID_PASSWORD becomes LIA_BAD_TOKEN.
            case LIA_INVALID_PASSWORD:
                return ErrorCode.LIA_BAD_TOKEN;

            case INVALID_DEVICE_PATH:
                return ErrorCode.INVALID_DEVICE_PATH;

            case INVALID_THROTTLE_INFO:
                return ErrorCode.INVALID_THROTTLE_INFO;

            case EXCEED_SYSTEM_CAPACITY_LIMITATIONS:
                return ErrorCode.EXCEED_SYSTEM_CAPACITY_LIMITATIONS;

            case TOO_MANY_VOLS_IN_FD:
                return ErrorCode.TOO_MANY_VOLS_IN_FD;

            case NOT_ENOUGH_FSS_IN_STORAGE_POOL:
                return ErrorCode.NOT_ENOUGH_FSS_IN_STORAGE_POOL;

            case NOT_SUPPORTED:
                return ErrorCode.NOT_SUPPORTED;

            // ILLEGAL_NUM_IPS has no ErrorCode of its own and shares NOT_SUPPORTED with the case
            // above.
            case ILLEGAL_NUM_IPS:
                return ErrorCode.NOT_SUPPORTED;

            case OVERFLOW_IPS:
                return ErrorCode.OVERFLOW_IPS;

            case RMCACHE_WRONG_STATE:
                return ErrorCode.RMCACHE_WRONG_STATE;

            case RMCACHE_IS_FROZEN:
                return ErrorCode.RMCACHE_IS_FROZEN;

            case RMCACHE_IS_DISABLED:
                return ErrorCode.RMCACHE_IS_DISABLED;

            case INI_MAPPED_TO_TOO_MANY_VOLS:
                return ErrorCode.INI_MAPPED_TO_TOO_MANY_VOLS;

            case LIA_OPERATION_NOT_PERMITTED:
                return ErrorCode.LIA_OPERATION_NOT_PERMITTED;

            case LIA_FILE_IS_TOO_LARGE:
                return ErrorCode.LIA_FILE_IS_TOO_LARGE;

            case NOT_ALLOWED_MORE_THAN_ONE_MAPPING:
                return ErrorCode.NOT_ALLOWED_MORE_THAN_ONE_MAPPING;

            case INI_MUST_BE_DISCONNECTED:
                return ErrorCode.INI_MUST_BE_DISCONNECTED;

            case INITIATOR_NOT_APPROVED:
                return ErrorCode.INITIATOR_NOT_APPROVED;

            case TOO_MUCH_THIN_CAPACITY:
                return ErrorCode.TOO_MUCH_THIN_CAPACITY;

            // The log shows both the numeric code and the enum name, so an untranslated code can
            // be identified from the log.
            default:
                log.error(String.format("Unable to translate error with code %s and description %s"
                        , sioResult.getCode(), sioResult.name()));

                return ErrorCode.UNKNOWN_SIO_ERROR;
        }
    }
}
