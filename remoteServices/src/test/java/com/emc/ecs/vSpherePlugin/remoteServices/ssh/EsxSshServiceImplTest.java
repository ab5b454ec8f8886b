/*
 * Drives EsxSshServiceImpl over a real SSH connection to an in-process device. The device records
 * every command it receives and replies from regex-keyed answers registered with dev.answer. Each
 * test registers its answers, calls the service, then compares dev.getCommands() with the exact
 * sequence expected, so command order is part of what is checked. The device's port reaches the
 * service through the ssh.port system property, set in startDevice and cleared in stopDevice.
 * Configuration tests also register a system at the MDM through MdmFixture and check the name the
 * host's SDC ends up with there.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import static com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmFixture.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmFixture;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sshdevice.SshDeviceStandIn;

/**
 * ESX-host jobs through EsxSshServiceImpl joined to SshServiceImpl, against the SSH device
 * stand-in on 127.0.0.1.
 */
public class EsxSshServiceImplTest {

    private static final List<String> HOST = Collections.singletonList("127.0.0.1");
    private static final String USER = "root";
    private static final String PASS = "Esx-pass1";
    // the SDC module name, as the code lists and removes it
    private static final String MODULE = EsxSshServiceImpl.UNINSTALL_VIB.replaceAll(".* ", "");
    /**
     * The file name carries the driver version 2.0.12000.122 and esx6.0. The esx6.0 is set against
     * the host's vmware -v output: an ESXi 5.5.0 host gets ESX_AND_VIB_VERSIONS_DONT_MATCH.
     */
    private static final String VIB = "sdc-2.0.12000.122-esx6.0.zip";
    /**
     * One line of vib list output. Tests replace its 12000.122 with 11000.100 to show an installed
     * driver older than the VIB file.
     */
    private static final String LISTED = MODULE + "-esx6.0    2.0-12000.122    Vendor    PartnerSupported    2016-01-01\n";
    private static final String ACCEPTANCE_GET = "esxcli software acceptance get";
    private static final String ACCEPTANCE_SET = "esxcli software acceptance set --level=PartnerSupported";
    /**
     * The answer to this command decides whether module parameters from an earlier install exist.
     * Exit code 1 means none; a line carrying IoctlIniGuidStr means some are left.
     */
    private static final String PARAMS_GET = "cat /etc/vmware/esx.conf | grep scini";

    /**
     * The real SshServiceImpl sits underneath, so every command travels over SSH to the device.
     */
    private final EsxSshService esx = new EsxSshServiceImpl(new SshServiceImpl());
    private SshDeviceStandIn dev;
    private File local;

    @Before
    public void startDevice() throws IOException {
        local = Files.createTempDirectory("vibs").toFile();
        // The device gets its own temporary root. Files uploaded to /tmp on the device land under
        // its tmp folder, as uploaded() resolves them.
        dev = new SshDeviceStandIn(USER, PASS, Files.createTempDirectory("esx").toFile());
        // This must be set before any service call, since the service connects to the port given
        // in this property.
        System.setProperty("ssh.port", String.valueOf(dev.getPort()));
    }

