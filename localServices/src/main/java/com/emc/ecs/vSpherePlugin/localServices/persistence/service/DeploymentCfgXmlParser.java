/*
 * Translates a DeploymentConfig and its deployment tasks to and from a DOM tree: one element per
 * task, and one child element per set field, each holding its value as text. addTasksToDoc first
 * fills in missing encrypted forms of the stored secrets, then calls one writer per task kind, and
 * each writer appends its sections under the given root through createEntryChild.
 * convertDocToObject calls one reader per task kind; each reader finds its sections by tag name
 * anywhere in the document and maps child tags back to setters. Lists are packed into comma-joined
 * text and split again on read, and statuses, roles and error codes are parsed back from their
 * written text.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddExistingVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddPrimaryMdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSdsDeviceTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddSecondaryMdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.AddTBTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CallHomeConfigurationTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.ChangeCredentialsTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateDSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateFSTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreatePDTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateRdmTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreateVmdkTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.DeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.GeneralConfig;
import com.emc.ecs.vSpherePlugin.common.models.deploy.HotAddMemoryTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallPackageTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.InstallVibTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.IscsiMapTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.RemoveDefaultSPTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SetSystemNameTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SwitchToClusterModeTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.SyslogConfigurationTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;
import com.emc.ecs.vSpherePlugin.common.models.deploy.VmDeploymentTask;
import com.emc.ecs.vSpherePlugin.localServices.security.EncryptionData;
import com.emc.ecs.vSpherePlugin.localServices.security.PasswordBasedEncryptor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The parser used by {@link PersistenceXmlStore} to convert object to XML and vice versa
 *
 */
public class DeploymentCfgXmlParser {

  /**
   * Joins list items into one text value on write and splits them on read. An item that itself
   * contains a comma therefore comes back as several items: the list [a, b] is written as "a,b"
   * and reads back as [a, b], but a single item "x,y" reads back as [x, y].
   */
  private static final String SEPARATOR = ",";
  
  /**
   * Element names of the general section. These strings are the stored format that writers and
   * readers both match on. Renaming one leaves fields already stored under the old name unread,
   * because every reader skips tags it does not recognise without raising an error.
   */
  private static final String SECTION_GENERAL = "general";
  private static final String TAG_VCENTER_NAME = "vCenter";
  private static final String TAG_TEMPLATE_IDS = "template_ids";
  private static final String TAG_DNS1 = "dns1";
  private static final String TAG_DNS2 = "dns2";
  private static final String TAG_PASSWORD = "password";
  /**
   * The OS password is kept as three parts: the encrypted value under TAG_PASSWORD, and the master
   * password and salt under these two tags. readGeneral needs all three to rebuild the
   * EncryptionData it decrypts.
   */
  private static final String TAG_MASTER_PASSWORD = "hint1";
  private static final String TAG_SALT = "hint2";
  private static final String TAG_CLUSTER_IP = "clsuter_ip";
  private static final String TAG_OS_USER = "os_user";
  private static final String TAG_MGMT_NETWORK = "mgmt_network";
  private static final String TAG_DATA_NETWORK = "data_network";
  private static final String TAG_DATA_NETWORK_2 = "data_network_2";
  /**
   * The LIA token uses the same three-part layout as the OS password but under its own tags, so
   * the two secrets can share the general section without overwriting each other's parts.
   */
  private static final String TAG_LIA_TOKEN ="lia_token";
  private static final String TAG_LIA_TOKEN_MASTER_PASS ="lia_hint1";
  private static final String TAG_LIA_TOKEN_SALT ="lia_hint2";
  private static final String IM_PASSWORD ="im_password";
  private static final String IM_IP ="im_ip";
  private static final String DISABLE_LUN_NUMBER_COMPARISON ="disable_lun_number_comparison";
  private static final String IS_NEW_SYSTEM ="is_new_system";
  private static final String LICENSE_TYPE = "license_type";
  
  /**
   * Tags of a vm_deployment section. Status, error code, error details and host name are reused by
   * every task section, and that causes no clash because each reader looks only at the children of
   * its own section element.
   */
  private static final String SECTION_VM_DEPLOYMENT = "vm_deployment";
  private static final String TAG_STATUS = "status";
  private static final String TAG_ERROR_CODE = "error_code";
  private static final String TAG_ERROR_DETAILS = "error_details";
  private static final String TAG_VM_NAME = "vm_name";
  private static final String TAG_SCALEIO_ROLE = "scaleio_role";
  private static final String TAG_HOST_NAME = "host_name";
  private static final String TAG_MGMT_IP = "vm_mgmt_ip";
  private static final String TAG_DATA_IP = "vm_data_ip";
  private static final String TAG_DATA_IP_2 = "vm_data_ip_2";
  private static final String TAG_MGMT_SUBNET_MASK = "mgmt_subnet_mask";
  private static final String TAG_DATA_SUBNET_MASK = "data_subnet_mask";
  private static final String TAG_DATA_SUBNET_MASK_2 = "data_subnet_mask_2";
  private static final String TAG_DEFAULT_GATEWAY = "default_gateway";
  private static final String TAG_OS_HOSTNAME = "os_hostname";
  private static final String TAG_FAULT_SET = "fault_set";
  private static final String TAG_RAM_SIZE = "ram_size";
  private static final String TAG_EXISTING_VM = "existing_vm";
  
  /**
   * The primary MDM cluster password is stored encrypted, with its master password and salt under
   * TAG_MASTER_PASSWORD and TAG_SALT. These are the same tag names the general section uses,
   * placed inside this section instead.
   */
  private static final String SECTION_ADD_PRIMARY_MDM = "add_primary_mdm";
  private static final String TAG_CLUSTER_PASSWORD = "cluster_password";
  private static final String TAG_PRIMARY_MDM_MGMT_IP = "primary_mdm_mgmt_ip";
  private static final String TAG_PRIMARY_MDM_DATA_IPS = "primary_mdm_data_ips";
  
  private static final String SECTION_ADD_SECONDARY_MDM = "add_secondary_mdm";
  private static final String TAG_SECONDARY_MDM_IP = "secondary_mdm_ip";
  private static final String TAG_SECONDARY_MDM_IP_2 = "secondary_mdm_ip_2";
  private static final String TAG_SECONDARY_MDM_MGMT_IP = "secondary_mdm_mgmt_ip";
  
  private static final String SECTION_ADD_TIE_BREAKER = "add_tie_breaker";
  private static final String TAG_TB_IP = "tie_breaker_ip";
  private static final String TAG_TB_IP_2 = "tie_breaker_ip_2";
  
  /**
   * TAG_CLUSTER_ID is written only in the general section, not in the protection domain section it
   * sits next to, and TAG_ZERO_PADDING belongs to the storage pool section.
   */
  private static final String SECTION_CREATE_PD = "create_protection_domain";
  private static final String TAG_CLUSTER_ID = "cluster_id";
  private static final String TAG_PD_NAME = "protection_domain_name";
  private static final String TAG_ZERO_PADDING = "zero_padding";
  
  private static final String SECTION_CREATE_FS = "create_fault_set";
  private static final String TAG_FS_NAME = "fault_set_name";
  
  private static final String SECTION_CREATE_SP = "create_storage_pool";
  private static final String TAG_SP_NAME = "storage_pool_name";
  private static final String TAG_PD_ID = "protection_domain_id";
  
  private static final String SECTION_CREATE_DS = "create_datastore";
  private static final String TAG_DS_NAME = "datastore_name";
  private static final String TAG_DEVICE_ID = "device_id";
  
  private static final String SECTION_CREATE_VMDK = "create_vmdk";
  private static final String TAG_VMDK_NAME = "vmdk_name";
  private static final String TAG_VM_ID = "vm_id";
  private static final String TAG_VMDK_SIZE = "vmdk_size";
  
  private static final String SECTION_ADD_EXISTING_VMDK = "add_existing_vmdk";
  
  private static final String SECTION_ADD_SDS_DEVICE = "add_sds_device";
  private static final String TAG_SDS_IP = "sds_ip";
  private static final String TAG_SDS_IP_2 = "sds_ip_2";
  private static final String TAG_OS_DEVICE_PATH = "os_device_path";
  private static final String TAG_DEVICE_DISPLAY_NAME = "device_display_name";
  private static final String TAG_NUM_IO_BUFS = "num_io_bufs";
  private static final String TAG_SHORT_HOST_NAME = "short_host_name";
  private static final String TAG_RM_CACHE_SIZE = "rm_cache_size";
  
  private static final String SECTION_INSTALL_PACKAGE = "install_package";
  private static final String TAG_MDM_IP = "mdm_ip";
  private static final String INSTALL_PARAM = "install_param";
  /**
   * The only install parameter the install package writer persists. A task carrying any other
   * parameter value has it left out of the XML, so after a save and reload that task's parameter
   * is unset.
   */
  private static final String OPTIMIZE_FOR_FLASH = "CONF=IOPS";
  
  private static final String SECTION_CREATE_RDM = "create_rdm";
  
  private static final String SECTION_CHANGE_CREDENTIALS = "change_default_credentials";
  
  private static final String SECTION_SWITCH_TO_CLUSTER_MODE = "switch_to_cluster_mode";

  private static final String SECTION_REMOVE_DEFAULT_SP = "remove_default_sp";
  
  private static final String SECTION_SET_SYSTEM_NAME = "set_system_name";
  private static final String TAG_SYSTEM_NAME = "system_name";
  
  /**
   * Call home keeps two secrets, the SMTP password and the call home user password. Each has its
   * own encrypted-value, master-password and salt tags, so both can be decrypted independently on
   * read.
   */
  private static final String SECTION_CONFIGURE_CALL_HOME = "configure_call_home";
  private static final String TAG_SMTP_HOSTNAME = "smtp_hostname";
  private static final String TAG_SMTP_PORT = "smtp_port";
  private static final String TAG_USE_TLS = "use_tls";
  private static final String TAG_SMTP_USERNAME = "smtp_username";
  private static final String TAG_SMTP_PASSWORD = "smtp_password";
  private static final String TAG_SMTP_MASTER_PASSWORD = "smtp_password_hint1";
  private static final String TAG_SMTP_SALT = "smtp_password_hint2";
  private static final String TAG_CALL_HOME_USERNAME = "call_home_username";
  private static final String TAG_CALL_HOME_PASSWORD = "call_home_password";
  private static final String TAG_CALL_HOME_MASTER_PASSWORD = "call_home_password_hint1";
  private static final String TAG_CALL_HOME_SALT = "call_home_password_hint2";
  private static final String TAG_EMAIL_FROM = "email_from";
  private static final String TAG_EMAIL_TO = "email_to";
  private static final String TAG_CUSTOMER_NAME = "customer_name";
  private static final String TAG_SEVERITY = "severity";
  
  private static final String SECTION_CONFIGURE_SYSLOG = "configure_syslog";
  private static final String TAG_SYSLOG_SERVER = "syslog_server";
  private static final String TAG_SYSLOG_PORT = "syslog_port";
  private static final String TAG_SYSLOG_FACILITY = "syslog_facility";
  
  /**
   * Tags of an iscsi_mapping section. The four SDC tags each hold one address string, and
   * TAG_REMOVE_SDC holds one string that is written and read back unchanged rather than split into
   * a list.
   */
  private static final String SECTION_ISCSI_MAPPING = "iscsi_mapping";
  private static final String TAG_LOCAL_SDC1 = "local_sdc1";
  private static final String TAG_LOCAL_SDC2 = "local_sdc2";
  private static final String TAG_REMOTE_SDC1 = "remote_sdc1";
  private static final String TAG_REMOTE_SDC2 = "remote_sdc2";
  private static final String TAG_REMOVE_SDC = "remove_sdc";
  
  /**
   * The install_vib section stores the ESX password under the same three tag names the general
   * section uses for the OS password. They stay apart only because each reader scans the children
   * of its own section. TAG_ESX_IPS holds a comma-joined list.
   */
  private static final String SECTION_INSTALL_VIB_SECTION = "install_vib";
  private static final String TAG_ESX_PASSWORD = "password";
  private static final String TAG_ESX_MASTER_PASSWORD = "hint1";
  private static final String TAG_ESX_SALT = "hint2";
  private static final String TAG_ESX_IPS = "esx_ips";
  
  /**
   * The memory size is written through toString and parsed back with Integer.parseInt by
   * readHotAddMemoryTasks, so it must be whole-number text.
   */
  private static final String SECTION_HOT_ADD_MEMORY = "hot_add_memory";
  private static final String TAG_MEMORY_SIZE = "memory_size_in_mb";
  
