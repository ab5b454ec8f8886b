// Stand-in for the MDM client API's SDS device object: a disk of an SDS serving a storage pool.
package com.emc.ecs.api.model.gen;

public class Device extends MdmObject {
    private final Long sdsId;
    private final Long storagePoolId;
    private final String path;
    private volatile Long capacityInKb;
    private volatile DeviceState deviceState = DeviceState.DEVICE_NORMAL;
    private volatile ErrorState errorState = ErrorState.NO_ERROR;

    Device(Long id, String name, Long sdsId, Long storagePoolId, String path, Long capacityInKb) {
        super(id, name);
        this.sdsId = sdsId;
        this.storagePoolId = storagePoolId;
        this.path = path;
        this.capacityInKb = capacityInKb;
    }

    public Long getSdsId() {
        return sdsId;
    }

    public Long getStoragePoolId() {
        return storagePoolId;
    }

    /** The stand-in sets no capacity limits, so a device's limit is its whole size. */
    public Long getCapacityLimitInKb() {
        return capacityInKb;
    }

    public Long getMaxCapacityInKb() {
        return capacityInKb;
    }

    void setCapacityInKb(Long capacityInKb) {
        this.capacityInKb = capacityInKb;
    }

    public String getDeviceCurrentPathname() {
        return path;
    }

    public String getDeviceOriginalPathname() {
        return path;
    }

    public DeviceState getDeviceState() {
        return deviceState;
    }

    void setDeviceState(DeviceState deviceState) {
        this.deviceState = deviceState;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    void setErrorState(ErrorState errorState) {
        this.errorState = errorState;
    }
}
