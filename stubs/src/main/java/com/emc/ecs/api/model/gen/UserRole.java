// Stand-in for the MDM client API's MDM user role.
package com.emc.ecs.api.model.gen;

public enum UserRole {
    USER_ROLE_ADMIN, USER_ROLE_MONITOR
}
