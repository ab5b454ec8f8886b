// Stand-in for the MDM client API's fault set state.
package com.emc.ecs.api.model.gen;

public enum FaultSetState {
    FS_STATE_ENABLED, FS_STATE_DISABLED
}
