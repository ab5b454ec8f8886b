/*
 * Persists the list of devices waiting for removal as an XML file. Its dev_config root holds an
 * optional devs_for_removal element with one dev_for_removal child per device. storeDevicesConfig
 * rebuilds the whole document from a DevicesConfig and writes it through the base store's locked
 * write, and convertDocToObject turns a read document back into a DevicesConfig. The two
 * synchronized update methods each read the current config, change it in memory and store it back,
 * so every change is a full read-modify-write. getInstance hands out one shared instance.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.DevicesConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DevConfigStore extends PersistenceXmlStore{
    private static final String    TRUE                  = "true";
    private static final String    FALSE                 = "false";
    private static final String    DOC_ROOT              = "dev_config";
    private static final String DEVS_FOR_REMOVAL = "devs_for_removal";
    private static final String DEV_FOR_REMOVAL = "dev_for_removal";
    private static final String MDM_ID = "mdm_id";
    private static final String SDS_ID = "sds_id";
    private static final String DEV_ID = "dev_id";
    private static final String DEV_OBJ_ID = "dev_uuid";
    private static final String USER_NAME = "user_name";
    private static final String DELETE_DEVICE = "delete_device";

    private static final Object _lock = new Object();
    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully constructed store
     * rather than a partly published reference.
     */
    private static volatile DevConfigStore _instance;

    /**
     * Double-checked locking: the unlocked check keeps later calls lock-free, and the second check
     * inside the lock stops two threads that both saw null from each creating a store.
     */
    public static DevConfigStore getInstance(){
        if(_instance == null){
            synchronized(_lock){
                if(_instance == null){
                    _instance = new DevConfigStore();
                }
            }
        }
        return _instance;
    }

    /**
     * Builds a DevicesConfig from the first dev_config element, reading only its devs_for_removal
     * children and skipping any other child. An entry is registered only once all six of its
     * properties have been parsed, so an entry missing any of them is dropped. In the order
     * storeDevicesConfig writes them (mdm_id, sds_id, dev_id, dev_uuid, user_name, delete_device),
     * the sixth is reached at k = 5, which completes the entry.
     */
    protected Object convertDocToObject(Document doc,boolean decrypt){
        DevicesConfig devicesConfig = new DevicesConfig();

        NodeList entryList = doc.getElementsByTagName(DOC_ROOT);

        Node generalNode = entryList.item(0);
        // Done before walking the children, because the loops below treat each child as an element
        // whose first child holds its text.
        removeWhitespaceNodes((Element)generalNode);
        NodeList children = generalNode.getChildNodes();

        for(int j = 0; j < children.getLength(); ++j) {
            Node childElem = children.item(j);
            String nodeName = childElem.getNodeName();

            if(nodeName.equals(DEVS_FOR_REMOVAL)){
                try {
                    NodeList devForRemovalNodes = childElem.getChildNodes();
                    for(int i = 0; i < devForRemovalNodes.getLength(); i++) {
                        Node devForRemovalNode = devForRemovalNodes.item(i);
                        NodeList devForRemovalPropertyNodes = devForRemovalNode.getChildNodes();
                        // Reset for every dev_for_removal so that values never carry over from the
                        // previous entry.
                        Long mdmId = null;
                        Long devId = null;
                        Long sdsId = null;
                        String diskObjectId = null;
                        String userName = null;
                        Boolean deleteDevice = null;

                        for(int k = 0; k < devForRemovalPropertyNodes.getLength(); k++) {
                            Node devForRemovalProperty = devForRemovalPropertyNodes.item(k);
                            if (devForRemovalProperty.getNodeName().equals(MDM_ID)) {
                                // Long.parseLong throws on non-numeric text, and getFirstChild
                                // returns null for an empty element; either case ends the whole
                                // devs_for_removal loop through the catch below.
                                mdmId = Long.parseLong(devForRemovalProperty.getFirstChild().getNodeValue());
                            }else if (devForRemovalProperty.getNodeName().equals(SDS_ID)) {
                                sdsId = Long.parseLong(devForRemovalProperty.getFirstChild().getNodeValue());
                            }else if (devForRemovalProperty.getNodeName().equals(DEV_OBJ_ID)) {
                                diskObjectId = devForRemovalProperty.getFirstChild().getNodeValue();
                            }else if (devForRemovalProperty.getNodeName().equals(DEV_ID)) {
                                devId = Long.parseLong(devForRemovalProperty.getFirstChild().getNodeValue());
                            }else if (devForRemovalProperty.getNodeName().equals(USER_NAME)) {
                                userName = devForRemovalProperty.getFirstChild().getNodeValue();
                            }else if (devForRemovalProperty.getNodeName().equals(DELETE_DEVICE)) {
                                // Boolean.valueOf yields true only for the text "true" in any
                                // letter case; any other text gives false.
                                deleteDevice = Boolean.valueOf(devForRemovalProperty.getFirstChild().getNodeValue());
                            }
                            if(deleteDevice!=null && userName !=null && mdmId != null &&devId!=null && diskObjectId!=null && sdsId!=null){
                                devicesConfig.setWaitingForDeviceRemoval(userName,mdmId,diskObjectId, sdsId, devId, deleteDevice);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure keeps the entries already added and leaves the rest unread; the
                    // partly filled config is still returned instead of an error.
                    e.printStackTrace();
                }
            }
        }

        return devicesConfig;
    }

    /**
     * Root element name that createInitialFileContent and storeDevicesConfig write and that
     * convertDocToObject looks up.
     */
    @Override
    protected String getDocRoot(){
        return DOC_ROOT;
    }

    /**
     * An empty DevicesConfig, with no devices waiting for removal.
     */
    @Override
    protected Object getEmptyDocStructure(){
        return new DevicesConfig();
    }

    @Override
    protected String getFileName(){
        return "devicesConfig.cfg";
    }

    /**
     * Writes a document holding only an empty dev_config root, which reads back as an empty
     * config. If no document can be created, the failure is printed and nothing is written.
     */
    @Override
    protected void createInitialFileContent() throws PluginServiceException{
        Document doc = null;
        try{
            doc = createEmptyXmlDoc();
        } catch(ParserConfigurationException e){
            e.printStackTrace();
            return;
        }

        Element root = doc.createElement(DOC_ROOT);
        doc.appendChild(root);

        lockAndWriteXmlDocToFile(doc);
    }

    /**
     * The cast relies on the base read returning the object built by convertDocToObject or
     * getEmptyDocStructure, both of which are DevicesConfig.
     */
    public DevicesConfig getDevicesConfig() throws PluginServiceException{
        return (DevicesConfig)lockAndReadXml(false);
    }

    /**
     * Rebuilds the whole document from cfg and replaces the file contents. A null cfg is ignored.
     * Any exception thrown while building or writing is printed and rethrown as
     * CANNOT_STORE_TASKS.
     */
    public void storeDevicesConfig(DevicesConfig cfg) throws PluginServiceException{
        if(cfg == null){
            return;
        }
        try {
            Document doc = createEmptyXmlDoc();
            Element root = doc.createElement(DOC_ROOT);
            doc.appendChild(root);

            // With an empty list no devs_for_removal element is written, so the file holds just
            // the root and reads back as an empty config.
            if(!cfg.getDevsForRemoval().isEmpty()) {
                Element devsForRemovalElement = doc.createElement(DEVS_FOR_REMOVAL);
                for (DevicesConfig.DevForRemoval devForRemoval : cfg.getDevsForRemoval()) {
                    Element devForRemovalElement = doc.createElement(DEV_FOR_REMOVAL);
                    Element mdmIdElement = doc.createElement(MDM_ID);
                    Element sdsIdElement = doc.createElement(SDS_ID);
                    Element devIdElement = doc.createElement(DEV_ID);
                    Element devUuidElement = doc.createElement(DEV_OBJ_ID);
                    Element userNameElement = doc.createElement(USER_NAME);
                    Element deleteDeviceElement = doc.createElement(DELETE_DEVICE);

                    // Concatenating with the empty string writes each id as its decimal text,
                    // which convertDocToObject reads back with Long.parseLong.
                    mdmIdElement.appendChild(doc.createTextNode(""+devForRemoval.getMdmId()));
                    sdsIdElement.appendChild(doc.createTextNode(""+devForRemoval.getSdsId()));
                    devIdElement.appendChild(doc.createTextNode(""+devForRemoval.getDevId()));
                    devUuidElement.appendChild(doc.createTextNode(devForRemoval.getDiskObjectId()));
                    userNameElement.appendChild(doc.createTextNode(devForRemoval.getUserName()));
                    // Written as "true" or "false", which matches the Boolean.valueOf parse on
                    // read.
                    deleteDeviceElement.appendChild(doc.createTextNode(String.valueOf(devForRemoval.isDeleteDevice())));

                    // This child order is the order convertDocToObject sees; delete_device comes
                    // last, so an entry becomes complete only at its last property.
                    devForRemovalElement.appendChild(mdmIdElement);
                    devForRemovalElement.appendChild(sdsIdElement);
                    devForRemovalElement.appendChild(devIdElement);
                    devForRemovalElement.appendChild(devUuidElement);
                    devForRemovalElement.appendChild(userNameElement);
                    devForRemovalElement.appendChild(deleteDeviceElement);

                    devsForRemovalElement.appendChild(devForRemovalElement);
                }
                root.appendChild(devsForRemovalElement);
            }
            // Replaces the whole file, so any entry not present in cfg is no longer stored.
            lockAndWriteXmlDocToFile(doc);
        } catch(Exception e){
            e.printStackTrace();
            throw new PluginServiceException(ErrorCode.CANNOT_STORE_TASKS, e);
        }
    }

    private void createEntryChild(Document doc, Element parentEntry, String tag, String value){
        Element entry = doc.createElement(tag);
        entry.appendChild(doc.createTextNode(value));
        parentEntry.appendChild(entry);
    }

    /**
     * Read-modify-write of the whole file. It is synchronized on this store so that two updates
     * through it cannot interleave between the read and the store and lose one another's change.
     */
    public synchronized void setWaitingForDeviceRemoval(String userName, Long mdmId, String diskObjectId,Long sdsId, Long devId,
            boolean deleteDevice) throws PluginServiceException {
        DevicesConfig cfg = getDevicesConfig();
        cfg.setWaitingForDeviceRemoval(userName,mdmId,diskObjectId, sdsId, devId, deleteDevice);
        storeDevicesConfig(cfg);
    }

    // this method removes any pending removal tasks of the provided device
    public synchronized void stopWaitingForDeviceRemoval(Long mdmId, String diskObjectId, Long sdsId, Long devId)
            throws PluginServiceException {
        DevicesConfig cfg = getDevicesConfig();
        cfg.stopWaitingForDeviceRemoval(mdmId,diskObjectId, sdsId, devId);
        storeDevicesConfig(cfg);
    }
}
