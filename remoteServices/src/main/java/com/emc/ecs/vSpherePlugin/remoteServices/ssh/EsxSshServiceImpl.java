/*
 * Manages the SDC driver on ESX hosts over SSH: installing or upgrading a VIB, configuring the
 * scini module with a GUID and MDM IPs, clearing those parameters, and uninstalling. Each SSH
 * operation first calls openSshConnection, which returns a client for the first of the host's IPs
 * that accepts a connection. It then runs a fixed sequence of esxcli or shell commands on that
 * client and closes it in a finally block. Failed commands, judged by exit code and sometimes by
 * error text, and IOExceptions become PluginServiceExceptions with an operation-specific
 * ErrorCode. When no VIB path is given, the highest-versioned VIB found in the local plugin folder
 * is uploaded.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.remoteServices.mdm.service.MdmCmdService;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import ssh.SSHClient;
import ssh.SSHCommandResponse;

/**
 * Default implementation of EsxSshService.
 */
public class EsxSshServiceImpl implements EsxSshService {

    //Create EcsLogger
    private EcsLogger log = ECSLogFactory.getLogger(getClass());

    /**
     * Marks SDC VIB files. getVibsOnVirgo keeps only files whose name contains it, and
     * getVersionOutOfVibName strips it when reading a version from a name.
     */
    private static final String VIB_PREFIX = "sdc-";

    /**
     * Remote directory the VIB is copied into. installVib builds the install path as this prefix
     * plus the bare file name, so upload and install must use the same value.
     */
    private static final String ESX_VIB_PATH = "/tmp/";

    /**
     * Chosen when supportUnsignedVib is true; the %s receives the shell-quoted remote VIB path.
     */
    private static final String INSTALL_VIB_CMD_WITH_FORCE = "esxcli software vib install -f -d %s";

    private static final String INSTALL_VIB_CMD_NO_FORCE = "esxcli software vib install -d %s";

    /**
     * Sets every scini parameter in one call. The %s receives the shell-quoted
     * MODULE_PARAMS_VALUE, so the GUID and the IP list stay a single argument despite the space
     * between them.
     */
    private static final String SET_MODULE_PARAMS = "esxcli system module parameters set -m scini -p %s";

    /**
     * The first %s is the GUID and the second is the comma-joined IP list from createIpsString;
     * getGuidFromResponse later reads the GUID back by its IoctlIniGuidStr= marker.
     */
    private static final String MODULE_PARAMS_VALUE = "IoctlIniGuidStr=%s IoctlMdmIPStr=%s";

    private static final String SDC_MODULE_NAME = "scaleio-sdc";

    /**
     * Lists the image used after the next reboot, so a VIB that is installed but not yet booted
     * also matches; configureSdcDriver uses this to tell a pending reboot from a missing VIB.
     */
    private static final String GET_SDC_VIB_WITH_AND_WITHOUT_REBOOT_CMD = String.format("esxcli software vib list --rebooting-image | grep %s", SDC_MODULE_NAME);

    /**
     * Lists only the running image, so a match means the VIB is installed and the host has booted
     * with it.
     */
    private static final String GET_SDC_VIB_WITH_REBOOT_CMD = String.format("esxcli software vib list | grep %s", SDC_MODULE_NAME);

    public static final String SDC_NAME_PREFIX = "ESX-";

    /**
     * Sets the scini parameter string to empty, which drops the GUID and MDM IPs written by
     * setModuleParams.
     */
    public static final String REMOVE_MODULE_PARAMS = "esxcli system module parameters set -m scini -p \"\"";

    /**
     * The awk step keeps only the first column of the matching adapter line, and getSdcAdapterName
     * returns that output as is.
     */
    public static final String FIND_SDC_ADAPTER_NAME = "esxcli storage core adapter list | grep scini | awk '{print $1}'";

    public static final String UNINSTALL_VIB = String.format("esxcli software vib remove -n %s", SDC_MODULE_NAME);

    public static final String LOAD_SCINI_MODULE = "esxcli system module load -m scini";

    /**
     * Used on every host not reported as 5.5. It sends a hangup signal to the process whose id is
     * read from the vmkdevmgr pid file.
     */
    public static final String LOAD_SCINI_MODULE_ESX_6 = "kill -HUP $(cat /var/run/vmware/vmkdevmgr.pid)";

    public static final String GET_ESX_VERSION = "vmware -v";

    public static final String IS_SCINI_MODULE_LOADED = "esxcli system module list | grep scini";

    /**
     * Any non-empty output is read as parameters already defined, both when reusing a GUID and
     * when blocking a fresh install.
     */
    public static final String GET_SCINI_MODULE_PARAMS_CMD = "cat /etc/vmware/esx.conf | grep scini";

    public static final String GET_ACCEPTANCE_LEVEL = "esxcli software acceptance get";

    /**
     * If the current acceptance output contains this value or COMMUNITY_SUPPORTED, the level is
     * left unchanged.
     */
    public static final String PARTNER_SUPPORTED = "PartnerSupported";

    public static final String COMMUNITY_SUPPORTED = "CommunitySupported";

