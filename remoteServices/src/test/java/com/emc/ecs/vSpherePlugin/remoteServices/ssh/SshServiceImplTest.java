/*
 * Checks the storage-VM operations of SshServiceImpl over SSH against the in-process device, using
 * the same pattern as the ESX tests: register regex answers, call the service, compare the
 * recorded commands. The static helpers sent and threadsLeft are shared with
 * EsxSshServiceImplTest. bash replays generated shell commands locally, so quoting and written
 * files are checked by their effect rather than by their text. The device's port reaches the
 * service through the ssh.port system property, set before each test and cleared after it.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import static com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmFixture.refused;
import static com.emc.ecs.vSpherePlugin.remoteServices.ssh.SshServiceImpl.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CallHomeConfigurationTask;

import installation.CallHomeConfigurationFormatter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ssh.SSHClient;
import sshdevice.SshDeviceStandIn;

/**
 * Storage-VM jobs through SshServiceImpl, against the SSH device stand-in on 127.0.0.1.
 */
public class SshServiceImplTest {

    private static final String IP = "127.0.0.1";
    private static final String USER = "root";
    private static final String PASS = "Svm-pass1";
    /**
     * Appended to each package name to form the file name listed under /root/install and the name
     * rpm reports once installed.
     */
    private static final String RPM = "-2.0-12000.122.el7.x86_64";

    private final SshService ssh = new SshServiceImpl();
    private SshDeviceStandIn dev;

    /**
     * Unlike Runnable, this lets lambdas throw checked exceptions straight through to the test.
     */
    interface Call {
        void run() throws Exception;
    }

    @Before
    public void startDevice() throws IOException {
        dev = new SshDeviceStandIn(USER, PASS, Files.createTempDirectory("svm").toFile());
        System.setProperty("ssh.port", String.valueOf(dev.getPort()));
    }

    @After
    public void stopDevice() throws IOException {
        System.clearProperty("ssh.port");
        dev.close();
        // Paths are sorted in reverse so files are deleted before the folders holding them.
        Files.walk(dev.getUploadFolder().toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    /** The commands the device received during the call. */
    static List<String> sent(SshDeviceStandIn dev, Call call) throws Exception {
        // Commands recorded before the call are counted so that only the new ones are returned.
        int before = dev.getCommands().size();
        call.run();
        List<String> all = dev.getCommands();
        return all.subList(before, all.size());
    }

    /** The threads named prefix... that the call started and that are still alive two seconds after it. */
    static List<String> threadsLeft(String prefix, Call call) throws Exception {
        // Snapshots the live threads before the call. Afterwards, each new thread with the prefix
        // is joined for up to 2 s, and those still alive are reported. A thread that starts and
        // ends within the call is never seen, so only lingering threads count.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        call.run();
        List<String> left = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith(prefix)) {
                t.join(2000);
                if (t.isAlive()) {
                    left.add(t.getName());
                }
            }
        }
        return left;
    }

