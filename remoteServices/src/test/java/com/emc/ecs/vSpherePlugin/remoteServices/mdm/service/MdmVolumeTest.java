/*
 * Checks the MDM read service (f.mdm) and command service (f.mdmCmd) against one system registered
 * through MdmFixture. Each test starts from setUp, which leaves the system id in id and a storage
 * pool in sp. The test then builds volumes, SDCs and iSCSI initiators with commands and checks how
 * each command's effect shows in the reads. The MDM side is driven through f.standIn(), which
 * connects and disconnects SDCs and sets the system version. cleanUp runs after every test so no
 * test sees another's objects.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.mdm.service;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.ScsiInitiatorObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.client.ClientObj;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.models.volume.Volume;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmFixture.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Volumes, clients, the volume and SDC commands, and iSCSI. */
public class MdmVolumeTest {
    private static final String SDC_IP = "127.0.23.5";
    private static final String IQN = "iqn.1998-01.com.vmware:esx23";
    private final MdmFixture f = new MdmFixture("127.0.0.23");
    /**
     * Only SDC_IP has an SDC connected in these tests, so a mapping with this set reaches that one
     * SDC. volumeAndSdcCommands shows that the unmatched address beside it is not refused, while a
     * set holding only an unknown address is refused with SDC_NOT_FOUND.
     */
    private final HashSet<String> hostIps = new HashSet<>(Arrays.asList("127.0.23.99", SDC_IP));
    private Long id;
    private Long sp;

    @Before
    public void setUp() throws Exception {
        id = f.register();
        // The protection domain is created first because createSP takes its id. sp then serves as
        // the pool for every volume a test creates.
        sp = f.mdmCmd.createSP(id, f.mdmCmd.createPD(id, "pd1"), "sp1");
    }

    @After
    public void cleanUp() throws Exception {
        f.cleanUp();
    }

