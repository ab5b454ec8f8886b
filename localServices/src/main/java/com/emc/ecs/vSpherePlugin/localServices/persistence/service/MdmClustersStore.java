/*
 * Persists registered MDM cluster connection records as an XML file, keyed by cluster id in a
 * TreeMap so entries are written in ascending id order. Each mutator reads the whole file with
 * loadCache(false), changes the map, and rewrites the whole file with storeCache, so every change
 * replaces the file rather than patching it. Passwords are stored only in encrypted form, together
 * with the master password and salt needed to reverse them. getAllEntries is the only path that
 * decrypts them. Parsing and the initial empty file are supplied through the PersistenceXmlStore
 * hooks convertDocToObject, createInitialFileContent and getEmptyDocStructure.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.localServices.security.EncryptionData;
import com.emc.ecs.vSpherePlugin.localServices.security.PasswordBasedEncryptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MdmClustersStore extends PersistenceXmlStore {
    /**
     * Root element name, used both for the written document and returned to the base class by
     * getDocRoot.
     */
    private static final String DOC_ROOT = "mdmClusters";

    /**
     * These element names form the on-disk format, and convertDocToObject ignores any child tag it
     * does not match, so renaming one makes existing files lose that field when read.
     */
    private static final String ENTRY_TAG = "cluster";
    private static final String ID_TAG = "id";
    private static final String MDM_MGMT_IPS_TAG = "mdmManagementIps";
    private static final String USERNAME_TAG = "username";
    private static final String PASSWORD_TAG = "password";
    /**
     * The master password and salt are stored under these tag names, and both must be kept with
     * the encrypted password or loadCache cannot decrypt it.
     */
    private static final String MASTER_PASS_TAG = "hint1";
    private static final String SALT_TAG = "hint2";
    private static final String IM_IP_TAG = "imIp";
    private static final String NAME_TAG = "name";

    private static final EcsLogger _logger = ECSLogFactory.getLogger(MdmClustersStore.class);

    private static final Object _lock = new Object();
    /**
     * Lazy singleton built with double-checked locking on _lock; volatile makes a non-null
     * reference visible only once the store is fully constructed.
     */
    private static volatile MdmClustersStore _instance;

    public static MdmClustersStore getInstance() {
        if (_instance == null) {
            synchronized (_lock) {
                if (_instance == null)
                    _instance = new MdmClustersStore();
            }
        }
        return _instance;
    }

    /**
     * Private so the only instance comes from getInstance.
     */
    private MdmClustersStore() { }

    /**
     * Reads and parses the file through the base class and, when asked, fills each entry's
     * decrypted password from that entry's own salt, encrypted password and master password.
     * Mutators pass false so no plaintext is produced just to rewrite the file.
     */
    private TreeMap<Long, MdmCluster> loadCache(boolean decryptPassword)
            throws PluginServiceException {
        TreeMap<Long, MdmCluster> cacheData = (TreeMap<Long, MdmCluster>)lockAndReadXml(decryptPassword);
        // A null parse result becomes an error, so callers never receive null from here.
        if (cacheData == null) {
            throw new PluginServiceException(ErrorCode.UNKNOWN_XML_READ_ERROR);
        }
        if (decryptPassword) {
            // Decryption sets the password on the parsed MdmCluster objects in place, and the same
            // map is returned.
            for (Long mdmClusterId : cacheData.keySet()) {
                MdmCluster clusterInfo = cacheData.get(mdmClusterId);
                EncryptionData encryptionData =
                        new EncryptionData(clusterInfo.getSalt(),
                                           clusterInfo.getEncryptedPassword(),
                                           clusterInfo.getMasterPassword());
                clusterInfo.setDecryptedPassword(
                        PasswordBasedEncryptor.getInstance().decrypt(encryptionData));
            }
        }
        return cacheData;
    }

    /**
     * Rewrites the whole file from the map, in ascending id order, omitting null fields. Any
     * exception is printed and rethrown as CANNOT_STORE_TASKS.
     */
    private void storeCache(TreeMap<Long, MdmCluster> cacheData) throws PluginServiceException {
        if (cacheData == null) {
            return;
        }
        try {
            Document doc = createEmptyXmlDoc();
            Element root = doc.createElement(DOC_ROOT);
            doc.appendChild(root);
            if (cacheData != null) {
                for (Long mdmClusterId : cacheData.keySet()) {
                    Element entry = doc.createElement(ENTRY_TAG);
                    Element idEntry = doc.createElement(ID_TAG);
                    idEntry.appendChild(doc.createTextNode(mdmClusterId.toString()));
                    entry.appendChild(idEntry);

                    MdmCluster clusterInfo = cacheData.get(mdmClusterId);
                    if (clusterInfo.getMdmManagementIps() != null) {
                        Element mgmtIpsEntry = doc.createElement(MDM_MGMT_IPS_TAG);
                        String ipsString = "";
                        for (String ip : clusterInfo.getMdmManagementIps()) {
                            ipsString += ip;
                            ipsString += ",";
                        }
                        mgmtIpsEntry.appendChild(doc.createTextNode(ipsString));
                        entry.appendChild(mgmtIpsEntry);
                    }
                    if (clusterInfo.getUsername() != null) {
                        Element usernameEntry = doc.createElement(USERNAME_TAG);
                        usernameEntry.appendChild(doc.createTextNode(clusterInfo.getUsername()));
                        entry.appendChild(usernameEntry);
                    }
                    // Only the encrypted password, master password and salt are written; the
                    // decrypted password is never put in the document.
                    if (clusterInfo.getEncryptedPassword() != null) {
                        Element passwordEntry = doc.createElement(PASSWORD_TAG);
                        passwordEntry.appendChild(
                            doc.createTextNode(clusterInfo.getEncryptedPassword()));
                        entry.appendChild(passwordEntry);
                    }
                    if (clusterInfo.getMasterPassword() != null) {
                        Element masterPasswordEntry = doc.createElement(MASTER_PASS_TAG);
                        masterPasswordEntry.appendChild(doc.createTextNode(clusterInfo.getMasterPassword()));
                        entry.appendChild(masterPasswordEntry);
                    }
                    if (clusterInfo.getSalt() != null) {
                        Element saltEntry = doc.createElement(SALT_TAG);
                        saltEntry.appendChild(doc.createTextNode(clusterInfo.getSalt()));
                        entry.appendChild(saltEntry);
                    }
                    if (clusterInfo.getImIp() != null) {
                        Element imIpEntry = doc.createElement(IM_IP_TAG);
                        imIpEntry.appendChild(doc.createTextNode(clusterInfo.getImIp()));
                        entry.appendChild(imIpEntry);
                    }
                    if (clusterInfo.getName() != null) {
                        Element nameEntry = doc.createElement(NAME_TAG);
                        nameEntry.appendChild(doc.createTextNode(clusterInfo.getName()));
                        entry.appendChild(nameEntry);
                    }
                    root.appendChild(entry);
                }
            }
            // The file is written only after the full document is built, so an exception earlier
            // in this method leaves the file as it was.
            lockAndWriteXmlDocToFile(doc);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.CANNOT_STORE_TASKS, e);
        }
    }

    /**
     * Validates the entry, rejects a duplicate id, then checks every stored cluster for a shared
     * management IP. With override true, each cluster sharing an IP is removed first; with false,
     * the call returns without storing and without throwing. The plaintext password is then
     * encrypted, and only the encrypted form is stored.
     */
    public synchronized void addMdmClusterEntry(MdmCluster mdmCluster, boolean override)
                                                            throws PluginServiceException {
        if (mdmCluster == null || mdmCluster.getId() == null ||
                mdmCluster.getMdmManagementIps() == null || mdmCluster.getMdmManagementIps().isEmpty()) {
            _logger.error("Cannot add mdm cluster entry to the persistent store - cluster data is incomplete.");
            throw new PluginServiceException(ErrorCode.REGISTER_MDM_CLUSTER_BAD_ARGS);
        }
        // Read without decryption because the other entries are written back as-is, with their
        // encrypted fields untouched.
        TreeMap<Long, MdmCluster> cacheData = loadCache(false);
        if (cacheData == null) {
            return;
        }
        if (cacheData.containsKey(mdmCluster.getId())) {
            _logger.warn("Cannot add mdm cluster with id " + mdmCluster.getId() +
                    " to the store - cluster with given id already exists");
            throw new PluginServiceException(ErrorCode.MDM_ALREADY_REGISTERED, mdmCluster.getId());
        }
        // Iterates a copy of the keys because conflicting entries are removed from cacheData
        // inside the loop. Example: new IPs [a, b] and stored cluster 7 with [b, c]; b matches, so
        // cluster 7 is dropped from the file and from the map.
        for (Long clusterId : new ArrayList<>(cacheData.keySet())) {
            MdmCluster clusterInfo = cacheData.get(clusterId);
            for (String existingIp : clusterInfo.getMdmManagementIps()) {
                if (mdmCluster.getMdmManagementIps().contains(existingIp)) {
                    if (override) {
                        _logger.warn("Deployment override an already registered cluster "
                                + clusterId + " due to conflict mgmt ips with cluster "
                                + mdmCluster.getId());
                        // removeMdmClusterEntry reloads and rewrites the file itself; it is
                        // synchronized on the same object, and Java monitors are reentrant, so
                        // this nested call does not block.
                        removeMdmClusterEntry(clusterId);
                        // keep the in-memory copy in sync so the store below doesn't restore it
                        cacheData.remove(clusterId);
                    } else {
                        _logger.warn("Cannot add mdm cluster with id" + mdmCluster.getId() +
                                " to the store - the IP already contained" +
                                " in mdm cluster with id " + clusterId);
                        // Stops at the first conflicting IP: nothing is written and the caller
                        // gets no exception, only a warning in the log.
                        return;
                    }
                }
            }
        }
        // A fresh record is built instead of storing the caller's object, so only the encrypted
        // password plus its master password and salt reach the map and the file.
        EncryptionData encryptionData =
                PasswordBasedEncryptor.getInstance().encrypt(mdmCluster.getDecryptedPassword());
        MdmCluster connectionInfo = new MdmCluster(mdmCluster.getId(), mdmCluster.getMdmManagementIps(), mdmCluster.getUsername(),
                encryptionData.getEncryptedPassword(), encryptionData.getMasterPassword(),
                encryptionData.getSalt(), mdmCluster.getImIp());
        // Name isn't a constructor argument, so it is copied separately; without this the name is
        // lost on save.
        connectionInfo.setName(mdmCluster.getName());
        cacheData.put(mdmCluster.getId(), connectionInfo);
        storeCache(cacheData);
    }

    /**
     * Replaces the IP list and keeps the stored credentials. The IM IP is kept when the incoming
     * one is null. Unknown ids are logged and ignored; read errors are printed and rethrown.
     */
    public synchronized void updateMdmClusterEntryIps(MdmCluster mdmCluster) throws PluginServiceException
    {
        TreeMap<Long, MdmCluster> cacheData;
        try {
            cacheData = loadCache(false);
            if (cacheData == null) {
                return;
            }
        } catch (PluginServiceException e) {
            e.printStackTrace();
            throw e;
        }
        if (!cacheData.containsKey(mdmCluster.getId())) {
            _logger.error("Cannot delete mdm cluster with id " + mdmCluster.getId() +
                    " from the store - the cluster does not" +
                    "exists in the store");
            return;
        }

        // Username and password are taken from existingEntry, so any credentials on the incoming
        // object are ignored here.
        MdmCluster existingEntry = cacheData.get(mdmCluster.getId());
        MdmCluster connectionInfo = new MdmCluster(mdmCluster.getId(), mdmCluster.getMdmManagementIps(),
                existingEntry.getUsername(), existingEntry.getEncryptedPassword(),
                existingEntry.getMasterPassword(), existingEntry.getSalt(),
                (mdmCluster.getImIp() == null) ? existingEntry.getImIp() : mdmCluster.getImIp());
        // Name follows the same rule as the IM IP: a null incoming name keeps the stored one.
        connectionInfo.setName((mdmCluster.getName() == null) ? existingEntry.getName() : mdmCluster.getName());
        cacheData.put(mdmCluster.getId(), connectionInfo);
        storeCache(cacheData);
    }

    /**
     * Replaces username and password for an existing id and keeps the IPs, IM IP and name; an
     * unknown id returns silently. A null username makes storeCache omit that element, so it reads
     * back as null.
     */
    public synchronized void updateMdmClusterEntryCreds(Long systemId, String username, String password)
            throws PluginServiceException
    {
        TreeMap<Long, MdmCluster> cacheData;
        try {
            cacheData = loadCache(false);
            if (cacheData == null) {
                return;
            }
        } catch (PluginServiceException e) {
            e.printStackTrace();
            throw e;
        }
        if (!cacheData.containsKey(systemId)) return;
        MdmCluster existingEntry = cacheData.get(systemId);
        // The given plaintext is encrypted again, and the new encrypted password, master password
        // and salt replace all three stored values together, since decryption needs them as a set.
        EncryptionData encryptionData = PasswordBasedEncryptor.getInstance().encrypt(password);
        MdmCluster connectionInfo = new MdmCluster(existingEntry.getId(), existingEntry.getMdmManagementIps(), username,
                encryptionData.getEncryptedPassword(), encryptionData.getMasterPassword(),
                encryptionData.getSalt(), existingEntry.getImIp());
        connectionInfo.setName(existingEntry.getName());
        cacheData.put(systemId, connectionInfo);
        storeCache(cacheData);
    }

    /**
     * Rebuilds the entry with a null IM IP; storeCache then omits the imIp element, so the field
     * reads back as null. Unknown ids return without logging.
     */
    public synchronized void removeImIpFromEntry(Long systemId) throws PluginServiceException
    {
        TreeMap<Long, MdmCluster> cacheData;
        try {
            cacheData = loadCache(false);
            if (cacheData == null) {
                return;
            }
        } catch (PluginServiceException e) {
            e.printStackTrace();
            throw e;
        }
        if (!cacheData.containsKey(systemId)) return;
        MdmCluster existingEntry = cacheData.get(systemId);
        MdmCluster connectionInfo = new MdmCluster(existingEntry.getId(), existingEntry.getMdmManagementIps(),
                existingEntry.getUsername(), existingEntry.getEncryptedPassword(),
                existingEntry.getMasterPassword(), existingEntry.getSalt(),
                null);
        connectionInfo.setName(existingEntry.getName());
        cacheData.put(systemId, connectionInfo);
        storeCache(cacheData);
    }

    /**
     * Null and unknown ids are logged and ignored rather than thrown, so callers cannot tell from
     * the return whether anything was removed.
     */
    public synchronized void removeMdmClusterEntry(Long mdmClusterId) throws PluginServiceException {
        if (mdmClusterId == null) {
            _logger.error("Cannot delete mdm cluster entry from the store - id is null");
            return;
        }
        TreeMap<Long, MdmCluster> cacheData = loadCache(false);
        if (cacheData == null) {
            return;
        }
        if (!cacheData.containsKey(mdmClusterId)) {
            _logger.error("Cannot delete mdm cluster with id " + mdmClusterId +
                    " from the store - the cluster does not" +
                    "exists in the store");
            return;
        }
        cacheData.remove(mdmClusterId);
        storeCache(cacheData);
    }

    /**
     * Entries are returned with their decrypted passwords filled in, through loadCache(true).
     */
    public Map<Long, MdmCluster> getAllEntries() throws PluginServiceException {
        return loadCache(true);
    }

    @Override
    protected void createInitialFileContent() throws PluginServiceException {
        _logger.debug("Creating initial file content");
        // Writes a document holding only the root element, so the file exists and parses to an
        // empty map.
        TreeMap<Long, MdmCluster> cacheData = new TreeMap<>();
        storeCache(cacheData);
    }

    @Override
    protected String getFileName() { return "mdmClusters.xml"; }

    @Override
    protected Object convertDocToObject(Document doc, boolean decrypt) {
        TreeMap<Long, MdmCluster> cacheData = new TreeMap<>();
        NodeList entryList = doc.getElementsByTagName(ENTRY_TAG);
        int entryCount = entryList.getLength();
        for (int i = 0; i < entryCount; i++) {
            Node entryNode = entryList.item(i);
            // Whitespace text nodes are stripped so each child is an element and getFirstChild
            // returns its text.
            removeWhitespaceNodes((Element)entryNode);
            NodeList childList = entryNode.getChildNodes();
            MdmCluster clusterInfo = new MdmCluster();
            for (int j = 0; j < childList.getLength(); j++) {
                Node childElem = childList.item(j);
                String nodeName = childElem.getNodeName();
                // An element with no text child, such as an empty name element, yields null.
                String val = childElem.getFirstChild() != null ?
                        childElem.getFirstChild().getNodeValue() : null;
                if (nodeName.equals(ID_TAG)) {
                    // An id that is not a number throws NumberFormatException out of this method.
                    clusterInfo.setId(Long.parseLong(val));
                } else if (nodeName.equals(MDM_MGMT_IPS_TAG)) {
                    String[] ips = val.split(",");
                    List<String> ipsList = new ArrayList<>();
                    for (String ip : ips) {
                        ipsList.add(ip);
                    }
                    clusterInfo.setMdmManagementIps(ipsList);
                } else if (nodeName.equals(USERNAME_TAG)) {
                    clusterInfo.setUsername(val);
                } else if (nodeName.equals(PASSWORD_TAG)) {
                    clusterInfo.setEncryptedPassword(val);
                } else if (nodeName.equals(MASTER_PASS_TAG)) {
                    clusterInfo.setMasterPassword(val);
                } else if (nodeName.equals(SALT_TAG)) {
                    clusterInfo.setSalt(val);
                } else if (nodeName.equals(IM_IP_TAG)) {
                    clusterInfo.setImIp(val);
                } else if (nodeName.equals(NAME_TAG)) {
                    clusterInfo.setName(val);
                }
            }
            // An incomplete entry is only logged; it is still put into the map.
            if (clusterInfo.getId() == null ||
                    clusterInfo.getMdmManagementIps() == null || clusterInfo.getMdmManagementIps().isEmpty())
            {
                _logger.error("Missing element(s) in MdmClusters xml.");
            }
            cacheData.put(clusterInfo.getId(), clusterInfo);
        }
        return cacheData;
    }

    @Override
    protected String getDocRoot() {
        return DOC_ROOT;
    }

    @Override
    protected Object getEmptyDocStructure() {
        TreeMap<Long, MdmCluster> emptyCacheData = new TreeMap<>();
        return emptyCacheData;
    }
}