    /** Runs a command the service sent through a local bash, in the device's folder as home, as the SVM's shell would. */
    private String bash(String command) throws Exception {
        File out = new File(dev.getUploadFolder(), "out");
        // Output goes to the file "out" in the device folder. HOME points at the same folder, so
        // ~/.bashrc in a replayed command resolves there. A non-zero exit fails the test, with the
        // command as the message.
        ProcessBuilder pb = new ProcessBuilder("bash", "-c", command).directory(dev.getUploadFolder()).redirectOutput(out);
        pb.environment().put("HOME", dev.getUploadFolder().getAbsolutePath());
        assertEquals(command, 0, pb.start().waitFor());
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void packagesAreFoundInstalledListedAndRemoved() throws Exception {
        // The LinkedHashMap keeps the role order. PRIMARY_MDM and SECONDARY_MDM share one package.
        Map<ScaleIORole, String> packs = new LinkedHashMap<>();
        packs.put(ScaleIORole.PRIMARY_MDM, MDM_PACKAGE);
        packs.put(ScaleIORole.SECONDARY_MDM, MDM_PACKAGE);
        packs.put(ScaleIORole.TB, TB_PACKAGE);
        packs.put(ScaleIORole.SDS, SDS_PACKAGE);
        packs.put(ScaleIORole.SDC, SDC_PACKAGE);
        packs.put(ScaleIORole.ISCSI_TARGET, ISCSI_TARGET_PACKAGE);
        packs.put(ScaleIORole.LIA, LIA_PACKAGE);
        packs.put(ScaleIORole.CALL_HOME, CALL_HOME);
        packs.put(ScaleIORole.INSTALLATION_MANAGER, INSTALLATION_MANAGER);
        // Going through a HashSet registers one answer per distinct package, so MDM_PACKAGE is
        // registered only once.
        for (String pack : new HashSet<>(packs.values())) {
            dev.answer("^ls /root/install \\| grep " + pack + "$", 0, pack + RPM + ".rpm\n", "");
        }
        dev.answer("^ls /root/install \\| grep jre$", 0, "jre-8u151-linux-x64.rpm\n", "")
                .answer("rpm -ivh /root/install/", 0, "Preparing...\n", "")
                .answer("^rpm -qa \\| grep " + SDS_PACKAGE + "$", 0, SDS_PACKAGE + RPM + "\n", "")
                .answer("^rpm -e ", 0, "", "")
                .answer("^rpm --import /root/install/", 0, "", "")
                .answer("^rpm -qa \\|grep ", 0, MDM_PACKAGE + "\n" + LIA_PACKAGE + "\n" + LIA_PACKAGE + "\n", "");

        for (final Map.Entry<ScaleIORole, String> e : packs.entrySet()) {
            final boolean im = e.getKey() == ScaleIORole.INSTALLATION_MANAGER;
            // Only the primary MDM is given a version, R2_0.12000.122, which matches the
            // 2.0-12000.122 in the RPM name. failedCommandsGiveTheirErrorCodes shows a mismatching
            // version being refused.
            final String mdmVersion = e.getKey() == ScaleIORole.PRIMARY_MDM ? "R2_0.12000.122" : null;
            List<String> cmds = sent(dev, () -> ssh.installPackage(IP, USER, PASS, e.getKey(), im ? "MDM_IP=127.0.0.2" : null, mdmVersion));
            String install = "rpm -ivh /root/install/" + e.getValue() + RPM + ".rpm";
            assertEquals("ls /root/install | grep " + e.getValue(), cmds.get(0));
            // For the installation manager, the rpm command is prefixed with the MDM_IP setting
            // and a variable pointing at /usr/java/default/bin/. Every other role sends the bare
            // rpm command.
            assertTrue(cmds.get(1), im ? cmds.get(1).matches("MDM_IP=127\\.0\\.0\\.2 \\w+=/usr/java/default/bin/ " + Pattern.quote(install))
                    : cmds.get(1).equals(install));
        }
        assertEquals(Arrays.asList("ls /root/install | grep jre", "rpm -ivh /root/install/jre-8u151-linux-x64.rpm"),
                sent(dev, () -> ssh.installJava(IP, USER, PASS)));
        List<String> uninstall = Arrays.asList("rpm -qa | grep " + SDS_PACKAGE, "rpm -e " + SDS_PACKAGE + RPM);
        assertEquals(uninstall, sent(dev, () -> ssh.uninstallPackage(IP, USER, PASS, ScaleIORole.SDS)));
        // For SDS, uninstallPackage and uninstallRpm send the same query and removal.
        assertEquals(uninstall, sent(dev, () -> ssh.uninstallRpm(IP, USER, PASS, ScaleIORole.SDS)));
        assertTrue(sent(dev, () -> ssh.importKey(IP, USER, PASS)).get(0).startsWith("rpm --import /root/install/"));
        // getInstalledPackages returns a set of package names, so the duplicate LIA line
        // collapses.
        assertEquals(new HashSet<>(Arrays.asList(MDM_PACKAGE, LIA_PACKAGE)), ssh.getInstalledPackages(IP, USER, PASS));
    }

    @Test
    public void failedCommandsGiveTheirErrorCodes() throws Exception {
        // Exit code and stderr decide the outcome. A dependency failure on SDS is refused; LIA's
        // "already installed" with exit 1 passes; TB's grep exit 1 means no file was found. The
        // specific host1 answer comes before the general /scan$ one, so host1's rescan fails while
        // host0's succeeds.
        dev.answer("grep " + SDS_PACKAGE + "$", 0, SDS_PACKAGE + RPM + ".rpm\n", "")
                .answer("grep " + LIA_PACKAGE + "$", 0, LIA_PACKAGE + RPM + ".rpm\n", "")
                .answer("grep " + MDM_PACKAGE + "$", 0, MDM_PACKAGE + RPM + ".rpm\n", "")
                .answer("grep " + TB_PACKAGE + "$", 1, "", "")
                .answer("rpm -ivh .*sds", 1, "", "error: Failed dependencies:\n\tlibaio is needed\n")
                .answer("rpm -ivh .*lia", 1, "", "package " + LIA_PACKAGE + RPM + " is already installed\n")
                .answer("^ls /sys/class/scsi_host$", 0, "host0\nhost1\n", "")
                .answer("host1/scan$", 1, "", "bash: /sys/class/scsi_host/host1/scan: Permission denied\n")
                .answer("/scan$", 0, "", "");

        assertEquals(ErrorCode.SSH_CANNOT_INSTALL_PACKAGE, refused(() -> ssh.installPackage(IP, USER, PASS, ScaleIORole.SDS, null, null)));
        ssh.installPackage(IP, USER, PASS, ScaleIORole.LIA, null, null);
        assertEquals(ErrorCode.SSH_CANNOT_INSTALL_PACKAGE, refused(() -> ssh.installPackage(IP, USER, PASS, ScaleIORole.TB, null, null)));
        assertEquals(ErrorCode.INCOMPATIBLE_MDM_AND_RPM_VERSIONS,
                refused(() -> ssh.installPackage(IP, USER, PASS, ScaleIORole.PRIMARY_MDM, null, "R2_5.0.1200")));
        // Six commands in all: ls and rpm for SDS, ls and rpm for LIA, ls for TB, and ls for the
        // MDM.
        assertEquals(6, dev.getCommands().size()); // neither a missing package nor another version is installed
        // TB is not installed (its grep exits 1), so only the query is sent and no rpm -e follows.
        assertEquals(Collections.singletonList("rpm -qa | grep " + TB_PACKAGE), sent(dev, () -> ssh.uninstallRpm(IP, USER, PASS, ScaleIORole.TB)));
        // The failing rescan of host1 makes the device listing fail as a whole.
        assertEquals(ErrorCode.SSH_RESCAN_FAILED, refused(() -> ssh.getAvailableOsDevices(IP, USER, PASS)));
    }

    @Test
    public void wrongPasswordFailsWithoutRetryAndADeadPortTimesOut() throws Exception {
        // The whole refusal takes under 4 s, and no command reaches the device.
        long start = System.nanoTime();
        assertEquals(ErrorCode.SSH_AUTHENTICATION_FAILURE, refused(() -> ssh.runGeneralQuery(IP, USER, "wrong", "hostname")));
        assertTrue("no retry pause", System.nanoTime() - start < 4_000_000_000L);
        assertTrue(dev.getCommands().isEmpty());

        // Binding port 0 gets a free port. Closing it at once leaves nothing listening there for
        // checkCredentials to reach.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(IP))) {
            System.setProperty("ssh.port", String.valueOf(free.getLocalPort()));
        }
        assertEquals(ErrorCode.SSH_CONNECTION_TIMED_OUT, refused(() -> ssh.checkCredentials(IP, USER, PASS, 0)));
    }

