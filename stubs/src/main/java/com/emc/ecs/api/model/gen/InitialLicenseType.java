// Stand-in for the MDM client API's initial license type.
package com.emc.ecs.api.model.gen;

public enum InitialLicenseType {
    UNLIMITED_TIME, UNLIMITED_CAPACITY
}