    @Test
    public void volumesAreReadWithTheirPoolAndMappings() throws Exception {
        Long vol = f.mdmCmd.createVolume(id, sp, "vol1", 16, false, false, true);
        Long other = f.mdmCmd.createVolume(id, sp, "a-vol", 8, true, true, false);
        // renameSdc finds the SDC by the GUID it connected with, not by its id.
        Long sdc = f.standIn().connectSdc(SDC_IP, "guid-23");
        f.mdmCmd.renameSdc(id, "guid-23", "esx23");
        f.mdmCmd.mapVolumeToSdc(id, vol, hostIps);
        f.mdmCmd.addScsiInitiator(id, IQN, "ini23");
        // Passing null gives no LUN number, as opposed to the explicit 5 used in iscsiCommands.
        f.mdmCmd.mapVolumeToScsiInitiator(id, vol, IQN, null);

        Volume volume = f.mdm.getVolumeById(id, vol);
        assertEquals(Arrays.asList("vol1", 16 * 1024L, "THIN_PROVISIONED", true, 1, true), Arrays.asList(
                volume.getName(), volume.getSizeInKb(), volume.getVolumeType(), volume.getRmCacheEnabled(),
                volume.getMappedSdcsCount(), volume.getHasMappings()));
        // The identifier is "eui." followed by the system id and the volume id in hex, joined
        // without padding. For example, id 0x1a and vol 0x3 give "eui.1a3".
        assertEquals("eui." + Long.toHexString(id) + Long.toHexString(vol), volume.getIdentifier());
        Volume thick = f.mdm.getVolumeById(id, other);
        assertEquals("THICK_PROVISIONED", thick.getVolumeType());
        assertTrue(thick.getIsObfuscated());
        assertFalse(thick.getHasMappings());
        assertEquals(sp, f.mdm.getStoragePoolForVolume(id, vol).getId());
        // Within a pool, volumes come back in creation order, unlike the all-volumes list on the
        // next line.
        assertEquals(Arrays.asList(vol, other), f.ids(f.mdm.getVolumesByStoragePoolId(id, sp)));
        assertEquals(Arrays.asList(other, vol), f.ids(f.mdm.getAllVolumes())); // by name
        // A pool id passed as a volume id is refused, so ids of different kinds are not
        // interchangeable.
        assertEquals(ErrorCode.VOL_NOT_FOUND, refused(() -> f.mdm.getVolumeById(id, sp)));
        f.addSds(id, "127.0.23.1", "esx23", null, "/dev/sdb");
        Long sds = f.mdm.getAllServers().get(0).getId();
        // The SDS result is compared through its toString: the error code, then each volume's name
        // with its id in hex, in creation order.
        assertEquals("CommandResult{errorCode=SUCCESS, result=[Volume vol1 (" + Long.toHexString(vol) + "), Volume a-vol ("
                + Long.toHexString(other) + ")]}", f.mdm.getVolumesByServerId(id, sds).toString());
        // An unknown server id does not throw. The error only shows as SERVER_DOES_NOT_EXIST
        // inside the returned result.
        assertTrue(f.mdm.getVolumesByServerId(id, sds + 99).toString().contains("SERVER_DOES_NOT_EXIST"));

        assertEquals(Arrays.asList(vol), f.ids(f.mdm.getVolumesByClientId(id, sdc)));
        // Only the connected SDC's address comes back, not the other entry of hostIps.
        assertEquals(Arrays.asList(SDC_IP), f.mdm.getSdcsIpForVolume(id, vol));
        assertTrue(f.mdm.getSdcsIpForVolume(id, other).isEmpty());
        assertEquals(Collections.singletonMap(SDC_IP, "esx23"), f.mdm.getSdcNameForIpPerVolume(id, vol));
        assertEquals(Collections.singletonMap(SDC_IP, "esx23"), f.mdm.getSdcNameForIp(id));
        assertEquals(Arrays.asList(IQN), f.mdm.getScsiInitiatorIqnsForVolume(id, vol));
        ScsiInitiatorObj initiator = new ScsiInitiatorObj("ini23", IQN);
        // Here the IQN and initiator come first and the system id last, unlike the other calls.
        assertEquals(Arrays.asList(vol), f.ids(f.mdm.getVolumesForScsiInitiator(IQN, initiator, id)));
    }

    @Test // clients, and the version rule of clients and volumes
    public void clientsAreReadByIdAndIp() throws Exception {
        Long sdc = f.standIn().connectSdc(SDC_IP, "guid-23");
        // The second SDC is disconnected right after it connects. It stays listed, with
        // MDM_DISCONNECTED as its state.
        Long gone = f.standIn().connectSdc("127.0.23.6", "guid-24");
        f.standIn().disconnectSdc("guid-24");
        Long vol = f.mdmCmd.createVolume(id, sp, "vol1", 8, false, false, false);
        f.mdmCmd.mapVolumeToSdc(id, vol, hostIps);
        f.mdmCmd.addScsiInitiator(id, IQN, "ini23");

        assertEquals(Arrays.asList(sdc, gone), f.ids(f.mdm.getAllClients(id)));
        // The overload without a system id lists the same clients, in connection order.
        assertEquals(Arrays.asList(sdc, gone), f.ids(f.mdm.getAllClients()));
        ClientObj client = f.mdm.getClientByIp(id, "127.0.23.6");
        assertEquals(gone, client.getId());
        assertEquals("127.0.23.6", client.getName()); // no name yet: the IP stands in
        assertEquals("MDM_DISCONNECTED", client.getMdmConnectionState());
        assertEquals(SDC_IP, f.mdm.getClientById(id, sdc).getIp());
        assertEquals("MDM_CONNECTED", f.mdm.getClientById(id, sdc).getMdmConnectionState());
        assertEquals(ErrorCode.SDC_NOT_FOUND, refused(() -> f.mdm.getClientByIp(id, "127.0.23.7")));
        Map<String, Long> all = new HashMap<>();
        all.put(SDC_IP, sdc);
        all.put("127.0.23.6", gone);
        // A null volume gives every SDC of the system. A volume id narrows the map to the SDCs
        // that volume is mapped to.
        assertEquals(all, f.mdm.getSdcIdMapByIp(id, null));
        assertEquals(Collections.singletonMap(SDC_IP, sdc), f.mdm.getSdcIdMapByIp(id, vol));
        // The initiator map is keyed by the initiator's name, not by its IQN.
        assertEquals(IQN, f.mdm.getScsiInitiatorIpMap(id).get("ini23").getIqn());

        // systems below 1.31 allow neither ESX SDCs nor RAM read cache commands on volumes
        assertTrue(f.mdm.getClientById(id, sdc).getVersionEnoughForEsxSdc());
        // The version is read again on each call, so changing it flips the flags on clients and
        // volumes that already exist.
        f.standIn().setSystemVersionName("R1_30.0.0");
        assertFalse(f.mdm.getClientById(id, sdc).getVersionEnoughForEsxSdc());
        assertFalse(f.mdm.getVolumeById(id, vol).getAllowRmCacheCommands());
        f.standIn().setSystemVersionName("R1_31.0.0");
        assertTrue(f.mdm.getVolumeById(id, vol).getAllowRmCacheCommands());
    }

