package com.emc.ecs.vSpherePlugin.example;

import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceServiceImpl;

/**
 * The start: creates the plug-in's services and joins them as the vSphere Web Client would, then
 * prints the clusters registered in the store.
 */
public class PluginHost {
    public final PersistenceService persistence = new PersistenceServiceImpl();

    public static void main(String[] args) throws Exception {
        PluginHost host = new PluginHost();
        for (MdmCluster cluster : host.persistence.getAllMdmClustersFromFile()) {
            System.out.println(cluster.getId() + " " + cluster.getName() + " " + cluster.getMdmManagementIps());
        }
    }
}
