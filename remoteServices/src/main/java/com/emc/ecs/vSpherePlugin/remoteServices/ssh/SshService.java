/*
 * Declares remote administration over SSH, where most calls take one host IP with its OS user and
 * password. It covers installing and removing packages by ScaleIORole, Java and RPMs, setting up
 * the primary MDM, changing the root password, checking credentials, configuring call home and IM
 * or LIA parameters, querying devices and running arbitrary commands. Every method declares
 * PluginServiceException. openSshConnection hands back an SSHClient that the caller drives
 * directly, for example with MultipleSshCommand.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CallHomeConfigurationTask;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ssh.SSHClient;

public interface SshService {

	public void installPackage(String ip, String user, String pass, ScaleIORole packageRole,
			String installParam, String mdmVersion) throws PluginServiceException;

	public void installJava(String ip, String user, String pass) throws PluginServiceException;

	public void uninstallPackage(String ip, String user, String pass, ScaleIORole packageRole)
			throws PluginServiceException;

	/**
	 * Unlike most methods here, this takes lists of management and data IPs instead of one host,
	 * plus the password for the new MDM.
	 */
	public void addPrimaryMdm(String newMdmPassword, List<String> mgmtIps, String user, String pass, List<String> dataIps)
			throws PluginServiceException;

	public void changeRootPassword(String ip, String user, String currentPass, String newPass)
			throws PluginServiceException;

	public List<String> getAvailableOsDevices(String mdm, String user, String pass) throws PluginServiceException;

	/**
	 * Uses the default retry count; the overload below takes it explicitly.
	 */
	public void checkCredentials(String ip, String user, String pass) throws PluginServiceException;

	public void configureCallHome(CallHomeConfigurationTask callHomeConfigTask, List<String> mdmIps, String osUser,
			String osPass) throws PluginServiceException;

	/**
	 * Same check as the three-argument overload, with the retry count supplied by the caller.
	 */
	public void checkCredentials(String ip, String user, String pass, int numOfRetries) throws PluginServiceException;

	/**
	 * mdmIps are exported alongside the LIA token and the IM password.
	 */
	public void setImConfigParams(String ip, String user, String pass, String liaToken, String imPassword, String[] mdmIps)
			throws PluginServiceException;

	public void setInstallIdOnLia(String ip, String user, String pass, Long installId) throws PluginServiceException;

	/**
	 * Returns integer pairs for the named devices in an ArrayList of SimpleEntry; getDevBusSlot is
	 * the single-device form.
	 */
	public ArrayList<AbstractMap.SimpleEntry<Integer, Integer>> getDevBusSlots(String ip, String user, String pass, List<String> devNames) throws PluginServiceException;

	public AbstractMap.SimpleEntry<Integer, Integer> getDevBusSlot(String ip, String user, String pass, String devName) throws PluginServiceException;

	public String getDevUuid(String ip, String user, String password, String devName) throws PluginServiceException;

	/**
	 * The caller receives the open client; numOfRetries counts the retries after a failed connection.
	 */
	public SSHClient openSshConnection(String ip, String user, String pass, int numOfRetries) throws PluginServiceException;

	public void uninstallRpm(String ip, String user, String pass, ScaleIORole packageRole) throws PluginServiceException;

	public String runGeneralCommand(String ip, String user, String pass, String command) throws PluginServiceException;

	public void updateImInfo(String ip, String user, String password, List<String> params) throws PluginServiceException;

	/**
	 * Same parameters and return type as runGeneralCommand: both take a raw command string for the
	 * host and return a String.
	 */
	public String runGeneralQuery(String ip, String user, String password, String command) throws PluginServiceException;

	/**
	 * The result is a Set, so each package name appears at most once, and the type implies no
	 * order.
	 */
	public Set<String> getInstalledPackages(String ip, String user, String pass) throws PluginServiceException;

	public void importKey(String ip, String user, String pass) throws PluginServiceException;

}