  /**
   * Writes the call home task, when present, as a single configure_call_home element. It copies
   * the already encrypted SMTP and MDM passwords together with their master passwords and salts,
   * so addTasksToDoc must fill those in before calling it, and no decrypted password is written
   * here. Null fields are left out; the SMTP username and error details are also left out when
   * empty.
   */
  private static void addCallHomeSection(final Document doc, final Element root, final DeploymentConfig config){
    
    if (config.getCallHomeConfigTask() == null){
      return;
    }
    
    final Element callHomeEntry = doc.createElement(SECTION_CONFIGURE_CALL_HOME);
      
    // getStatus() must be non-null here because toString is called on it directly. The status is
    // stored in its toString form, which transformTaskStatus matches on read.
    if (config.getCallHomeConfigTask().getStatus().toString() != null){
      createEntryChild(doc, callHomeEntry, TAG_STATUS, config.getCallHomeConfigTask().getStatus().toString());
    }
    if (config.getCallHomeConfigTask().getErrorCode() != null){
      createEntryChild(doc, callHomeEntry, TAG_ERROR_CODE, config.getCallHomeConfigTask().getErrorCode().toString());
    }
    if (config.getCallHomeConfigTask().getErrorDetails() != null && !config.getCallHomeConfigTask().getErrorDetails().isEmpty()){
      createEntryChild(doc, callHomeEntry, TAG_ERROR_DETAILS, config.getCallHomeConfigTask().getErrorDetails());
    }
    if (config.getCallHomeConfigTask().getHostname() != null){
      createEntryChild(doc, callHomeEntry, TAG_HOST_NAME, config.getCallHomeConfigTask().getHostname());
    }
    if (config.getCallHomeConfigTask().getSmtpHostname() != null){
      createEntryChild(doc, callHomeEntry, TAG_SMTP_HOSTNAME, config.getCallHomeConfigTask().getSmtpHostname());
    }
    // Port and TLS flag are written as decimal and true/false text, which readCallHomeConfigTask
    // turns back with Integer.parseInt and Boolean.parseBoolean. A port of 25 is stored as "25"
    // and read back as 25.
    if (String.valueOf(config.getCallHomeConfigTask().getSmtpPort()) != null){
      createEntryChild(doc, callHomeEntry, TAG_SMTP_PORT, String.valueOf(config.getCallHomeConfigTask().getSmtpPort()));
    }
    if (String.valueOf(config.getCallHomeConfigTask().isUseTls()) != null){
      createEntryChild(doc, callHomeEntry, TAG_USE_TLS, String.valueOf(config.getCallHomeConfigTask().isUseTls()));
    }
    if (config.getCallHomeConfigTask().getSmtpUsername() != null && !config.getCallHomeConfigTask().getSmtpUsername().isEmpty()){
      createEntryChild(doc, callHomeEntry, TAG_SMTP_USERNAME, config.getCallHomeConfigTask().getSmtpUsername());
    }
    // Each password needs its three parts stored together: the reader rebuilds an EncryptionData
    // from salt, encrypted value and master password, so a password with one part missing cannot
    // be rebuilt from the XML.
    if (config.getCallHomeConfigTask().getSmtpEncryptedPassword() != null){
      createEntryChild(doc, callHomeEntry, TAG_SMTP_PASSWORD, config.getCallHomeConfigTask().getSmtpEncryptedPassword());
    }
    if (config.getCallHomeConfigTask().getSmtpMasterPassword() != null){
      createEntryChild(doc, callHomeEntry, TAG_SMTP_MASTER_PASSWORD, config.getCallHomeConfigTask().getSmtpMasterPassword());
    }
    if (config.getCallHomeConfigTask().getSmtpSalt() != null){
      createEntryChild(doc, callHomeEntry, TAG_SMTP_SALT, config.getCallHomeConfigTask().getSmtpSalt());
    }
    if (config.getCallHomeConfigTask().getMdmUsername() != null){
      createEntryChild(doc, callHomeEntry, TAG_CALL_HOME_USERNAME, config.getCallHomeConfigTask().getMdmUsername());
    }
    if (config.getCallHomeConfigTask().getMdmEncryptePassword() != null){
      createEntryChild(doc, callHomeEntry, TAG_CALL_HOME_PASSWORD, config.getCallHomeConfigTask().getMdmEncryptePassword());
    }
    if (config.getCallHomeConfigTask().getMdmMasterPassword() != null){
      createEntryChild(doc, callHomeEntry, TAG_CALL_HOME_MASTER_PASSWORD, config.getCallHomeConfigTask().getMdmMasterPassword());
    }
    if (config.getCallHomeConfigTask().getMdmSalt() != null){
      createEntryChild(doc, callHomeEntry, TAG_CALL_HOME_SALT, config.getCallHomeConfigTask().getMdmSalt());
    }
    if (config.getCallHomeConfigTask().getEmailFrom() != null){
      createEntryChild(doc, callHomeEntry, TAG_EMAIL_FROM, config.getCallHomeConfigTask().getEmailFrom());
    }
    if (config.getCallHomeConfigTask().getEmailTo() != null){
      createEntryChild(doc, callHomeEntry, TAG_EMAIL_TO, config.getCallHomeConfigTask().getEmailTo());
    }
    if (config.getCallHomeConfigTask().getCustomerName() != null){
      createEntryChild(doc, callHomeEntry, TAG_CUSTOMER_NAME, config.getCallHomeConfigTask().getCustomerName());
    }
    if (config.getCallHomeConfigTask().getSeverity() != null){
      createEntryChild(doc, callHomeEntry, TAG_SEVERITY, config.getCallHomeConfigTask().getSeverity());
    }
    
    // The section element is built from doc and appended last, after all its children exist. DOM
    // allows appending it under root only when root belongs to the same document.
    root.appendChild(callHomeEntry);
  }
  
  /**
   * Writes the syslog task, when present, as one configure_syslog element. Port and facility are
   * written through toString and parsed back by readSyslogConfigTask with Integer.parseInt, so
   * both must be whole numbers. The server name is left out when empty as well as when null.
   */
  private static void addSyslogSection(final Document doc, final Element root, final DeploymentConfig config){
    
    if (config.getSyslogConfigurationTask() == null){
      return;
    }
    
    final Element syslogEntry = doc.createElement(SECTION_CONFIGURE_SYSLOG);
      
    if (config.getSyslogConfigurationTask().getStatus().toString() != null){
      createEntryChild(doc, syslogEntry, TAG_STATUS, config.getSyslogConfigurationTask().getStatus().toString());
    }
    if (config.getSyslogConfigurationTask().getErrorCode() != null){
      createEntryChild(doc, syslogEntry, TAG_ERROR_CODE, config.getSyslogConfigurationTask().getErrorCode().toString());
    }
    if (config.getSyslogConfigurationTask().getErrorDetails() != null && !config.getSyslogConfigurationTask().getErrorDetails().isEmpty()){
      createEntryChild(doc, syslogEntry, TAG_ERROR_DETAILS, config.getSyslogConfigurationTask().getErrorDetails());
    }
    if (config.getSyslogConfigurationTask().getSyslogServer() != null && !config.getSyslogConfigurationTask().getSyslogServer().isEmpty()){
      createEntryChild(doc, syslogEntry, TAG_SYSLOG_SERVER, config.getSyslogConfigurationTask().getSyslogServer());
    }
    if (config.getSyslogConfigurationTask().getHostname() != null){
      createEntryChild(doc, syslogEntry, TAG_HOST_NAME, config.getSyslogConfigurationTask().getHostname());
    }
    if (config.getSyslogConfigurationTask().getSyslogPort() != null){
      createEntryChild(doc, syslogEntry, TAG_SYSLOG_PORT, config.getSyslogConfigurationTask().getSyslogPort().toString());
    }
    if (config.getSyslogConfigurationTask().getSyslogFacility() != null){
      createEntryChild(doc, syslogEntry, TAG_SYSLOG_FACILITY, config.getSyslogConfigurationTask().getSyslogFacility().toString());
    }
    
    root.appendChild(syslogEntry);
  }
  
  /**
   * Writes one vm_deployment element for a single task. addTasksToDoc calls it once per list
   * entry, so the element order follows the list order, and readVmDeploymentTasks rebuilds the
   * list in that same order.
   */
  private static void addVmDeployment(final Document doc, final Element root, final VmDeploymentTask task){

    final Element section = doc.createElement(SECTION_VM_DEPLOYMENT);
    
    if (task.getStatus() != null){
      createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
    }
    if (task.getErrorCode() != null){
      createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
    }
    if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
      createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
    }
    if (task.getName() != null){
      createEntryChild(doc, section, TAG_VM_NAME, task.getName());
    }
    
    // Roles are joined with SEPARATOR and the trailing separator is cut off: for two roles whose
    // text forms are A and B, the loop builds "A,B," and the substring gives "A,B". The isEmpty
    // guard matters because an empty role list would leave "" and substring(0, -1) would throw.
    if (task.getScaleioRoles() != null && !task.getScaleioRoles().isEmpty()){
      
      String roles = "";
      for (final ScaleIORole role : task.getScaleioRoles()) {
        roles = roles + role;
        roles = roles + SEPARATOR;
      }
      
      roles = roles.substring(0, roles.length() - 1);
      
      if (roles != null){
        createEntryChild(doc, section, TAG_SCALEIO_ROLE, roles);
      }
    }
    
    if (task.getHostname() != null){
      createEntryChild(doc, section, TAG_HOST_NAME, task.getHostname());
    }
    if (task.getMgmtIp() != null){
      createEntryChild(doc, section, TAG_MGMT_IP, task.getMgmtIp());
    }
    if (task.getDataIp() != null){
      createEntryChild(doc, section, TAG_DATA_IP, task.getDataIp());
    }
    if (task.getDataIp2() != null){
      createEntryChild(doc, section, TAG_DATA_IP_2, task.getDataIp2());
    }
    if (task.getMgmtSubnetMask() != null){
      createEntryChild(doc, section, TAG_MGMT_SUBNET_MASK, task.getMgmtSubnetMask());
    }
    if (task.getDataSubnetMask() != null){
      createEntryChild(doc, section, TAG_DATA_SUBNET_MASK, task.getDataSubnetMask());
    }
    if (task.getDataSubnetMask2() != null){
      createEntryChild(doc, section, TAG_DATA_SUBNET_MASK_2, task.getDataSubnetMask2());
    }
    if (task.getDefaultGateway() != null){
      createEntryChild(doc, section, TAG_DEFAULT_GATEWAY, task.getDefaultGateway());
    }
    if (task.getOsHostName() != null){
      createEntryChild(doc, section, TAG_OS_HOSTNAME, task.getOsHostName());
    }
    if (task.getDsName() != null){
      createEntryChild(doc, section, TAG_DS_NAME, task.getDsName());
    }
    if (task.getFaultSetName() != null && !task.getFaultSetName().isEmpty()){
      createEntryChild(doc, section, TAG_FAULT_SET, task.getFaultSetName());
    }
    if (task.getVmId() != null){
      createEntryChild(doc, section, TAG_VM_ID, task.getVmId());
    }
    // The memory size is written through toString and read back with Long.parseLong, and the
    // existing-VM flag is read back with Boolean.parseBoolean, so both values round-trip as plain
    // text.
    if (task.getMemorySizeInMb() != null){
      createEntryChild(doc, section, TAG_RAM_SIZE, task.getMemorySizeInMb().toString());
    }
    if (task.getExistingVm() != null){
      createEntryChild(doc, section, TAG_EXISTING_VM, task.getExistingVm().toString());
    }