    public static final String SET_ACCEPTANCE_LEVEL_TO_PARTNER_SUPPORTED = "esxcli software acceptance set --level=PartnerSupported";

    /**
     * Runs right after the module parameters are set; a non-zero exit fails the whole parameter
     * step.
     */
    public static final String AUTO_BACKUP_CMD = "/bin/auto-backup.sh";

    private final SshService sshService;

    /**
     * The SshService is used only to open connections; every command then runs on the SSHClient it
     * returns.
     */
    public EsxSshServiceImpl(SshService sshService) {
        this.sshService = sshService;
    }

    /**
     * A fresh install runs installDriver with isUpgrade false, which refuses to install while
     * scini parameters from an earlier install are still present.
     */
    @Override
    public void installSdcDriver(List<String> esxIps, String esxUsername, String esxPassword, String selectedVibPath, boolean supportUnsignedVib) throws PluginServiceException {
        log.debug(String.format("Start installing SDC driver on ESX %s", esxIps));
        installDriver(esxIps, esxUsername, esxPassword, selectedVibPath, false, supportUnsignedVib);
        log.debug(String.format("Finished installing SDC driver on ESX %s", esxIps));

    }

    /**
     * Connects using a copy of the IP list, runs FIND_SDC_ADAPTER_NAME and returns its raw output,
     * which can be empty when no scini adapter is listed. The client is closed in finally before
     * the exit code is examined, so a failing command still releases the connection.
     */
    @Override
    public String getSdcAdapterName(List<String> esxIps, String esxUsername, String esxPassword) throws PluginServiceException {
        log.debug("getSdcAdapterName(:esxIp = [" + esxIps + "], " +
                "esxUsername = [" + esxUsername + "], esxPassword = [******]" + ")");

        SSHClient esxClient = null;
        try {
            esxClient = openSshConnection(new LinkedList<>(esxIps), esxUsername, esxPassword);
        } catch (PluginServiceException e) {
            throw e;
        }

        // openSshConnection returns null instead of throwing when the list is empty or every IP
        // failed for a reason other than credentials.
        if (esxClient == null) {
            throw new PluginServiceException(ErrorCode.SSH_CONNECTION_FAILED);
        }

        log.debug(String.format("Run the following SSH command on host %s: %s", esxClient.getHostname(), FIND_SDC_ADAPTER_NAME));
        SSHCommandResponse response = null;
        try {
            response = esxClient.executeCommand(FIND_SDC_ADAPTER_NAME);
        } catch (IOException e) {
            log.error(String.format("Error running SSH command on %s", esxClient.getHostname()), e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_GETTING_SDC_ADAPTER);
        } finally {
            log.debug(String.format("Close SSH connection to %s", esxClient.getHostname()));
            esxClient.closeConnection();
        }

        log.debug(String.format("Received the following response from %s: %s", esxClient.getHostname(), response));

        // Only the exit code decides failure; the output is returned unchanged.
        if (response.getExitCode() != 0) {
            throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_GETTING_SDC_ADAPTER);
        }