    @Test
    public void accessPasswordChangeAndPrimaryMdm() throws Exception {
        dev.answer("^echo hello$", 0, "hello\n", "").answer("\\)\\|passwd$", 0, "", "").answer("^scli ", 0, "", "");
        ssh.checkCredentials(IP, USER, PASS);
        ssh.checkCredentials(IP, USER, PASS, 0);
        // The opened client must be closed by the caller, hence the finally.
        SSHClient client = ssh.openSshConnection(IP, USER, PASS, 0);
        try {
            assertEquals("hello", client.executeCommand("echo hello").getResponse());
        } finally {
            client.closeConnection();
        }

        List<String> passwd = sent(dev, () -> ssh.changeRootPassword(IP, USER, PASS, "n'ew"));
        // Each single quote in the password becomes '\'' inside single quotes, so n'ew is sent as
        // 'n'\''ew'. It is echoed twice, once for the new password and once for its confirmation.
        assertEquals(Collections.singletonList("(echo 'n'\\''ew';echo 'n'\\''ew')|passwd"), passwd);
        // The primary MDM IPs and the management IPs are each joined by commas. The new admin
        // password is quoted the same way as in passwd.
        assertEquals(Arrays.asList(
                "scli --add_primary_mdm --accept_license --primary_mdm_ip 127.0.0.21,127.0.0.22 --mdm_management_ip 127.0.0.1,127.0.0.11",
                "scli --login --username admin --password admin",
                "scli --set_password --old_password admin --new_password 'Adm'\\''in1'"),
                sent(dev, () -> ssh.addPrimaryMdm("Adm'in1", Arrays.asList(IP, "127.0.0.11"), USER, PASS, Arrays.asList("127.0.0.21", "127.0.0.22"))));
    }