    root.appendChild(section);
  }
  
  /**
   * Writes up to four single-instance cluster tasks, in this order: primary MDM, secondary MDM,
   * tie breaker and switch to cluster mode. Each is written only when the config holds it. Their
   * readers take only the first element with the section's tag, so one section per kind is the
   * expected shape.
   */
  private static void addClusterComponentsAddActions(final Document doc, final Element root, final DeploymentConfig config){
    
    if (config.getAddPrimaryMdmTask() != null){
      
      final Element section = doc.createElement(SECTION_ADD_PRIMARY_MDM);
      
      if (config.getAddPrimaryMdmTask().getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, config.getAddPrimaryMdmTask().getStatus().toString());
      }
      if (config.getAddPrimaryMdmTask().getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, config.getAddPrimaryMdmTask().getErrorCode().toString());
      }
      if (config.getAddPrimaryMdmTask().getErrorDetails() != null && !config.getAddPrimaryMdmTask().getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, config.getAddPrimaryMdmTask().getErrorDetails());
      }
      if (config.getAddPrimaryMdmTask().getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, config.getAddPrimaryMdmTask().getHostname());
      }
      // The management IP list is joined with commas and the trailing comma is dropped, so
      // ["a","b"] becomes "a,b" and readAddPrimaryMdmTask splits it back. The list must not be
      // empty: an empty list leaves "", and substring(0, -1) throws
      // StringIndexOutOfBoundsException.
      if (config.getAddPrimaryMdmTask().getMgmtIps() != null){
        String mgmtIps = "";
        for (final String ip : config.getAddPrimaryMdmTask().getMgmtIps()) {
          mgmtIps = mgmtIps + ip;
          mgmtIps = mgmtIps + SEPARATOR;
        }
        mgmtIps = mgmtIps.substring(0, mgmtIps.length() - 1);
        createEntryChild(doc, section, TAG_PRIMARY_MDM_MGMT_IP, mgmtIps);
      }
      // The cluster password goes in only in encrypted form, next to its master password and salt.
      // addTasksToDoc fills these in beforehand when only the decrypted form was set on the task.
      if (config.getAddPrimaryMdmTask().getEncryptedPassword() != null){
        createEntryChild(doc, section, TAG_CLUSTER_PASSWORD, config.getAddPrimaryMdmTask().getEncryptedPassword());
      }
      if (config.getAddPrimaryMdmTask().getMasterPassword() != null){
        createEntryChild(doc, section, TAG_MASTER_PASSWORD, config.getAddPrimaryMdmTask().getMasterPassword());
      }
      if (config.getAddPrimaryMdmTask().getSalt() != null){
        createEntryChild(doc, section, TAG_SALT, config.getAddPrimaryMdmTask().getSalt());
      }
      // The data IPs follow the same join-and-trim rule as the management IPs, so the same
      // non-empty requirement applies, and transformToList splits them back on read.
      if (config.getAddPrimaryMdmTask().getDataIps() != null){
        String dataIps = "";
        for (final String ip : config.getAddPrimaryMdmTask().getDataIps()) {
          dataIps = dataIps + ip;
          dataIps = dataIps + SEPARATOR;
        }
        dataIps = dataIps.substring(0, dataIps.length() - 1);
        createEntryChild(doc, section, TAG_PRIMARY_MDM_DATA_IPS, dataIps);
      }
      
      root.appendChild(section);
      
    }
    
    if (config.getAddSecondaryMdmTask() != null) {
      
      final Element section = doc.createElement(SECTION_ADD_SECONDARY_MDM);
      
      // Unlike the primary MDM, the secondary MDM's IPs are single strings in separate tags rather
      // than comma-joined lists, and no secret is stored for it.
      if (config.getAddSecondaryMdmTask().getStatus().toString() != null){
        createEntryChild(doc, section, TAG_STATUS, config.getAddSecondaryMdmTask().getStatus().toString());
      }
      if (config.getAddSecondaryMdmTask().getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, config.getAddSecondaryMdmTask().getErrorCode().toString());
      }
      if (config.getAddSecondaryMdmTask().getErrorDetails() != null && !config.getAddSecondaryMdmTask().getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, config.getAddSecondaryMdmTask().getErrorDetails());
      }
      if (config.getAddSecondaryMdmTask().getIp() != null){
        createEntryChild(doc, section, TAG_SECONDARY_MDM_IP, config.getAddSecondaryMdmTask().getIp());
      }
      if (config.getAddSecondaryMdmTask().getIp2() != null){
        createEntryChild(doc, section, TAG_SECONDARY_MDM_IP_2, config.getAddSecondaryMdmTask().getIp2());
      }
      if (config.getAddSecondaryMdmTask().getMgmtIp() != null){
        createEntryChild(doc, section, TAG_SECONDARY_MDM_MGMT_IP, config.getAddSecondaryMdmTask().getMgmtIp());
      }
      if (config.getAddSecondaryMdmTask().getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, config.getAddSecondaryMdmTask().getHostname());
      }
      
      root.appendChild(section);
      
    }
    
    // The tie breaker section stores two IPs and a host name as plain strings, and readAddTBTask
    // maps each tag back to the matching setter.
    if (config.getAddTBTask() != null){
      
      final Element section = doc.createElement(SECTION_ADD_TIE_BREAKER);
       
      if (config.getAddTBTask().getStatus().toString() != null){
        createEntryChild(doc, section, TAG_STATUS, config.getAddTBTask().getStatus().toString());
      }
      if (config.getAddTBTask().getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, config.getAddTBTask().getErrorCode().toString());
      }
      if (config.getAddTBTask().getErrorDetails() != null && !config.getAddTBTask().getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, config.getAddTBTask().getErrorDetails());
      }
      if (config.getAddTBTask().getIp() != null){
        createEntryChild(doc, section, TAG_TB_IP, config.getAddTBTask().getIp());
      }
      if (config.getAddTBTask().getIp2() != null){
        createEntryChild(doc, section, TAG_TB_IP_2, config.getAddTBTask().getIp2());
      }
      if (config.getAddTBTask().getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, config.getAddTBTask().getHostname());
      }
      
      root.appendChild(section);
        
    }
    
    // The switch-to-cluster-mode section carries only status, error fields and host name; nothing
    // else about that step is persisted.
    if (config.getSwitchToClusterModeTask() != null){
      
      final Element section = doc.createElement(SECTION_SWITCH_TO_CLUSTER_MODE);
      
      if (config.getSwitchToClusterModeTask().getStatus().toString() != null){
        createEntryChild(doc, section, TAG_STATUS, config.getSwitchToClusterModeTask().getStatus().toString());
      }
      if (config.getSwitchToClusterModeTask().getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, config.getSwitchToClusterModeTask().getErrorCode().toString());
      }
      if (config.getSwitchToClusterModeTask().getErrorDetails() != null && !config.getSwitchToClusterModeTask().getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, config.getSwitchToClusterModeTask().getErrorDetails());
      }
      if (config.getSwitchToClusterModeTask().getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, config.getSwitchToClusterModeTask().getHostname());
      }
      
      root.appendChild(section);
      
    }
      
  }
  
  /**
   * Writes one create_protection_domain element per task, in list order. getCreatePDTasks() must
   * return a list, not null, since the loop iterates it directly. Only status, error fields and
   * the protection domain name are kept.
   */
  private static void addPDCreateActions(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final CreatePDTask task : config.getCreatePDTasks()) {
      
      final Element section = doc.createElement(SECTION_CREATE_PD);
      
      if (task.getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getPdName() != null){
        createEntryChild(doc, section, TAG_PD_NAME, task.getPdName());
      }
    
      root.appendChild(section);
      
    }
    
  }
  
  /**
   * A null task writes no element, and readSetSystemNameTask then returns null, so the absence of
   * this task survives a save and reload.
   */
  private static void addSetSystemNameAction(final Document doc, final Element root, final DeploymentConfig config){
    
    final SetSystemNameTask task = config.getSetSystemNameTask();
      
    if (task == null){
      return;
    }
    
    final Element section = doc.createElement(SECTION_SET_SYSTEM_NAME);
    
    if (task.getStatus() != null){
      createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
    }
    if (task.getErrorCode() != null){
      createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
    }
    if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
      createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
    }
    
    if (task.getName() != null){
      createEntryChild(doc, section, TAG_SYSTEM_NAME, task.getName());
    }
    
    root.appendChild(section);
  }
  
  /**
   * Writes one iscsi_mapping element per task. readIscsiMapTask skips children that have no text,
   * so this section tolerates empty tags on read, unlike most others.
   */
  private static void addIscsiMappingActions(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final IscsiMapTask task : config.getIscsiMapTasks()) {
      
      final Element section = doc.createElement(SECTION_ISCSI_MAPPING);
      
      if (task.getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, task.getHostname());
      }
      
      if (task.getLocalSdcIp1() != null){
        createEntryChild(doc, section, TAG_LOCAL_SDC1, task.getLocalSdcIp1());
      }
      if (task.getLocalSdcIp2() != null){
        createEntryChild(doc, section, TAG_LOCAL_SDC2, task.getLocalSdcIp2());
      }
      if (task.getRemoteSdcIp1() != null){
        createEntryChild(doc, section, TAG_REMOTE_SDC1, task.getRemoteSdcIp1());
      }
      if (task.getRemoteSdcIp2() != null){
        createEntryChild(doc, section, TAG_REMOTE_SDC2, task.getRemoteSdcIp2());
      }
      // The SDCs to remove are kept as one string exactly as the task holds it; no list joining or
      // splitting is applied in either direction.
      if (task.getSdcsToRemove() != null){
        createEntryChild(doc, section, TAG_REMOVE_SDC, task.getSdcsToRemove());
      }
      
      root.appendChild(section);
    }
    
  }
  
  /**
   * Each fault set entry records both the fault set name and the protection domain name it belongs
   * to, and readCreateFSTasks restores both.
   */
  private static void addFSCreateActions(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final CreateFSTask task : config.getCreateFsTasks()) {
      
      final Element section = doc.createElement(SECTION_CREATE_FS);
      
      if (task.getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getFsName() != null){
        createEntryChild(doc, section, TAG_FS_NAME, task.getFsName());
      }
      if (task.getPdName() != null){
        createEntryChild(doc, section, TAG_PD_NAME, task.getPdName());
      }
    
      root.appendChild(section);
      
    }
    
  }
  
  /**
   * Writes one create_storage_pool element per task. The zero-padding flag is written through
   * toString and restored with Boolean.valueOf, which gives true only for "true" in any letter
   * case.
   */
  private static void addSPCretateActions(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final CreateSPTask task : config.getCreateSPTasks()) {
      
      final Element section = doc.createElement(SECTION_CREATE_SP);
      
      if (task.getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getSpName() != null){
        createEntryChild(doc, section, TAG_SP_NAME, task.getSpName());
      }
      if (task.getPdName() != null){
        createEntryChild(doc, section, TAG_PD_NAME, task.getPdName());
      }
      if (task.getPdId() != null){
        createEntryChild(doc, section, TAG_PD_ID, task.getPdId());
      }
      if (task.getZeroPadding() != null){
        createEntryChild(doc, section, TAG_ZERO_PADDING, task.getZeroPadding().toString());
      }
    
      root.appendChild(section);
      
    }
    
  }
  
  /**
   * Each remove_default_sp element keeps only the protection domain name beside status and error
   * fields.
   */
  private static void addDefaultSPRemoveActions(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final RemoveDefaultSPTask task : config.getRemoveDefaultSPTasks()) {
      
      final Element section = doc.createElement(SECTION_REMOVE_DEFAULT_SP);
      
      if (task.getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getPdName() != null){
        createEntryChild(doc, section, TAG_PD_NAME, task.getPdName());
      }
    
      root.appendChild(section);
      
    }
    
  }
  
  /**
   * Writes one change_default_credentials element per task, storing the task's IP under the
   * vm_mgmt_ip tag that readChangeCredentialsTasks maps back to setIp. getStatus() must be
   * non-null because toString is called on it directly.
   */
  private static void addChangeCredentialsActions(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final ChangeCredentialsTask task : config.getChangeCredentialsTasks()) {
      
      final Element section = doc.createElement(SECTION_CHANGE_CREDENTIALS);
      
      if (task.getStatus().toString() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, task.getHostname());
      }
      if (task.getIp() != null){
        createEntryChild(doc, section, TAG_MGMT_IP, task.getIp());
      }
      
      root.appendChild(section);
    }
    
  }
  
  /**
   * Each create_datastore element records the datastore name, host name and device id, and
   * readCreateDSTasks restores all three by tag.
   */
  private static void addDSCreateActions(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final CreateDSTask task : config.getCreateDSTasks()) {
      
      final Element section = doc.createElement(SECTION_CREATE_DS);
      
      if (task.getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getDsName() != null){
        createEntryChild(doc, section, TAG_DS_NAME, task.getDsName());
      }
      if (task.getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, task.getHostname());
      }
      if (task.getDeviceId() != null){
        createEntryChild(doc, section, TAG_DEVICE_ID, task.getDeviceId());
      }
    
      root.appendChild(section);
      
    }
    
  }
  
  /**
   * Writes one create_vmdk element per task. The device size is written through toString under
   * vmdk_size and parsed back with Long.parseLong, so it must be whole-number text.
   */
  private static void addVmdkCreateActions(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final CreateVmdkTask task : config.getCreateVmdkTasks()) {
      
      final Element section = doc.createElement(SECTION_CREATE_VMDK);
      
      if (task.getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getDsName() != null){
        createEntryChild(doc, section, TAG_DS_NAME, task.getDsName());
      }
      if (task.getVmdkName() != null){
        createEntryChild(doc, section, TAG_VMDK_NAME, task.getVmdkName());
      }
      if (task.getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, task.getHostname());
      }
      if (task.getVmId() != null){
        createEntryChild(doc, section, TAG_VM_ID, task.getVmId());
      }
      if (task.getDeviceId() != null){
        createEntryChild(doc, section, TAG_DEVICE_ID, task.getDeviceId());
      }
      if (task.getDeviceDisplayName() != null){
        createEntryChild(doc, section, TAG_DEVICE_DISPLAY_NAME, task.getDeviceDisplayName());
      }
      if (task.getDeviceSize() != null){
        createEntryChild(doc, section, TAG_VMDK_SIZE, task.getDeviceSize().toString());
      }
      if (task.getVmMgmtIp() != null){
        createEntryChild(doc, section, TAG_MGMT_IP, task.getVmMgmtIp());
      }
    
      root.appendChild(section);
      
    }
    
  }
  
  /**
   * For this task kind the ESX password is encrypted on every write from the task's decrypted
   * password, and the three resulting parts are written as password, hint1 and hint2 inside
   * install_vib. The parts are not stored back on the task, so readInstallVibTasks decrypts them
   * again on each read.
   */
  private static void addInstallVibTasks(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final InstallVibTask task : config.getInstallVibTasks()) {
      
      final Element section = doc.createElement(SECTION_INSTALL_VIB_SECTION);
      
      if (task.getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, task.getHostname());
      }
      if (task.getDecryptedPassword() != null){
        final EncryptionData encryptionData = PasswordBasedEncryptor.getInstance().encrypt(task.getDecryptedPassword());
        createEntryChild(doc, section, TAG_ESX_PASSWORD, encryptionData.getEncryptedPassword());
        createEntryChild(doc, section, TAG_ESX_MASTER_PASSWORD,  encryptionData.getMasterPassword());
        createEntryChild(doc, section, TAG_ESX_SALT, encryptionData.getSalt());
      }
      // The empty check is needed because convertListToString throws on an empty list: it trims
      // one character from "" with substring(0, -1).
      if (task.getEsxIps() != null && !task.getEsxIps().isEmpty()){
        createEntryChild(doc, section, TAG_ESX_IPS, convertListToString(task.getEsxIps()));
      }

      root.appendChild(section);
      
    }
    
  }
  
  /**
   * Writes one hot_add_memory element per task. The VM IP goes under vm_mgmt_ip and the size under
   * memory_size_in_mb, which readHotAddMemoryTasks parses with Integer.parseInt.
   */
  private static void addHotAddMemoryTasks(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final HotAddMemoryTask task : config.getHotAddMemoryTasks()) {
      
      final Element section = doc.createElement(SECTION_HOT_ADD_MEMORY);
      
      if (task.getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, task.getHostname());
      }
      if (task.getIp() != null){
        createEntryChild(doc, section, TAG_MGMT_IP, task.getIp());
      }
      if (task.getMemoryInMb() != null){
        createEntryChild(doc, section, TAG_MEMORY_SIZE, task.getMemoryInMb().toString());
      }
      if (task.getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, task.getHostname());
      }
      
      root.appendChild(section);
      
    }
    
  }
  
  /**
   * Writes one add_existing_vmdk element per task, with the same datastore, disk, VM and device
   * fields as create_vmdk except the size, which this section does not store.
   */
  private static void addExistingVmdkAddActions(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final AddExistingVmdkTask task : config.getAddExistingVmdkTasks()) {
      
      final Element section = doc.createElement(SECTION_ADD_EXISTING_VMDK);
      
      if (task.getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getDsName() != null){
        createEntryChild(doc, section, TAG_DS_NAME, task.getDsName());
      }
      if (task.getVmdkName() != null){
        createEntryChild(doc, section, TAG_VMDK_NAME, task.getVmdkName());
      }
      if (task.getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, task.getHostname());
      }
      if (task.getVmId() != null){
        createEntryChild(doc, section, TAG_VM_ID, task.getVmId());
      }
      if (task.getDeviceId() != null){
        createEntryChild(doc, section, TAG_DEVICE_ID, task.getDeviceId());
      }
      if (task.getDeviceDisplayName() != null){
        createEntryChild(doc, section, TAG_DEVICE_DISPLAY_NAME, task.getDeviceDisplayName());
      }
      if (task.getVmMgmtIp() != null){
        createEntryChild(doc, section, TAG_MGMT_IP, task.getVmMgmtIp());
      }
      
      root.appendChild(section);
    }
    
  }
  
  /**
   * Each create_rdm element stores datastore, disk name, VM id, device id and display name, host
   * name and VM management IP, all as plain strings.
   */
  private static void addRdmCreateActions(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final CreateRdmTask task : config.getCreateRdmTasks()) {
      
      final Element section = doc.createElement(SECTION_CREATE_RDM);
      
      if (task.getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getDsName() != null){
        createEntryChild(doc, section, TAG_DS_NAME, task.getDsName());
      }
      if (task.getVmdkName() != null){
        createEntryChild(doc, section, TAG_VMDK_NAME, task.getVmdkName());
      }
      if (task.getVmId() != null){
        createEntryChild(doc, section, TAG_VM_ID, task.getVmId());
      }
      if (task.getDeviceId() != null){
        createEntryChild(doc, section, TAG_DEVICE_ID, task.getDeviceId());
      }
      if (task.getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, task.getHostname());
      }
      if (task.getDeviceDisplayName() != null){
        createEntryChild(doc, section, TAG_DEVICE_DISPLAY_NAME, task.getDeviceDisplayName());
      }
      if (task.getVmMgmtIp() != null){
        createEntryChild(doc, section, TAG_MGMT_IP, task.getVmMgmtIp());
      }
      
      root.appendChild(section);
    }
    
  }
  
  /**
   * Writes one add_sds_device element per task. The I/O buffer count and cache size are written
   * through toString and parsed back with Integer.parseInt. readAddSdsDeviceTasks skips children
   * without text, so empty tags here do not break the read.
   */
  private static void addSdsDeviceAddActions(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final AddSdsDeviceTask task : config.getAddSdsDeviceTasks()) {
      
      final Element section = doc.createElement(SECTION_ADD_SDS_DEVICE);
      
      if (task.getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getSdsIp() != null){
        createEntryChild(doc, section, TAG_SDS_IP, task.getSdsIp());
      }
      if (task.getSdsIp2() != null){
        createEntryChild(doc, section, TAG_SDS_IP_2, task.getSdsIp2());
      }
      if (task.getDeviceId() != null){
        createEntryChild(doc, section, TAG_DEVICE_ID, task.getDeviceId());
      }
      if (task.getDevicePath() != null){
        createEntryChild(doc, section, TAG_OS_DEVICE_PATH, task.getDevicePath());
      }
      if (task.getSpName() != null){
        createEntryChild(doc, section, TAG_SP_NAME, task.getSpName());
      }
      
      if (task.getPdName() != null){
        createEntryChild(doc, section, TAG_PD_NAME, task.getPdName());
      }
      if (task.getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, task.getHostname());
      }
      if (task.getShortEsxName() != null){
        createEntryChild(doc, section, TAG_SHORT_HOST_NAME, task.getShortEsxName());
      }
      if (task.getFaultSetName() != null){
        createEntryChild(doc, section, TAG_FAULT_SET, task.getFaultSetName());
      }
      if (task.getDeviceDisplayName() != null){
        createEntryChild(doc, section, TAG_DEVICE_DISPLAY_NAME, task.getDeviceDisplayName());
      }
      if (task.getNumIoBufs() != null){
        createEntryChild(doc, section, TAG_NUM_IO_BUFS, task.getNumIoBufs().toString());
      }
      if (task.getVmId() != null){
        createEntryChild(doc, section, TAG_VM_ID, task.getVmId());
      }
      if (task.getRmCacheSizeInMb() != null){
        createEntryChild(doc, section, TAG_RM_CACHE_SIZE, task.getRmCacheSizeInMb().toString());
      }

      root.appendChild(section);
      
    }
    
  }
  
  /**
   * Writes one install_package element per task. The single role is written through toString and
   * read back by taking the first entry of transformRoles, so a role's text must match one of the
   * names transformRoles checks.
   */
  private static void addInstallPackageActions(final Document doc, final Element root, final DeploymentConfig config){
    
    for (final InstallPackageTask task : config.getInstallPackageTasks()) {
      
      final Element section = doc.createElement(SECTION_INSTALL_PACKAGE);
      
      if (task.getStatus() != null){
        createEntryChild(doc, section, TAG_STATUS, task.getStatus().toString());
      }
      if (task.getErrorCode() != null){
        createEntryChild(doc, section, TAG_ERROR_CODE, task.getErrorCode().toString());
      }
      if (task.getErrorDetails() != null && !task.getErrorDetails().isEmpty()){
        createEntryChild(doc, section, TAG_ERROR_DETAILS, task.getErrorDetails());
      }
      if (task.getIp() != null){
        createEntryChild(doc, section, TAG_MDM_IP, task.getIp());
      }
      if (task.getRole() != null){
        createEntryChild(doc, section, TAG_SCALEIO_ROLE, task.getRole().toString());
      }
      if (task.getHostname() != null){
        createEntryChild(doc, section, TAG_HOST_NAME, task.getHostname());
      }
      // Only a value equal to OPTIMIZE_FOR_FLASH is written. equals is called on the task's value,
      // so the null check first keeps a task without a parameter from throwing.
      if (task.getInstallParam() != null && task.getInstallParam().equals(OPTIMIZE_FOR_FLASH)){
        createEntryChild(doc, section, INSTALL_PARAM, task.getInstallParam());
      }

      root.appendChild(section);
      
    }
    
  }
  
  /**
   * Writes the general section once per save. getGeneralConfig() must be non-null. Secrets go in
   * only in encrypted form with their master passwords and salts, which addTasksToDoc fills in
   * beforehand. readGeneral relies on this section being present.
   */
  private static void addGeneralConfigSection(final Document doc, final Element root, final DeploymentConfig config){
    final Element generalEntry = doc.createElement(SECTION_GENERAL);
    
    if (config.getGeneralConfig().getvCenterName() != null){
      createEntryChild(doc, generalEntry, TAG_VCENTER_NAME, config.getGeneralConfig().getvCenterName());
    }
    if (config.getGeneralConfig().getDns1() != null && !config.getGeneralConfig().getDns1().isEmpty()){
      createEntryChild(doc, generalEntry, TAG_DNS1, config.getGeneralConfig().getDns1());
    }
    if (config.getGeneralConfig().getDns2() != null && !config.getGeneralConfig().getDns2().isEmpty()){
      createEntryChild(doc, generalEntry, TAG_DNS2, config.getGeneralConfig().getDns2());
    }
    if (config.getGeneralConfig().getEncryptedOsPassword() != null){
      createEntryChild(doc, generalEntry, TAG_PASSWORD, config.getGeneralConfig().getEncryptedOsPassword());
    }
    if (config.getGeneralConfig().getMasterPassword() != null){
      createEntryChild(doc, generalEntry, TAG_MASTER_PASSWORD, config.getGeneralConfig().getMasterPassword());
    }
    if (config.getGeneralConfig().getSalt() != null){
      createEntryChild(doc, generalEntry, TAG_SALT, config.getGeneralConfig().getSalt());
    }
    if (config.getGeneralConfig().getClusterId() != null){
      createEntryChild(doc, generalEntry, TAG_CLUSTER_ID, config.getGeneralConfig().getClusterId());
    }
    if (config.getGeneralConfig().getClusterIp() != null){
      createEntryChild(doc, generalEntry, TAG_CLUSTER_IP, config.getGeneralConfig().getClusterIp());
    }
    // The template ids are joined with commas and read back through transformToList. The isEmpty
    // guard keeps convertListToString from being called on an empty list, where it would throw.
    if (config.getGeneralConfig().getTemplateIds() != null && !config.getGeneralConfig().getTemplateIds().isEmpty()){
      createEntryChild(doc, generalEntry, TAG_TEMPLATE_IDS, convertListToString(config.getGeneralConfig().getTemplateIds()));
    }
    if (config.getGeneralConfig().getOsUser() != null){
      createEntryChild(doc, generalEntry, TAG_OS_USER, config.getGeneralConfig().getOsUser());
    }
    if (config.getGeneralConfig().getMgmtNetworkLabel() != null){
      createEntryChild(doc, generalEntry, TAG_MGMT_NETWORK, config.getGeneralConfig().getMgmtNetworkLabel());
    }
    if (config.getGeneralConfig().getDataNetworkLabel() != null){
      createEntryChild(doc, generalEntry, TAG_DATA_NETWORK, config.getGeneralConfig().getDataNetworkLabel());
    }
    if (config.getGeneralConfig().getDataNetworkLabel2() != null){
      createEntryChild(doc, generalEntry, TAG_DATA_NETWORK_2, config.getGeneralConfig().getDataNetworkLabel2());
    }
    if (config.getGeneralConfig().getEncryptedLiaToken() != null){
      createEntryChild(doc, generalEntry, TAG_LIA_TOKEN, config.getGeneralConfig().getEncryptedLiaToken());
    }
    if (config.getGeneralConfig().getLiaTokenMasterPassword() != null){
      createEntryChild(doc, generalEntry, TAG_LIA_TOKEN_MASTER_PASS , config.getGeneralConfig().getLiaTokenMasterPassword());
    }
    if (config.getGeneralConfig().getLiaTokenSalt() != null){
      createEntryChild(doc, generalEntry, TAG_LIA_TOKEN_SALT , config.getGeneralConfig().getLiaTokenSalt());
    }
    if (config.getGeneralConfig().getImPassword() != null){
      createEntryChild(doc, generalEntry, IM_PASSWORD, config.getGeneralConfig().getImPassword());
    }
    if (config.getGeneralConfig().getImIp() != null){
      createEntryChild(doc, generalEntry, IM_IP, config.getGeneralConfig().getImIp());
    }
    if (config.getGeneralConfig().getDisableLunNumberComparison() != null){
      createEntryChild(doc, generalEntry, DISABLE_LUN_NUMBER_COMPARISON, config.getGeneralConfig().getDisableLunNumberComparison().toString());
    }
    // The new-system flag is stored as "true" or "false", and readGeneral parses it with
    // Boolean.parseBoolean.
    if (config.getGeneralConfig().getIsNewSystem() != null){
      createEntryChild(doc, generalEntry, IS_NEW_SYSTEM, Boolean.toString(config.getGeneralConfig().getIsNewSystem().booleanValue()));
    }
    if (config.getGeneralConfig().getLicenseType() != null){
      createEntryChild(doc, generalEntry, LICENSE_TYPE, config.getGeneralConfig().getLicenseType());
    }
    
    root.appendChild(generalEntry);
  }
  
  /**
   * Builds the GeneralConfig from the first general element. It does not check that one exists:
   * with none, item(0) is null and the later getChildNodes() throws NullPointerException. Every
   * document given to convertDocToObject must therefore contain a general section; addTasksToDoc
   * always writes one.
   */
  private static GeneralConfig readGeneral(final Document doc, boolean decrypt){
   
    final GeneralConfig generalConfig = new GeneralConfig();
    
    final NodeList entryList = doc.getElementsByTagName(SECTION_GENERAL);
    Node generalNode = entryList.item(0);
    // The loop below treats each child as a tag element whose first child holds its text, so this
    // cleanup runs on the section before its child list is taken.
    PersistenceXmlStore.removeWhitespaceNodes((Element) generalNode);
    
    final NodeList generalChildList = generalNode.getChildNodes();
    String nodeName;
    
    for(int j = 0; j < generalChildList.getLength(); j++){
      
      final Node childElem = generalChildList.item(j);
      nodeName = childElem.getNodeName();
      // Every child must hold text: for an empty element getFirstChild() is null and this line
      // throws NullPointerException.
      final String val = childElem.getFirstChild().getNodeValue();
      
      // Tag names map to setters through this chain. A tag that matches none is passed over
      // without error, so unknown or renamed tags are simply dropped.
      if (nodeName.equals(TAG_VCENTER_NAME)){
        generalConfig.setvCenterName(val);
      } else if (nodeName.equals(TAG_DNS1)){
        generalConfig.setDns1(val);
      } else if (nodeName.equals(TAG_DNS2)){
        generalConfig.setDns2(val);
      } else if (nodeName.equals(TAG_PASSWORD)){
        generalConfig.setEncryptedOsPassword(val);
      } else if (nodeName.equals(TAG_MASTER_PASSWORD)){
        generalConfig.setMasterPassword(val);
      } else if (nodeName.equals(TAG_SALT)){
        generalConfig.setSalt(val);
      } else if (nodeName.equals(TAG_CLUSTER_ID)){
        generalConfig.setClusterId(val);
      } else if (nodeName.equals(TAG_CLUSTER_IP)){
        generalConfig.setClusterIp(val);
      } else if (nodeName.equals(TAG_TEMPLATE_IDS)){
        generalConfig.setTemplateIds(transformToList(val));
      } else if (nodeName.equals(TAG_OS_USER)){
        generalConfig.setOsUser(val);
      } else if (nodeName.equals(TAG_MGMT_NETWORK)){
        generalConfig.setMgmtNetworkLabel(val);
      } else if (nodeName.equals(TAG_DATA_NETWORK)){
        generalConfig.setDataNetworkLabel(val);
      } else if (nodeName.equals(TAG_DATA_NETWORK_2)){
        generalConfig.setDataNetworkLabel2(val);
      } else if (nodeName.equals(TAG_LIA_TOKEN)){
        generalConfig.setEncryptedLiaToken(val);
      } else if (nodeName.equals(TAG_LIA_TOKEN_MASTER_PASS)) {
        generalConfig.setLiaTokenMasterPassword(val);
      } else if (nodeName.equals(TAG_LIA_TOKEN_SALT)) {
        generalConfig.setLiaTokenSalt(val);
      } else if (nodeName.equals(IM_PASSWORD)){
        generalConfig.setImPassword(val);
      } else  if (nodeName.equals(IM_IP)){
        generalConfig.setImIp(val);
      } else if (nodeName.equals(DISABLE_LUN_NUMBER_COMPARISON)){
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
        // such as "yes", reads as false.
        generalConfig.setDisableLunNumberComparison(Boolean.parseBoolean(val));
      } else if (nodeName.equals(IS_NEW_SYSTEM)){
        generalConfig.setIsNewSystem(Boolean.parseBoolean(val));
      } else if (nodeName.equals(LICENSE_TYPE)) {
        generalConfig.setLicenseType(val);
      }
    }
   
    // With decrypt set, the OS password and LIA token are rebuilt from their three stored parts,
    // passed in the order salt, encrypted value, master password. With decrypt false, only the
    // encrypted forms are filled and the decrypted fields stay unset.
    if (decrypt){
      generalConfig.setDecryptedOsPassword(PasswordBasedEncryptor.getInstance().decrypt(new EncryptionData(generalConfig.getSalt(), generalConfig.getEncryptedOsPassword(), generalConfig.getMasterPassword())));
      generalConfig.setDecryptedLiaToken(PasswordBasedEncryptor.getInstance().decrypt(new EncryptionData(generalConfig.getLiaTokenSalt(), generalConfig.getEncryptedLiaToken(), generalConfig.getLiaTokenMasterPassword())));
    }
    
    return generalConfig;
  }
  
  /**
   * Rebuilds one AddSdsDeviceTask per add_sds_device element, in document order. With no such
   * elements an empty list is returned rather than null, which is what convertDocToObject stores
   * on the config.
   */
  private static List<AddSdsDeviceTask> readAddSdsDeviceTasks(final Document doc){
    NodeList entryList = null;
    int entryCount;
    final List<AddSdsDeviceTask> retList = new ArrayList<AddSdsDeviceTask>();
    entryList = doc.getElementsByTagName(SECTION_ADD_SDS_DEVICE);
    String nodeName;
    
    if (entryList == null || entryList.getLength() == 0){
      return retList;
    }
    entryCount = entryList.getLength();
    
    for (int i=0; i< entryCount; i++){
      Node entryNode = entryList.item(i);
      PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
      NodeList childList = entryNode.getChildNodes();
      final AddSdsDeviceTask addSdsDeviceTask = new AddSdsDeviceTask();
      for (int j=0; j < childList.getLength(); j++){
        Node childElem = childList.item(j);
        nodeName = childElem.getNodeName();
        // Unlike most readers, this one skips children that have no text node, so an empty tag
        // leaves its field unset instead of throwing NullPointerException.
        if(childElem.getFirstChild() != null){
          final String val = childElem.getFirstChild().getNodeValue();
          
          if (nodeName.equals(TAG_STATUS)){
            addSdsDeviceTask.setStatus(transformTaskStatus(val));
          } else if (nodeName.equals(TAG_SDS_IP)){
            addSdsDeviceTask.setSdsIp(val);
          } else if (nodeName.equals(TAG_SDS_IP_2)){
            addSdsDeviceTask.setSdsIp2(val);
          } else if (nodeName.equals(TAG_DEVICE_ID)){
            addSdsDeviceTask.setDeviceId(val);
          } else if (nodeName.equals(TAG_OS_DEVICE_PATH)){
            addSdsDeviceTask.setDevicePath(val);
          } else if (nodeName.equals(TAG_SP_NAME)){
            addSdsDeviceTask.setSpName(val);
          } else if (nodeName.equals(TAG_PD_NAME)){
            addSdsDeviceTask.setPdName(val);
          } else if (nodeName.equals(TAG_HOST_NAME)){
            addSdsDeviceTask.setHostname(val);
          } else if (nodeName.equals(TAG_FAULT_SET)){
            addSdsDeviceTask.setFaultSetName(val);
          } else if (nodeName.equals(TAG_ERROR_CODE)){
            addSdsDeviceTask.setErrorCode(convertErrorCode(val));
          } else if (nodeName.equals(TAG_ERROR_DETAILS)){
            addSdsDeviceTask.setErrorDetails(val);
          } else if (nodeName.equals(TAG_DEVICE_DISPLAY_NAME)){
            addSdsDeviceTask.setDeviceDisplayName(val);
          } else if (nodeName.equals(TAG_NUM_IO_BUFS)){
            // Integer.parseInt throws NumberFormatException on non-numeric text, and that
            // exception propagates out of convertDocToObject because nothing here catches it.
            addSdsDeviceTask.setNumIoBufs(Integer.parseInt(val));
          } else if (nodeName.equals(TAG_VM_ID)){
            addSdsDeviceTask.setVmId(val);
          } else if (nodeName.equals(TAG_SHORT_HOST_NAME)){
            addSdsDeviceTask.setShortEsxName(val);
          } else if (nodeName.equals(TAG_RM_CACHE_SIZE)){
            addSdsDeviceTask.setRmCacheSizeInMb(Integer.parseInt(val));
          }
        }
      }
      
      retList.add(addSdsDeviceTask);
    }
    
    return retList;
  }
  
