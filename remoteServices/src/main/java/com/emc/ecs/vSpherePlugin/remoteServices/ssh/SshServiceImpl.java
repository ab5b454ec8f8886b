/*
 * Drives remote ScaleIO setup on Linux hosts over SSH: it installs and removes rpm packages, sets
 * up the primary MDM and its admin password, writes gateway and call-home settings, and reads
 * disk, bus/slot and UUID details. Almost every public method follows one pattern:
 * openSshConnection (with retries), one or more executeCommand calls, closeConnection in a finally
 * block, then a check of the exit code that turns failures into PluginServiceException with a
 * specific ErrorCode. Shell commands are built with String.format from the constants below, and
 * values that go inside single quotes pass through escapeForSingleQuotes first. No connection is
 * kept between calls, so each method stands alone.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.base.VersionUtils;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CallHomeConfigurationTask;
import com.jcraft.jsch.JSchException;

import installation.CallHomeConfigurationFormatter;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import ssh.SSHClient;
import ssh.SSHCommandResponse;

public class SshServiceImpl implements SshService {

    private EcsLogger logger = ECSLogFactory.getLogger(this.getClass());

    /**
     * Lists rpm files in /root/install whose names contain the given package prefix;
     * installPackageByName uses the trimmed output as the file name for INSTALL_RPM_CMD.
     */
    private static final String GET_RPM_CMD = "ls /root/install | grep %s";
    /**
     * grep exits 1 with no output when no installed package matches; uninstallPackageByName treats
     * that as an error, while getRpmName treats it as "not installed".
     */
    private static final String GET_INSTALLED_RPM_CMD = "rpm -qa | grep %s";
    private static final String INSTALL_RPM_CMD = "rpm -ivh /root/install/%s";
    private static final String SET_KEYTOOL_PATH = "SIO_GW_KEYTOOL=/usr/java/default/bin/ ";
    private static final String UNINSTALL_RPM_CMD = "rpm -e %s";

    private static final String PACKAGE_PREFIX = "EMC-ScaleIO-";
    /**
     * awk splits on "-" and keeps the first three fields, so an installed name such as
     * "EMC-ScaleIO-sdc-<version>..." becomes "EMC-ScaleIO-sdc", which is the same form as the
     * package constants below.
     */
    private static final String GET_INSTALLED_PACKAGES_CMD = "rpm -qa |grep " + PACKAGE_PREFIX + " | awk -F- '{print $1 \"-\" $2 \"-\" $3}'";


    /**
     * These names are used as grep patterns, so they match any file or installed package whose
     * name contains them.
     */
    public static final String MDM_PACKAGE = PACKAGE_PREFIX + "mdm";
    public static final String TB_PACKAGE = PACKAGE_PREFIX + "tb";
    public static final String SDS_PACKAGE = PACKAGE_PREFIX + "sds";
    public static final String SDC_PACKAGE = PACKAGE_PREFIX + "sdc";
    public static final String ISCSI_TARGET_PACKAGE = PACKAGE_PREFIX + "scsi";
    public static final String INSTALLATION_MANAGER = PACKAGE_PREFIX + "gateway";
    public static final String LIA_PACKAGE = PACKAGE_PREFIX + "lia";
    public static final String CALL_HOME = PACKAGE_PREFIX + "callhome";

    /**
     * Passed to installPackageByName as the grep pattern, so any file in /root/install whose name
     * contains "jre" is selected.
     */
    private static final String JRE = "jre";

    /**
     * The first %s receives the comma-joined data IPs and the second the comma-joined management
     * IPs, both built in addPrimaryMdm.
     */
    private static final String ADD_PRIMARY_MDM_CMD =
            "scli --add_primary_mdm --accept_license --primary_mdm_ip %s" +
            " --mdm_management_ip %s";

    /**
     * The config text goes inside single quotes, so it must be escaped by formatCallHomeConfig
     * first; ">" replaces the whole file each time.
     */
    private static final String CONFIGURE_CALL_HOME = "echo '%s' > /opt/emc/scaleio/callhome/cfg/conf.txt";
    /**
     * The full text is compared exactly in changeRootPassword, while openSshConnection only checks
     * that the JSch message starts with the prefix.
     */
    private static final String FAILED_TO_AUTENTICATE = "Auth cancel";
    private static final String FAILED_TO_AUTENTICATE_PREFIX = "Auth";
    /**
     * Matched as a substring of stderr, so a reinstall of a package that is already present counts
     * as success.
     */
    private static final String PACKAGE_ALREADY_INSTALLED = "is already installed";
    /**
     * Compared with equals, so stderr must match this text exactly, including the double space,
     * for a rerun on a configured MDM to be accepted.
     */
    private static final String PRIMARY_MDM_ALREADY_CONFIGURED = "Error: MDM failed command.  Status: Primary MDM already configured";
    /**
     * With 5, openSshConnection makes up to six attempts with 5-second pauses between them before
     * it reports a timeout.
     */
    private static final int RETRIES_NUM = 5;
    private static final String RESTART_CALL_HOME = "pkill callhome";
    /**
     * The old password is the default admin one that addPrimaryMdm logs in with just before; the
     * new one is placed in single quotes, so it must be escaped.
     */
    private static final String SET_PASSWORD_SIO_CMD = "scli --set_password --old_password admin --new_password '%s'";
    /**
     * printf writes the value and a newline and replaces the file contents; setInstallIdOnLia
     * supplies the value as hex.
     */
    private static final String SET_INSTALL_ID_CMD = "printf \"%s\\n\" > /opt/emc/scaleio/lia/cfg/installation_id.txt";
    private static final String INQ_UUID_CMD =
            "sg_inq %s -p 131 " + //first, inquiry the device and get page 83
                    "|tail -n 1 "  + //then get the last line of the result
                    "|awk -Fx '{print $2}' " + //cut the first 2 columns, the field separator is x
                    " |awk -F] '{print $1}'"; //cut the last column, the field separator is ]

    /**
     * Two commands joined by ";" print field 5 and then field 10 of the colon-separated sysfs
     * path, one per line. The bus/slot parsers read the first line as the bus and the rest as the
     * slot. Both %s take the same device path, and the exit code is that of the second pipeline.
     */
    private static final String UDEV_ADM_CMD =
            "udevadm info -q path -n %s | awk -F: '{print $5}'; udevadm info -q path -n %s | awk -F: '{print $10}'";

    private static final String GET_INSTALLED_RPMS = "rpm -qa | grep %s";
    /**
     * Used by uninstallRpm with the untrimmed name returned by getRpmName.
     */
    private static final String UNINSTALL_RPM = "rpm -e %s";
    /**
     * sed keeps the matched key through "&" and inserts the IPs and a comma right after it, so
     * existing entries follow the new ones; for example "im.ip.ignore.list=x" with IPs a and b
     * becomes "im.ip.ignore.list=a,b,x".
     */
    private static final String ADD_TO_IGNORE_IP_LIST_CMD = "sed -i 's/im.ip.ignore.list=*/&%s,/g' /opt/emc/scaleio/gateway/webapps/ROOT/WEB-INF/classes/gatewayUser.properties";
    private static final String RESTART_IM_SERVICE = "service scaleio-gateway restart";
    /**
     * Adds the public key file from /root/install to the rpm keyring on the host.
     */
    private static final String IMPORT_KEY = "rpm --import /root/install/RPM-GPG-KEY-ScaleIO";

    /**
     * Opens the connection with a 60-second timeout and retries by recursion. It retries only when
     * a JSchException caused the failure and its message does not start with "Auth". An
     * authentication failure is reported at once, and any other IOException is reported as a plain
     * connection failure with no retry.
     */
    @Override
    public SSHClient openSshConnection(String ip, String username, String password, int numOfRetries)
            throws PluginServiceException {
        SSHClient sshClient = new SSHClient(ip, username, password);

        try {
            logger.debug(String.format("Trying to open SSH connection to %s with username %s", ip, username));
            sshClient.openConnection(60000);
            logger.debug(String.format("Successfully opened SSH connection to %s with username %s", ip, username));
            return sshClient;
        } catch (IOException e) {
            logger.error(String.format("Could not open SSH connection to %s with username %s", ip, username), e);
            if (e.getCause() instanceof JSchException) {
                // A message starting with "Auth" means the credentials were rejected, and retrying
                // would not help, so this branch fails immediately.
                if (!e.getCause().getMessage().startsWith(FAILED_TO_AUTENTICATE_PREFIX)) {
                    if (numOfRetries > 0) {
                        try {
                            // An interrupted sleep is swallowed and the retry still goes ahead.
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                            //nothing to do in that case
                        }
                        // The pre-decrement passes one fewer retry, so a call with 0 retries makes
                        // a single attempt and then throws the timeout error.
                        return openSshConnection(ip, username, password, --numOfRetries);
                    }
                    throw new PluginServiceException(ErrorCode.SSH_CONNECTION_TIMED_OUT);
                } else {
                    throw new PluginServiceException(ErrorCode.SSH_AUTHENTICATION_FAILURE);
                }

            }
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CONNECTION_FAILED);
        }
    }

    /**
     * Runs a batch of SshCommand objects over one connection that this method opens and closes.
     * Results and exceptions are stored in the same SshCommand objects, which is why the method
     * returns the list it was given; getDevBusSlots reads them from there.
     */
    public ArrayList<SshCommand> runMultipleCommands(ArrayList<SshCommand> commands,
                                         boolean parallel,
                                         Integer bufferBetweenCommandsInMs,
                                         String ip,
                                         String user,
                                         String password) throws PluginServiceException {
        MultipleSshCommand multipleSshCommand = null;

        // In parallel mode the buffer value is not used; only sequential mode receives it.
        if (parallel) {
            multipleSshCommand = new MultipleSshCommand(commands);
        } else {
            multipleSshCommand = new MultipleSshCommand(commands, bufferBetweenCommandsInMs);
        }

        SSHClient sshClient = openSshConnection(ip, user, password, RETRIES_NUM);

        multipleSshCommand.runAndGetResults(sshClient);
        sshClient.closeConnection();
        return commands;
    }

    /**
     * Installs the JRE rpm with no install parameter, no MDM version check and no keytool prefix.
     */
    @Override
    public void installJava(String ip, String username, String password)
            throws PluginServiceException {
        this.installPackageByName(ip, username, password, JRE, null, null, false);
    }

    /**
     * The keytool environment prefix is added only for the INSTALLATION_MANAGER role. A non-null
     * mdmVersion requires the rpm file name to match that version before anything is installed.
     */
    @Override
    public void installPackage(
            String ip,
            String username,
            String password,
            ScaleIORole sioRole,
            String installParam,
            String mdmVersion) throws PluginServiceException {
            String packName = getPackageName(sioRole);
            this.installPackageByName(ip, username, password, packName, installParam, mdmVersion, sioRole.equals(ScaleIORole.INSTALLATION_MANAGER));
    }

    /**
     * Both MDM roles map to the same package. Any role not listed here gives an empty string,
     * which then becomes the grep pattern.
     */
    private String getPackageName(ScaleIORole sioRole) {
        String packName = "";
        if ((sioRole == ScaleIORole.PRIMARY_MDM) || (sioRole == ScaleIORole.SECONDARY_MDM)) {
            packName = MDM_PACKAGE;
        }

        //One of the following: TB | SDS | SDC | ISCSI | LIA | CALLHOME | IM
        else if (sioRole == ScaleIORole.TB) {
            packName = TB_PACKAGE;
        } else if (sioRole == ScaleIORole.SDS) {
            packName = SDS_PACKAGE;
        } else if (sioRole == ScaleIORole.SDC) {
            packName = SDC_PACKAGE;
        } else if (sioRole == ScaleIORole.ISCSI_TARGET) {
            packName = ISCSI_TARGET_PACKAGE;
        } else if (sioRole == ScaleIORole.LIA) {
            packName = LIA_PACKAGE;
        } else if (sioRole == ScaleIORole.CALL_HOME) {
            packName = CALL_HOME;
        } else if (sioRole == ScaleIORole.INSTALLATION_MANAGER) {
            packName = INSTALLATION_MANAGER;
        }
        return packName;
    }

    /**
     * Uses one connection to find the rpm file by name pattern, check the version if asked, and
     * run rpm -ivh. The connection is closed before the final exit-code check, so that check only
     * reads the stored response.
     */
    private void installPackageByName(String ip, String username, String password, String packName, String installParam, String fullMdmVersion, boolean setKeyTool)
            throws PluginServiceException {
        SSHClient sshClient = openSshConnection(ip, username, password, RETRIES_NUM);

        SSHCommandResponse response = null;
        try {
            //Get rpm file name
            response = sshClient.executeCommand(String.format(GET_RPM_CMD, packName));
            // The pipeline's exit code is grep's, which is 1 when no file in /root/install matches
            // the pattern.
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(ErrorCode.SSH_CANNOT_INSTALL_PACKAGE, response.getError());
            }
            // Trimmed to drop the trailing newline before the name is put into the install
            // command.
            String packageName = response.getResponse().trim();

            if (fullMdmVersion != null) {
                // A mismatch stops the install before rpm runs; VersionUtils.isSameVersion decides
                // how the version is matched against the file name.
                if (!VersionUtils.isSameVersion(fullMdmVersion, packageName)) {
                    throw new PluginServiceException(ErrorCode.INCOMPATIBLE_MDM_AND_RPM_VERSIONS);
                }
            }

            String installCmd = ((setKeyTool) ? SET_KEYTOOL_PATH : "") + String.format(INSTALL_RPM_CMD, packageName);
            if (installParam != null) {
                installCmd = installParam + " " + installCmd;
            }
            response = sshClient.executeCommand(installCmd);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CANNOT_INSTALL_PACKAGE);
        } finally {
            sshClient.closeConnection();
        }
        // A non-zero exit code is accepted only when stderr reports the package as already
        // installed, so repeating an install does not fail.
        if (response.getExitCode() != 0 && !response.getError().contains(PACKAGE_ALREADY_INSTALLED)) {
            throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_INSTALL_PACKAGE);
        }
    }

    /**
     * Unlike uninstallRpm, a package that is not installed is an error here, because grep's exit
     * code 1 is rejected before rpm -e runs.
     */
    private void uninstallPackageByName(String ip, String username, String password, String packName)
            throws PluginServiceException {
        SSHClient sshClient = openSshConnection(ip, username, password, RETRIES_NUM);
        SSHCommandResponse response = null;
        try {
            //Get rpm file name
            response = sshClient.executeCommand(String.format(GET_INSTALLED_RPM_CMD, packName));
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(ErrorCode.SSH_CANNOT_UNINSTALL_PACKAGE, response.getError());
            }
            String packageName = response.getResponse().trim();
            String uninstallCmd = String.format(UNINSTALL_RPM_CMD, packageName);

            response = sshClient.executeCommand(uninstallCmd);
        } catch (IOException e) {
            logger.error("Couldn't uninstall package " + packName, e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CANNOT_UNINSTALL_PACKAGE);
        } finally {
            sshClient.closeConnection();
        }
        if (response.getExitCode() != 0) {
            logger.error("tried to uninstall package " + packName + ", got exit code " + response.getExitCode());
            throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_UNINSTALL_PACKAGE);
        }
    }

    @Override
    public void addPrimaryMdm(
            String newMdmPassword,
            List<String> mgmtIps,
            String osUsername,
            String osPassword,
            List<String> dataIps)
            throws PluginServiceException {
        // Connects to the first management IP, so mgmtIps must not be empty.
        SSHClient sshClient = openSshConnection(mgmtIps.get(0), osUsername, osPassword, RETRIES_NUM);

        // Joins the IPs with commas and then removes the last comma, so ["a","b"] gives "a,b,",
        // which becomes "a,b". Both lists need at least one entry, because substring with length-1
        // on an empty string throws.
        String allDataIps = "";
        for(String dataIp: dataIps)
        {
            allDataIps += dataIp;
            allDataIps += ",";
        }
        allDataIps = allDataIps.substring(0,allDataIps.length()-1);

        String allMgmtIps = "";
        for(String mgmtIp: mgmtIps)
        {
            allMgmtIps += mgmtIp;
            allMgmtIps += ",";
        }
        allMgmtIps = allMgmtIps.substring(0,allMgmtIps.length()-1);

        try {
            //Add primary MDM
            SSHCommandResponse response = null;
            try {
                response = sshClient.executeCommand(String.format(ADD_PRIMARY_MDM_CMD, allDataIps, allMgmtIps));
            } catch (IOException e) {
                e.printStackTrace();
                throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_ADD_PRIMARY_MDM_FAILED);
            }
            // Any other non-zero result fails. An MDM that is already primary passes on to login
            // and the password change.
            if (response.getExitCode() != 0 && !response.getError().equals(PRIMARY_MDM_ALREADY_CONFIGURED)) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_ADD_PRIMARY_MDM_FAILED);
            }

            try {
                // Waits five seconds after adding the MDM before the login that follows; an
                // interrupted sleep is ignored.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                //nothing to do in that case
            }

            //Log in
            try {
                // Logs in with the default admin credentials. The login must come before
                // set_password, which expects "admin" as the old password.
                response = sshClient.executeCommand(String.format("scli --login --username admin --password admin"));
            } catch (IOException e) {
                e.printStackTrace();
                throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_INITIAL_SIO_LOGIN_FAILED);
            }
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_INITIAL_SIO_LOGIN_FAILED);
            }

            //Set new admin password
            try {
                // Escaped because SET_PASSWORD_SIO_CMD puts the new password inside single quotes.
                response = sshClient.executeCommand(String.format(SET_PASSWORD_SIO_CMD, escapeForSingleQuotes(newMdmPassword)));
            } catch (IOException e) {
                e.printStackTrace();
                throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_INITIAL_SIO_ADMIN_CREDS_CHANGE_FAILED);
            }
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_INITIAL_SIO_ADMIN_CREDS_CHANGE_FAILED);
            }
        } finally {
            // The outer finally closes the connection on every path, including the
            // PluginServiceExceptions thrown by the inner catch blocks.
            sshClient.closeConnection();
        }
    }

    /**
     * Change Linux password
     *
     * @param ip
     * @param username
     * @param oldPassword
     * @param newPassword
     * @throws PluginServiceException
     */

    @Override
    public void changeRootPassword(String ip, String username, String oldPassword, String newPassword)
            throws PluginServiceException {
        // Connects with the old password, so a rejected old password surfaces from
        // openSshConnection as SSH_AUTHENTICATION_FAILURE.
        SSHClient sshClient = openSshConnection(ip, username, oldPassword, RETRIES_NUM);
        String escapedPassword = escapeForSingleQuotes(newPassword);
        // passwd reads the new password twice from stdin; with the value a'b, each echo becomes
        // echo 'a'\''b', so passwd receives a'b.
        String cmdToRun = String.format("(echo '%s';echo '%s')|passwd", escapedPassword, escapedPassword);
        SSHCommandResponse response = null;
        try {
            response = sshClient.executeCommand(cmdToRun);
        } catch (IOException e) {
            // An IOException during the command is mapped to an authentication failure only when
            // its JSch cause has exactly the "Auth cancel" message.
            if ((e.getCause() instanceof JSchException) &&
                    (e.getCause().getMessage().equals(FAILED_TO_AUTENTICATE))) {
                throw new PluginServiceException(ErrorCode.SSH_AUTHENTICATION_FAILURE);
            }
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CANNOT_CHANGE_ROOT_PASSWORD);
        } finally {
            sshClient.closeConnection();
        }

        if (response.getExitCode() != 0) {
            throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_CHANGE_ROOT_PASSWORD);
        }
    }

    //Makes a value safe to place inside a single-quoted shell string
    private String escapeForSingleQuotes(String value) {
        // Each ' becomes '\'' (close the quote, add an escaped quote, reopen the quote), so it's
        // becomes it'\''s and 'it'\''s' reads as it's in the shell; null is returned as null.
        return value == null ? null : value.replace("'", "'\\''");
    }

    //Should be : 'MDM_ip_1','MDM_ip_2','MDM_ip_3'
    private String commaSeparatedList(String[] items) {
        // Each item is escaped and wrapped in single quotes, and the last comma is deleted, so
        // ["a","b"] gives 'a','b'; an empty array gives an empty string.
        if (items.length > 0) {
            StringBuilder nameBuilder = new StringBuilder();

            for (String item : items) {
                nameBuilder.append("'").append(escapeForSingleQuotes(item)).append("',");
            }
            nameBuilder.deleteCharAt(nameBuilder.length() - 1);
            return nameBuilder.toString();
        } else {
            return  "";
        }


    }

    //Builds a command appending "export name='value'" to ~/.bashrc
    private String appendExportToBashrc(String name, String value) {
        // Two layers of quoting: the value is escaped for the export line as it will sit in
        // .bashrc, and then the whole export line is escaped again so that echo writes it out
        // unchanged.
        String exportLine = "export " + name + "='" + escapeForSingleQuotes(value) + "'";
        return "echo '" + escapeForSingleQuotes(exportLine) + "'>>~/.bashrc";
    }

    /*
    * Append all IM necessary parameters to ~/.bashrc
     */
    @Override
    public void setImConfigParams(
            String ip,
            String username,
            String password,
            String liaToken,
            String imPassword,
            String[] mdmIps) throws PluginServiceException {
        // Appends four export lines in order on one connection; a failure stops at that step, and
        // the lines already written stay in .bashrc. Because ">>" appends, calling this again adds
        // the lines again.
        SSHClient sshClient = openSshConnection(ip, username, password, RETRIES_NUM);

        SSHCommandResponse response = null;
        try {
            response = sshClient.executeCommand(appendExportToBashrc("GATEWAY_ADMIN_PASSWORD", imPassword));
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_SET_IM_PARAMS);
            }

            response = sshClient.executeCommand(appendExportToBashrc("LIA_PASSWORD", liaToken));
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_SET_IM_PARAMS);
            }

            // The value is a fixed word with no quotes or spaces, so it is echoed without quoting.
            response = sshClient.executeCommand("echo export VMWARE_MODE=true>>~/.bashrc");
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_SET_IM_PARAMS);
            }

            // The shell removes the single quotes built by commaSeparatedList, so for ["a","b"]
            // the line written is export MDM_IPS=a,b.
            response = sshClient.executeCommand("echo export MDM_IPS=" + commaSeparatedList(mdmIps) + ">>~/.bashrc");
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_SET_IM_PARAMS);
            }


        } catch (IOException e) {
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CANNOT_SET_IM_PARAMS);
        } finally {
            sshClient.closeConnection();
        }
    }

    /**
     * Rescans the SCSI hosts and then reads /proc/partitions on the same connection, returning
     * whole disks only as /dev paths.
     */
    @Override
    public List<String> getAvailableOsDevices(String ip, String username, String password) throws PluginServiceException {
        List<String> retList = new ArrayList<>();

        SSHClient sshClient = openSshConnection(ip, username, password, RETRIES_NUM);
        // rescan closes the connection itself when it fails, so this call can sit outside the
        // try/finally below.
        rescan(sshClient);

        SSHCommandResponse response = null;
        try {
            response = sshClient.executeCommand("cat /proc/partitions");
        } catch (IOException e) {
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CANNOT_RETRIEVE_AVAILABLE_OS_DEVICES);
        } finally {
            sshClient.closeConnection();
        }
        if (response.getExitCode() != 0) {
            throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_RETRIEVE_AVAILABLE_OS_DEVICES);
        }

        //Collect all sd* devices
        String[] lines = response.getResponse().split("\n");
        for (String line : lines) {
            // For a line such as "8 0 104857600 sda", the text from "sd" onward is "sda", which
            // matches and gives /dev/sda; "sda1" fails the [a-z]+ pattern, so partitions are
            // skipped.
            if (line.contains("sd")) {
                String partitionName = line.substring(line.indexOf("sd"));
                if (partitionName.matches("sd[a-z]+")) {
                    retList.add("/dev/" + partitionName);
                }
            }
        }

        return retList;
    }

    //prob throws, catch in caller
    private void rescan(SSHClient sshClient) throws PluginServiceException {
        // Lists every SCSI host and writes "- - -" (all channels, targets and LUNs) to its scan
        // file. It closes the connection before each throw because its caller does not, and leaves
        // it open on success so the caller can keep using it.
        SSHCommandResponse response = null;
        try {
            response = sshClient.executeCommand("ls /sys/class/scsi_host");
        } catch (IOException e) {
            e.printStackTrace();
            sshClient.closeConnection();
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CANNOT_GET_ALL_SCSI_HOSTS);
        }
        if (response.getExitCode() != 0) {
            sshClient.closeConnection();
            throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_GET_ALL_SCSI_HOSTS);
        }

        // Each output line is one host directory name, such as host0, which is put into that
        // host's scan file path.
        String[] hosts = response.getResponse().split("\n");
        for (String host : hosts) {
            try {
                response = sshClient.executeCommand("echo \"- - -\" > /sys/class/scsi_host/" + host + "/scan");
            } catch (IOException e) {
                e.printStackTrace();
                sshClient.closeConnection();
                throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_RESCAN_FAILED);
            }
            if (response.getExitCode() != 0) {
                sshClient.closeConnection();
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_RESCAN_FAILED);
            }
        }
    }

    @Override
    public void checkCredentials(String ip, String username, String password, int numOfRetries) throws PluginServiceException {
        // Opening the connection is the whole check: any failure is thrown as the
        // PluginServiceException from openSshConnection, and success just closes the connection.
        SSHClient sshClient = null;
        try {
            sshClient = openSshConnection(ip, username, password, numOfRetries);
            sshClient.closeConnection();
        } catch (PluginServiceException e) {
            //This is how to prevent the "double wrapping" of PluginServiceException
            throw e;
        } finally {
            if (sshClient != null) {
                sshClient.closeConnection();
            }
        }
    }

    @Override
    public void checkCredentials(String ip, String username, String password) throws PluginServiceException {
        // Uses the default retry count.
        checkCredentials(ip, username, password, RETRIES_NUM);
    }

    @Override
    public void configureCallHome(CallHomeConfigurationTask callHomeConfigTask, List<String> mdmIps, String user, String password)
            throws PluginServiceException {
        // Configures each MDM in turn on its own connection. The first failure throws and leaves
        // the remaining MDMs unconfigured.
        SSHClient sshClient = null;

        String args;
        for (String ip : mdmIps) {
            sshClient = openSshConnection(ip, user, password, RETRIES_NUM);

            SSHCommandResponse response = null;

            try {
                // Null customer name, SMTP username and SMTP password are replaced with empty
                // strings before formatting.
                args = CallHomeConfigurationFormatter.formatLinux(callHomeConfigTask.getEmailFrom(),
                        callHomeConfigTask.getMdmUsername(),
                        callHomeConfigTask.getMdmDecryptedPassword(),
                        callHomeConfigTask.getCustomerName() != null ? callHomeConfigTask.getCustomerName() : "",
                        callHomeConfigTask.getSmtpHostname(),
                        callHomeConfigTask.getSmtpPort(),
                        callHomeConfigTask.isUseTls(),
                        callHomeConfigTask.getSmtpUsername() != null ? callHomeConfigTask.getSmtpUsername() : "",
                        callHomeConfigTask.getSmtpDecryptedPassword() != null ? callHomeConfigTask.getSmtpDecryptedPassword() : "",
                        callHomeConfigTask.getEmailTo(),
                        callHomeConfigTask.getSeverity());

                // Escapes single quotes so the text can sit inside the quoted echo of
                // CONFIGURE_CALL_HOME.
                args = formatCallHomeConfig(args);
                response = sshClient.executeCommand(String.format(CONFIGURE_CALL_HOME, args));
                // The kill runs only if the file was written, so the exit-code check after finally
                // sees the write's failure or the pkill result.
                if (response.getExitCode() == 0) {
                    //restart the callhome service by killing it
                    response = sshClient.executeCommand(RESTART_CALL_HOME);
                }

            } catch (IOException e) {
                e.printStackTrace();
                throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CANNOT_CONFIGURE_CALL_HOME);

            } finally {
                sshClient.closeConnection();
            }
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_CONFIGURE_CALL_HOME);
            }
        }
    }

    private String formatCallHomeConfig(String origConfig) {
        // Same substitution as escapeForSingleQuotes, but a null argument is not handled.
        return origConfig.replace("'", "'\\''");
    }

    @Override
    public void setInstallIdOnLia(String ip, String username, String password, Long installId) throws PluginServiceException {
        SSHClient sshClient = openSshConnection(ip, username, password, RETRIES_NUM);
        SSHCommandResponse response = null;

        try {
            // The ID is written as lowercase hex, so 255 is stored as "ff" followed by a newline;
            // installId must not be null, because unboxing a null Long throws.
            response = sshClient.executeCommand(String.format(SET_INSTALL_ID_CMD, Long.toHexString(installId)));
        } catch (IOException e) {
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CANNOT_SET_INSTALL_ID_ON_LIA);
        } finally {
            sshClient.closeConnection();
        }

        if (response.getExitCode() != 0) {
            throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_SET_INSTALL_ID_ON_LIA);
        }

    }

    //returned simple entries can be null if there was a problem running the command with the appropriate device
    @Override
    public ArrayList<AbstractMap.SimpleEntry<Integer, Integer>> getDevBusSlots(String svmIp, String username, String password, List<String> devPaths) throws PluginServiceException {
        // Builds one udevadm command per device path and runs them all in parallel over a single
        // connection.
        ArrayList<SshCommand> commands = new ArrayList<SshCommand>(devPaths.size());

        for (String devPath : devPaths) {
            SshCommand command = new SshCommand(String.format(UDEV_ADM_CMD, devPath, devPath));
            commands.add(command);
        }

        ArrayList<AbstractMap.SimpleEntry<Integer, Integer>> results = new ArrayList<>(devPaths.size());
        commands = runMultipleCommands(commands, true, 0, svmIp, username, password);

        // runMultipleCommands returns the same list in the same order, so results stay
        // index-aligned with devPaths, with null where a device failed.
        for (SshCommand command : commands) {
            //in case of exception in running, add null to array
            if (command.getException() != null) {
                results.add(null);
                logger.error("command " + command.getCommand() + " finished with exception", command.getException());
            }

            //in case of exit code other than 0, add null to array
            else if (command.getResponse().getExitCode() != 0) {
                logger.error("command " + command.getCommand() + " finished with exit code " + command.getResponse().getExitCode());
                results.add(null);
            } else {

                //try to parse results: bus is the first line, slot is the rest
                String res = command.getResponse().getResponse();
                try {
                    // For output "13\n5", bus is "13" and slot is "5", which gives (2, 5). Output
                    // with no newline makes indexOf return -1, substring throws, and the catch
                    // below adds null.
                    String bus = res.substring(0, res.indexOf("\n")); //first line
                    String slot = res.substring(res.indexOf("\n") + 1); //rest of the response
                    int busNum, slotNum;
                    // Bus text maps as follows: 1b or 14 to 3, 13 or 0c to 2, 0b or 04 to 1, and
                    // 03 to 0; any other value is rejected.
                    if ("1b".equals(bus) || "14".equals(bus)) {
                        busNum = 3;
                    } else if ("13".equals(bus) || "0c".equals(bus)) {
                        busNum = 2;
                    } else if ("0b".equals(bus) || "04".equals(bus)) {
                        busNum = 1;
                    } else if ("03".equals(bus)) {
                        busNum = 0;
                    } else {
                        //unknown bus
                        results.add(null);
                        logger.error("command " + command.getCommand() + " received an illegal bus number: " + bus);
                        // Skips the slot parse so that only one null is added for this command.
                        continue;
                    }

                    // The slot text must parse as a decimal integer, or else the
                    // NumberFormatException catch adds null.
                    slotNum = Integer.valueOf(slot);

                    results.add(new AbstractMap.SimpleEntry<Integer, Integer>(busNum, slotNum));
                } catch (StringIndexOutOfBoundsException e) {
                    logger.error("illegal bus/slot for command " + command.getCommand(), e);
                    results.add(null);
                } catch (NumberFormatException e) {
                    logger.error("illegal bus/slot for command " + command.getCommand(), e);
                    results.add(null);

                }
            }
        }

        return results;
    }

    @Override
    public AbstractMap.SimpleEntry<Integer, Integer> getDevBusSlot(String svmIp, String username, String password, String devPath) throws PluginServiceException {
        // Same udevadm query and bus/slot mapping as getDevBusSlots, but for a single device, and
        // every failure throws instead of giving null.
        SSHClient sshClient = openSshConnection(svmIp, username, password, RETRIES_NUM);
        SSHCommandResponse response = null;

        try {
            response = sshClient.executeCommand(String.format(UDEV_ADM_CMD, devPath, devPath));
        } catch (IOException e) {
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CANNOT_INQ_BUS_SLOT);
        } finally {
            sshClient.closeConnection();
        }

        if (response.getExitCode() != 0) {
            throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_INQ_BUS_SLOT);
        } else {
            String res = response.getResponse();
            logger.info("got result " + res);

            int busNum, slotNum;
            //try to parse results: bus is the first line, slot is the rest
            try  {
                String bus = res.substring(0, res.indexOf("\n")); //first line
                String slot = res.substring(res.indexOf("\n") + 1); //rest of the response

                if ("1b".equals(bus) || "14".equals(bus)) {
                    busNum = 3;
                } else if ("13".equals(bus) || "0c".equals(bus)) {
                    busNum = 2;
                } else if ("0b".equals(bus) || "04".equals(bus)) {
                    busNum = 1;
                } else if ("03".equals(bus)) {
                    busNum = 0;
                } else {
                    //unknown bus
                    throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_INQ_BUS_SLOT);
                }

                slotNum = Integer.valueOf(slot);

            } catch (StringIndexOutOfBoundsException e) {
                throw new PluginServiceException(ErrorCode.SSH_CANNOT_INQ_BUS_SLOT);
            } catch (NumberFormatException e) {
                throw new PluginServiceException(ErrorCode.SSH_CANNOT_INQ_BUS_SLOT);
            }
            return new AbstractMap.SimpleEntry<>(busNum, slotNum);
        }

    }

    @Override
    public String getDevUuid(String svmIp, String username, String password, String devPath) throws PluginServiceException {
        // Runs the sg_inq pipeline and returns its stdout as it is, without trimming.
        SSHClient sshClient = openSshConnection(svmIp, username, password, RETRIES_NUM);
        SSHCommandResponse response = null;

        try {
            response = sshClient.executeCommand(String.format(INQ_UUID_CMD, devPath));
        } catch (IOException e) {
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CANNOT_INQ_UUID);
        } finally {
            sshClient.closeConnection();
        }

        if (response.getExitCode() != 0) {
            throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_INQ_UUID);
        }
        return response.getResponse();
    }

    @Override
    public void uninstallRpm(String ip, String username, String password, ScaleIORole sioRole) throws PluginServiceException {
        logger.info(String.format("Uninstall RPM: IP - %s, sioRole - %s", ip, sioRole));
        String packName = getPackageName(sioRole);
        // Removes the role's package only if it is installed; if getRpmName finds nothing, the
        // method returns without error.
        SSHClient sshClient = openSshConnection(ip, username, password, RETRIES_NUM);
        String fullRpmName = null;
        try {
            // If getRpmName throws, fullRpmName stays null and the finally block closes the
            // connection before the exception propagates.
            fullRpmName = getRpmName(sshClient, packName);
        } finally {
            // Without a name the uninstall below does not run, so the connection is closed here.
            if (fullRpmName == null) {
                sshClient.closeConnection();
            }
        }
        // The connection is still open here and is closed by the finally block below.
        if (fullRpmName != null) {
            SSHCommandResponse response = null;
            try {
                response = sshClient.executeCommand(String.format(UNINSTALL_RPM, fullRpmName));
                if (response.getExitCode() != 0) {
                    logger.error(String.format("Failed to uninstall RPM %s from %s. Error: %s", sioRole, ip, response.getError()));
                    throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_UNINSTALL_RPM);
                }
                logger.info(String.format("Successfully uninstalled RPM %s from %s", sioRole, ip));
            } catch (IOException e) {
                logger.error(String.format("Failed to uninstall rpm %s from %s", fullRpmName, ip), e);
                throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_UNINSTALL_RPM);
            } finally {
                sshClient.closeConnection();
            }
        }
    }

    /**
     * A non-zero exit code with stderr text counts as an error, while a non-zero code with empty
     * stderr means no match and gives null. The name is returned untrimmed, so any trailing
     * newline stays in the rpm -e command.
     */
    private String getRpmName(SSHClient client, String packName) throws PluginServiceException {
        try {
            SSHCommandResponse response = client.executeCommand(String.format(GET_INSTALLED_RPM_CMD, packName));
            if ((response.getExitCode() != 0) && (response.getError() != null && !response.getError().isEmpty())) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_TO_GET_INSTALLED_RPMS);
            }
            // grep exits 1 with no error text when the package is not installed: there is no name.
            return response == null || response.getExitCode() != 0 ? null : response.getResponse();
        } catch (IOException e) {
            logger.error(String.format("Failed to get installed rpm name for %s", packName), e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_GET_INSTALLED_RPMS);
        }
    }

    @Override
    public void uninstallPackage(String ip, String username, String password, ScaleIORole sioRole) throws PluginServiceException {
        String packName = getPackageName(sioRole);
        // Goes through uninstallPackageByName, so a package that is not installed makes this
        // throw.
        uninstallPackageByName(ip, username, password, packName);
    }

    @Override
    public String runGeneralCommand(String ip, String username, String password, String cmd) throws PluginServiceException {
        // Returns the command's stderr text; the exit code is not checked.
        return runGeneral(ip, username, password, cmd).getError();
    }

    @Override
    public Set<String> getInstalledPackages(String ip, String username, String password) throws PluginServiceException {
        // The pipeline's exit code is awk's, so finding no ScaleIO package still exits 0 with
        // empty output.
        SSHClient sshClient = openSshConnection(ip, username, password, RETRIES_NUM);

        //Get installed ScaleIO packages
        Set<String> installedPackages = new HashSet<>();
        SSHCommandResponse response = null;
        try {
            response = sshClient.executeCommand(GET_INSTALLED_PACKAGES_CMD);
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(ErrorCode.SSH_CANNOT_RETRIEVE_INSTALLED_PACKAGES, response.getError());
            }
        } catch (IOException e) {
            logger.error("Couldn't retrieve installed packages in " + ip, e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CANNOT_RETRIEVE_INSTALLED_PACKAGES);
        } finally {
            sshClient.closeConnection();
        }
        if (response.getExitCode() != 0) {
            logger.error("Couldn't retrieve installed packages in " + ip);
            throw new PluginServiceException(ErrorCode.SSH_CANNOT_RETRIEVE_INSTALLED_PACKAGES);
        }

        // Splitting empty output gives one empty string, so the set then holds "" alone; duplicate
        // names collapse into one entry.
        installedPackages.addAll(Arrays.asList(response.getResponse().split("\n")));
        return installedPackages;
    }

    @Override
    public void updateImInfo(String ip, String username, String password, List<String> ipsToIgnore) throws PluginServiceException {
        // Edits the gateway properties and then restarts the gateway service on one connection;
        // the restart runs only if the sed edit succeeded.
        SSHClient sshClient = openSshConnection(ip, username, password, RETRIES_NUM);
        try {
            // StringUtils.join with ',' turns ["a","b"] into "a,b", which sed then inserts after
            // the key.
            SSHCommandResponse response = sshClient.executeCommand(String.format(ADD_TO_IGNORE_IP_LIST_CMD,  StringUtils.join(ipsToIgnore, ',')));
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(ErrorCode.SSH_CANNOT_UPDATE_IP_IGNORE_LIST_IN_IM, response.getError());
            }

            response = sshClient.executeCommand(RESTART_IM_SERVICE);
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(ErrorCode.SSH_CANNOT_RESTART_GATEWAY_SERVICE, response.getError());
            }
        } catch (IOException e) {
            logger.error("Couldn't update ip ignore list in Installation Manager " + ip, e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CANNOT_UPDATE_IP_IGNORE_LIST_IN_IM);

        } finally {
            sshClient.closeConnection();
        }
    }

    @Override
    public String runGeneralQuery(String ip, String username, String password, String cmd) throws PluginServiceException {
        // Returns the command's stdout; the exit code is not checked.
        return runGeneral(ip, username, password, cmd).getResponse();
    }

    /**
     * Runs an arbitrary command on a fresh connection and returns the raw response whatever the
     * exit code, leaving it to the callers to pick stdout or stderr.
     */
    private SSHCommandResponse runGeneral(String ip, String username, String password, String cmd) throws PluginServiceException {
        SSHClient sshClient = openSshConnection(ip, username, password, RETRIES_NUM);
        SSHCommandResponse response = null;

        try {
            response = sshClient.executeCommand(cmd);
        } catch (IOException e) {
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_COMMAND_EXECUTION_FAILED);
        } finally {
            sshClient.closeConnection();
        }
        return response;
    }

    @Override
    public void importKey(String ip, String username, String password) throws PluginServiceException {
        // Runs rpm --import on its own connection; a non-zero exit code is thrown with rpm's
        // stderr.
        SSHClient sshClient = openSshConnection(ip, username, password, RETRIES_NUM);
        SSHCommandResponse response = null;

        try {
            response = sshClient.executeCommand(IMPORT_KEY);
        } catch (IOException e) {
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_CANNOT_IMPORT_SCALEIO_PUBLIC_KEY);
        } finally {
            sshClient.closeConnection();
        }

        if (response.getExitCode() != 0) {
            throw new PluginServiceException(response.getError(), ErrorCode.SSH_CANNOT_IMPORT_SCALEIO_PUBLIC_KEY);
        }
    }

}
