/*
 * Creates the services as public final fields. Field initializers run top to bottom, so each
 * constructor receives the services built on the lines above it, and persistence comes first. main
 * registers one cluster and then lists every registered cluster, or it only lists them, depending
 * on whether exactly three arguments are given.
 */
package com.emc.ecs.vSpherePlugin.example;

import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceServiceImpl;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdServiceImpl;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmService;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmServiceImpl;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.ScaleIOProxyMngrImpl;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.EsxSshServiceImpl;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshService;
import com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshServiceImpl;

import java.util.Arrays;

/**
 * The start: creates the plug-in's services and joins them as the vSphere Web Client would.
 * With {@code <mdm-ip> <user> <password>} it registers that cluster as the plug-in's UI does;
 * it then prints the registered clusters with their live state.
 */
public class PluginHost {
    public final PersistenceService persistence = new PersistenceServiceImpl();
    public final ScaleIOProxyMngrImpl proxies = new ScaleIOProxyMngrImpl(persistence);
    public final MdmService mdm = new MdmServiceImpl(persistence, proxies);
    public final MdmCmdService mdmCmd = new MdmCmdServiceImpl(proxies);
    public final SshService ssh = new SshServiceImpl();
    public final EsxSshService esx = new EsxSshServiceImpl(ssh);

    public static void main(String[] args) throws Exception {
        PluginHost host = new PluginHost();
        // Any argument count other than three skips registration and only lists the clusters
        // already stored.
        if (args.length == 3) {
            MdmCluster cluster = new MdmCluster();
            cluster.setMdmManagementIps(Arrays.asList(args[0]));
            cluster.setUsername(args[1]);
            cluster.setDecryptedPassword(args[2]);
            // The cluster built here holds only the IP, the user and the plain password. What gets
            // stored is the cluster that getMdmClusterByIp returns for it, passed with false as
            // the second argument.
            host.persistence.addMdmClusterEntryToFile(host.mdm.getMdmClusterByIp(cluster), false);
        }
        // Each line printed is MdmCluster.toString, which leaves the passwords out.
        for (MdmCluster cluster : host.mdm.getAllRegisteredClusters(true)) {
            System.out.println(cluster);
        }
    }
}