/**
 * Rebuilds one VmDeploymentTask per vm_deployment element. There is no early return for an empty
 * result, but with zero matching elements the loop runs zero times and an empty list comes back
 * all the same.
 */
private static List<VmDeploymentTask> readVmDeploymentTasks(final Document doc){
    
    NodeList entryList = null;
    int entryCount;
    final List<VmDeploymentTask> vmDeploymentTasks = new ArrayList<VmDeploymentTask>();
    entryList = doc.getElementsByTagName(SECTION_VM_DEPLOYMENT);
    String nodeName;
    entryCount = entryList.getLength();
    
    for (int i=0; i< entryCount; i++){
      Node entryNode = entryList.item(i);
      PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
      NodeList childList = entryNode.getChildNodes();
      final VmDeploymentTask vmDeploymentTask = new VmDeploymentTask();
      for (int j=0; j < childList.getLength(); j++){
        Node childElem = childList.item(j);
        nodeName = childElem.getNodeName();
        final String val = childElem.getFirstChild().getNodeValue();
        
        if (nodeName.equals(TAG_STATUS)){
          vmDeploymentTask.setStatus(transformTaskStatus(val));
        } else if (nodeName.equals(TAG_VM_NAME)){
          vmDeploymentTask.setName(val);
        } else if (nodeName.equals(TAG_SCALEIO_ROLE)){
          // The comma-joined role text is split into a list by transformRoles. Any entry that
          // matches no known role becomes UNDEFINED instead of raising an error.
          vmDeploymentTask.setScaleioRoles(transformRoles(val));
        } else if (nodeName.equals(TAG_HOST_NAME)){
          vmDeploymentTask.setHostname(val);
        } else if (nodeName.equals(TAG_MGMT_IP)){
          vmDeploymentTask.setMgmtIp(val);
        } else if (nodeName.equals(TAG_DATA_IP)){
          vmDeploymentTask.setDataIp(val);
        } else if (nodeName.equals(TAG_DATA_IP_2)){
          vmDeploymentTask.setDataIp2(val);
        } else if (nodeName.equals(TAG_DEFAULT_GATEWAY)){
          vmDeploymentTask.setDefaultGateway(val);
        } else if (nodeName.equals(TAG_OS_HOSTNAME)){
          vmDeploymentTask.setOsHostName(val);
        } else if (nodeName.equals(TAG_DS_NAME)){
          vmDeploymentTask.setDsName(val);
        } else if (nodeName.equals(TAG_FAULT_SET)){
          vmDeploymentTask.setFaultSetName(val);
        } else if (nodeName.equals(TAG_ERROR_CODE)){
          vmDeploymentTask.setErrorCode(convertErrorCode(val));
        } else if (nodeName.equals(TAG_ERROR_DETAILS)){
          vmDeploymentTask.setErrorDetails(val);
        } else if (nodeName.equals(TAG_MGMT_SUBNET_MASK)){
          vmDeploymentTask.setMgmtSubnetMask(val);
        } else if (nodeName.equals(TAG_DATA_SUBNET_MASK)){
          vmDeploymentTask.setDataSubnetMask(val);
        } else if (nodeName.equals(TAG_DATA_SUBNET_MASK_2)){
          vmDeploymentTask.setDataSubnetMask2(val);
        } else if (nodeName.equals(TAG_VM_ID)){
          vmDeploymentTask.setVmId(val);
        } else if (nodeName.equals(TAG_RAM_SIZE)){
          // The RAM size is parsed with Long.parseLong and the existing-VM flag with
          // Boolean.parseBoolean, mirroring how addVmDeployment writes them as text.
          vmDeploymentTask.setMemorySizeInMb(Long.parseLong(val));
        } else if (nodeName.equals(TAG_EXISTING_VM)){
          vmDeploymentTask.setExistingVm(Boolean.parseBoolean(val));
        }
      }
      
      vmDeploymentTasks.add(vmDeploymentTask);
    }
    
    return vmDeploymentTasks;
  }

