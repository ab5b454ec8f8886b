/*
 * Opens ScaleIOAccessProxy logins to MDM clusters and caches one connected proxy per system id.
 * The key is the id of the system actually reached, which may differ from the id asked for. Both
 * getAccessProxy overloads go through connect, which tries the management IPs in order, and then
 * through cache. The password comes from getPassword, which decrypts stored encryption data when
 * no plain password is set. The cache map is touched only inside synchronized methods, while
 * getAccessProxy(MdmCluster) and getNonCachedProxy log in without holding the lock.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.emc.ecs.model.ScaleIOAccessProxy;
import com.emc.ecs.net.LayeredProtocolConnection;
import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.localServices.persistence.service.PersistenceService;
import com.emc.ecs.vSpherePlugin.localServices.security.EncryptionData;
import com.emc.ecs.vSpherePlugin.localServices.security.PasswordBasedEncryptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Opens access proxies to MDM clusters and keeps one per system id. A proxy is opened through the
 * first management IP that answers; a refused login fails at once with INVALID_MDM_CREDENTIALS,
 * while no answer from any IP gives CANNOT_CONNECT_TO_MDM_CLUSTER.
 */
public class ScaleIOProxyMngrImpl implements ScaleIOProxyMngr {

    private final PersistenceService _persistenceService;
    /**
     * Guarded by this object's monitor: every read and write of the map happens in a synchronized
     * method.
     */
    private final Map<Long, ScaleIOAccessProxy> _proxies = new HashMap<Long, ScaleIOAccessProxy>();
    private EcsLogger _logger = ECSLogFactory.getLogger(this.getClass());

    public ScaleIOProxyMngrImpl(PersistenceService persistenceService) {
        this._persistenceService = persistenceService;
    }

    /**
     * Always logs in anew with the cluster's IPs and credentials, so the credentials are checked;
     * the new proxy becomes the cached one of the system it reached.
     */
    @Override
    public ScaleIOAccessProxy getAccessProxy(MdmCluster mdmCluster) throws PluginServiceException {
        ScaleIOAccessProxy proxy = connect(mdmCluster.getMdmManagementIps(), mdmCluster.getUsername(),
                getPassword(mdmCluster));
        // Caching under the reached system's id means that a cluster whose IPs now lead elsewhere
        // replaces that other system's entry.
        cache(proxy);
        return proxy;
    }

    /**
     * The cached proxy while it is connected; otherwise one opened with the cluster's entry in the
     * persistence file (UNREGISTERED_CLUSTER when there is none). When those IPs now lead to another
     * system, that system's proxy is returned, cached under its own id.
     */
    @Override
    public synchronized ScaleIOAccessProxy getAccessProxy(Long systemId) throws PluginServiceException {
        ScaleIOAccessProxy proxy = this._proxies.get(systemId);
        // A cached proxy whose connection has dropped falls through to a fresh login with the
        // stored credentials. So a password changed on the MDM is only noticed once the cached
        // connection is gone.
        if (proxy != null && proxy.isConnected()) {
            return proxy;
        }
        MdmCluster entry = this._persistenceService.getMdmClusterEntryFromFile(systemId);
        proxy = connect(entry.getMdmManagementIps(), entry.getUsername(), getPassword(entry));
        cache(proxy);
        return proxy;
    }

    /**
     * A proxy the caller owns and must disconnect; null when no IP answers or the login is refused.
     */
    @Override
    public ScaleIOAccessProxy getNonCachedProxy(List<String> ipList, String user, String password) {
        try {
            // Nothing is cached here, so every call opens a separate login.
            return connect(ipList, user, password);
        } catch (PluginServiceException e) {
            this._logger.warn("Couldn't open an MDM connection for user " + user + ": " + e.getMessage());
            return null;
        }
    }

    public synchronized void disconnectFromCluster(Long systemId) {
        // Removing the proxy first means the next getAccessProxy(systemId) has to log in again
        // from the persistence file.
        ScaleIOAccessProxy proxy = this._proxies.remove(systemId);
        if (proxy != null) {
            proxy.disconnect();
        }
    }

    /**
     * A proxy it replaces is left connected, since a running command may still be using it.
     */
    private synchronized void cache(ScaleIOAccessProxy proxy) {
        this._proxies.put(proxy.getStructuralModel().getRoot().getId(), proxy);
    }

    private ScaleIOAccessProxy connect(List<String> ips, String user, String password) throws PluginServiceException {
        if (ips != null) {
            // IPs are tried in list order and the first successful login wins. For example, with
            // [a, b] where a does not answer, the proxy is opened through b.
            for (String ip : ips) {
                try {
                    return new ScaleIOAccessProxy(ip, user, password);
                } catch (LayeredProtocolConnection.InvalidCredentialsException e) {
                    this._logger.warn("MDM at " + ip + " refused the login of user " + user);
                    // A refused login ends the search at once; the remaining IPs are not tried
                    // with the same credentials.
                    throw new PluginServiceException(ErrorCode.INVALID_MDM_CREDENTIALS, e);
                } catch (IOException e) {
                    this._logger.warn("Couldn't reach the MDM at " + ip + ": " + e.getMessage());
                }
            }
        }
        // Reached for a null or empty list and when every IP failed with an IOException. The
        // detail text is the list as String.valueOf prints it, such as [mdm.invalid] or null.
        throw new PluginServiceException(ErrorCode.CANNOT_CONNECT_TO_MDM_CLUSTER, String.valueOf(ips));
    }

    /**
     * Entries read from the persistence file carry the decrypted password; otherwise it is
     * decrypted from the stored encryption data.
     */
    private String getPassword(MdmCluster cluster) {
        // A non-null plain password wins. When there is no encrypted password either, the plain
        // one is returned as it is, even if null.
        if (cluster.getDecryptedPassword() != null || cluster.getEncryptedPassword() == null) {
            return cluster.getDecryptedPassword();
        }
        return PasswordBasedEncryptor.getInstance().decrypt(new EncryptionData(cluster.getSalt(),
                cluster.getEncryptedPassword(), cluster.getMasterPassword()));
    }
}
