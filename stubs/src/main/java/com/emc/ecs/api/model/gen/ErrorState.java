// Stand-in for the MDM client API's SDS device error state.
package com.emc.ecs.api.model.gen;

public enum ErrorState {
    NO_ERROR, DEVICE_ERROR
}