/**
 * Rebuilds one AddExistingVmdkTask per add_existing_vmdk element. Every child must hold text,
 * since the value is taken from getFirstChild() without a null check.
 */
private static List<AddExistingVmdkTask> readAddExistingVmdkTasks(final Document doc){
  NodeList entryList = null;
  int entryCount;
  final List<AddExistingVmdkTask> retList = new ArrayList<AddExistingVmdkTask>();
  entryList = doc.getElementsByTagName(SECTION_ADD_EXISTING_VMDK);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return retList;
  }
  entryCount = entryList.getLength();
  
  for (int i=0; i< entryCount; i++){
    Node entryNode = entryList.item(i);
    PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
    NodeList childList = entryNode.getChildNodes();
    final AddExistingVmdkTask addExistingVmdkTask = new AddExistingVmdkTask();
    for (int j=0; j < childList.getLength(); j++){
      Node childElem = childList.item(j);
      nodeName = childElem.getNodeName();
      final String val = childElem.getFirstChild().getNodeValue();
      
      if (nodeName.equals(TAG_STATUS)){
        addExistingVmdkTask.setStatus(transformTaskStatus(val));
      } else if (nodeName.equals(TAG_DS_NAME)){
        addExistingVmdkTask.setDsName(val);
      } else if (nodeName.equals(TAG_VMDK_NAME)){
        addExistingVmdkTask.setVmdkName(val);
      } else if (nodeName.equals(TAG_HOST_NAME)){
        addExistingVmdkTask.setHostname(val);
      } else if (nodeName.equals(TAG_VM_ID)){
        addExistingVmdkTask.setVmId(val);
      }else if (nodeName.equals(TAG_DEVICE_ID)){
        addExistingVmdkTask.setDeviceId(val);
      } else if (nodeName.equals(TAG_ERROR_CODE)){
        addExistingVmdkTask.setErrorCode(convertErrorCode(val));
      } else if (nodeName.equals(TAG_ERROR_DETAILS)){
        addExistingVmdkTask.setErrorDetails(val);
      } else if (nodeName.equals(TAG_DEVICE_DISPLAY_NAME)){
        addExistingVmdkTask.setDeviceDisplayName(val);
      } else if (nodeName.equals(TAG_MGMT_IP)){
        addExistingVmdkTask.setVmMgmtIp(val);
      }
    }
    
    retList.add(addExistingVmdkTask);
  }
  
  return retList;
}

/**
 * Reads each install_vib element and always decrypts its ESX password, whatever decrypt flag
 * convertDocToObject was given, by gathering the password, hint1 and hint2 values into an
 * EncryptionData.
 */
private static List<InstallVibTask> readInstallVibTasks(final Document doc){
  NodeList entryList = null;
  int entryCount;
  final List<InstallVibTask> retList = new ArrayList<InstallVibTask>();
  entryList = doc.getElementsByTagName(SECTION_INSTALL_VIB_SECTION);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return retList;
  }
  entryCount = entryList.getLength();
  
  for (int i=0; i< entryCount; i++){
    Node entryNode = entryList.item(i);
    PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
    NodeList childList = entryNode.getChildNodes();
    final InstallVibTask installVibTask = new InstallVibTask();
    // A fresh EncryptionData per entry keeps one entry's password parts from carrying over into
    // the next entry when a tag is missing.
    final EncryptionData encryptionData = new EncryptionData();
    for (int j=0; j < childList.getLength(); j++){
      Node childElem = childList.item(j);
      nodeName = childElem.getNodeName();
      final String val = childElem.getFirstChild().getNodeValue();
      
      if (nodeName.equals(TAG_STATUS)){
        installVibTask.setStatus(transformTaskStatus(val));
      } else if (nodeName.equals(TAG_ESX_PASSWORD)){
        encryptionData.setEncryptedPassword(val);
      } else if (nodeName.equals(TAG_ESX_MASTER_PASSWORD)){
        encryptionData.setMasterPassword(val);
      } else if (nodeName.equals(TAG_ESX_SALT)){
        encryptionData.setSalt(val);
      } else if (nodeName.equals(TAG_ERROR_CODE)){
        installVibTask.setErrorCode(convertErrorCode(val));
      } else if (nodeName.equals(TAG_ERROR_DETAILS)){
        installVibTask.setErrorDetails(val);
      } else if (nodeName.equals(TAG_HOST_NAME)){
        installVibTask.setHostname(val);
      } else if (nodeName.equals(TAG_ESX_IPS)){
        // The ESX IPs come back through transformToList, so "a,b" becomes [a, b].
        installVibTask.setEsxIps(transformToList(val));
      }
    }
    
    installVibTask.setDecryptedPassword(PasswordBasedEncryptor.getInstance().decrypt(encryptionData));
    
    retList.add(installVibTask);
  }
  
  return retList;
}

/**
 * Rebuilds one CreateVmdkTask per create_vmdk element. The size is parsed with Long.parseLong, so
 * non-numeric text throws NumberFormatException.
 */
private static List<CreateVmdkTask> readCreateVmdkTasks(final Document doc){
  NodeList entryList = null;
  int entryCount;
  final List<CreateVmdkTask> retList = new ArrayList<CreateVmdkTask>();
  entryList = doc.getElementsByTagName(SECTION_CREATE_VMDK);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return retList;
  }
  entryCount = entryList.getLength();
  
  for (int i=0; i< entryCount; i++){
    Node entryNode = entryList.item(i);
    PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
    NodeList childList = entryNode.getChildNodes();
    final CreateVmdkTask createVmdkTask = new CreateVmdkTask();
    for (int j=0; j < childList.getLength(); j++){
      Node childElem = childList.item(j);
      nodeName = childElem.getNodeName();
      final String val = childElem.getFirstChild().getNodeValue();
      
      if (nodeName.equals(TAG_STATUS)){
        createVmdkTask.setStatus(transformTaskStatus(val));
      } else if (nodeName.equals(TAG_DS_NAME)){
        createVmdkTask.setDsName(val);
      } else if (nodeName.equals(TAG_VMDK_NAME)){
        createVmdkTask.setVmdkName(val);
      } else if (nodeName.equals(TAG_HOST_NAME)){
        createVmdkTask.setHostname(val);
      } else if (nodeName.equals(TAG_VM_ID)){
        createVmdkTask.setVmId(val);
      }else if (nodeName.equals(TAG_VMDK_SIZE)){
        createVmdkTask.setDeviceSize(Long.parseLong(val));
      } else if (nodeName.equals(TAG_DEVICE_ID)){
        createVmdkTask.setDeviceId(val);
      } else if (nodeName.equals(TAG_ERROR_CODE)){
        createVmdkTask.setErrorCode(convertErrorCode(val));
      } else if (nodeName.equals(TAG_ERROR_DETAILS)){
        createVmdkTask.setErrorDetails(val);
      } else if (nodeName.equals(TAG_DEVICE_DISPLAY_NAME)){
        createVmdkTask.setDeviceDisplayName(val);
      } else if (nodeName.equals(TAG_MGMT_IP)){
        createVmdkTask.setVmMgmtIp(val);
      }
    }
    
    retList.add(createVmdkTask);
  }
  
  return retList;
}

/**
 * Rebuilds one CreateRdmTask per create_rdm element, using the same tag-to-setter mapping that
 * addRdmCreateActions writes.
 */
