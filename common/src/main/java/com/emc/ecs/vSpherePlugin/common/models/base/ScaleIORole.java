/*
 * A plain enum with no fields; any use of ordinal() or values() depends on the declaration order
 * below.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

/**
 * The roles a storage VM can take in a cluster; each maps to a package installed on it.
 * UNDEFINED stands for a role name that is not recognised.
 */
public enum ScaleIORole {
    PRIMARY_MDM,
    SECONDARY_MDM,
    TB,
    SDS,
    SDC,
    ISCSI_TARGET,
    LIA,
    CALL_HOME,
    INSTALLATION_MANAGER,
    UNDEFINED
}