    @Test
    public void volumeAndSdcCommands() throws Exception {
        Long vol = f.mdmCmd.createVolume(id, sp, "vol1", 16, false, false, true);
        // A second volume with the same name in the same system is refused.
        assertEquals(ErrorCode.VOL_NAME_IN_USE,
                refused(() -> f.mdmCmd.createVolume(id, sp, "vol1", 16, false, false, true)));
        f.mdmCmd.configVolumeRmCache(id, vol, false);
        assertFalse(f.mdm.getVolumeById(id, vol).getRmCacheEnabled());

        Long sdc = f.standIn().connectSdc(SDC_IP, "guid-23");
        // The GUID is given in upper case here and still finds the SDC, so the match ignores case.
        f.mdmCmd.renameSdc(id, "GUID-23", "esx23");
        assertEquals("esx23", f.mdm.getClientById(id, sdc).getName());
        assertEquals(ErrorCode.SDC_NOT_FOUND,
                refused(() -> f.mdmCmd.mapVolumeToSdc(id, vol, new HashSet<>(Arrays.asList("127.0.23.77")))));
        f.mdmCmd.mapVolumeToSdc(id, vol, hostIps);
        // Mapping the same volume again is accepted, and the next line shows it is still listed
        // only once.
        f.mdmCmd.mapVolumeToSdc(id, vol, hostIps);
        assertEquals(Arrays.asList(vol), f.ids(f.mdm.getVolumesByClientId(id, sdc)));
        // While the mapping exists, neither the volume nor the SDC can be removed.
        assertEquals(ErrorCode.VOL_MAPPED, refused(() -> f.mdmCmd.removeVolume(id, vol)));
        assertEquals(ErrorCode.CANNOT_REMOVE_SDC, refused(() -> f.mdmCmd.removeSdc(id, sdc)));

        // the SDC id comes first in both unmap forms, as they are implemented
        f.mdmCmd.unMapVolumeFromSdc(sdc, id, vol);
        assertTrue(f.mdm.getVolumesByClientId(id, sdc).isEmpty());
        f.mdmCmd.mapVolumeToSdc(id, vol, hostIps);
        f.mdmCmd.unMapVolumesFromSdc(sdc, id, Collections.singleton(vol));
        // Unmapping a volume that is no longer mapped is accepted without error.
        f.mdmCmd.unMapVolumesFromSdc(sdc, id, Collections.singleton(vol));
        assertTrue(f.mdm.getSdcsIpForVolume(id, vol).isEmpty());
        // With no SDC mapping left on the volume, watchForUnMapModelUpdate returns an empty result
        // for the given SDC-id-to-name map.
        assertTrue(f.mdmCmd.watchForUnMapModelUpdate(id, vol, Collections.<String, Object>emptyMap(),
                Collections.singletonMap(sdc.toString(), "esx23")).isEmpty());
        f.mdmCmd.mapVolumeToSdc(id, vol, hostIps);
        f.mdmCmd.unmapVolumeFromAllSdcs(id, vol);
        assertEquals(0, f.mdm.getVolumeById(id, vol).getMappedSdcsCount());

        // Removal succeeds only now that every mapping is gone; the refusals above came from the
        // mappings.
        f.mdmCmd.removeSdc(id, sdc);
        assertEquals(ErrorCode.SDC_NOT_FOUND, refused(() -> f.mdm.getClientByIp(id, SDC_IP)));
        f.mdmCmd.removeVolume(id, vol);
        assertEquals(ErrorCode.VOL_NOT_FOUND, refused(() -> f.mdm.getVolumeById(id, vol)));
    }