    @After
    public void stopDevice() throws IOException {
        System.clearProperty("ssh.port");
        dev.close();
        for (File folder : Arrays.asList(local, dev.getUploadFolder())) {
            // Paths are sorted in reverse so children are deleted before their parents, because
            // File.delete fails on a folder that is not empty.
            Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static File write(File folder, String name) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), ("contents of " + name).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private File uploaded(String name) {
        return new File(dev.getUploadFolder(), "tmp/" + name);
    }

    /** Registers a cluster at the MDM stand-in; its SDC at 127.0.0.1 is connected by sdcConnects. */
    private MdmFixture mdm() throws PluginServiceException {
        // The caller owns the returned fixture and must call cleanUp on it; both tests that use it
        // do so in finally.
        MdmFixture mdm = new MdmFixture("127.0.0.24");
        mdm.register();
        return mdm;
    }

    /** The SDC on the host connects to the MDM with the GUID its module was given, as the module loads. */
    private Thread sdcConnects(MdmFixture mdm) {
        Thread sdc = new Thread(() -> {
            for (int i = 0; i < 500; i++) {
                for (String cmd : dev.getCommands()) {
                    // 36 characters of hex digits and dashes, the length of a UUID in its usual
                    // text form.
                    Matcher guid = Pattern.compile("IoctlIniGuidStr=([0-9a-f-]{36})").matcher(cmd);
                    if (guid.find()) {
                        mdm.standIn().connectSdc("127.0.0.1", guid.group(1));
                        return;
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        sdc.start();
        return sdc;
    }

    @Test
    public void installAndUpgradeUploadTheVibSetTheAcceptanceLevelAndInstallIt() throws Exception {
        // The acceptance level reads VMwareAccepted, so a set to PartnerSupported follows. The
        // params grep exits 1, meaning nothing is left over. The rebooting image lists an older
        // driver, so the upgrade has a lower version to replace.
        dev.answer("^" + ACCEPTANCE_GET + "$", 0, "VMwareAccepted\n", "")
                .answer("^" + ACCEPTANCE_SET + "$", 0, "", "")
                .answer("^cat /etc/vmware/esx.conf \\| grep scini$", 1, "", "")
                .answer("^vmware -v$", 0, "VMware ESXi 6.0.0 build-3620759\n", "")
                .answer("--rebooting-image", 0, LISTED.replace("12000.122", "11000.100"), "")
                .answer("^esxcli software vib install ", 0, "Installation Result\n   Reboot Required: true\n", "");
        File vib = write(local, VIB);

        // The last argument is false here and true in the upgrade below.
        esx.installSdcDriver(HOST, USER, PASS, vib.getPath(), false);
        assertArrayEquals(Files.readAllBytes(vib.toPath()), Files.readAllBytes(uploaded(VIB).toPath()));
        // Install checks for leftover module params before vmware -v. Upgrade instead checks the
        // rebooting image for the module, and its install command carries -f.
        assertEquals(Arrays.asList(ACCEPTANCE_GET, ACCEPTANCE_SET, PARAMS_GET, "vmware -v", "esxcli software vib install -d '/tmp/" + VIB + "'"),
                dev.getCommands());
        // sent returns only the commands received during the upgrade, not those from the install
        // above.
        assertEquals(Arrays.asList(ACCEPTANCE_GET, ACCEPTANCE_SET, "esxcli software vib list --rebooting-image | grep " + MODULE,
                "vmware -v", "esxcli software vib install -f -d '/tmp/" + VIB + "'"),
                SshServiceImplTest.sent(dev, () -> esx.upgradeSdcDriver(HOST, USER, PASS, vib.getPath(), true)));
    }

    @Test
    public void configureSetsGuidAndMdmIpsAsModuleParamsAndRenamesTheSdc() throws Exception {
        dev.answer("^esxcli software vib list \\| grep ", 0, LISTED, "")
                .answer("^cat /etc/vmware/esx.conf \\| grep scini$", 1, "", "")
                .answer("^esxcli system module parameters set -m scini -p ", 0, "", "")
                .answer("^/bin/auto-backup.sh$", 0, "", "")
                .answer("^vmware -v$", 0, "VMware ESXi 6.0.0 build-3620759\n", "")
                .answer("^esxcli system module list \\| grep scini$", 1, "", "")
                .answer("^kill -HUP ", 0, "", "");
        MdmFixture mdm = mdm();
        try {
            // The thread starts before configuration so it can see the parameter command as soon
            // as configureSdcDriver sends it.
            Thread sdc = sdcConnects(mdm);
            esx.configureSdcDriver(HOST, USER, PASS, mdm.id, Arrays.asList("127.0.0.11", "127.0.0.12"),
                    Collections.singletonList("127.0.0.13"), mdm.mdmCmd);
            sdc.join();
            List<String> cmds = dev.getCommands();
            // The GUID is generated by the service and only its form is checked. The MDM IPs are
            // the first list followed by the second, joined by commas: .11, .12, then .13.
            Matcher set = Pattern.compile("esxcli system module parameters set -m scini -p "
                    + "'IoctlIniGuidStr=([0-9a-f-]{36}) IoctlMdmIPStr=127\\.0\\.0\\.11,127\\.0\\.0\\.12,127\\.0\\.0\\.13'").matcher(cmds.get(2));
            assertTrue(cmds.get(2), set.matches());
            // The module list grep exits 1, so the module is not loaded. The sequence ends with a
            // HUP to the process whose pid is read from vmkdevmgr.pid.
            assertEquals(Arrays.asList("esxcli software vib list | grep " + MODULE, PARAMS_GET, cmds.get(2), "/bin/auto-backup.sh", "vmware -v",
                    "esxcli system module list | grep scini", "kill -HUP $(cat /var/run/vmware/vmkdevmgr.pid)"), cmds);
            // The SDC is renamed to "ESX-" followed by the host's IP.
            assertEquals("ESX-127.0.0.1", mdm.mdm.getClientByIp(mdm.id, "127.0.0.1").getName());
        } finally {
            mdm.cleanUp();
        }
    }

    @Test
    public void leftoverParamsKeepTheirGuidAndBlockAFreshInstall() throws Exception {
        String guid = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
        // The params grep returns settings that already hold a GUID, and an SDC with that GUID is
        // connected below. Configuration therefore reuses it instead of setting new params, which
        // the loop over commands confirms.
        dev.answer("^esxcli software vib list \\| grep ", 0, LISTED, "")
                .answer("--rebooting-image", 0, LISTED.replace("12000.122", "11000.100"), "")
                .answer("^cat /etc/vmware/esx.conf \\| grep scini$", 0,
                        "/vmkernel/module/scini/options = \"IoctlIniGuidStr=" + guid + " IoctlMdmIPStr=127.0.0.11\"\n", "")
                .answer("^vmware -v$", 0, "VMware ESXi 5.5.0 build-1331820\n", "")
                .answer("^esxcli system module list \\| grep scini$", 0, "scini    true    true\n", "")
                .answer("^" + ACCEPTANCE_GET + "$", 0, "PartnerSupported\n", "");
        File vib = write(local, VIB);
        MdmFixture mdm = mdm();
        try {
            mdm.standIn().connectSdc("127.0.0.1", guid);
            // A null second list of MDM IPs is accepted.
            esx.configureSdcDriver(HOST, USER, PASS, mdm.id, Collections.singletonList("127.0.0.12"), null, mdm.mdmCmd);
            assertEquals("ESX-127.0.0.1", mdm.mdm.getClientByIp(mdm.id, "127.0.0.1").getName());
        } finally {
            mdm.cleanUp();
        }
        // Leftover params block a fresh install. The upgrade is refused because the host reports
        // ESXi 5.5.0 while the VIB is for esx6.0.
        assertEquals(ErrorCode.SSH_MODULE_PARAMS_FROM_PREVIOUS_INSTALL_DEFINED, refused(() -> esx.installSdcDriver(HOST, USER, PASS, vib.getPath(), false)));
        assertEquals(ErrorCode.ESX_AND_VIB_VERSIONS_DONT_MATCH, refused(() -> esx.upgradeSdcDriver(HOST, USER, PASS, vib.getPath(), false)));
        for (String cmd : dev.getCommands()) {
            // None of the calls above sent a command that sets params, installs a VIB or loads the
            // module.
            assertFalse(cmd, cmd.contains(" set ") || cmd.contains(" install ") || cmd.contains(" load "));
        }
        // A wrong password fails authentication before any command is sent.
        assertEquals(ErrorCode.SSH_AUTHENTICATION_FAILURE, refused(() -> esx.getSdcAdapterName(HOST, USER, "wrong")));
    }

    @Test
    public void uninstallRemovesParamsThenTheVib() throws Exception {
        // The rebooting image lists the module, so uninstall goes on to clear the params and then
        // remove the VIB.
        dev.answer("--rebooting-image", 0, LISTED, "")
                .answer("^esxcli system module parameters set -m scini -p \"\"$", 0, "", "")
                .answer("^esxcli software vib remove -n ", 0, "Removal Result\n", "");
        String clearParams = "esxcli system module parameters set -m scini -p \"\"";

        // No "Connect thread" started by either call may still be alive 2 s after the calls
        // return.
        assertEquals(Collections.emptyList(), SshServiceImplTest.threadsLeft("Connect thread", () -> {
            esx.uninstallSdcDriver(HOST, USER, PASS);
            esx.removeSdcModuleParams(HOST, USER, PASS);
        }));
        // removeSdcModuleParams sends the same clearing command again; it does not depend on the
        // VIB being gone.
        assertEquals(Arrays.asList("esxcli software vib list --rebooting-image | grep " + MODULE, clearParams,
                "esxcli software vib remove -n " + MODULE, clearParams), dev.getCommands());
    }

    @Test
    public void sdcAdapterName() throws Exception {
        dev.answer("^esxcli storage core adapter list \\| grep scini \\| awk ", 0, "vmhba33\n", "");
        // The adapter name comes back without the trailing newline of the command's output.
        assertEquals("vmhba33", esx.getSdcAdapterName(HOST, USER, PASS));
    }

    @Test
    public void vibsInThePluginFoldersAreListedAndTheHighestIsInstalledWhenNoneIsChosen() throws Exception {
        String varPath = "/var/lib/vmware/vsphere-client/vc-packages/vsphere-client-serenity/";
        // The var path is used when it exists, otherwise the etc path.
        File serenity = new File(new File(varPath).exists() ? varPath : "/etc/vmware/vsphere-client/vc-packages/vsphere-client-serenity/");
        List<File> made = new ArrayList<>(); // folders this test creates, deepest first
        // Walks up from the target folder collecting every ancestor that does not yet exist,
        // deepest first. The finally block can then remove only what this test created.
        for (File f = serenity; !f.exists(); f = f.getParentFile()) {
            made.add(f);
        }
        // the plug-in bundle's folder, named as the code looks for it
        String bundle = "com.emc.s3g." + SshServiceImpl.MDM_PACKAGE.split("-")[1].toLowerCase() + ".vSpherePlugin";
        // The nanoTime suffix keeps folder names apart between runs. The other folder does not
        // start with the bundle name.
        File plugin = new File(serenity, bundle + "-test-" + System.nanoTime());
        File other = new File(serenity, "other-test-" + System.nanoTime());
        // The two test folders go to the front of the list so they are deleted before their
        // parents.
        made.add(0, plugin);
        made.add(0, other);
        try {
            assertTrue(plugin.mkdirs() && other.mkdirs());
            File low = write(plugin, "sdc-2.0.11000.100-esx6.0.zip");
            File high = write(plugin, VIB);
            File readme = write(plugin, "readme.txt");
            File elsewhere = write(other, "sdc-3.0.0.1-esx6.0.zip");
            List<String> vibs = esx.getVibsOnVirgo();
            // Paths are compared in canonical form, because the returned list is matched against
            // canonical paths. Only .zip files inside the bundle folder are listed: the readme and
            // the VIB in the other folder are left out.
            assertTrue(vibs.containsAll(Arrays.asList(low.getCanonicalPath(), high.getCanonicalPath())));
            assertFalse(vibs.contains(readme.getCanonicalPath()) || vibs.contains(elsewhere.getCanonicalPath()));

            dev.answer("^" + ACCEPTANCE_GET + "$", 0, "CommunitySupported\n", "")
                    .answer("^cat /etc/vmware/esx.conf \\| grep scini$", 1, "", "")
                    .answer("^vmware -v$", 0, "VMware ESXi 6.0.0 build-3620759\n", "")
                    .answer("^esxcli software vib install ", 0, "", "");
            // With no VIB path given, the service picks the highest version found, 12000.122 over
            // 11000.100, and uploads only that file.
            esx.installSdcDriver(HOST, USER, PASS, null, false);
            assertTrue(uploaded(VIB).isFile());
            assertFalse(uploaded(low.getName()).exists());
        } finally {
            for (File f : Arrays.asList(plugin, other)) {
                // listFiles returns null when the folder does not exist, for instance when mkdirs
                // failed above.
                for (File file : f.listFiles() == null ? new File[0] : f.listFiles()) {
                    file.delete();
                }
            }
            for (File f : made) {
                f.delete(); // only when empty: what others put there stays
            }
        }
    }
}
