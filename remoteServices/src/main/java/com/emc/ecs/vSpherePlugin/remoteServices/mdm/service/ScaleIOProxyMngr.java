/*
 * Supplies the access proxy used to reach a system, looked up either from an MdmCluster or from
 * its Long systemId.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.emc.ecs.model.ScaleIOAccessProxy;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;

import java.util.List;

public interface ScaleIOProxyMngr {
    public abstract ScaleIOAccessProxy getAccessProxy(MdmCluster mdmCluster) throws PluginServiceException;
    public abstract ScaleIOAccessProxy getAccessProxy(Long systemId) throws PluginServiceException;

    /**
     * Builds a proxy from raw IPs and credentials and declares no checked exception.
     */
    public abstract ScaleIOAccessProxy getNonCachedProxy(List<String> ipList, String user, String password);
}
