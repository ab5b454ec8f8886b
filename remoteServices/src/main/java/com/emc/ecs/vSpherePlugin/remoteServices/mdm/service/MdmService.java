/*
 * Declares lookups over registered storage systems and the objects inside them: clusters, PDs,
 * storage pools, volumes, SDS devices, servers, clients, fault sets and SCSI initiators. Most
 * lookups take a Long systemId first and an object id second, and return model objects such as
 * Volume or lists of them. The getAll variants and a few others take no systemId. Parent and child
 * lookups come in pairs, such as getStoragePoolsByProtectionDomain with
 * getProtectionDomainForStoragePool and getVolumesByStoragePoolId with getStoragePoolForVolume, so
 * a caller can walk from a PD down to its volumes and back up. disconnectFromCluster is the only
 * method that returns nothing.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.emc.ecs.vSpherePlugin.common.models.base.CommandResult;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScsiInitiatorObj;
import com.emc.ecs.vSpherePlugin.common.models.mdmCluster.MdmCluster;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.faultSet.FaultSetObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainForWizard;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.protectionDomain.ProtectionDomainObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.sdsDevice.SdsDevice;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.server.Server;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.storagePool.StoragePoolObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for retrieving data from the MDM.
 */
public interface MdmService {

    /**
     * The public and abstract modifiers are redundant because every interface method already has
     * both, so the methods below that omit them behave the same.
     */
    public abstract List<MdmCluster> getAllRegisteredClusters(boolean fullData);

    public Server getSdsById(Long systemId,Long sdsId)  throws PluginServiceException;

    /**
     * Takes a whole MdmCluster rather than an IP string, so the caller must already hold or build
     * one to do the lookup.
     */
    public abstract MdmCluster getMdmClusterByIp(MdmCluster mdmCluster) throws PluginServiceException;

    public abstract MdmCluster getMdmClusterById(Long id) throws PluginServiceException;

    public abstract List<ProtectionDomainObj>
                    getProtectionDomainsByClusterId(Long clusterid) throws PluginServiceException;



    public abstract List<ProtectionDomainObj>
                    getAllProtectionDomains() throws PluginServiceException;
    public abstract  List<ProtectionDomainForWizard>
                    getProtectionDomainsForWizards(Long systemId) throws PluginServiceException;
    public abstract ProtectionDomainObj
                    getProtectionDomainById(Long systemId,Long id) throws PluginServiceException;

    public abstract List<StoragePoolObj>
                    getAllStoragePools() throws PluginServiceException;
    public abstract StoragePoolObj
                    getStoragePoolById(Long systemId,Long id) throws PluginServiceException;
    public abstract List<StoragePoolObj>
                    getStoragePoolsByProtectionDomain(Long systemId,Long pdId) throws PluginServiceException;
    /*
    * returns names of storage pools of a server/sds
    * */
    public abstract List<String> getStoragePoolNamesByServerId(Long systemId,Long serverId)  throws PluginServiceException;

    public abstract ProtectionDomainObj getProtectionDomainForStoragePool(
            Long systemId,Long sp) throws PluginServiceException;

    /**
     * Like the other getAll methods it takes no systemId, so the caller cannot narrow it to one
     * system; only clients have a systemId overload.
     */
    public abstract List<Volume> getAllVolumes() throws PluginServiceException;
    public abstract Volume getVolumeById(Long systemId,Long id)  throws PluginServiceException;
    public abstract List<Volume>
                    getVolumesByStoragePoolId(Long systemId,Long spGuid) throws PluginServiceException;
    public abstract StoragePoolObj getStoragePoolForVolume(Long systemid,Long volumeId) throws PluginServiceException;

    public abstract List<SdsDevice>  getAllSdsDevices() throws PluginServiceException;
    public abstract SdsDevice getSdsDeviceById(Long systemId,Long id) throws PluginServiceException;
    public abstract List<SdsDevice>
                    getSdsDevicesByStoragePoolId(Long systemId,Long spGuid) throws PluginServiceException;
    public abstract StoragePoolObj getStoragePoolForSdsDevice(Long systemId,Long deviceId) throws PluginServiceException;