        return response.getResponse();

    }

    /**
     * Same flow as installSdcDriver with isUpgrade true. The install is skipped when the same
     * version is already listed, and existing module parameters do not block it.
     */
    @Override
    public void upgradeSdcDriver(List<String> esxIps, String esxUsername, String esxPassword, String selectedVibPath, boolean supportUnsignedVib) throws PluginServiceException {
        log.debug(String.format("Start upgrading SDC driver on ESX %s", esxIps));
        installDriver(esxIps, esxUsername, esxPassword, selectedVibPath, true, supportUnsignedVib);
        log.debug(String.format("Finished upgrading SDC driver on ESX %s", esxIps));
    }


    /**
     * Resolves the VIB, connects, uploads it to ESX_VIB_PATH, ensures an acceptance level that
     * admits it, then installs or upgrades. The install command reads the uploaded file, so the
     * upload has to come first, and the acceptance level is adjusted before the install runs. Once
     * the connection is open, it is closed on every exit path.
     */
    private void installDriver(List<String> esxIps, String esxUsername, String esxPassword, String selectedVibPath, boolean isUpgrade, boolean supportUnsignedVib) throws PluginServiceException {

        // A null path means the local plugin folder is searched; downloadVibToVirgo throws before
        // any connection is opened when no VIB is found there.
        String vibPath = selectedVibPath == null ? downloadVibToVirgo() : selectedVibPath;
        SSHClient esxClient = null;
        try {
            esxClient = openSshConnection(esxIps, esxUsername, esxPassword);
        } catch (PluginServiceException e) {
            throw e;
        }

        if (esxClient == null) {
            throw new PluginServiceException(ErrorCode.SSH_CONNECTION_FAILED);
        }

        try {
            uploadVibToEsx(esxClient, vibPath);

            changeAcceptanceLevel(esxClient);

            String vibName = vibPath.substring(vibPath.lastIndexOf(File.separatorChar) + 1, vibPath.length());
            if (isUpgrade) {
                upgradeVib(esxClient, vibName, supportUnsignedVib);
            } else {
                installNewVib(esxClient, vibName, supportUnsignedVib);
            }

        } finally {
            log.debug(String.format("Close SSH connection to %s", esxClient.getHostname()));
            esxClient.closeConnection();
        }
    }

    /**
     * Requires the VIB to be installed and active, makes sure scini has a GUID and MDM IPs, loads
     * the module, and renames the SDC on the MDM. An existing GUID is reused and its parameters
     * are left untouched, so the IP lists passed in take effect only when no GUID was found.
     */
    @Override
    public void configureSdcDriver(List<String> esxIps, String esxUsername, String esxPassword, Long systemId,
                                   List<String> primaryMdmDataIps, List<String> secondaryMdmDataIps, MdmCmdService mdmCmdService) throws PluginServiceException {
        log.info("configureSdcDriver(:esxIps = [" + esxIps + "], esxUsername = [" + esxUsername + "]," +
                " esxPassword = [****], systemId = [" + systemId + "], primaryMdmDataIps =" +
                " [" + primaryMdmDataIps + "], secondaryMdmDataIps = [" + secondaryMdmDataIps + "], " +
                "mdmCmdService = [" + mdmCmdService + "]" + ")");
        // Checked before connecting, because createIpsString needs at least one IP to build a
        // non-empty list.
        if (primaryMdmDataIps == null || primaryMdmDataIps.isEmpty()) {
            log.error(String.format("No MDM ips received for ESX %s", esxIps));
            throw new PluginServiceException(ErrorCode.NO_MDM_IPS_RECEIVED);
        }

        SSHClient esxClient = null;
        try {
            esxClient = openSshConnection(esxIps, esxUsername, esxPassword);
        } catch (PluginServiceException e) {
            throw e;
        }

        if (esxClient == null) {
            throw new PluginServiceException(ErrorCode.SSH_CONNECTION_FAILED);
        }

        try {
            // The running-image check comes first. Only when it fails does the rebooting-image
            // check decide between a pending reboot and a VIB that was never installed.
            if (!isVibInstalledAndEsxRebooted(esxClient, null)) {// checking if esx + vib are operable
                if (isVibInstalledWithOrWithoutReboot(esxClient, null)) {//checking if vib uploaded, but esx pending reboot
                    throw new PluginServiceException(ErrorCode.ESX_PENDING_REBOOT_AFTER_VIB_INSTALL);
                } else {
                    throw new PluginServiceException(ErrorCode.VIB_NOT_INSTALLED);
                }
            }

            // Reusing a found GUID keeps the SDC identity the same across repeated configure
            // calls. A new random UUID is written together with the IPs only when none is found.
            String existingGuid = getGuidModuleParams(esxClient);
            if (existingGuid == null) {
                existingGuid = UUID.randomUUID().toString();
                setModuleParams(esxClient, existingGuid, primaryMdmDataIps, secondaryMdmDataIps);
            }

            // short pause before loading the scini module
            try {
                // An interruption only ends the pause early, and loading still proceeds.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            loadSciniModule(esxClient);

            // Renaming needs a writable MDM. The name is ESX- followed by the host name the client
            // connected to, so host1 becomes ESX-host1.
            if (!mdmCmdService.isRemoteReadOnlyState(systemId)) {
                try {
                    mdmCmdService.renameSdc(systemId, existingGuid, SDC_NAME_PREFIX + esxClient.getHostname());
                } catch (PluginServiceException e) {
                    // A timeout is re-reported as an SDC-MDM communication error, with the
                    // original exception as cause; other errors propagate unchanged.
                    if (e.getErrorCode().equals(ErrorCode.REQUEST_TIMEOUT)) {
                        throw new PluginServiceException(ErrorCode.SDC_MDM_COMMUNICATION_ERROR, e);
                    } else {
                        throw e;
                    }
                }
            }
        } finally {
            log.debug(String.format("Close SSH connection to %s", esxClient.getHostname()));
            esxClient.closeConnection();
        }
    }

    /**
     * Reads the host's acceptance level and sets it to PartnerSupported unless the output already
     * names PartnerSupported or CommunitySupported. A null output matches neither, so the set
     * command runs.
     */
    private void changeAcceptanceLevel(SSHClient esxClient) throws PluginServiceException {
        boolean changeLevel = true;
        try {
            // get acceptance level
            log.debug(String.format("Get acceptance level for %s", esxClient.getHostname()));
            SSHCommandResponse response = esxClient.executeCommand(GET_ACCEPTANCE_LEVEL);
            log.debug(String.format("Received the following SSH response from %s: %s", esxClient.getHostname(), response));
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_TO_GET_ACCEPTANCE_LEVEL);
            }
            if (response.getResponse() != null && (response.getResponse().contains(COMMUNITY_SUPPORTED) || response.getResponse().contains(PARTNER_SUPPORTED))) {
                // if level is already set, don't change
                changeLevel = false;
            }
        } catch (IOException e) {
            log.error(String.format("Error running SSH cmd on %s", esxClient.getHostname()), e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_GET_ACCEPTANCE_LEVEL);
        }
        // change acceptance level
        if (changeLevel) {
            try {
                log.debug(String.format("Change acceptance level on %s to PartnerSupported", esxClient.getHostname()));
                SSHCommandResponse response = esxClient.executeCommand(SET_ACCEPTANCE_LEVEL_TO_PARTNER_SUPPORTED);
                log.debug(String.format("Received the following SSH response from %s: %s", esxClient.getHostname(), response));
                if (response.getExitCode() != 0) {
                    throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_TO_SET_ACCEPTANCE_LEVEL);
                }
            } catch (IOException e) {
                log.error(String.format("Error running SSH cmd on %s", esxClient.getHostname()), e);
                throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_SET_ACCEPTANCE_LEVEL);
            }
        }
    }

    /**
     * Classifies the host from the vmware -v output. Any text containing 5.5 yields 5.5, and every
     * other output yields 6.0. Callers compare this string with VIB names and use it to choose the
     * module load command.
     */
    private String getEsxVersion(SSHClient sshClient) throws PluginServiceException {

        try {
            log.info(String.format("Get ESX version for host %s", sshClient.getHostname()));
            SSHCommandResponse response = sshClient.executeCommand(GET_ESX_VERSION);
            log.info(String.format("Received the following response for %s command from %s: %s", GET_ESX_VERSION, sshClient.getHostname(), response));
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_TO_GET_ESX_VERSION);
            }
            // For example, output reporting 6.5.0 contains no 5.5 and is therefore classified as
            // 6.0.
            return response.getResponse().contains("5.5") ? "5.5" : "6.0";

        } catch (IOException e) {
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_GET_ESX_VERSION);
        }
    }

    /**
     * Chooses the load command by version and runs it only when isSciniModuleLoaded reports scini
     * absent, so a repeated call on a host where scini is loaded sends no load command.
     */
    private void loadSciniModule(SSHClient esxClient) throws PluginServiceException {

        String esxVersion = getEsxVersion(esxClient);
        String cmdToRun = esxVersion.equals("5.5") ? LOAD_SCINI_MODULE : LOAD_SCINI_MODULE_ESX_6;
        try {
            log.debug(String.format("Load scini module on %s. Run the following SSH cmd: %s", esxClient.getHostname(), cmdToRun));
            if (!isSciniModuleLoaded(esxClient)) {
                SSHCommandResponse response = esxClient.executeCommand(cmdToRun);
                log.debug(String.format("Received the following SSH response from %s: %s", esxClient.getHostname(), response));
                if (response.getExitCode() != 0) {
                    throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_TO_LOAD_SCINI_MODULE);
                }
            }
        } catch (IOException e) {
            log.error(String.format("Error running SSH cmd on %s", esxClient.getHostname()), e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_LOAD_SCINI_MODULE);
        }
    }

    /**
     * grep exits non-zero when nothing matches. A non-zero exit therefore counts as a failure only
     * when error text came back as well; otherwise the empty output reads as not loaded.
     */
    private boolean isSciniModuleLoaded(SSHClient esxClient) throws PluginServiceException {
        try {
            log.info(String.format("check if scini module is loaded on %s. Run the following SSH cmd: %s", esxClient.getHostname(), LOAD_SCINI_MODULE));
            SSHCommandResponse response = esxClient.executeCommand(IS_SCINI_MODULE_LOADED);
            log.info(String.format("Received the following SSH response from %s: %s", esxClient.getHostname(), response));
            if (response.getExitCode() != 0 && response.getError() != null && !response.getError().isEmpty()) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_TO_DETECT_WHETHER_SCINI_MODULE_LOADED);
            }

            // Reported as loaded only when the grep output is non-empty and does not contain the
            // word false anywhere, for example in a status column of the matching line.
            return !((response == null) || (response.getResponse() == null) || response.getResponse().isEmpty() || response.getResponse().contains("false"));

        } catch (IOException e) {
            log.error(String.format("Error running SSH cmd on %s", esxClient.getHostname()), e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_DETECT_WHETHER_SCINI_MODULE_LOADED);
        }
    }

    /**
     * Writes the GUID and IP list as one quoted parameter string, then runs the auto-backup
     * script. The backup runs only after the set command exits with zero, and a failure in either
     * step throws.
     */
    private void setModuleParams(SSHClient esxClient, String guid, List<String> primaryMdmDataIps, List<String> secondaryMdmDataIps) throws PluginServiceException {
        String ipsString = createIpsString(primaryMdmDataIps, secondaryMdmDataIps);
        try {
            // With GUID g and IPs a,b this produces -p 'IoctlIniGuidStr=g IoctlMdmIPStr=a,b',
            // where the quoting keeps the embedded space inside one argument.
            String cmdToRun = String.format(SET_MODULE_PARAMS, quoteShellArg(String.format(MODULE_PARAMS_VALUE, guid, ipsString)));
            log.debug(String.format("Set module params on %s. Run the following SSH cmd: %s", esxClient, cmdToRun));
            SSHCommandResponse response = esxClient.executeCommand(cmdToRun);
            log.debug(String.format("Received the following SSH response from %s: %s", esxClient.getHostname(), response));
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_TO_SET_MODULE_PARAMS);
            }
            runAutoBackupCmd(esxClient);
        } catch (IOException e) {
            log.error(String.format("Error running SSH cmd on %s", esxClient.getHostname()), e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_SET_MODULE_PARAMS);
        }
    }

    /**
     * Wraps the value in single quotes and replaces each embedded quote with: close the quote, a
     * double-quoted quote, reopen. For example, it's becomes 'it'"'"'s', which a POSIX shell reads
     * back as it's.
     */
    private static String quoteShellArg(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Joins the primary IPs and then the secondary IPs, each followed by a comma; the secondary
     * list may be null. Primary [a, b] and secondary [c] build a,b,c, and the last comma is then
     * cut. If both lists are empty, the result is empty and the substring call throws.
     */
    private String createIpsString(List<String> primaryMdmDataIps, List<String> secondaryMdmDataIps) {
        String ipsString = "";
        for (String primaryIp : primaryMdmDataIps) {
            ipsString += primaryIp;
            ipsString += ",";
        }
        if (secondaryMdmDataIps != null) {
            for (String secondaryIp : secondaryMdmDataIps) {
                ipsString += secondaryIp;
                ipsString += ",";
            }
        }
        // remove the last ","
        ipsString = ipsString.substring(0, ipsString.length() - 1);

        return ipsString;
    }

    /**
     * Passes the VIB name so that isVibInstalled also compares versions. The install is skipped
     * only when the module is listed with exactly this version, including in a pending-reboot
     * image.
     */
    private void upgradeVib(SSHClient sshClient, String vibName, boolean supportUnsignedVib) throws PluginServiceException {
        if (isVibInstalledWithOrWithoutReboot(sshClient, vibName)) {
            return;
        }

        installVib(sshClient, vibName, supportUnsignedVib);
    }

    /**
     * Refuses to install over leftover scini parameters. Any non-empty esx.conf match raises the
     * error, not only a match that carries a GUID.
     */
    private void installNewVib(SSHClient esxClient, String vibName, boolean supportUnsignedVib) throws PluginServiceException {
        String moduleParams = getModuleParams(esxClient);
        if (moduleParams != null && !moduleParams.isEmpty()) {
            throw new PluginServiceException(ErrorCode.SSH_MODULE_PARAMS_FROM_PREVIOUS_INSTALL_DEFINED);
        }
        installVib(esxClient, vibName, supportUnsignedVib);
    }

    /**
     * The VIB file name must contain the host version string from getEsxVersion; for example, a
     * name ending in -esx6.0.zip matches 6.0 but not 5.5. Only then is the uploaded file
     * installed, with -f when unsigned VIBs are allowed.
     */
    private void installVib(SSHClient sshClient, String vibName, boolean supportUnsignedVib) throws PluginServiceException {
        // don't install vib if ESX version does not match vib
        String esxVersion = getEsxVersion(sshClient);
        if (!vibName.contains(esxVersion)) {
            log.error(String.format("Will not install vib %s on ESX %s - versions does not match. ESX version: %s", vibName, sshClient.getHostname(), esxVersion));
            throw new PluginServiceException(ErrorCode.ESX_AND_VIB_VERSIONS_DONT_MATCH);
        }
        String fullVibPath = ESX_VIB_PATH + vibName;
        String installCmd = supportUnsignedVib ? INSTALL_VIB_CMD_WITH_FORCE : INSTALL_VIB_CMD_NO_FORCE;
        try {
            String cmdToRun = String.format(installCmd, quoteShellArg(fullVibPath));
            log.debug(String.format("Start installing VIB on ESX %s. Running command: %s", sshClient.getHostname(), cmdToRun));
            SSHCommandResponse response = sshClient.executeCommand(cmdToRun);
            log.debug(String.format("Received the following response from %s: %s", sshClient.getHostname(), response));
            if (response.getExitCode() != 0) {
                // Falls back to standard output when the error stream is null or empty, so the
                // exception still carries the command's message.
                String errorMsg = response.getError() != null && !response.getError().isEmpty() ? response.getError() : response.getResponse();
                throw new PluginServiceException(errorMsg, ErrorCode.SSH_FAILED_TO_INSTALL_VIB_ON_ESX);
            }
        } catch (IOException e) {
            log.error(String.format("Error running the SSH command on %s", sshClient.getHostname()), e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_INSTALL_VIB_ON_ESX);
        }
    }

    /**
     * Returns null both when there is no scini line and when the line has no GUID marker;
     * configureSdcDriver treats either case as needing a new GUID.
     */
    private String getGuidModuleParams(SSHClient esxClient) throws PluginServiceException {
        String retVal = null;
        String response = getModuleParams(esxClient);
        if (response != null && !response.isEmpty()) {
            retVal = getGuidFromResponse(response);
        }
        return retVal;
    }

    private String getModuleParams(SSHClient esxClient) throws PluginServiceException {
        String retVal = null;
        try {
            log.debug(String.format("Run the following SSH command on host %s: %s", esxClient.getHostname(), GET_SCINI_MODULE_PARAMS_CMD));
            SSHCommandResponse response = esxClient.executeCommand(GET_SCINI_MODULE_PARAMS_CMD);
            log.debug(String.format("Received the following response from %s: %s", esxClient.getHostname(), response));
            // A non-zero exit is a failure only when error text is present, since grep exits
            // non-zero on no match. Otherwise the output, possibly empty, is returned.
            if (response.getExitCode() != 0 && response.getError() != null && !response.getError().isEmpty()) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_TO_DETECT_WHETHER_MODULE_PARAMS_DEFINED);
            }

            retVal = response.getResponse();

        } catch (IOException e) {
            log.error(String.format("Error running SSH command on %s", esxClient.getHostname()), e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_DETECT_WHETHER_MODULE_PARAMS_DEFINED);
        }
        return retVal;
    }

    /**
     * Returns the 36 characters after IoctlIniGuidStr=, which is the length of a UUID's standard
     * string form. The marker is 16 characters long, so for a marker at index 10 the GUID spans
     * indices 26 to 61. A missing marker, or one at index 0, gives null, and fewer than 36
     * characters after the marker make substring throw.
     */
    private String getGuidFromResponse(String response) {
        final String GUID_MODULE_PARAM = "IoctlIniGuidStr=";
        final int IOCTL_GUID_LENGTH = GUID_MODULE_PARAM.length();
        final int GUID_LENGTH = 36;

        int idxOfGuid = 0;
        String retVal = null;

        idxOfGuid = response.indexOf(GUID_MODULE_PARAM);
        if (idxOfGuid > 0) {
            retVal = response.substring(idxOfGuid + IOCTL_GUID_LENGTH, idxOfGuid + IOCTL_GUID_LENGTH + GUID_LENGTH);
        }

        return retVal;
    }

    /**
     * Checks the running image only, so true means the VIB is installed and the host has booted
     * with it.
     */
    private boolean isVibInstalledAndEsxRebooted(SSHClient esxClient, String vibName) throws PluginServiceException {
        return isVibInstalled(esxClient, vibName, GET_SDC_VIB_WITH_REBOOT_CMD);
    }

    /**
     * Checks the rebooting image, so it also returns true for a VIB that is installed but not yet
     * active.
     */
    private boolean isVibInstalledWithOrWithoutReboot(SSHClient esxClient, String vibName) throws PluginServiceException {
        return isVibInstalled(esxClient, vibName, GET_SDC_VIB_WITH_AND_WITHOUT_REBOOT_CMD);
    }

    private boolean isVibInstalled(SSHClient esxClient, String vibName, String cmdToRun) throws PluginServiceException {
        log.debug(String.format("Check whether VIB is already installed on %s", esxClient.getHostname()));
        SSHCommandResponse response = null;
        try {
            log.debug(String.format("Run the following SSH command on host %s: %s", esxClient.getHostname(), cmdToRun));
            response = esxClient.executeCommand(cmdToRun);
            log.debug(String.format("Received the following response from %s: %s", esxClient.getHostname(), response));
            if (response.getExitCode() != 0 && response.getError() != null && !response.getError().isEmpty()) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_TO_DETECT_WHETHER_VIB_INSTALLED);
            }
            boolean olderVersion = false;
            if (vibName != null && response != null) {
                String versionNum = getVersionOutOfVibName(vibName);
                String versionWithDots = response.getResponse().replace("-", ".");
                olderVersion = !(versionWithDots.contains(" " + versionNum + " "));
            }
            return response == null || (response.getResponse().contains(SDC_MODULE_NAME) && !olderVersion);
        } catch (IOException e) {
            log.error(String.format("Error running SSH command on %s", esxClient.getHostname()), e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_DETECT_WHETHER_VIB_INSTALLED);
        }
    }

    private String getVersionOutOfVibName(String vibName) {
        return vibName.replace(VIB_PREFIX, "").replace("-esx5.5.zip", "").replace("-esx6.0.zip", "");
    }

    /**
     * Same split as in installDriver: everything after the last local file separator.
     */
    private String getVibNameOutOfPath(String vibPath) {
        return vibPath.substring(vibPath.lastIndexOf(File.separatorChar) + 1, vibPath.length());
    }

    private String getVibVersionOutOfVibPath(String vibPath) {
        return getVersionOutOfVibName(getVibNameOutOfPath(vibPath));
    }

    /**
     * Counts a pending-reboot install as installed, so uninstall also proceeds on a host that has
     * not yet rebooted.
     */
    private boolean isVibInstalled(SSHClient esxClient) throws PluginServiceException {
        return isVibInstalledWithOrWithoutReboot(esxClient, null);
    }

    /**
     * Copies the local VIB into /tmp/ on the host. The IOException detail is only logged; the
     * thrown exception carries only the error code.
     */
    private void uploadVibToEsx(SSHClient sshClient, String vibPath) throws PluginServiceException {
        String localPath = vibPath;
        String remotePath = ESX_VIB_PATH;
        try {
            log.debug(String.format("Start uploading file from %s to %s", localPath, remotePath));
            sshClient.copyFile(localPath, remotePath);
            log.debug(String.format("Successfully uploded file from %s to %s", localPath, remotePath));
        } catch (IOException e) {
            log.error(String.format("Error uploading file from %s to %s", localPath, remotePath), e);
            throw new PluginServiceException(ErrorCode.SSH_FAILED_UPLOADING_VIB_TO_ESX);
        }
    }

    /**
     * Returns the highest-versioned VIB path from the local plugin folder, or throws
     * VIB_DOES_NOT_EXIST_ON_VIRGO when none is found.
     */
    private String downloadVibToVirgo() throws PluginServiceException {
        String vibPath = getVibOnVirgo();

        if (vibPath != null) {
            return vibPath;
        }

        log.error("VIB does not exist on vSphere Web Client server and no SVM ip was received");
        throw new PluginServiceException(ErrorCode.VIB_DOES_NOT_EXIST_ON_VIRGO);
    }

    private String getVibOnVirgo() {
        List<String> vibs = getVibsOnVirgo();

        if (vibs.size() == 0) {
            return null;
        }
        return getVibWithHighestVersion(vibs);
    }

    /**
     * Scans linearly, starting from the first entry. A later entry replaces the current one only
     * when its version is strictly higher, so among equal versions the earliest listed wins. A
     * single entry is returned without parsing any version.
     */
    private String getVibWithHighestVersion(List<String> vibs) {
        String highest = null;

        if (vibs.size() == 1) {
            return vibs.get(0);
        }

        highest = vibs.get(0);
        for (String vib : vibs) {
            if (compareVersions(vib, highest) > 0) {
                highest = vib;
            }
        }
        return highest;
    }

    private int compareVersions(String vibPath1, String vibPath2) {
        String version1 = getVibVersionOutOfVibPath(vibPath1);
        String version2 = getVibVersionOutOfVibPath(vibPath2);
        String[] splittedVersion1 = version1.split("\\.");
        String[] splittedVersion2 = version2.split("\\.");

        for (int i = 0; i < 4; i++) {
            Integer v1 = Integer.parseInt(splittedVersion1[i]);
            Integer v2 = Integer.parseInt(splittedVersion2[i]);
            int compareResult = v1.compareTo(v2);
            if (compareResult != 0) {
                return compareResult;
            }
        }

        return 0;
    }

    /**
     * Scans the plugin zip folder one level down. For each subdirectory whose name contains the
     * plugin id, files whose names contain sdc- are collected as canonical paths. A missing folder
     * yields an empty list, and if resolving a canonical path fails, the paths gathered so far are
     * returned.
     */
    @Override
    public List<String> getVibsOnVirgo() {
        String folderPath = getPluginZipFolder();
        log.debug(String.format("Check whether needed VIB already exists on vSphere web client server in the following location: %s", folderPath));
        File folder = new File(folderPath);
        File[] files = folder.listFiles();
        List<String> vibs = new LinkedList<>();
        // find vib in the right folder
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory() && files[i].getName().contains("com.emc.s3g.scaleio.vSpherePlugin")) {
                    File[] filesPluginFolder = files[i].listFiles();
                    if (filesPluginFolder != null) {
                        for (int j = 0; j < filesPluginFolder.length; j++) {
                            if (filesPluginFolder[j].isFile() && filesPluginFolder[j].getName().contains(VIB_PREFIX)) {
                                log.debug(String.format("Found VIB on vSpehre Web Client Server: %s", filesPluginFolder[j].getName()));
                                try {
                                    vibs.add(filesPluginFolder[j].getCanonicalPath());

                                } catch (IOException e) {
                                    return vibs;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (vibs.size() == 0) {
            log.debug(String.format("The VIB still does not exist on vSphere Web Client Server in %s", folderPath));
        }
        return vibs;
    }

    /**
     * Picks the vSphere client package folder from the platform's separator. It uses the first
     * location when that exists and otherwise falls back to the second without checking it; any
     * other separator leaves the path null.
     */
    private String getPluginZipFolder() {
        log.info("getPluginZipFolder()");
        String path = null;
        if (File.separatorChar == '/') {
            if (new File("/var/lib/vmware/vsphere-client/vc-packages/vsphere-client-serenity/").exists()) {
                path = "/var/lib/vmware/vsphere-client/vc-packages/vsphere-client-serenity/";
            } else {
                path = "/etc/vmware/vsphere-client/vc-packages/vsphere-client-serenity/";
            }
        } else if (File.separatorChar == '\\') {
            if (new File("C:\\ProgramData\\VMware\\vSphere Web Client\\vc-packages\\vsphere-client-serenity").exists()) {
                path = "C:\\ProgramData\\VMware\\vSphere Web Client\\vc-packages\\vsphere-client-serenity";
            } else {
                path = "C:\\ProgramData\\VMware\\vCenterServer\\cfg\\vsphere-client\\vc-packages\\vsphere-client-serenity";
            }
        }
        log.info("Plugin zip folder path is " + path);
        return path;
    }

    /**
     * Tries the IPs in list order and returns the first client that connects. Every IP uses the
     * same credentials, so an authentication failure ends the search at once, while any other
     * error moves on to the next IP. Returns null when the list is empty or every attempt failed,
     * so each caller checks for null.
     */
    private SSHClient openSshConnection(List<String> possibleIps, String username, String password) throws PluginServiceException {
        SSHClient client = null;

        // Try all possible IPs of ESX until succeeding
        for (String ip : possibleIps) {
            try {
                client = sshService.openSshConnection(ip, username, password, 5);
            } catch (PluginServiceException e) {
                // Any connection problem not related to incorrect username or password
                // moves us to the next IP.

                // A problem with credentials fails fast
                if (e.getErrorCode() == ErrorCode.SSH_AUTHENTICATION_FAILURE) {
                    throw e;
                }

                continue;
            }
            // connected, stop trying further IPs
            break;
        }

        return client;
    }

    /**
     * Clears the scini parameters without first checking whether the VIB is installed. The
     * connection is closed before the exit code is examined.
     */
    @Override
    public void removeSdcModuleParams(List<String> esxIps, String esxUsername, String esxPassword) throws PluginServiceException {
        log.info(String.format("Remove Sdc module params : esxIps: %s, esxUsername: %s", esxIps, esxUsername));

        SSHClient esxClient = null;
        try {
            esxClient = openSshConnection(esxIps, esxUsername, esxPassword);
        } catch (PluginServiceException e) {
            throw e;
        }

        if (esxClient == null) {
            throw new PluginServiceException(ErrorCode.SSH_CONNECTION_FAILED);
        }

        log.debug(String.format("Run the following SSH command on host %s: %s", esxClient.getHostname(), REMOVE_MODULE_PARAMS));
        SSHCommandResponse response = null;
        try {
            response = esxClient.executeCommand(REMOVE_MODULE_PARAMS);
        } catch (IOException e) {
            log.error(String.format("Error running SSH command on %s", esxClient.getHostname()), e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_REMOVE_MODULE_PARAMS);
        } finally {
            log.debug(String.format("Close SSH connection to %s", esxClient.getHostname()));
            esxClient.closeConnection();
        }

        log.debug(String.format("Received the following response from %s: %s", esxClient.getHostname(), response));

        if (response.getExitCode() != 0) {
            throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_TO_REMOVE_MODULE_PARAMS);
        }
    }

    /**
     * Does nothing when no VIB is listed in the rebooting image. Otherwise it clears the module
     * parameters first and removes the VIB only after that succeeds, so a failed clear leaves the
     * VIB in place. The client is closed on every path, including the early return.
     */
    @Override
    public void uninstallSdcDriver(List<String> esxIps, String esxUsername, String esxPassword) throws PluginServiceException {
        log.info(String.format("Uninstall SDC driver: esxIps: %s, esxUsername: %s", esxIps, esxUsername));

        SSHClient esxClient = null;
        try {
            esxClient = openSshConnection(esxIps, esxUsername, esxPassword);
        } catch (PluginServiceException e) {
            throw e;
        }

        if (esxClient == null) {
            throw new PluginServiceException(ErrorCode.SSH_CONNECTION_FAILED);
        }

        try {
            // don't uninstall vib if it is not even installed
            if (!isVibInstalled(esxClient)) {
                return;
            }

            log.debug(String.format("Run the following SSH command on host %s: %s", esxClient.getHostname(), REMOVE_MODULE_PARAMS));
            SSHCommandResponse response = null;
            try {
                response = esxClient.executeCommand(REMOVE_MODULE_PARAMS);
            } catch (IOException e) {
                log.error(String.format("Error running SSH command on %s", esxClient.getHostname()), e);
                throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_REMOVE_MODULE_PARAMS);
            }

            log.debug(String.format("Received the following response from %s: %s", esxClient.getHostname(), response));

            if (response.getExitCode() != 0) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_TO_REMOVE_MODULE_PARAMS);
            }

            log.debug(String.format("Run the following SSH command on host %s: %s", esxClient.getHostname(), UNINSTALL_VIB));
            try {
                response = esxClient.executeCommand(UNINSTALL_VIB);
            } catch (IOException e) {
                log.error(String.format("Error running SSH command on %s", esxClient.getHostname()), e);
                throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_UNINSTALL_VIB);
            }

            log.debug(String.format("Received the following response from %s: %s", esxClient.getHostname(), response));

            if (response.getExitCode() != 0) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_TO_UNINSTALL_VIB);
            }
        } finally {
            log.debug(String.format("Close SSH connection to %s", esxClient.getHostname()));
            esxClient.closeConnection();
        }

    }

    /**
     * Runs the host's backup script right after setModuleParams writes the parameters; a non-zero
     * exit makes that call fail.
     */
    private void runAutoBackupCmd(SSHClient esxClient) throws PluginServiceException {
        try {
            log.debug(String.format("Run the following SSH cmd: %s", esxClient, AUTO_BACKUP_CMD));
            SSHCommandResponse response = esxClient.executeCommand(AUTO_BACKUP_CMD);
            log.debug(String.format("Received the following SSH response from %s: %s", esxClient.getHostname(), response));
            if (response.getExitCode() != 0) {
                throw new PluginServiceException(response.getError(), ErrorCode.SSH_FAILED_TO_RUN_AUTO_BACKUP_CMD);
            }
        } catch (IOException e) {
            log.error(String.format("Error running SSH cmd on %s", esxClient.getHostname()), e);
            throw new PluginServiceException(e.getMessage(), ErrorCode.SSH_FAILED_TO_RUN_AUTO_BACKUP_CMD);
        }
    }

}
