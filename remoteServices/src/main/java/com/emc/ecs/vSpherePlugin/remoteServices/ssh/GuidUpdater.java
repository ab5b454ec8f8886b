/*
 * A one-method callback that hands a GUID string to its implementer.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

public interface GuidUpdater {
	public void updateGuid(String guid);
}