    @Test // with hasIscsiInitiatorsInAllSystems
    public void iscsiCommands() throws Exception {
        Long v1 = f.mdmCmd.createVolume(id, sp, "vol1", 8, false, false, false);
        Long v2 = f.mdmCmd.createVolume(id, sp, "vol2", 8, false, false, false);
        ScsiInitiatorObj initiator = new ScsiInitiatorObj("ini23", IQN);
        // No initiator exists yet in the registered system, so the check is false.
        assertFalse(f.mdm.hasIscsiInitiatorsInAllSystems());
        f.mdmCmd.addScsiInitiator(id, IQN, "ini23");
        // Adding the same IQN twice is accepted and keeps a single entry, as the size check shows.
        f.mdmCmd.addScsiInitiator(id, IQN, "ini23");
        assertTrue(f.mdm.hasIscsiInitiatorsInAllSystems());
        assertEquals(1, f.mdm.getScsiInitiatorIpMap(id).size());

        f.mdmCmd.mapVolumeToScsiInitiator(id, v1, IQN, null);
        f.mdmCmd.mapVolumeToScsiInitiator(id, v2, IQN, 5);
        // LUN 5 is already held by v2, so vol3, created inside the call, cannot take it.
        assertEquals(ErrorCode.LUN_NUM_BUSY, refused(() -> f.mdmCmd.mapVolumeToScsiInitiator(id,
                f.mdmCmd.createVolume(id, sp, "vol3", 8, false, false, false), IQN, 5)));
        assertEquals(new HashSet<>(Arrays.asList(v1, v2)),
                new HashSet<>(f.ids(f.mdm.getVolumesForScsiInitiator(IQN, initiator, id))));
        // An initiator cannot be removed while volumes are mapped to it.
        assertEquals(ErrorCode.SCSI_INITIATOR_IS_MAPPED, refused(() -> f.mdmCmd.removeScsiInitiator(id, IQN)));

        f.mdmCmd.unMapVolumeFromScsiInitiator(id, v1, IQN);
        assertTrue(f.mdm.getScsiInitiatorIqnsForVolume(id, v1).isEmpty());
        // The set includes v1, which is already unmapped, and the call still succeeds.
        f.mdmCmd.unMapVolumesFromScsiInitiator(id, new HashSet<>(Arrays.asList(v1, v2)), IQN);
        assertTrue(f.mdm.getVolumesForScsiInitiator(IQN, initiator, id).isEmpty());
        f.mdmCmd.mapVolumeToScsiInitiator(id, v1, IQN, null);
        f.mdmCmd.unmapVolumeFromAllScsiInitiators(id, v1);
        assertTrue(f.mdm.getScsiInitiatorIqnsForVolume(id, v1).isEmpty());

        f.mdmCmd.removeScsiInitiator(id, IQN);
        assertTrue(f.mdm.getScsiInitiatorIpMap(id).isEmpty());
        // With its only initiator removed, the system no longer counts, so the check turns false
        // again.
        assertFalse(f.mdm.hasIscsiInitiatorsInAllSystems());
    }
}
