// Stand-in for the MDM client API's role of one SDS address.
package com.emc.ecs.api.model.gen;

public enum SdsIpRole {
    SDS_AND_SDC_COMMUNICATION
}
