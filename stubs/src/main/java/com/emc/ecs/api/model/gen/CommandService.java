// Stand-in for the MDM client API's command service: each command changes the in-process MDM
// stand-in's model at once and answers with an already completed future. The result code is
// SUCCESS, or the code for the rule the request breaks (unknown object, name or address in use,
// object not empty...). On a closed connection the future fails with an IOException.
package com.emc.ecs.api.model.gen;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.net.CommandResult;
import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.api.net.gen.AddUserResponse;
import com.emc.ecs.api.net.gen.AddVolResponse;
import com.emc.ecs.api.net.gen.EncryptionState;
import com.emc.ecs.api.net.gen.TgtDevInfo;
import com.emc.ecs.api.net.gen.TgtDeviceTestMode;
import com.emc.ecs.api.net.gen.TgtHostName;
import com.emc.ecs.api.net.gen.VolRemoveMode;
import com.emc.ecs.net.LayeredProtocolConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import static com.emc.ecs.api.net.ResultCode.*;

public class CommandService {
    /** Capacity of the initial license when its time, not its capacity, is unlimited. */
    static final long LIMITED_LICENSE_CAPACITY_IN_GB = 1024;
    private static final int DEFAULT_PASSWORD_LENGTH = 12;

    private final LayeredProtocolConnection connection;
    private final StandInMdm mdm;

    public CommandService(LayeredProtocolConnection connection) {
        this.connection = connection;
        this.mdm = connection.getSystem();
    }

    private <T> Future<CommandResult<T>> run(Supplier<CommandResult<T>> command) {
        CompletableFuture<CommandResult<T>> future = new CompletableFuture<>();
        if (!connection.isOpen()) {
            future.completeExceptionally(new IOException("Not connected to the MDM"));
        } else {
            synchronized (mdm) {
                future.complete(command.get());
            }
        }
        return future;
    }

    private Future<CommandResult<Void>> apply(Supplier<ResultCode> command) {
        return run(() -> new CommandResult<Void>(command.get(), null));
    }

    private static boolean nameTaken(List<? extends MdmObject> objects, String name) {
        for (MdmObject o : objects) {
            if (name != null && name.equals(o.getName())) {
                return true;
            }
        }
        return false;
    }

    // ---- system

