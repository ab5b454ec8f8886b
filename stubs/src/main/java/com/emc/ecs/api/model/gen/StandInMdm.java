// Stand-in for an MDM (the cluster's metadata manager) that the client API talks to: one storage
// system kept in memory, found by management IP, whose system id and install id follow from the
// address it was made at, so they are the same in every run. A loopback address reaches the
// stand-in for that address, created on first contact with the single user admin/admin. The
// structural model it serves is always current; CommandService changes it. What only the machines
// around the MDM do (an SDC connecting, a disk's size, a device failing, data migrating off a
// removed device) is played by the public device-side methods below, called by tests and runs.
package com.emc.ecs.api.model.gen;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.model.IDataModel;
import com.emc.ecs.model.InterSet;
import com.emc.ecs.model.matrix.IFastChangingPropertyModel;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class StandInMdm implements IDataModel, IFastChangingPropertyModel {
    public static final String DEFAULT_USER = "admin";
    public static final String DEFAULT_PASSWORD = "admin";
    public static final String DEFAULT_VERSION_NAME = "R2_0.0.0";

    private static final Pattern LOOPBACK = Pattern.compile("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    private static final Map<String, StandInMdm> BY_IP = new HashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    private final System root;
    private final Map<Long, MdmObject> objects = new LinkedHashMap<>();
    private long lastId;
    final Map<String, User> users = new HashMap<>();
    private final Map<String, Long> diskSizesInKb = new HashMap<>();
    final List<String> remoteSyslogTargets = new ArrayList<>();

    private StandInMdm(String ip) {
        root = new System(idFrom("system " + ip), DEFAULT_VERSION_NAME, ip,
                new LicenseInfo(idFrom("install " + ip), -1L));
        users.put(DEFAULT_USER, new User(DEFAULT_PASSWORD, UserRole.USER_ROLE_ADMIN));
    }

    /** A positive id that the same text gives in every run. */
    private static long idFrom(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE;
    }

    static class User {
        String password;
        final UserRole role;

        User(String password, UserRole role) {
            this.password = password;
            this.role = role;
        }
    }

    // ---- registry of systems by management IP

    public static boolean isLoopback(String host) {
        return host != null && ("localhost".equalsIgnoreCase(host) || LOOPBACK.matcher(host).matches());
    }

    private static String key(String host) {
        return "localhost".equalsIgnoreCase(host) ? "127.0.0.1" : host;
    }

    /** The system at a loopback address, created (admin/admin) when none is there yet. */
    public static StandInMdm at(String host) {
        if (!isLoopback(host)) {
            throw new IllegalArgumentException("Only loopback addresses have an MDM stand-in: " + host);
        }
        synchronized (BY_IP) {
            StandInMdm mdm = BY_IP.get(key(host));
            if (mdm == null) {
                mdm = new StandInMdm(key(host));
                BY_IP.put(key(host), mdm);
            }
            return mdm;
        }
    }

    /** The system at the address, or null; creates nothing. */
    public static StandInMdm find(String host) {
        synchronized (BY_IP) {
            return host == null ? null : BY_IP.get(key(host));
        }
    }

    /** Drops the system at the address (under all its addresses); the next contact creates a new one. */
    public static void forget(String host) {
        synchronized (BY_IP) {
            StandInMdm mdm = find(host);
            BY_IP.values().removeIf(m -> m == mdm);
        }
    }

    /** Moves this system to the given management IPs; false when one of them belongs to another system. */
    boolean moveTo(List<String> ips) {
        synchronized (BY_IP) {
            for (String ip : ips) {
                StandInMdm other = BY_IP.get(key(ip));
                if (other != null && other != this) {
                    return false;
                }
            }
            BY_IP.values().removeIf(m -> m == this);
            for (String ip : ips) {
                if (isLoopback(ip)) {
                    BY_IP.put(key(ip), this);
                }
            }
            root.setMdmManagementIps(new ArrayList<>(ips));
            return true;
        }
    }

    public synchronized boolean checkCredentials(String user, String password) {
        User known = users.get(user);
        return known != null && known.password.equals(password);
    }

    // ---- device side: what the machines around the MDM do

    /** An SDC with this GUID connects from ip (a new SDC, or a known one coming back); returns its id. */
    public synchronized Long connectSdc(String ip, String guid) {
        for (Sdc sdc : all(Sdc.class)) {
            if (sdc.getSdcGuid().equalsIgnoreCase(guid)) {
                sdc.setSdcIp(ip);
                sdc.setMdmConnectionState(MdmConnectionState.MDM_CONNECTED);
                return sdc.getId();
            }
        }
        return add(new Sdc(newId(), guid, ip)).getId();
    }

    /** The SDC with this GUID loses its connection; the MDM keeps it, disconnected. */
    public synchronized void disconnectSdc(String guid) {
        for (Sdc sdc : all(Sdc.class)) {
            if (sdc.getSdcGuid().equalsIgnoreCase(guid)) {
                sdc.setMdmConnectionState(MdmConnectionState.MDM_DISCONNECTED);
            }
        }
    }

    /**
     * The disk at path on the host with address ip has this size. A device can only be added to an
     * SDS once its disk has a size; a device already added takes the new size.
     */
    public synchronized void setDeviceSize(String ip, String path, long sizeInKb) {
        diskSizesInKb.put(ip + " " + path, sizeInKb);
        Device device = deviceAt(ip, path);
        if (device != null) {
            device.setCapacityInKb(sizeInKb);
        }
    }

    /** The device at path on the SDS with address ip reports an error (until the error is cleared). */
    public synchronized void failDevice(String ip, String path) {
        Device device = deviceAt(ip, path);
        if (device == null) {
            throw new IllegalArgumentException("No device " + path + " on an SDS at " + ip);
        }
        device.setErrorState(ErrorState.DEVICE_ERROR);
    }

    /** The data has moved off every device pending removal, so those devices leave the model. */
    public synchronized void completeDeviceRemovals() {
        objects.values().removeIf(o -> o instanceof Device
                && ((Device) o).getDeviceState() == DeviceState.DEVICE_REMOVE_PENDING);
    }

    /** The system enters or leaves the remote read-only state (as on license limits). */
    public synchronized void setRemoteReadOnlyLimitState(boolean state) {
        root.setRemoteReadOnlyLimitState(state);
    }

    /** The MDM software now reports this version name (as after an upgrade). */
    public synchronized void setSystemVersionName(String versionName) {
        root.setSystemVersionName(versionName);
    }

    /** The remote syslog targets started, as "ip:port facility". */
    public synchronized List<String> getRemoteSyslogTargets() {
        return new ArrayList<>(remoteSyslogTargets);
    }

    // ---- objects, for CommandService

    long newId() {
        return ++lastId;
    }

    <T extends MdmObject> T add(T object) {
        objects.put(object.getId(), object);
        return object;
    }

    void remove(MdmObject object) {
        objects.remove(object.getId());
    }

    /** The object a handle names, if it exists and has the handle's type. */
    <T extends MdmObject> T find(Handle handle, Class<T> type) {
        if (handle == null) {
            return null;
        }
        T o = getObject(type, handle.getId());
        return handle.getType().isInstance(o) ? o : null;
    }

    <T extends MdmObject> List<T> all(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (MdmObject o : objects.values()) {
            if (type.isInstance(o)) {
                result.add(type.cast(o));
            }
        }
        return result;
    }

    <T extends MdmObject> List<T> children(MdmObject parent, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (T o : all(type)) {
            if (belongsTo(o, parent)) {
                result.add(o);
            }
        }
        return result;
    }

    Long diskSizeInKb(Sds sds, String path) {
        for (SdsIp ip : sds.getSdsIpsList()) {
            Long size = diskSizesInKb.get(ip.getIp() + " " + path);
            if (size != null) {
                return size;
            }
        }
        return null;
    }

    private Device deviceAt(String ip, String path) {
        for (Device device : all(Device.class)) {
            Sds sds = getObject(Sds.class, device.getSdsId());
            if (path.equals(device.getDeviceCurrentPathname()) && sds != null) {
                for (SdsIp sdsIp : sds.getSdsIpsList()) {
                    if (sdsIp.getIp().equals(ip)) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    Long domainOf(MdmObject o) {
        if (o instanceof StoragePool) {
            return ((StoragePool) o).getProtectionDomainId();
        }
        if (o instanceof FaultSet) {
            return ((FaultSet) o).getProtectionDomainId();
        }
        if (o instanceof Sds) {
            return ((Sds) o).getProtectionDomainId();
        }
        if (o instanceof Device) {
            return domainOf(getObject(Sds.class, ((Device) o).getSdsId()));
        }
        if (o instanceof Volume) {
            return domainOf(getObject(StoragePool.class, ((Volume) o).getStoragePoolId()));
        }
        return null;
    }

    private boolean belongsTo(MdmObject child, MdmObject parent) {
        if (parent instanceof System) {
            return true;
        }
        if (parent instanceof ProtectionDomain) {
            return parent.getId().equals(domainOf(child));
        }
        if (parent instanceof StoragePool) {
            return (child instanceof Device && parent.getId().equals(((Device) child).getStoragePoolId()))
                    || (child instanceof Volume && parent.getId().equals(((Volume) child).getStoragePoolId()));
        }
        if (parent instanceof Sds) {
            return child instanceof Device && parent.getId().equals(((Device) child).getSdsId());
        }
        if (parent instanceof FaultSet) {
            return child instanceof Sds && parent.getId().equals(((Sds) child).getFaultSetId());
        }
        if (parent instanceof Sdc && child instanceof Volume) {
            for (SdcVolumeMappingInfo mapping : ((Volume) child).getMappedSdcsInfoList()) {
                if (mapping.getSdc() == parent) {
                    return true;
                }
            }
        }
        if (parent instanceof ScsiInitiator && child instanceof Volume) {
            for (ScsiInitiatorVolumeMapping mapping : ((Volume) child).getMappedScsiInitiatorsInfoList()) {
                if (mapping.getInitiator() == parent) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- IDataModel

    @Override
    public System getRoot() {
        return root;
    }

    @Override
    public synchronized <T extends MdmObject> T getObject(Class<T> type, Long id) {
        if (type.isInstance(root) && root.getId().equals(id)) {
            return type.cast(root);
        }
        MdmObject o = id == null ? null : objects.get(id);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    @Override
    public synchronized <T extends MdmObject> InterSet<T> getObjectSet(Handle parent, Class<T> type) {
        MdmObject current = find(parent, MdmObject.class);
        if (current == null) {
            return null;
        }
        InterSet<T> set = new InterSet<>();
        for (T o : children(current, type)) {
            set.put(o.getId(), o);
        }
        return set;
    }

    @Override
    public <T extends MdmObject> InterSet<T> getObjectSet(MdmObject parent, Class<T> type) {
        return parent == null ? null : getObjectSet(parent.getHandle(), type);
    }

    @Override
    public int getSetSize(Handle parent, Class<? extends MdmObject> type) {
        InterSet<? extends MdmObject> set = getObjectSet(parent, type);
        return set == null ? 0 : set.size();
    }

    @Override
    public int getSetSize(MdmObject parent, Class<? extends MdmObject> type) {
        return parent == null ? 0 : getSetSize(parent.getHandle(), type);
    }

    @Override
    public Set<Long> getIdSet(Handle parent, Class<? extends MdmObject> type) {
        InterSet<? extends MdmObject> set = getObjectSet(parent, type);
        return set == null ? null : new LinkedHashSet<>(set.keySet());
    }
}
