package com.emc.ecs.vSpherePlugin.common.models.deploy;

/**
 * Switches the new system from single-MDM to cluster mode once secondary MDM and tie-breaker
 * are in.
 */
public class SwitchToClusterModeTask extends DeployTask {
}
