/*
 * Keeps an ordered list of pending device removals. Each device is keyed by its MDM, disk object,
 * SDS and device ids, and appears at most once as long as entries are added through
 * setWaitingForDeviceRemoval. Recording a device first drops any older entry for it and then
 * appends the new one, so a repeat moves the device to the end and takes the newest user name and
 * delete flag. stopWaitingForDeviceRemoval matches on the same key.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Devices whose removal from an SDS was started and is being waited for.
 */
public class DevicesConfig {

    /**
     * One device awaiting removal: the cluster (MDM id), SDS and device ids, the disk object it
     * lies on, the user who asked, and whether the device itself is deleted afterwards.
     */
    public static class DevForRemoval {
        private final String userName;
        private final Long mdmId;
        private final String diskObjectId;
        private final Long sdsId;
        private final Long devId;
        private final boolean deleteDevice;

        DevForRemoval(String userName, Long mdmId, String diskObjectId, Long sdsId, Long devId,
                boolean deleteDevice) {
            this.userName = userName;
            this.mdmId = mdmId;
            this.diskObjectId = diskObjectId;
            this.sdsId = sdsId;
            this.devId = devId;
            this.deleteDevice = deleteDevice;
        }

        public String getUserName() {
            return userName;
        }

        public Long getMdmId() {
            return mdmId;
        }

        public String getDiskObjectId() {
            return diskObjectId;
        }

        public Long getSdsId() {
            return sdsId;
        }

        public Long getDevId() {
            return devId;
        }

        public boolean isDeleteDevice() {
            return deleteDevice;
        }

        /**
         * Objects.equals lets null ids match null ids; userName and deleteDevice are left out, so
         * two requests that differ only there count as one device.
         */
        boolean isDevice(Long mdmId, String diskObjectId, Long sdsId, Long devId) {
            return Objects.equals(this.mdmId, mdmId) && Objects.equals(this.diskObjectId, diskObjectId)
                    && Objects.equals(this.sdsId, sdsId) && Objects.equals(this.devId, devId);
        }
    }

    private final List<DevForRemoval> devsForRemoval = new ArrayList<>();

    public DevicesConfig() {
    }

    /**
     * The live list is returned, not a copy; adding to it directly skips the dropping of
     * duplicates done by setWaitingForDeviceRemoval.
     */
    public List<DevForRemoval> getDevsForRemoval() {
        return devsForRemoval;
    }

    /**
     * Records the device as awaiting removal. An earlier entry for the same device is replaced.
     */
    public void setWaitingForDeviceRemoval(String userName, Long mdmId, String diskObjectId, Long sdsId, Long devId,
            boolean deleteDevice) {
        stopWaitingForDeviceRemoval(mdmId, diskObjectId, sdsId, devId);
        devsForRemoval.add(new DevForRemoval(userName, mdmId, diskObjectId, sdsId, devId, deleteDevice));
    }

    /**
     * Drops every entry of the device (same MDM, disk object, SDS and device ids).
     */
    public void stopWaitingForDeviceRemoval(Long mdmId, String diskObjectId, Long sdsId, Long devId) {
        // Removing through the iterator rather than the list avoids
        // ConcurrentModificationException during the scan; every match is dropped, and an unknown
        // device leaves the list unchanged.
        Iterator<DevForRemoval> it = devsForRemoval.iterator();
        while (it.hasNext()) {
            if (it.next().isDevice(mdmId, diskObjectId, sdsId, devId)) {
                it.remove();
            }
        }
    }
}
