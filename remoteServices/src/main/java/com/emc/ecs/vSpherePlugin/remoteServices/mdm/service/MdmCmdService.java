/*
 * Declares the commands that change a storage system picked by a Long systemId, plus a few checks.
 * They cover creating and removing PDs, SPs, volumes and fault sets, mapping and unmapping volumes
 * to SDCs and SCSI initiators, and cluster setup such as secondary MDMs, tie-breakers, cluster
 * mode, users and licensing. Several create calls return a Long that the signatures feed onward:
 * createSP needs a pdId, createVolume needs an spId, and the mapping calls need a volume id.
 * Failures surface as PluginServiceException.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.emc.ecs.api.net.ResultCode;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MdmCmdService {

    public Long createPD(Long systemId,String name) throws PluginServiceException;

    public void removePD(Long systemId,Long id) throws PluginServiceException;

    public Long createSP(Long systemId,Long pdId,String name)throws PluginServiceException;

    /**
     * zeroPadding is a primitive boolean, so unlike the boxed Boolean flags of createVolume it
     * cannot be passed as null.
     */
    public void setZeroPadding(Long systemId, Long spId, boolean zeroPadding) throws PluginServiceException;

    public void removeSP(Long systemId,Long id)throws PluginServiceException;

    /**
     * sizeInMb is an int here while Volume stores it as Long, so one call can request at most
     * 2,147,483,647 MB.
     */
    public Long createVolume(Long systemId, Long spId, String volumeName, int sizeInMb,
                             Boolean isThickProvisioning, Boolean isObfuscated,
                             Boolean useRmCache)throws PluginServiceException;

    public void addScsiInitiator(Long systemId,String initiator, String iqn)throws PluginServiceException;

    /**
     * Takes the concrete HashSet type, so a caller holding some other Set must copy it into a
     * HashSet first.
     */
    public void mapVolumeToSdc(Long systemId,Long id,HashSet<String> ipList)throws PluginServiceException;

    public void addSdsWithDevices(List<AddSdsDeviceTask> addSdsDeviceTaskList,
                                  Long systemId)throws PluginServiceException;

    public void removeSdc(Long systemId,Long sdcId)throws PluginServiceException;

    public void removeSdsDevice(Long systemId,Long deviceId)throws PluginServiceException;

    public void unmapVolumeFromAllScsiInitiators(Long systemId,Long volumeId)throws PluginServiceException;

    public void unmapVolumeFromAllSdcs(Long systemId,Long volumeId)throws PluginServiceException;

    /**
     * Unmaps several volumes from one sdcId, whereas unMapVolumeFromSdc further down takes one
     * volume and one sdcId.
     */
    public void unMapVolumesFromSdc(Long systemId,Long sdcId, Set<Long> volumeIds)throws PluginServiceException;
    public void removeVolume(Long systemId,Long volumeId)throws PluginServiceException;

    public void clearDeviceError(Long systemId,Long deviceId)throws PluginServiceException;

    public Long addFaultSet(Long systemId, Long pdId, String name, String ipList) throws PluginServiceException;

    public void removeFaultSet(Long systemId,Long faultSetId) throws PluginServiceException;

    /**
     * Has no public keyword, yet interface methods are implicitly public, so its access matches
     * its neighbours'.
     */
    void enableFaultSet(Long systemId, Long faultSetId) throws PluginServiceException;

    void disableFaultSet(Long systemId, Long faultSetId) throws PluginServiceException;

    void addSdsToFaultSet(Long systemId, Long faultSetId, Long sdsId) throws PluginServiceException;

    void removeSdsFromFaultSet(Long systemId, Long sdsId) throws PluginServiceException;

    public void setInitialLicenseType(Long systemId,boolean isDevelopment) throws PluginServiceException;

    public void addSecondaryMdm(Long systemId, List<String> ipList)throws PluginServiceException;

    public void addTieBreaker(Long systemId,List<String> ipList)throws PluginServiceException;

    public void switchToClusterMode(Long systemId)throws PluginServiceException;

    public void clearFaultSet(Long systemId, Long faultSetId)throws PluginServiceException;

    public void configSpRmCache(Long systemId,Long spId,boolean cacheState,String pagesize)throws PluginServiceException;

    public void configVolumeRmCache(Long systemId,Long volumeId,boolean cacheState)throws PluginServiceException;

    /**
     * One of only two methods here with no systemId and no checked exception; it takes only a
     * ResultCode and turns it into the plugin's ErrorCode.
     */
    public ErrorCode translateSioError(ResultCode resultCode);

    public void setSystemSpareCapacities(Long systemId)throws PluginServiceException;

    public void setSystemName(Long systemId, String name)throws PluginServiceException;

    public void addUser(Long systemId, String user, String password)throws PluginServiceException;

    public void modifyMgmtIps(Long systemId, List<String> ipList)throws PluginServiceException;

    public void startRemoteSyslog(Long systemId, String ip, Integer port, Integer severity)throws PluginServiceException;

    public void unMapVolumeFromSdc(Long systemId,Long volumeId, Long sdcId)throws PluginServiceException;

    public void unMapVolumeFromScsiInitiator(Long systemId,Long volumeId, String iqdhn)throws PluginServiceException;

    public void unMapVolumesFromScsiInitiator(Long systemId,Set<Long> volumeIds, String iqdhn)throws PluginServiceException;

    /**
     * Takes a map of values to watch and a map from IP to SDC name, and returns a list of strings;
     * the ipToSdcName shape matches what MdmService.getSdcNameForIpPerVolume returns.
     */
    public List<String> watchForUnMapModelUpdate(Long systemId,Long volumeId, Map<String, Object> valuesToWatch, Map<String, String> ipToSdcName) throws PluginServiceException ;

    /**
     * lun is a boxed Integer, so null can be passed, and how a null is treated is up to the
     * implementation.
     */
    public void mapVolumeToScsiInitiator(Long systemId,Long vol, String iqn, Integer lun)throws PluginServiceException;

    public void renameSdc(Long systemId,String sdcId, String sdcName) throws PluginServiceException;

    public boolean isRemoteReadOnlyState(Long systemId)throws PluginServiceException;

    /**
     * Reports the credential check as a boolean instead of throwing, and works from a raw IP list
     * and credentials rather than a systemId.
     */
    public boolean testMdmUser(List<String> mdmIpList, String mdmUser, String mdmPswd);

    public void removeScsiInitiator(Long systemId, String iqn) throws PluginServiceException;
}