private static List<CreateRdmTask> readCreateRdmTasks(final Document doc){
  NodeList entryList = null;
  int entryCount;
  final List<CreateRdmTask> retList = new ArrayList<CreateRdmTask>();
  entryList = doc.getElementsByTagName(SECTION_CREATE_RDM);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return retList;
  }
  entryCount = entryList.getLength();
  
  for (int i=0; i< entryCount; i++){
    Node entryNode = entryList.item(i);
    PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
    NodeList childList = entryNode.getChildNodes();
    final CreateRdmTask createRdmTask = new CreateRdmTask();
    for (int j=0; j < childList.getLength(); j++){
      Node childElem = childList.item(j);
      nodeName = childElem.getNodeName();
      final String val = childElem.getFirstChild().getNodeValue();
      
      if (nodeName.equals(TAG_STATUS)){
        createRdmTask.setStatus(transformTaskStatus(val));
      } else if (nodeName.equals(TAG_DS_NAME)){
        createRdmTask.setDsName(val);
      } else if (nodeName.equals(TAG_VM_ID)){
        createRdmTask.setVmId(val);
      } else if (nodeName.equals(TAG_DEVICE_ID)){
        createRdmTask.setDeviceId(val);
      } else if (nodeName.equals(TAG_VMDK_NAME)){
        createRdmTask.setVmdkName(val);
      } else if (nodeName.equals(TAG_HOST_NAME)){
        createRdmTask.setHostname(val);
      } else if (nodeName.equals(TAG_ERROR_CODE)){
        createRdmTask.setErrorCode(convertErrorCode(val));
      } else if (nodeName.equals(TAG_ERROR_DETAILS)){
        createRdmTask.setErrorDetails(val);
      } else if (nodeName.equals(TAG_DEVICE_DISPLAY_NAME)){
        createRdmTask.setDeviceDisplayName(val);
      } else if (nodeName.equals(TAG_MGMT_IP)){
        createRdmTask.setVmMgmtIp(val);
      }
    }
    
    retList.add(createRdmTask);
  }
  
  return retList;
}

/**
 * Rebuilds one InstallPackageTask per install_package element. An install parameter of any value
 * is accepted here, although the writer only ever stores OPTIMIZE_FOR_FLASH.
 */
private static List<InstallPackageTask> readInstallPackageTasks(final Document doc){
  NodeList entryList = null;
  int entryCount;
  final List<InstallPackageTask> retList = new ArrayList<InstallPackageTask>();
  entryList = doc.getElementsByTagName(SECTION_INSTALL_PACKAGE);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return retList;
  }
  entryCount = entryList.getLength();
  
  for (int i=0; i< entryCount; i++){
    Node entryNode = entryList.item(i);
    PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
    NodeList childList = entryNode.getChildNodes();
    final InstallPackageTask installPackageTask = new InstallPackageTask();
    for (int j=0; j < childList.getLength(); j++){
      Node childElem = childList.item(j);
      nodeName = childElem.getNodeName();
      final String val = childElem.getFirstChild().getNodeValue();
      
      if (nodeName.equals(TAG_STATUS)){
        installPackageTask.setStatus(transformTaskStatus(val));
      } else if (nodeName.equals(TAG_MDM_IP)){
        installPackageTask.setIp(val);
      } else if (nodeName.equals(TAG_SCALEIO_ROLE)){
        // transformRoles splits on commas and only the first role is kept. The writer stores a
        // single role, so the list has one entry; text that matches no role gives UNDEFINED.
        installPackageTask.setRole(transformRoles(val).get(0));
      } else if (nodeName.equals(TAG_HOST_NAME)){
        installPackageTask.setHostname(val);
      } else if (nodeName.equals(INSTALL_PARAM)){
        installPackageTask.setInstallParam(val);
      } else if (nodeName.equals(TAG_ERROR_CODE)){
        installPackageTask.setErrorCode(convertErrorCode(val));
      } else if (nodeName.equals(TAG_ERROR_DETAILS)){
        installPackageTask.setErrorDetails(val);
      }
    }
    
    retList.add(installPackageTask);
  }
  
  return retList;
}

/**
 * Rebuilds one CreateSPTask per create_storage_pool element, including the protection domain id
 * and the zero-padding flag.
 */
private static List<CreateSPTask> readCreateSPTasks(final Document doc){
  NodeList entryList = null;
  int entryCount;
  final List<CreateSPTask> retList = new ArrayList<CreateSPTask>();
  entryList = doc.getElementsByTagName(SECTION_CREATE_SP);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return retList;
  }
  entryCount = entryList.getLength();
  
  for (int i=0; i< entryCount; i++){
    Node entryNode = entryList.item(i);
    PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
    NodeList childList = entryNode.getChildNodes();
    final CreateSPTask createSpTask = new CreateSPTask();
    for (int j=0; j < childList.getLength(); j++){
      Node childElem = childList.item(j);
      nodeName = childElem.getNodeName();
      final String val = childElem.getFirstChild().getNodeValue();
      
      if (nodeName.equals(TAG_STATUS)){
        createSpTask.setStatus(transformTaskStatus(val));
      } else if (nodeName.equals(TAG_SP_NAME)){
        createSpTask.setSpName(val);
      } else if (nodeName.equals(TAG_PD_NAME)){
        createSpTask.setPdName(val);
      } else if (nodeName.equals(TAG_PD_ID)){
        createSpTask.setPdId(val);
      } else if (nodeName.equals(TAG_ERROR_CODE)){
        createSpTask.setErrorCode(convertErrorCode(val));
      } else if (nodeName.equals(TAG_ERROR_DETAILS)){
        createSpTask.setErrorDetails(val);
      } else if (nodeName.equals(TAG_ZERO_PADDING)){
        // Boolean.valueOf returns TRUE only for "true" in any letter case; any other text gives
        // FALSE.
        createSpTask.setZeroPadding(Boolean.valueOf(val));
      }
    }
    
    retList.add(createSpTask);
  }
  
  return retList;
}

/**
 * Rebuilds one RemoveDefaultSPTask per remove_default_sp element; only the protection domain name,
 * status and error fields are restored.
 */
private static List<RemoveDefaultSPTask> readRemoveDefaultSPTasks(final Document doc){
  NodeList entryList = null;
  int entryCount;
  final List<RemoveDefaultSPTask> retList = new ArrayList<RemoveDefaultSPTask>();
  entryList = doc.getElementsByTagName(SECTION_REMOVE_DEFAULT_SP);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return retList;
  }
  entryCount = entryList.getLength();
  
  for (int i=0; i< entryCount; i++){
    Node entryNode = entryList.item(i);
    PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
    NodeList childList = entryNode.getChildNodes();
    final RemoveDefaultSPTask removeSpTask = new RemoveDefaultSPTask();
    for (int j=0; j < childList.getLength(); j++){
      Node childElem = childList.item(j);
      nodeName = childElem.getNodeName();
      final String val = childElem.getFirstChild().getNodeValue();
      
      if (nodeName.equals(TAG_STATUS)){
        removeSpTask.setStatus(transformTaskStatus(val));
      } else if (nodeName.equals(TAG_PD_NAME)){
        removeSpTask.setPdName(val);
      } else if (nodeName.equals(TAG_ERROR_CODE)){
        removeSpTask.setErrorCode(convertErrorCode(val));
      } else if (nodeName.equals(TAG_ERROR_DETAILS)){
        removeSpTask.setErrorDetails(val);
      }
    }
    
    retList.add(removeSpTask);
  }
  
  return retList;
}

/**
 * Rebuilds one ChangeCredentialsTask per change_default_credentials element. The vm_mgmt_ip tag is
 * routed to setIp, matching what addChangeCredentialsActions writes.
 */
private static List<ChangeCredentialsTask> readChangeCredentialsTasks(final Document doc){
  NodeList entryList = null;
  int entryCount;
  final List<ChangeCredentialsTask> retList = new ArrayList<ChangeCredentialsTask>();
  entryList = doc.getElementsByTagName(SECTION_CHANGE_CREDENTIALS);
  String nodeName;
  
  if ((entryList == null) || (entryList.getLength() == 0)){
    return retList;
  }
  entryCount = entryList.getLength();
  
  for (int i=0; i< entryCount; i++){
    Node entryNode = entryList.item(i);
    PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
    NodeList childList = entryNode.getChildNodes();
    final ChangeCredentialsTask changeCredsTask = new ChangeCredentialsTask();
    for (int j=0; j < childList.getLength(); j++){
      Node childElem = childList.item(j);
      nodeName = childElem.getNodeName();
      final String val = childElem.getFirstChild().getNodeValue();
      
      if (nodeName.equals(TAG_STATUS)){
        changeCredsTask.setStatus(transformTaskStatus(val));
      } else if (nodeName.equals(TAG_HOST_NAME)){
        changeCredsTask.setHostname(val);
      } else if (nodeName.equals(TAG_MGMT_IP)){
        changeCredsTask.setIp(val);
      } else if (nodeName.equals(TAG_ERROR_CODE)){
        changeCredsTask.setErrorCode(convertErrorCode(val));
      } else if (nodeName.equals(TAG_ERROR_DETAILS)){
        changeCredsTask.setErrorDetails(val);
      }
    }
    
    retList.add(changeCredsTask);
  }
  
  return retList;
}

/**
 * Rebuilds one CreateDSTask per create_datastore element; with none present an empty list is
 * returned.
 */
private static List<CreateDSTask> readCreateDSTasks(final Document doc){
  NodeList entryList = null;
  int entryCount;
  final List<CreateDSTask> retList = new ArrayList<CreateDSTask>();
  entryList = doc.getElementsByTagName(SECTION_CREATE_DS);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return retList;
  }
  entryCount = entryList.getLength();
  
  for (int i=0; i< entryCount; i++){
    Node entryNode = entryList.item(i);
    PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
    NodeList childList = entryNode.getChildNodes();
    final CreateDSTask createDsTask = new CreateDSTask();
    for (int j=0; j < childList.getLength(); j++){
      Node childElem = childList.item(j);
      nodeName = childElem.getNodeName();
      final String val = childElem.getFirstChild().getNodeValue();
      
      if (nodeName.equals(TAG_STATUS)){
        createDsTask.setStatus(transformTaskStatus(val));
      } else if (nodeName.equals(TAG_DS_NAME)){
        createDsTask.setDsName(val);
      } else if (nodeName.equals(TAG_HOST_NAME)){
        createDsTask.setHostname(val);
      } else if (nodeName.equals(TAG_DEVICE_ID)){
        createDsTask.setDeviceId(val);
      } else if (nodeName.equals(TAG_ERROR_CODE)){
        createDsTask.setErrorCode(convertErrorCode(val));
      } else if (nodeName.equals(TAG_ERROR_DETAILS)){
        createDsTask.setErrorDetails(val);
      }
    }
    
    retList.add(createDsTask);
  }
  
  return retList;
}

/**
 * Returns null when no set_system_name element exists, and otherwise reads only the first one,
 * since at most one is written.
 */
private static SetSystemNameTask readSetSystemNameTask(final Document doc){
  NodeList entryList = null;
  entryList = doc.getElementsByTagName(SECTION_SET_SYSTEM_NAME);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return null;
  }
  
  final SetSystemNameTask setSystemNameTask = new SetSystemNameTask();
  
  final Node entryNode = entryList.item(0);
  PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
  final NodeList childList = entryNode.getChildNodes();
  
  for (int j=0; j < childList.getLength(); j++){
    Node childElem = childList.item(j);
    nodeName = childElem.getNodeName();
    final String val = childElem.getFirstChild().getNodeValue();
    
    if (nodeName.equals(TAG_STATUS)){
      setSystemNameTask.setStatus(transformTaskStatus(val));
    } else if (nodeName.equals(TAG_SYSTEM_NAME)){
      setSystemNameTask.setName(val);
    } else if (nodeName.equals(TAG_ERROR_CODE)){
      setSystemNameTask.setErrorCode(convertErrorCode(val));
    } else if (nodeName.equals(TAG_ERROR_DETAILS)){
      setSystemNameTask.setErrorDetails(val);
    }
  }
  
  return setSystemNameTask;
}

/**
 * Like the other single-instance readers, this returns null when the section is absent and reads
 * only the first tie breaker element.
 */
private static AddTBTask readAddTBTask(final Document doc){
  NodeList entryList = null;
  entryList = doc.getElementsByTagName(SECTION_ADD_TIE_BREAKER);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return null;
  }
  
  final AddTBTask task = new AddTBTask();
  
  final Node node = entryList.item(0);
  PersistenceXmlStore.removeWhitespaceNodes((Element) node);
  final NodeList childList = node.getChildNodes();
  
  for(int j = 0; j < childList.getLength(); j++){
    final Node childElem = childList.item(j);
    nodeName = childElem.getNodeName();
    final String val = childElem.getFirstChild().getNodeValue();
    
    if (nodeName.equals(TAG_STATUS)){
      task.setStatus(transformTaskStatus(val));
    } else if (nodeName.equals(TAG_TB_IP)){
      task.setIp(val);
    } else if (nodeName.equals(TAG_TB_IP_2)){
      task.setIp2(val);
    } else if (nodeName.equals(TAG_HOST_NAME)){
      task.setHostname(val);
    } else if (nodeName.equals(TAG_ERROR_CODE)){
      task.setErrorCode(convertErrorCode(val));
    } else if (nodeName.equals(TAG_ERROR_DETAILS)){
      task.setErrorDetails(val);
    }
    
  }
   
  return task;
}

/**
 * Rebuilds one CreatePDTask per create_protection_domain element, restoring the name, status and
 * error fields.
 */
private static List<CreatePDTask> readCreatePDTasks(final Document doc){
  
  NodeList entryList = null;
  int entryCount;
  final List<CreatePDTask> retList = new ArrayList<CreatePDTask>();
  entryList = doc.getElementsByTagName(SECTION_CREATE_PD);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return retList;
  }
  entryCount = entryList.getLength();
  
  for (int i=0; i< entryCount; i++){
    Node entryNode = entryList.item(i);
    PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
    NodeList childList = entryNode.getChildNodes();
    final CreatePDTask createPdTask = new CreatePDTask();
    for (int j=0; j < childList.getLength(); j++){
      Node childElem = childList.item(j);
      nodeName = childElem.getNodeName();
      final String val = childElem.getFirstChild().getNodeValue();
      
      if (nodeName.equals(TAG_STATUS)){
        createPdTask.setStatus(transformTaskStatus(val));
      } else if (nodeName.equals(TAG_PD_NAME)){
        createPdTask.setPdName(val);
      } else if (nodeName.equals(TAG_ERROR_CODE)){
        createPdTask.setErrorCode(convertErrorCode(val));
      } else if (nodeName.equals(TAG_ERROR_DETAILS)){
        createPdTask.setErrorDetails(val);
      }
    }
    
    retList.add(createPdTask);
  }
  
  return retList;
}

/**
 * Rebuilds one IscsiMapTask per iscsi_mapping element. Like the SDS device reader, it skips
 * children without text, so an empty tag leaves its field unset.
 */
