package com.emc.ecs.vSpherePlugin.common.models.deploy;

/**
 * Attaches a VMDK that already exists on a datastore to the storage VM.
 */
public class AddExistingVmdkTask extends AddDeviceTask {
}