    public Future<CommandResult<Void>> renameSystem(String name) {
        return apply(() -> {
            mdm.getRoot().setName(name);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> modifyMgmtIps(List<String> ips) {
        return apply(() -> {
            if (ips == null || ips.isEmpty()) {
                return WRONG_CMD_PARAMS;
            }
            return mdm.moveTo(ips) ? SUCCESS : ALREADY_EXISTS;
        });
    }

    public Future<CommandResult<Void>> setInitialLicenseType(InitialLicenseType type) {
        return apply(() -> {
            mdm.getRoot().getLicenseInfo().setMaxCapacityInGb(
                    type == InitialLicenseType.UNLIMITED_CAPACITY ? -1L : LIMITED_LICENSE_CAPACITY_IN_GB);
            return SUCCESS;
        });
    }

    /** managementIps: accepted; the stand-in manages through the primary's addresses only. */
    public Future<CommandResult<Void>> addSecondaryMdm(List<String> ips, List<String> managementIps) {
        return apply(() -> {
            System system = mdm.getRoot();
            if (ips == null || ips.isEmpty()) {
                return WRONG_CMD_PARAMS;
            }
            if (!system.getSecondaryMdmActorIpsList().isEmpty()) {
                return SECONDARY_MDM_ALREADY_EXISTS;
            }
            if (!Collections.disjoint(ips, system.getPrimaryMdmActorIpsList())) {
                return SEC_IP_EQUAL_PRI_IP;
            }
            if (!Collections.disjoint(ips, system.getTiebreakerMdmActorIpsList())) {
                return SEC_IP_EQUAL_TB_IP;
            }
            system.setSecondaryMdmActorIps(new ArrayList<>(ips));
            return SUCCESS;
        });
    }

    /** Adds the tie-breaker; managementIps and option are accepted and not used by the stand-in. */
    public Future<CommandResult<Void>> addVoter(List<String> ips, List<String> managementIps, boolean option) {
        return apply(() -> {
            System system = mdm.getRoot();
            if (ips == null || ips.isEmpty()) {
                return WRONG_CMD_PARAMS;
            }
            if (!system.getTiebreakerMdmActorIpsList().isEmpty()) {
                return TOO_MANY_VOTERS;
            }
            if (!Collections.disjoint(ips, system.getPrimaryMdmActorIpsList())) {
                return TB_IP_EQUAL_PRIMARY_IP;
            }
            if (!Collections.disjoint(ips, system.getSecondaryMdmActorIpsList())) {
                return TB_IP_EQUAL_SEC_IP;
            }
            system.setTiebreakerMdmActorIps(new ArrayList<>(ips));
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> moveToClusterMode() {
        return apply(() -> {
            System system = mdm.getRoot();
            if (system.getMdmMode() == ClusterMode.CLUSTER_MODE) {
                return ALREADY_IN_CLUSTER_MODE;
            }
            if (system.getSecondaryMdmActorIpsList().isEmpty()) {
                return SECONDARY_MDM_NOT_CONFIG;
            }
            if (system.getTiebreakerMdmActorIpsList().isEmpty()) {
                return VOTER_NOT_CONFIG;
            }
            system.setMdmMode(ClusterMode.CLUSTER_MODE);
            return SUCCESS;
        });
    }

    /** The new user logs in with the default password in the response. */
    public Future<CommandResult<AddUserResponse>> addUser(String name, UserRole role) {
        return run(() -> {
            if (name == null || name.isEmpty()) {
                return new CommandResult<AddUserResponse>(INVALID_NAME, null);
            }
            if (mdm.users.containsKey(name)) {
                return new CommandResult<AddUserResponse>(USER_ALREADY_EXIST, null);
            }
            char[] password = new char[DEFAULT_PASSWORD_LENGTH];
            String letters = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            for (int i = 0; i < password.length; i++) {
                password[i] = letters.charAt(StandInMdm.RANDOM.nextInt(letters.length()));
            }
            mdm.users.put(name, new StandInMdm.User(new String(password), role));
            return new CommandResult<>(SUCCESS, new AddUserResponse(new String(password)));
        });
    }

    /** Changes the password of the user this connection is logged in as. */
    public Future<CommandResult<Void>> setPassword(char[] oldPassword, char[] newPassword) {
        return apply(() -> {
            StandInMdm.User user = mdm.users.get(connection.getUser());
            if (user == null) {
                return USER_NOT_FOUND;
            }
            if (!user.password.equals(new String(oldPassword))) {
                return OLD_PASSWORD_MISMATCH;
            }
            if (Arrays.equals(oldPassword, newPassword)) {
                return PASSWORD_ALREADY_USED;
            }
            user.password = new String(newPassword);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> startRemoteSyslog(String ip, Integer port, Integer facility) {
        return apply(() -> {
            if (ip == null || ip.isEmpty()) {
                return WRONG_CMD_PARAMS;
            }
            if (port == null || port < 1 || port > 65535) {
                return INVALID_PORT;
            }
            mdm.remoteSyslogTargets.add(ip + ":" + port + " " + facility);
            return SUCCESS;
        });
    }

    // ---- protection domains, storage pools, fault sets

    public Future<CommandResult<Void>> createProtectionDomain(String name) {
        return apply(() -> {
            if (nameTaken(mdm.all(ProtectionDomain.class), name)) {
                return FD_NAME_IN_USE;
            }
            mdm.add(new ProtectionDomain(mdm.newId(), name, mdm.getRoot().getId()));
            return SUCCESS;
        });
    }

    /** A domain goes only without SDSs and fault sets; its one remaining pool, if empty, goes with it. */
    public Future<CommandResult<Void>> removeProtectionDomain(Handle domain) {
        return apply(() -> {
            ProtectionDomain pd = mdm.find(domain, ProtectionDomain.class);
            if (pd == null) {
                return FD_NOT_FOUND;
            }
            if (!mdm.children(pd, Sds.class).isEmpty()) {
                return FD_HAS_TGTS;
            }
            if (!mdm.children(pd, FaultSet.class).isEmpty()) {
                return FD_HAS_FAULT_SETS;
            }
            List<StoragePool> pools = mdm.children(pd, StoragePool.class);
            if (pools.size() > 1) {
                return FD_HAS_STORAGE_POOLS;
            }
            if (!mdm.children(pd, Volume.class).isEmpty()) {
                return STORAGE_POOL_HAS_VOLS;
            }
            for (StoragePool pool : pools) {
                mdm.remove(pool);
            }
            mdm.remove(pd);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> createStoragePool(Handle domain, String name, boolean useRmcache) {
        return apply(() -> {
            ProtectionDomain pd = mdm.find(domain, ProtectionDomain.class);
            if (pd == null) {
                return FD_NOT_FOUND;
            }
            if (nameTaken(mdm.children(pd, StoragePool.class), name)) {
                return STORAGE_POOL_NAME_ALREADY_EXISTS;
            }
            mdm.add(new StoragePool(mdm.newId(), name, pd.getId(), useRmcache));
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> removeStoragePool(Handle storagePool) {
        return apply(() -> {
            StoragePool pool = mdm.find(storagePool, StoragePool.class);
            if (pool == null) {
                return STORAGE_POOL_NOT_FOUND;
            }
            if (!mdm.children(pool, Device.class).isEmpty()) {
                return STORAGE_POOL_HAS_DEVS;
            }
            if (!mdm.children(pool, Volume.class).isEmpty()) {
                return STORAGE_POOL_HAS_VOLS;
            }
            mdm.remove(pool);
            return SUCCESS;
        });
    }

    /** The policy can change only while the pool has no devices. */
    public Future<CommandResult<Void>> modifySpZeroPaddingPolicy(Handle storagePool, boolean zeroPadding) {
        return apply(() -> {
            StoragePool pool = mdm.find(storagePool, StoragePool.class);
            if (pool == null) {
                return STORAGE_POOL_NOT_FOUND;
            }
            if (pool.getZeroPadEnabled() != zeroPadding && !mdm.children(pool, Device.class).isEmpty()) {
                return NOT_ALLOWED_IN_SP_WITH_DEVS;
            }
            pool.setZeroPadEnabled(zeroPadding);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> setRamCacheUsedByStoragePool(Handle storagePool, boolean useRmcache) {
        return apply(() -> {
            StoragePool pool = mdm.find(storagePool, StoragePool.class);
            if (pool == null) {
                return STORAGE_POOL_NOT_FOUND;
            }
            pool.setUseRmcache(useRmcache);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> setCacheWriteHandlingMode(Handle storagePool, CacheHandlingMode mode) {
        return apply(() -> {
            StoragePool pool = mdm.find(storagePool, StoragePool.class);
            if (pool == null) {
                return STORAGE_POOL_NOT_FOUND;
            }
            pool.setRmcacheWriteHandlingMode(mode);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> modifySparePolicy(Handle storagePool, int sparePercentage) {
        return apply(() -> {
            StoragePool pool = mdm.find(storagePool, StoragePool.class);
            if (pool == null) {
                return STORAGE_POOL_NOT_FOUND;
            }
            if (sparePercentage < 0 || sparePercentage > 100) {
                return INVALID_PERCENTAGE;
            }
            pool.setSparePercentage(sparePercentage);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> addFaultSet(Handle domain, String name) {
        return apply(() -> {
            ProtectionDomain pd = mdm.find(domain, ProtectionDomain.class);
            if (pd == null) {
                return FD_NOT_FOUND;
            }
            if (nameTaken(mdm.children(pd, FaultSet.class), name)) {
                return FAULT_SET_NAME_ALREADY_EXISTS;
            }
            mdm.add(new FaultSet(mdm.newId(), name, pd.getId()));
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> removeFaultSet(Handle faultSet) {
        return apply(() -> {
            FaultSet fs = mdm.find(faultSet, FaultSet.class);
            if (fs == null) {
                return FAULT_SET_NOT_FOUND;
            }
            if (!mdm.children(fs, Sds.class).isEmpty()) {
                return FAULT_SET_HAS_TGTS;
            }
            mdm.remove(fs);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> enableFaultSet(Handle faultSet) {
        return setFaultSetState(faultSet, FaultSetState.FS_STATE_ENABLED);
    }

    public Future<CommandResult<Void>> disableFaultSet(Handle faultSet) {
        return setFaultSetState(faultSet, FaultSetState.FS_STATE_DISABLED);
    }

    private Future<CommandResult<Void>> setFaultSetState(Handle faultSet, FaultSetState state) {
        return apply(() -> {
            FaultSet fs = mdm.find(faultSet, FaultSet.class);
            if (fs == null) {
                return FAULT_SET_NOT_FOUND;
            }
            fs.setFaultSetState(state);
            return SUCCESS;
        });
    }

    /** Takes every SDS out of the fault set; the SDSs stay in the domain. */
    public Future<CommandResult<Void>> clearFaultSet(Handle faultSet) {
        return apply(() -> {
            FaultSet fs = mdm.find(faultSet, FaultSet.class);
            if (fs == null) {
                return FAULT_SET_NOT_FOUND;
            }
            for (Sds sds : mdm.children(fs, Sds.class)) {
                sds.setFaultSetId(null);
            }
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> addSdsToFaultSet(Handle faultSet, Handle sdsHandle) {
        return apply(() -> {
            FaultSet fs = mdm.find(faultSet, FaultSet.class);
            if (fs == null) {
                return FAULT_SET_NOT_FOUND;
            }
            Sds sds = mdm.find(sdsHandle, Sds.class);
            if (sds == null) {
                return TGT_NOT_FOUND;
            }
            if (!fs.getProtectionDomainId().equals(sds.getProtectionDomainId())) {
                return FD_AND_FS_MISMATCH;
            }
            if (sds.getFaultSetId() != null) {
                return TGT_ALREADY_IN_FS;
            }
            sds.setFaultSetId(fs.getId());
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> removeSdsFromFaultSet(Handle sdsHandle) {
        return apply(() -> {
            Sds sds = mdm.find(sdsHandle, Sds.class);
            if (sds == null) {
                return TGT_NOT_FOUND;
            }
            sds.setFaultSetId(null);
            return SUCCESS;
        });
    }

    // ---- SDSs and devices

    /**
     * Adds an SDS with its devices, all or nothing. Each device's disk must have a size on the
     * stand-in (StandInMdm.setDeviceSize) under one of the SDS's addresses. The test mode, the
     * clean and test-time options and the IO buffer count are accepted and not used.
     */
    public Future<CommandResult<Void>> addSds(String name, Handle domain, Handle faultSet,
                                              List<TgtHostName> ips, int port, TgtDeviceTestMode testMode,
                                              boolean forceClean, int testTimeSecs, List<TgtDevInfo> devices,
                                              Integer numIoBuffers, boolean rmcacheEnabled, int rmcacheSizeInMb) {
        return apply(() -> {
            ProtectionDomain pd = mdm.find(domain, ProtectionDomain.class);
            if (pd == null) {
                return FD_NOT_FOUND;
            }
            FaultSet fs = mdm.find(faultSet, FaultSet.class);
            if (faultSet != null && fs == null) {
                return FAULT_SET_NOT_FOUND;
            }
            if (fs != null && !fs.getProtectionDomainId().equals(pd.getId())) {
                return FD_AND_FS_MISMATCH;
            }
            if (ips == null || ips.isEmpty()) {
                return WRONG_CMD_PARAMS;
            }
            if (nameTaken(mdm.all(Sds.class), name)) {
                return TGT_NAME_IN_USE;
            }
            List<SdsIp> sdsIps = new ArrayList<>();
            for (TgtHostName ip : ips) {
                for (Sds other : mdm.all(Sds.class)) {
                    for (SdsIp otherIp : other.getSdsIpsList()) {
                        if (otherIp.getIp().equals(ip.getHostName()) && other.getPort() == port) {
                            return TGT_ADDR_AND_PORT_IN_USE;
                        }
                    }
                }
                sdsIps.add(new SdsIp(ip.getHostName()));
            }
            Sds sds = new Sds(mdm.newId(), name, pd.getId(), fs == null ? null : fs.getId(),
                    Collections.unmodifiableList(sdsIps), port, rmcacheEnabled, rmcacheSizeInMb * 1024);
            List<Device> newDevices = new ArrayList<>();
            for (TgtDevInfo info : devices == null ? Collections.<TgtDevInfo>emptyList() : devices) {
                StoragePool pool = info.getSpKey() == null ? null
                        : mdm.getObject(StoragePool.class, info.getSpKey().getId());
                ResultCode refused = refuseDevice(sds, pool, info.getPath(), info.getName(), newDevices);
                if (refused != null) {
                    return refused;
                }
                newDevices.add(new Device(mdm.newId(), info.getName(), sds.getId(), pool.getId(), info.getPath(),
                        mdm.diskSizeInKb(sds, info.getPath())));
            }
            mdm.add(sds);
            for (Device device : newDevices) {
                mdm.add(device);
            }
            return SUCCESS;
        });
    }

    /** The rule a new device on sds breaks, or null; sameSds are the SDS's other devices. */
    private ResultCode refuseDevice(Sds sds, StoragePool pool, String path, String name, List<Device> sameSds) {
        if (pool == null) {
            return STORAGE_POOL_NOT_FOUND;
        }
        if (!pool.getProtectionDomainId().equals(sds.getProtectionDomainId())) {
            return FD_AND_SP_MISMATCH;
        }
        for (Device other : sameSds) {
            if (other.getDeviceCurrentPathname().equals(path)) {
                return DEV_ALREADY_EXISTS;
            }
        }
        if (nameTaken(sameSds, name)) {
            return DUPLICATE_TGT_DEVICE_NAME;
        }
        if (path == null || mdm.diskSizeInKb(sds, path) == null) {
            return TGT_ADD_DEV_OPEN_ERROR;
        }
        return null;
    }

    /** Adds one device to an existing SDS; the test mode and time are accepted and not used. */
    public Future<CommandResult<Void>> addDeviceToSds(Handle sdsHandle, Handle storagePool, String path, String name,
                                                      TgtDeviceTestMode testMode, int testTimeSecs) {
        return apply(() -> {
            Sds sds = mdm.find(sdsHandle, Sds.class);
            if (sds == null) {
                return TGT_NOT_FOUND;
            }
            StoragePool pool = mdm.find(storagePool, StoragePool.class);
            ResultCode refused = refuseDevice(sds, pool, path, name, mdm.children(sds, Device.class));
            if (refused != null) {
                return refused;
            }
            mdm.add(new Device(mdm.newId(), name, sds.getId(), pool.getId(), path, mdm.diskSizeInKb(sds, path)));
            return SUCCESS;
        });
    }

    /** Starts the removal: the device stays, pending, until StandInMdm.completeDeviceRemovals(). */
    public Future<CommandResult<Void>> removeDevice(Handle deviceHandle) {
        return apply(() -> {
            Device device = mdm.find(deviceHandle, Device.class);
            if (device == null) {
                return TGT_DEVICE_NOT_FOUND;
            }
            if (device.getDeviceState() == DeviceState.DEVICE_REMOVE_PENDING) {
                return TGT_DEV_BEING_REMOVED;
            }
            device.setDeviceState(DeviceState.DEVICE_REMOVE_PENDING);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> clearDeviceError(Handle deviceHandle, Handle sdsHandle) {
        return apply(() -> {
            Device device = mdm.find(deviceHandle, Device.class);
            if (device == null) {
                return TGT_DEVICE_NOT_FOUND;
            }
            Sds sds = mdm.find(sdsHandle, Sds.class);
            if (sds == null || !sds.getId().equals(device.getSdsId())) {
                return TGT_NOT_FOUND;
            }
            device.setErrorState(ErrorState.NO_ERROR);
            return SUCCESS;
        });
    }

    // ---- volumes, SDCs, iSCSI initiators

    /** The encryption state sets the volume's obfuscation. */
    public Future<CommandResult<AddVolResponse>> addVolume(String name, Handle domain, Handle storagePool,
                                                           int sizeInMb, EncryptionState encryption, boolean thin,
                                                           Boolean useRmcache) {
        return run(() -> {
            ResultCode refused = null;
            ProtectionDomain pd = mdm.find(domain, ProtectionDomain.class);
            StoragePool pool = mdm.find(storagePool, StoragePool.class);
            if (pd == null) {
                refused = FD_NOT_FOUND;
            } else if (pool == null) {
                refused = STORAGE_POOL_NOT_FOUND;
            } else if (!pool.getProtectionDomainId().equals(pd.getId())) {
                refused = FD_AND_SP_MISMATCH;
            } else if (sizeInMb <= 0) {
                refused = VOL_SIZE_ILLEGAL;
            } else if (nameTaken(mdm.all(Volume.class), name)) {
                refused = VOL_NAME_IN_USE;
            }
            if (refused != null) {
                return new CommandResult<AddVolResponse>(refused, null);
            }
            Volume volume = mdm.add(new Volume(mdm.newId(), name, pool.getId(), sizeInMb * 1024L,
                    encryption == EncryptionState.ENCRYPTION_ON, thin, useRmcache));
            return new CommandResult<>(SUCCESS, new AddVolResponse(volume.getId()));
        });
    }

    /** A mapped volume cannot be removed; the mode is accepted (the stand-in has no snapshots). */
    public Future<CommandResult<Void>> removeVolume(Handle volumeHandle, VolRemoveMode mode) {
        return apply(() -> {
            Volume volume = mdm.find(volumeHandle, Volume.class);
            if (volume == null) {
                return VOL_NOT_FOUND;
            }
            if (volume.getMappedSdcsInfoCount() > 0 || volume.getMappedScsiInitiatorsInfoCount() > 0) {
                return VOL_MAPPED;
            }
            mdm.remove(volume);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> setRamCacheUsedByVolume(Handle volumeHandle, boolean useRmcache) {
        return apply(() -> {
            Volume volume = mdm.find(volumeHandle, Volume.class);
            if (volume == null) {
                return VOL_NOT_FOUND;
            }
            volume.setUseRmcache(useRmcache);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> mapVolumeToSdc(Handle volumeHandle, Handle sdcHandle,
                                                      boolean allowMultipleMappings) {
        return apply(() -> {
            Volume volume = mdm.find(volumeHandle, Volume.class);
            if (volume == null) {
                return VOL_NOT_FOUND;
            }
            Sdc sdc = mdm.find(sdcHandle, Sdc.class);
            if (sdc == null) {
                return INI_NOT_FOUND;
            }
            List<SdcVolumeMappingInfo> mappings = new ArrayList<>(volume.getMappedSdcsInfoList());
            for (SdcVolumeMappingInfo mapping : mappings) {
                if (mapping.getSdc() == sdc) {
                    return VOL_ALREADY_MAPPED_TO_THIS_INI;
                }
            }
            if (!allowMultipleMappings && !mappings.isEmpty()) {
                return NOT_ALLOWED_MORE_THAN_ONE_MAPPING;
            }
            mappings.add(new SdcVolumeMappingInfo(sdc));
            volume.setMappedSdcs(mappings);
            return SUCCESS;
        });
    }

    /** The last flag is accepted and not used by the stand-in. */
    public Future<CommandResult<Void>> unmapVolumeFromSdc(Handle volumeHandle, Handle sdcHandle, boolean option) {
        return apply(() -> {
            Volume volume = mdm.find(volumeHandle, Volume.class);
            if (volume == null) {
                return VOL_NOT_FOUND;
            }
            Sdc sdc = mdm.find(sdcHandle, Sdc.class);
            if (sdc == null) {
                return INI_NOT_FOUND;
            }
            List<SdcVolumeMappingInfo> mappings = new ArrayList<>(volume.getMappedSdcsInfoList());
            if (!mappings.removeIf(mapping -> mapping.getSdc() == sdc)) {
                return VOL_NOT_MAPPED_TO_INI;
            }
            volume.setMappedSdcs(mappings);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> unmapVolumeToAllSdcs(Handle volumeHandle) {
        return apply(() -> {
            Volume volume = mdm.find(volumeHandle, Volume.class);
            if (volume == null) {
                return VOL_NOT_FOUND;
            }
            volume.setMappedSdcs(new ArrayList<SdcVolumeMappingInfo>());
            return SUCCESS;
        });
    }

    /** An SDC with mapped volumes cannot be removed. */
    public Future<CommandResult<Void>> removeSdc(Handle sdcHandle) {
        return apply(() -> {
            Sdc sdc = mdm.find(sdcHandle, Sdc.class);
            if (sdc == null) {
                return INI_NOT_FOUND;
            }
            if (!mdm.children(sdc, Volume.class).isEmpty()) {
                return INI_HAS_MAPPINGS;
            }
            mdm.remove(sdc);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> renameSdc(Handle sdcHandle, String name) {
        return apply(() -> {
            Sdc sdc = mdm.find(sdcHandle, Sdc.class);
            if (sdc == null) {
                return INI_NOT_FOUND;
            }
            for (Sdc other : mdm.all(Sdc.class)) {
                if (other != sdc && name != null && name.equals(other.getName())) {
                    return DUPLICATE_INI_NAME;
                }
            }
            sdc.setName(name);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> addScsiInitiator(String name, String iqn) {
        return apply(() -> {
            if (iqn == null || iqn.isEmpty()) {
                return WRONG_CMD_PARAMS;
            }
            if (initiator(iqn) != null) {
                return ISCSI_WITH_IQN_ALRADY_EXISTS;
            }
            if (nameTaken(mdm.all(ScsiInitiator.class), name)) {
                return SCSI_WITH_NAME_ALREADY_EXISTS;
            }
            mdm.add(new ScsiInitiator(mdm.newId(), name, iqn));
            return SUCCESS;
        });
    }

    private ScsiInitiator initiator(String iqn) {
        for (ScsiInitiator initiator : mdm.all(ScsiInitiator.class)) {
            if (iqn != null && iqn.equals(initiator.getIqn())) {
                return initiator;
            }
        }
        return null;
    }

    /** An initiator with mapped volumes cannot be removed. */
    public Future<CommandResult<Void>> removeScsiInitiator(String iqn) {
        return apply(() -> {
            ScsiInitiator initiator = initiator(iqn);
            if (initiator == null) {
                return SCSI_INITIATOR_NOT_FOUND;
            }
            if (!mdm.children(initiator, Volume.class).isEmpty()) {
                return SCSI_INITIATOR_IS_MAPPED;
            }
            mdm.remove(initiator);
            return SUCCESS;
        });
    }

    /** Without a LUN the lowest LUN free on that initiator is taken. */
    public Future<CommandResult<Void>> mapVolumeToiScsiInitiator(Handle volumeHandle, String iqn,
                                                                 boolean allowMultipleMappings, Integer lun) {
        return apply(() -> {
            Volume volume = mdm.find(volumeHandle, Volume.class);
            if (volume == null) {
                return VOL_NOT_FOUND;
            }
            ScsiInitiator initiator = initiator(iqn);
            if (initiator == null) {
                return SCSI_INITIATOR_NOT_FOUND;
            }
            List<ScsiInitiatorVolumeMapping> mappings = new ArrayList<>(volume.getMappedScsiInitiatorsInfoList());
            for (ScsiInitiatorVolumeMapping mapping : mappings) {
                if (mapping.getInitiator() == initiator) {
                    return VOL_ALREADY_MAPPED_TO_SCSI;
                }
            }
            if (!allowMultipleMappings && !mappings.isEmpty()) {
                return NOT_ALLOWED_MORE_THAN_ONE_MAPPING;
            }
            Set<Integer> lunsInUse = new HashSet<>();
            for (Volume other : mdm.children(initiator, Volume.class)) {
                for (ScsiInitiatorVolumeMapping mapping : other.getMappedScsiInitiatorsInfoList()) {
                    if (mapping.getInitiator() == initiator) {
                        lunsInUse.add(mapping.getLun());
                    }
                }
            }
            int chosen = 0;
            if (lun != null) {
                if (lunsInUse.contains(lun)) {
                    return LUN_NUM_BUSY;
                }
                chosen = lun;
            } else {
                while (lunsInUse.contains(chosen)) {
                    chosen++;
                }
            }
            mappings.add(new ScsiInitiatorVolumeMapping(initiator, chosen));
            volume.setMappedScsiInitiators(mappings);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> unmapVolumeFromiScsiInitiator(Handle volumeHandle, String iqn) {
        return apply(() -> {
            Volume volume = mdm.find(volumeHandle, Volume.class);
            if (volume == null) {
                return VOL_NOT_FOUND;
            }
            ScsiInitiator initiator = initiator(iqn);
            if (initiator == null) {
                return SCSI_INITIATOR_NOT_FOUND;
            }
            List<ScsiInitiatorVolumeMapping> mappings = new ArrayList<>(volume.getMappedScsiInitiatorsInfoList());
            if (!mappings.removeIf(mapping -> mapping.getInitiator() == initiator)) {
                return VOL_NOT_MAPPED_TO_SCSI;
            }
            volume.setMappedScsiInitiators(mappings);
            return SUCCESS;
        });
    }

    public Future<CommandResult<Void>> unmapVolumeFromAlliScsiInitiators(Handle volumeHandle) {
        return apply(() -> {
            Volume volume = mdm.find(volumeHandle, Volume.class);
            if (volume == null) {
                return VOL_NOT_FOUND;
            }
            volume.setMappedScsiInitiators(new ArrayList<ScsiInitiatorVolumeMapping>());
            return SUCCESS;
        });
    }
}