    @Test
    public void devicesBusSlotsAndUuid() throws Exception {
        // The partition table lists sda, sda1, sdb and sr0. Only /dev/sda and /dev/sdb are
        // returned, after every SCSI host has been rescanned.
        dev.answer("^ls /sys/class/scsi_host$", 0, "host0\nhost1\n", "")
                .answer("/scan$", 0, "", "")
                .answer("^cat /proc/partitions$", 0, "major minor  #blocks  name\n\n   8        0   16777216 sda\n"
                        + "   8        1     512000 sda1\n   8       16  104857600 sdb\n  11        0    1048575 sr0\n", "")
                .answer("-n /dev/sdb ", 0, "03\n1\n", "")
                .answer("-n /dev/sdc ", 0, "1b\n2\n", "")
                .answer("-n /dev/sdd ", 0, "ff\n0\n", "")
                .answer("^sg_inq /dev/sdb -p 131 ", 0, "6000c29f3b5e2d1a\n", "");

        assertEquals(Arrays.asList("/dev/sda", "/dev/sdb"), ssh.getAvailableOsDevices(IP, USER, PASS));
        assertTrue(dev.getCommands().containsAll(Arrays.asList("echo \"- - -\" > /sys/class/scsi_host/host0/scan",
                "echo \"- - -\" > /sys/class/scsi_host/host1/scan")));
        // The result keeps the order of the requested devices. A device whose answer yields no bus
        // slot gets null in its position, while the single lookup below refuses it with
        // SSH_CANNOT_INQ_BUS_SLOT.
        assertEquals(Arrays.asList(new SimpleEntry<>(0, 1), new SimpleEntry<>(3, 2), null),
                ssh.getDevBusSlots(IP, USER, PASS, Arrays.asList("/dev/sdb", "/dev/sdc", "/dev/sdd")));
        assertEquals(new SimpleEntry<>(0, 1), ssh.getDevBusSlot(IP, USER, PASS, "/dev/sdb"));
        assertEquals(ErrorCode.SSH_CANNOT_INQ_BUS_SLOT, refused(() -> ssh.getDevBusSlot(IP, USER, PASS, "/dev/sdd")));
        // The UUID is sg_inq's output without its trailing newline.
        assertEquals("6000c29f3b5e2d1a", ssh.getDevUuid(IP, USER, PASS, "/dev/sdb"));
    }

    @Test
    public void commandListsRunOnPoolsThatEnd() throws Exception {
        dev.answer("-n /dev/sdb ", 0, "03\n1\n", "").answer("^hostname$", 0, "svm-1\n", "");
        ArrayList<SshCommand> twice = new ArrayList<>(Arrays.asList(new SshCommand("hostname"), new SshCommand("hostname")));
        // The worker threads of every run must be gone within 2 s of the run, including a run over
        // an empty device list.
        assertEquals(Collections.emptyList(), threadsLeft("pool-", () -> {
            assertEquals(Collections.emptyList(), ssh.getDevBusSlots(IP, USER, PASS, Collections.emptyList()));
            assertEquals(Collections.singletonList(new SimpleEntry<>(0, 1)), ssh.getDevBusSlots(IP, USER, PASS, Collections.singletonList("/dev/sdb")));
            new SshServiceImpl().runMultipleCommands(twice, false, 10, IP, USER, PASS);
        }));
        // Each command's response is stored on its own SshCommand object, where the caller reads
        // it.
        assertEquals("svm-1", twice.get(1).getResponse().getResponse());

        // a command that throws (here for want of a client) ends the run instead of blocking the caller
        Thread run = new Thread(() -> new MultipleSshCommand(twice, 0).runAndGetResults(null));
        // The thread is a daemon, so a run that blocks cannot keep the JVM alive; the join waits
        // at most 5 s.
        run.setDaemon(true);
        run.start();
        run.join(5000);
        assertFalse(run.isAlive());
    }

