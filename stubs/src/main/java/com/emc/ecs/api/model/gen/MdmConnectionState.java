// Stand-in for the MDM client API's connection state of an SDS or SDC to the MDM.
package com.emc.ecs.api.model.gen;

public enum MdmConnectionState {
    MDM_CONNECTED, MDM_DISCONNECTED
}