private static List<IscsiMapTask> readIscsiMapTask(final Document doc){
  NodeList entryList = null;
  int entryCount;
  final List<IscsiMapTask> retList = new ArrayList<IscsiMapTask>();
  entryList = doc.getElementsByTagName(SECTION_ISCSI_MAPPING);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return retList;
  }
  entryCount = entryList.getLength();
  
  for (int i=0; i< entryCount; i++){
    Node entryNode = entryList.item(i);
    PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
    NodeList childList = entryNode.getChildNodes();
    final IscsiMapTask iscsiMapTask = new IscsiMapTask();
    for (int j=0; j < childList.getLength(); j++){
      Node childElem = childList.item(j);
      nodeName = childElem.getNodeName();
      if (childElem.getFirstChild() != null){
        final String val = childElem.getFirstChild().getNodeValue();
          
        if (nodeName.equals(TAG_STATUS)){
          iscsiMapTask.setStatus(transformTaskStatus(val));
        } else if (nodeName.equals(TAG_HOST_NAME)){
          iscsiMapTask.setHostname(val);
        } else if (nodeName.equals(TAG_LOCAL_SDC1)){
          iscsiMapTask.setLocalSdcIp1(val);
        } else if (nodeName.equals(TAG_LOCAL_SDC2)){
          iscsiMapTask.setLocalSdcIp2(val);
        } else if (nodeName.equals(TAG_REMOTE_SDC1)){
          iscsiMapTask.setRemoteSdcIp1(val);
        } else if (nodeName.equals(TAG_REMOTE_SDC2)){
          iscsiMapTask.setRemoteSdcIp2(val);
        } else if (nodeName.equals(TAG_ERROR_CODE)){
          iscsiMapTask.setErrorCode(convertErrorCode(val));
        } else if (nodeName.equals(TAG_ERROR_DETAILS)){
          iscsiMapTask.setErrorDetails(val);
        } else if (nodeName.equals(TAG_REMOVE_SDC)){
          iscsiMapTask.setSdcsToRemove(val);
        }
      }
    }
    
    retList.add(iscsiMapTask);
  }
  
  return retList;
}

/**
 * Rebuilds one CreateFSTask per create_fault_set element, restoring the fault set name together
 * with the protection domain name it was written with.
 */
private static List<CreateFSTask> readCreateFSTasks(final Document doc){
  
  NodeList entryList = null;
  int entryCount;
  final List<CreateFSTask> retList = new ArrayList<CreateFSTask>();
  entryList = doc.getElementsByTagName(SECTION_CREATE_FS);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return retList;
  }
  entryCount = entryList.getLength();
  
  for (int i=0; i< entryCount; i++){
    Node entryNode = entryList.item(i);
    PersistenceXmlStore.removeWhitespaceNodes((Element) entryNode);
    NodeList childList = entryNode.getChildNodes();
    final CreateFSTask createFsTask = new CreateFSTask();
    for (int j=0; j < childList.getLength(); j++){
      Node childElem = childList.item(j);
      nodeName = childElem.getNodeName();
      final String val = childElem.getFirstChild().getNodeValue();
      
      if (nodeName.equals(TAG_STATUS)){
        createFsTask.setStatus(transformTaskStatus(val));
      } else if (nodeName.equals(TAG_FS_NAME)){
        createFsTask.setFsName(val);
      } else if (nodeName.equals(TAG_PD_NAME)){
        createFsTask.setPdName(val);
      } else if (nodeName.equals(TAG_ERROR_CODE)){
        createFsTask.setErrorCode(convertErrorCode(val));
      } else if (nodeName.equals(TAG_ERROR_DETAILS)){
        createFsTask.setErrorDetails(val);
        }
    }
    
    retList.add(createFsTask);
  }
  
  return retList;
}

/**
 * Returns null when there is no primary MDM section; otherwise reads the first one. The management
 * and data IP lists are split from comma-joined text.
 */
private static AddPrimaryMdmTask readAddPrimaryMdmTask(final Document doc, boolean decrypt){
  NodeList entryList = null;
  entryList = doc.getElementsByTagName(SECTION_ADD_PRIMARY_MDM);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return null;
  }
  
  final AddPrimaryMdmTask task = new AddPrimaryMdmTask();
  
  final Node node = entryList.item(0);
  PersistenceXmlStore.removeWhitespaceNodes((Element) node);
  final NodeList childList = node.getChildNodes();
  
  for(int j = 0; j < childList.getLength(); j++){
    final Node childElem = childList.item(j);
    nodeName = childElem.getNodeName();
    final String val = childElem.getFirstChild().getNodeValue();
    
    if (nodeName.equals(TAG_STATUS)){
      task.setStatus(transformTaskStatus(val));
    } else if (nodeName.equals(TAG_CLUSTER_PASSWORD)){
      task.setEncryptedPassword(val);
    } else if (nodeName.equals(TAG_MASTER_PASSWORD)){
      task.setMasterPassword(val);
    } else if (nodeName.equals(TAG_SALT)){
      task.setSalt(val);
    } else if (nodeName.equals(TAG_HOST_NAME)){
      task.setHostname(val);
    } else if (nodeName.equals(TAG_PRIMARY_MDM_MGMT_IP)){
      task.setMgmtIps(transformToList(val));
    } else if (nodeName.equals(TAG_PRIMARY_MDM_DATA_IPS)){
      task.setDataIps(transformToList(val));
    } else if (nodeName.equals(TAG_ERROR_CODE)){
      task.setErrorCode(convertErrorCode(val));
    } else if (nodeName.equals(TAG_ERROR_DETAILS)){
      task.setErrorDetails(val);
    }
    
  }
  
  // With decrypt set, the cluster password is rebuilt from the salt, encrypted value and master
  // password just read. Without it, only the encrypted parts are filled.
  if (decrypt){
    task.setDecryptedPassword(PasswordBasedEncryptor.getInstance().decrypt(new EncryptionData(task.getSalt(), task.getEncryptedPassword(), task.getMasterPassword())));
  }
  
  return task;
}

/**
 * Splits on SEPARATOR. String.split drops trailing empty pieces, so "a,b," gives [a, b], while ""
 * gives one empty string [""] and "a,,b" keeps the empty middle item. A null argument throws
 * NullPointerException.
 */
private static List<String> transformToList(String listAsString){
  final List<String> retVal = new ArrayList<String>();
  for (String token : listAsString.split(SEPARATOR)){
    retVal.add(token);
  }
  
  return retVal;
}

/**
 * Returns null when the section is absent. Only status, host name and error fields are restored,
 * since that is all addClusterComponentsAddActions writes for this step.
 */
private static SwitchToClusterModeTask readSwitchToClusterModeTask(final Document doc, boolean decrypt){
  NodeList entryList = null;
  entryList = doc.getElementsByTagName(SECTION_SWITCH_TO_CLUSTER_MODE);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return null;
  }
  
  final SwitchToClusterModeTask task = new SwitchToClusterModeTask();
  
  final Node node = entryList.item(0);
  PersistenceXmlStore.removeWhitespaceNodes((Element) node);
  final NodeList childList = node.getChildNodes();
  
  for(int j = 0; j < childList.getLength(); j++){
    final Node childElem = childList.item(j);
    nodeName = childElem.getNodeName();
    final String val = childElem.getFirstChild().getNodeValue();
    
    if (nodeName.equals(TAG_STATUS)){
      task.setStatus(transformTaskStatus(val));
    } else if (nodeName.equals(TAG_HOST_NAME)){
      task.setHostname(val);
    } else if (nodeName.equals(TAG_ERROR_CODE)){
      task.setErrorCode(convertErrorCode(val));
    } else if (nodeName.equals(TAG_ERROR_DETAILS)){
      task.setErrorDetails(val);
    }
    
  }
  
  return task;
}

/**
 * Returns null when there is no configure_call_home section; otherwise reads the first one,
 * parsing the port as an int and the TLS flag as a boolean.
 */
private static CallHomeConfigurationTask readCallHomeConfigTask(final Document doc, boolean decrypt){
  NodeList entryList = null;
  entryList = doc.getElementsByTagName(SECTION_CONFIGURE_CALL_HOME);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return null;
  }
  
  final CallHomeConfigurationTask task = new CallHomeConfigurationTask();
  
  final Node node = entryList.item(0);
  PersistenceXmlStore.removeWhitespaceNodes((Element) node);
  final NodeList childList = node.getChildNodes();
  
  for(int j = 0; j < childList.getLength(); j++){
    final Node childElem = childList.item(j);
    nodeName = childElem.getNodeName();
    final String val = childElem.getFirstChild().getNodeValue();
    
    if (nodeName.equals(TAG_STATUS)){
      task.setStatus(transformTaskStatus(val));
    } else if (nodeName.equals(TAG_HOST_NAME)){
      task.setHostname(val);
    } else if (nodeName.equals(TAG_ERROR_CODE)){
      task.setErrorCode(convertErrorCode(val));
    } else if (nodeName.equals(TAG_ERROR_DETAILS)){
      task.setErrorDetails(val);
    } else if (nodeName.equals(TAG_SMTP_HOSTNAME)){
      task.setSmtpHostname(val);
    } else if (nodeName.equals(TAG_SMTP_PORT)){
      task.setSmtpPort(Integer.parseInt(val));
    } else if (nodeName.equals(TAG_USE_TLS)){
      task.setUseTls(Boolean.parseBoolean(val));
    } else if (nodeName.equals(TAG_SMTP_USERNAME)){
      task.setSmtpUsername(val);
    } else if (nodeName.equals(TAG_SMTP_PASSWORD)){
      task.setSmtpEncryptedPassword(val);
    } else if (nodeName.equals(TAG_SMTP_MASTER_PASSWORD)){
      task.setSmtpMasterPassword(val);
    } else if (nodeName.equals(TAG_SMTP_SALT)){
      task.setSmtpSalt(val);
    } else if (nodeName.equals(TAG_CALL_HOME_USERNAME)){
      task.setMdmUsername(val);
    } else if (nodeName.equals(TAG_CALL_HOME_PASSWORD)){
      task.setMdmEncryptePassword(val);
    } else if (nodeName.equals(TAG_CALL_HOME_MASTER_PASSWORD)){
      task.setMdmMasterPassword(val);
    } else if (nodeName.equals(TAG_CALL_HOME_SALT)){
      task.setMdmSalt(val);
    } else if (nodeName.equals(TAG_EMAIL_FROM)){
      task.setEmailFrom(val);
    } else if (nodeName.equals(TAG_EMAIL_TO)){
      task.setEmailTo(val);
    } else if (nodeName.equals(TAG_CUSTOMER_NAME)){
      task.setCustomerName(val);
    } else if (nodeName.equals(TAG_SEVERITY)){
      task.setSeverity(val);
    }
    
  }
  
  // With decrypt set, both secrets are rebuilt from their own salt, encrypted value and master
  // password. The SMTP password and the MDM password use separate parts and do not affect each
  // other.
  if (decrypt){
    task.setSmtpDecryptedPassword(PasswordBasedEncryptor.getInstance().decrypt(new EncryptionData(task.getSmtpSalt(), task.getSmtpEncryptedPassword(), task.getSmtpMasterPassword())));
    task.setMdmDecryptedPassword(PasswordBasedEncryptor.getInstance().decrypt(new EncryptionData(task.getMdmSalt(), task.getMdmEncryptePassword(), task.getMdmMasterPassword())));
  }
  
  return task;
}

/**
 * Returns null when there is no configure_syslog section. Port and facility are parsed with
 * Integer.parseInt, so non-numeric text throws NumberFormatException.
 */
private static SyslogConfigurationTask readSyslogConfigTask(final Document doc){
  NodeList entryList = null;
  entryList = doc.getElementsByTagName(SECTION_CONFIGURE_SYSLOG);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return null;
  }
  
  final SyslogConfigurationTask task = new SyslogConfigurationTask();
  
  final Node node = entryList.item(0);
  PersistenceXmlStore.removeWhitespaceNodes((Element) node);
  final NodeList childList = node.getChildNodes();
  
  for(int j = 0; j < childList.getLength(); j++){
    final Node childElem = childList.item(j);
    nodeName = childElem.getNodeName();
    final String val = childElem.getFirstChild().getNodeValue();
    
    if (nodeName.equals(TAG_STATUS)){
      task.setStatus(transformTaskStatus(val));
    } else if (nodeName.equals(TAG_HOST_NAME)){
      task.setHostname(val);
    } else if (nodeName.equals(TAG_ERROR_CODE)){
      task.setErrorCode(convertErrorCode(val));
    } else if (nodeName.equals(TAG_ERROR_DETAILS)){
      task.setErrorDetails(val);
    } else if (nodeName.equals(TAG_SYSLOG_SERVER)){
      task.setSyslogServer(val);
    } else if (nodeName.equals(TAG_SYSLOG_PORT)){
      task.setSyslogPort(Integer.parseInt(val));
    } else if (nodeName.equals(TAG_SYSLOG_FACILITY)){
      task.setSyslogFacility(Integer.parseInt(val));
    }
  }
    
  
  return task;
}

/**
 * Returns null when the section is absent; otherwise restores the two IPs, management IP and host
 * name of the first add_secondary_mdm element.
 */
private static AddSecondaryMdmTask readAddSecondaryMdmTask(final Document doc){
  NodeList entryList = null;
  entryList = doc.getElementsByTagName(SECTION_ADD_SECONDARY_MDM);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return null;
  }
  
  final AddSecondaryMdmTask task = new AddSecondaryMdmTask();
  
  final Node node = entryList.item(0);
  PersistenceXmlStore.removeWhitespaceNodes((Element) node);
  final NodeList childList = node.getChildNodes();
  
  for(int j = 0; j < childList.getLength(); j++){
    final Node childElem = childList.item(j);
    nodeName = childElem.getNodeName();
    final String val = childElem.getFirstChild().getNodeValue();
    
    if (nodeName.equals(TAG_STATUS)){
      task.setStatus(transformTaskStatus(val));
    } else if (nodeName.equals(TAG_SECONDARY_MDM_IP)){
      task.setIp(val);
    } else if (nodeName.equals(TAG_SECONDARY_MDM_IP_2)){
      task.setIp2(val);
    } else if (nodeName.equals(TAG_SECONDARY_MDM_MGMT_IP)){
      task.setMgmtIp(val);
    } else if (nodeName.equals(TAG_HOST_NAME)){
      task.setHostname(val);
    } else if (nodeName.equals(TAG_ERROR_CODE)){
      task.setErrorCode(convertErrorCode(val));
    } else if (nodeName.equals(TAG_ERROR_DETAILS)){
      task.setErrorDetails(val);
    }
    
  }
  
  return task;
}

/**
 * Rebuilds one HotAddMemoryTask per hot_add_memory element. The size is parsed with
 * Integer.parseInt and the vm_mgmt_ip tag goes to setIp.
 */