    @Test
    public void callHomeImParamsInstallIdAndIgnoreList() throws Exception {
        dev.answer("^echo ", 0, "", "").answer("^pkill callhome$", 0, "", "").answer("^printf ", 0, "", "")
                .answer("^sed -i ", 0, "", "").answer("^service \\S+ restart$", 0, "", "");
        CallHomeConfigurationTask task = new CallHomeConfigurationTask();
        task.setEmailFrom("from@example.com");
        task.setMdmUsername("admin");
        task.setMdmDecryptedPassword("Md'm1");
        task.setSmtpHostname("127.0.0.5");
        task.setSmtpPort(25);
        task.setUseTls(true);
        task.setEmailTo("to@example.com");
        task.setSeverity("error");
        List<String> callHome = sent(dev, () -> ssh.configureCallHome(task, Collections.singletonList(IP), USER, PASS));
        // The configuration is written by redirecting output to a conf.txt under /opt/emc.
        String conf = " > /opt/emc/\\w+/callhome/cfg/conf\\.txt$";
        assertTrue(callHome.get(0), Pattern.compile(conf).matcher(callHome.get(0)).find());
        assertEquals("pkill callhome", callHome.get(1));
        // The redirect target is rewritten to a local conf.txt, so the command writes into the
        // device folder. This shows that the quote in Md'm1 survives the shell.
        bash(callHome.get(0).replaceFirst(conf, " > conf.txt"));
        // Fields the task leaves unset appear as empty strings in the expected text. The file ends
        // with one newline.
        assertEquals(CallHomeConfigurationFormatter.formatLinux("from@example.com", "admin", "Md'm1", "", "127.0.0.5", 25, true, "", "",
                "to@example.com", "error") + "\n", new String(Files.readAllBytes(new File(dev.getUploadFolder(), "conf.txt").toPath()), StandardCharsets.UTF_8));

        // Each command is replayed in bash, and the variables they set are read back by sourcing
        // ~/.bashrc. The quotes in to'ken and Gw'pw survive, and VMWARE_MODE comes out as true.
        for (String cmd : sent(dev, () -> ssh.setImConfigParams(IP, USER, PASS, "to'ken", "Gw'pw", new String[] {"127.0.0.11", "127.0.0.12"}))) {
            bash(cmd);
        }
        assertEquals("Gw'pw|to'ken|true|127.0.0.11,127.0.0.12\n",
                bash(". ~/.bashrc; echo \"$GATEWAY_ADMIN_PASSWORD|$LIA_PASSWORD|$VMWARE_MODE|$MDM_IPS\""));

        String installId = sent(dev, () -> ssh.setInstallIdOnLia(IP, USER, PASS, 0x1234abcdL)).get(0);
        // The id 0x1234abcd is written in lower-case hex without a 0x prefix, followed by a
        // newline.
        assertTrue(installId, installId.matches("printf \"1234abcd\\\\n\" > /opt/emc/\\w+/lia/cfg/installation_id\\.txt"));
        List<String> ignore = sent(dev, () -> ssh.updateImInfo(IP, USER, PASS, Arrays.asList("127.0.0.31", "127.0.0.32")));
        // The IPs are joined by commas, with a trailing comma, and appended after the match of
        // im.ip.ignore.list=. A restart of the gateway service follows.
        assertTrue(ignore.get(0), ignore.get(0).startsWith("sed -i 's/im.ip.ignore.list=*/&127.0.0.31,127.0.0.32,/g' /opt/emc/"));
        assertTrue(ignore.get(1), ignore.get(1).matches("service \\S+-gateway restart"));
    }

    @Test
    public void generalCommandGivesStderrAndQueryStdout() throws Exception {
        dev.answer("^touch /x$", 1, "", "touch: cannot touch '/x': Read-only file system\n").answer("^hostname$", 0, "svm-1\n", "");
        // runGeneralCommand returns stderr without its trailing newline; runGeneralQuery returns
        // stdout the same way.
        assertEquals("touch: cannot touch '/x': Read-only file system", ssh.runGeneralCommand(IP, USER, PASS, "touch /x"));
        assertEquals("svm-1", ssh.runGeneralQuery(IP, USER, PASS, "hostname"));
    }
}