    public abstract List<Server> getAllServers()  throws PluginServiceException;
    public abstract List<ClientObj> getAllClients() throws PluginServiceException;
    /**
     * Overload of the no-argument getAllClients that is limited by systemId; clients are the only
     * name in this interface offered both with and without a system argument.
     */
    public abstract List<ClientObj> getAllClients(Long systemId) throws PluginServiceException;
    public abstract Server getServerById(Long systemId, Long id)  throws PluginServiceException;
    public abstract List<Server> getServersByProtectionDomainId(Long systemId,Long pdGuid) throws PluginServiceException;
    public abstract ProtectionDomainObj getProtectionDomainForServer(Long systemId,Long server) throws PluginServiceException;
    /**
     * Unlike its neighbours, this returns a generic CommandResult and declares no checked
     * exception, so callers cannot catch PluginServiceException here as they do for the other
     * lookups.
     */
    public abstract CommandResult getVolumesByServerId(Long systemId, Long serverId);
    /**
     * The volume parameter is named naa here, while the similar getSdcNameForIpPerVolume and
     * getSdcIdMapByIp call it volumeId.
     */
    public abstract List<String> getSdcsIpForVolume(Long systemId, Long naa) throws PluginServiceException;
    public abstract Map<String, String> getSdcNameForIpPerVolume(Long systemId, Long volumeId) throws PluginServiceException; //todo - need both?
    public Map<String, String> getSdcNameForIp(Long systemId)  throws PluginServiceException;
    public abstract List<SdsDevice>
                    getSdsDevicesByServerId(Long systemId,Long serverId) throws PluginServiceException;
    public abstract Server getServerForSdsDevice(Long systemId,Long deviceId)throws PluginServiceException;
    public Long getPdIdByName(Long systemId, String pdName) throws PluginServiceException ;
    public ClientObj getClientByIp(Long systemId, String clientIp) throws PluginServiceException;

    public FaultSetObj getFaultSetById(Long systemId, Long id) throws PluginServiceException ;
    public List<FaultSetObj> getAllFaultSets() throws PluginServiceException;
    public List<Server> getServersByFsId(Long systemId, Long fsId)  throws PluginServiceException;
    public FaultSetObj getFsByServerId(Long systemId, Long serverId) throws PluginServiceException;


    public List<FaultSetObj> getFaultSetsByPdIs(Long systemId, Long id) throws PluginServiceException;

    public ProtectionDomainObj getPdByFsId(Long systemId, Long faultSetId) throws PluginServiceException;

    public List<FaultSetObj> getFaultSetsForSdsAddition(Long systemId, Long sdsId) throws PluginServiceException ;


    public void disconnectFromCluster(Long systemId);

    public List<FaultSetObj> getFaultSetsByClusterId(Long clusterId) throws PluginServiceException ;

    public ClientObj getClientById(Long systemId,Long clientId) throws PluginServiceException ;


    /**
     * Returns the concrete LinkedList type, whereas the other volume lookups return List or Set.
     */
    public  LinkedList<Volume> getVolumesByClientId(Long systemId, Long clientId) throws PluginServiceException ;

    List<String> getScsiInitiatorIqnsForVolume(Long systemId, Long volumeId) throws PluginServiceException;

    /**
     * Parameter order differs from the rest: iqn and the initiator object come first and systemId
     * comes last.
     */
    Set<Volume> getVolumesForScsiInitiator(String iqn, ScsiInitiatorObj scsiInitiator, Long systemId)  throws PluginServiceException ;

    Map<String, Long> getSdcIdMapByIp(Long systemId, Long volumeId)  throws PluginServiceException;

    String getDeviceCurrentPathById(Long systemId, Long deviceId) throws PluginServiceException ;

    String getDeviceNameById(Long systemId, Long deviceId) throws PluginServiceException ;

    /**
     * Needs the sdsId as well as the deviceId, so a caller tracking a removal must keep both.
     */
    boolean isDeviceFinishedRemoval(Long systemId, Long deviceId, Long sdsId) throws PluginServiceException;

    public Long getSdsIdByDeviceId(Long systemId, Long deviceId)  throws PluginServiceException;

    public Map<String,ScsiInitiatorObj> getScsiInitiatorIpMap(Long systemId)  throws PluginServiceException;

    /**
     * Reverses the usual order by putting spId first, and spId is a primitive long, so passing a
     * null Long fails with a NullPointerException when it is unboxed.
     */
    public StoragePoolObj getSpById(long spId, Long systemId) throws PluginServiceException;

    public String getSystemVersion(Long systemId) throws PluginServiceException;

    /**
     * Returns a double rather than the String that getSystemVersion returns, so the version comes
     * back as a number.
     */
    double systemMajorAndMinorVersion(Long systemId) throws PluginServiceException;

    List<Server> getServersByMdmId(Long systemId) throws PluginServiceException;

    Set<String> getAllDeviceNamesBySystemId(Long systemId) throws PluginServiceException;

    /**
     * Takes no systemId and declares no checked exception, answering a single yes or no question.
     */
    boolean hasIscsiInitiatorsInAllSystems();
}
