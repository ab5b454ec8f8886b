package com.emc.ecs.vSpherePlugin.common.models.deploy;

/**
 * Maps a raw device of the ESX host into the storage VM (RDM).
 */
public class CreateRdmTask extends AddDeviceTask {
}
