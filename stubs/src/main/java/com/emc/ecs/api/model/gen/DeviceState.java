// Stand-in for the MDM client API's SDS device state.
package com.emc.ecs.api.model.gen;

public enum DeviceState {
    DEVICE_NORMAL, DEVICE_REMOVE_PENDING
}