private static List<HotAddMemoryTask> readHotAddMemoryTasks(final Document doc){
  NodeList entryList = null;
  int entryCount;
  final List<HotAddMemoryTask> retList = new ArrayList<HotAddMemoryTask>();
  entryList = doc.getElementsByTagName(SECTION_HOT_ADD_MEMORY);
  String nodeName;
  
  if (entryList == null || entryList.getLength() == 0){
    return retList;
  }
  entryCount = entryList.getLength();
  
  for (int i=0; i< entryCount; i++){
    final HotAddMemoryTask task = new HotAddMemoryTask();
    final Node node = entryList.item(i);
    PersistenceXmlStore.removeWhitespaceNodes((Element) node);
    final NodeList childList = node.getChildNodes();
    
    for(int j = 0; j < childList.getLength(); j++){
      final Node childElem = childList.item(j);
      nodeName = childElem.getNodeName();
      final String val = childElem.getFirstChild().getNodeValue();
      
      if (nodeName.equals(TAG_STATUS)){
        task.setStatus(transformTaskStatus(val));
      } else if (nodeName.equals(TAG_MGMT_IP)){
        task.setIp(val);
      } else if (nodeName.equals(TAG_MEMORY_SIZE)){
        task.setMemoryInMb(Integer.parseInt(val));
      } else if (nodeName.equals(TAG_ERROR_CODE)){
        task.setErrorCode(convertErrorCode(val));
      } else if (nodeName.equals(TAG_ERROR_DETAILS)){
        task.setErrorDetails(val);
      } else if (nodeName.equals(TAG_HOST_NAME)){
        task.setHostname(val);
      }
      
    }
    retList.add(task);
  }
  return retList;
}

/**
 * Matches the text exactly, case included, against each constant's toString, which is the form
 * every writer here stores. For example, the text of SUCCEEDED maps back to SUCCEEDED. null, or
 * text that matches no constant, gives UNDEFINED instead of throwing.
 */
private static TaskStatus transformTaskStatus(final String statusAsString) {
  
  if (statusAsString == null){
    return TaskStatus.UNDEFINED;
  } else if (statusAsString.equals(TaskStatus.NOT_STARTED.toString())){
    return TaskStatus.NOT_STARTED;
  } else if (statusAsString.equals(TaskStatus.STARTED.toString())){
    return TaskStatus.STARTED;
  } else if (statusAsString.equals(TaskStatus.SUCCEEDED.toString())){
    return TaskStatus.SUCCEEDED;
  } else if (statusAsString.equals(TaskStatus.FAILED.toString())){
    return TaskStatus.FAILED;
  } else if (statusAsString.equals(TaskStatus.ROLLBACK_NOT_STARTED.toString())){
    return TaskStatus.ROLLBACK_NOT_STARTED;
  } else if (statusAsString.equals(TaskStatus.ROLLBACK_STARTED.toString())){
    return TaskStatus.ROLLBACK_STARTED;
  } else if (statusAsString.equals(TaskStatus.ROLLBACK_SUCCEEDED.toString())){
    return TaskStatus.ROLLBACK_SUCCEEDED;
  } else if (statusAsString.equals(TaskStatus.ROLLBACK_FAILED.toString())){
    return TaskStatus.ROLLBACK_FAILED;
  } else {
    return TaskStatus.UNDEFINED;
  }
  
}
  
  /**
   * Appends <tag>value</tag> under the parent. The DOM text node holds the raw value, and markup
   * characters are escaped only when the document is serialized. Callers check for null first; an
   * empty value gives an element whose text is empty, which after parsing may have no child node
   * at all.
   */
  private static void createEntryChild(final Document doc,final Element parentEntry, final String tag,final String value){
    
    final Element entry = doc.createElement(tag);
    
    entry.appendChild(doc.createTextNode(value));
    
    parentEntry.appendChild(entry);
    
  }
  
  /**
   * Enum.valueOf matches the constant's name, while the writers store getErrorCode().toString().
   * The round trip therefore holds as long as ErrorCode's toString returns its name. Unknown text
   * is caught and gives INTERNAL_ERROR, for example "NO_SUCH_CODE" becomes INTERNAL_ERROR.
   */
  private static ErrorCode convertErrorCode(final String errorCodeAsString){
    ErrorCode retVal = ErrorCode.INTERNAL_ERROR;
    try{
      retVal = ErrorCode.valueOf(errorCodeAsString);
    } catch (IllegalArgumentException ex){
      
    }
    
    return retVal;
  }
  
  /**
   * Joins items with SEPARATOR and trims the last one: ["x"] becomes "x," and then "x". A null
   * list gives "". An empty list throws, because substring(0, -1) is applied to "", so callers
   * check isEmpty first.
   */
  private static String convertListToString(final List<String> list){
    String retVal = "";
    if (list != null){
      for (final String elem : list) {
        retVal = retVal + elem;
        retVal = retVal + SEPARATOR;
      }
      
      retVal = retVal.substring(0, retVal.length() - 1);
    }
    return retVal;
  }
  
  /**
   * Splits on SEPARATOR and maps each piece by comparing it with each role's toString. Unmatched
   * pieces become UNDEFINED in the same position, so a two-piece text always yields two roles, and
   * the list length equals the number of pieces split returns.
   */
  private static List<ScaleIORole> transformRoles(final String rolesAsString){
    final List<ScaleIORole> retList = new ArrayList<ScaleIORole>();
    String[] roles = null;
    
    roles = rolesAsString.split(SEPARATOR);
    
    for (final String roleAsStr : roles) {
      if (roleAsStr.equals(ScaleIORole.PRIMARY_MDM.toString())){
        retList.add(ScaleIORole.PRIMARY_MDM);
      } else if (roleAsStr.equals(ScaleIORole.SECONDARY_MDM.toString())){
        retList.add(ScaleIORole.SECONDARY_MDM);
      } else if (roleAsStr.equals(ScaleIORole.TB.toString())){
        retList.add(ScaleIORole.TB);
      } else if (roleAsStr.equals(ScaleIORole.SDS.toString())){
        retList.add(ScaleIORole.SDS);
      } else if (roleAsStr.equals(ScaleIORole.SDC.toString())){
        retList.add(ScaleIORole.SDC);
      } else if (roleAsStr.equals(ScaleIORole.ISCSI_TARGET.toString())){
        retList.add(ScaleIORole.ISCSI_TARGET);
      } else if (roleAsStr.equals(ScaleIORole.LIA.toString())){
        retList.add(ScaleIORole.LIA);
      } else if (roleAsStr.equals(ScaleIORole.CALL_HOME.toString())){
        retList.add(ScaleIORole.CALL_HOME);
      } else if (roleAsStr.equals(ScaleIORole.INSTALLATION_MANAGER.toString())) {
        retList.add(ScaleIORole.INSTALLATION_MANAGER);
      } else {
        retList.add(ScaleIORole.UNDEFINED);
      }
    }
    
    return retList;
  }
  
  /**
   * Creates a Java object from XML document 
   * @param doc - XML document to be used for the creation of object
   * @param decrypt - if true,then the object returned will have all strings as decrypted. 
   * If false, all strings will be encrypted.
   * @return the {@link DeploymentConfig} object which has been created from the XML.
   */
  public static Object convertDocToObject(final Document doc, final boolean decrypt){
    // Each reader scans the whole document on its own, so the order of these calls does not change
    // the result, except that readGeneral runs first and throws when the general section is
    // missing. Absent single-instance sections give null, and absent list sections give empty
    // lists. The decrypt flag reaches only the general, primary MDM, switch-to-cluster-mode and
    // call home readers.
    final DeploymentConfig cfg = new DeploymentConfig();
    cfg.setGeneralConfig(readGeneral(doc, decrypt));
    cfg.setVmDeploymentTasks(readVmDeploymentTasks(doc));
    cfg.setChangeCredentialsTasks(readChangeCredentialsTasks(doc));
    cfg.setInstallPackageTasks(readInstallPackageTasks(doc));
    cfg.setAddPrimaryMdmTask(readAddPrimaryMdmTask(doc, decrypt));
    cfg.setAddSecondaryMdmTask(readAddSecondaryMdmTask(doc));
    cfg.setAddTBTask(readAddTBTask(doc));
    cfg.setSwitchToClusterModeTask(readSwitchToClusterModeTask(doc, decrypt));
    cfg.setCreateFsTasks(readCreateFSTasks(doc));
    cfg.setCreatePDTasks(readCreatePDTasks(doc));
    cfg.setCreateSPTasks(readCreateSPTasks(doc));
    cfg.setRemoveDefaultSPTasks(readRemoveDefaultSPTasks(doc));
    cfg.setCreateDSTasks(readCreateDSTasks(doc));
    cfg.setCreateVmdkTasks(readCreateVmdkTasks(doc));
    cfg.setCreateRdmTasks(readCreateRdmTasks(doc));
    cfg.setAddExistingVmdkTasks(readAddExistingVmdkTasks(doc));
    cfg.setAddSdsDeviceTasks(readAddSdsDeviceTasks(doc));
    cfg.setSetSystemNameTask(readSetSystemNameTask(doc));
    cfg.setCallHomeConfigTask(readCallHomeConfigTask(doc, decrypt));
    cfg.setSyslogConfigurationTask(readSyslogConfigTask(doc));
    cfg.setIscsiMapTasks(readIscsiMapTask(doc));
    cfg.setInstallVibTasks(readInstallVibTasks(doc));
    cfg.setHotAddMemoryTasks(readHotAddMemoryTasks(doc));
    
    return cfg;
  }
  
  /**
   * Adds the tasks of the {@link DeploymentConfig} to an XML document
   * @param config - the {@link DeploymentConfig} which holds all tasks
   * @param doc - the XML document
   * @param root - the root of the XML document
   */
  public static void addTasksToDoc(final DeploymentConfig config, final Document doc, final Element root){
    
    // This method changes config: each secret whose encrypted form is null is encrypted now, and
    // its ciphertext, master password and salt are stored back on the config. A config read back
    // from XML keeps its stored ciphertext, so a new decrypted value is written only once the
    // matching encrypted field has been cleared.
    if (config.getGeneralConfig().getEncryptedOsPassword() == null){
      final EncryptionData encryptionData = PasswordBasedEncryptor.getInstance().encrypt(config.getGeneralConfig().getDecryptedOsPassword());
      config.getGeneralConfig().setEncryptedOsPassword(encryptionData.getEncryptedPassword());
      config.getGeneralConfig().setMasterPassword(encryptionData.getMasterPassword());
      config.getGeneralConfig().setSalt(encryptionData.getSalt());
    }
    
    // The LIA token follows the same rule as the OS password: it is encrypted only when no
    // encrypted form exists, and all three parts are stored back on the general config.
    if (config.getGeneralConfig().getEncryptedLiaToken() == null){
        final EncryptionData liaEncryptionData = PasswordBasedEncryptor.getInstance().encrypt(config.getGeneralConfig().getDecryptedLiaToken());
        config.getGeneralConfig().setEncryptedLiaToken(liaEncryptionData.getEncryptedPassword());
        config.getGeneralConfig().setLiaTokenMasterPassword(liaEncryptionData.getMasterPassword());
        config.getGeneralConfig().setLiaTokenSalt(liaEncryptionData.getSalt());
    }
    
    // Call home is optional. Its two passwords are checked and encrypted separately, so one can
    // already be encrypted while the other is encrypted here.
    if (config.getCallHomeConfigTask() != null){
      if (config.getCallHomeConfigTask().getSmtpEncryptedPassword() == null){
        final EncryptionData smtpEncryptionData = PasswordBasedEncryptor.getInstance().encrypt(config.getCallHomeConfigTask().getSmtpDecryptedPassword());
        config.getCallHomeConfigTask().setSmtpEncryptedPassword(smtpEncryptionData.getEncryptedPassword());
        config.getCallHomeConfigTask().setSmtpMasterPassword(smtpEncryptionData.getMasterPassword());
        config.getCallHomeConfigTask().setSmtpSalt(smtpEncryptionData.getSalt());
      }
      
      if (config.getCallHomeConfigTask().getMdmEncryptePassword() == null){
        final EncryptionData callHomeUserEncryptionData = PasswordBasedEncryptor.getInstance().encrypt(config.getCallHomeConfigTask().getMdmDecryptedPassword());
        config.getCallHomeConfigTask().setMdmEncryptePassword(callHomeUserEncryptionData.getEncryptedPassword());
        config.getCallHomeConfigTask().setMdmMasterPassword(callHomeUserEncryptionData.getMasterPassword());
        config.getCallHomeConfigTask().setMdmSalt(callHomeUserEncryptionData.getSalt());
      }
    }
    
    // The primary MDM task is optional too, and its cluster password is encrypted here only when
    // the task exists and has no encrypted form yet.
    if (config.getAddPrimaryMdmTask() != null &&  config.getAddPrimaryMdmTask().getEncryptedPassword() == null){
      final EncryptionData encryptionData = PasswordBasedEncryptor.getInstance().encrypt(config.getAddPrimaryMdmTask().getDecryptedPassword());
      config.getAddPrimaryMdmTask().setEncryptedPassword(encryptionData.getEncryptedPassword());
      config.getAddPrimaryMdmTask().setMasterPassword(encryptionData.getMasterPassword());
      config.getAddPrimaryMdmTask().setSalt(encryptionData.getSalt());
    }
    
    // Sections are appended in this fixed order. Readers find sections by tag name, so the order
    // between kinds does not matter for reading, but within one kind the element order is the list
    // order that the readers restore.
    addGeneralConfigSection(doc, root, config);
    
    addCallHomeSection(doc, root, config);
    
    addSyslogSection(doc, root, config);
    
    // VM deployments are written one call per task, in list order. getVmDeploymentTasks() must
    // return a list, not null.
    for (final VmDeploymentTask vmDeployment : config.getVmDeploymentTasks()) {
      addVmDeployment(doc, root, vmDeployment);
    }
    
    addChangeCredentialsActions(doc, root, config);
    
    addInstallPackageActions(doc, root, config);
    
    addClusterComponentsAddActions(doc, root, config);
    
    addFSCreateActions(doc, root, config);
    
    addPDCreateActions(doc, root, config);
    
    addSPCretateActions(doc, root, config);
    
    addDefaultSPRemoveActions(doc, root, config);
    
    addDSCreateActions(doc, root, config);
    
    addVmdkCreateActions(doc, root, config);
    
    addRdmCreateActions(doc, root, config);
    
    addExistingVmdkAddActions(doc, root, config);
    
    addSdsDeviceAddActions(doc, root, config);
    
    addSetSystemNameAction(doc, root, config);
    
    addIscsiMappingActions(doc, root, config);
    
    addInstallVibTasks(doc, root, config);
    
    addHotAddMemoryTasks(doc, root, config);
   
  }
  
}
