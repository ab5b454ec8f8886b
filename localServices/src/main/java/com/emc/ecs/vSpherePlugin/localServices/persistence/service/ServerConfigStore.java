/*
 * Persists the plugin's server settings as an XML file with a "general" section of flags and
 * numbers and an optional list of per-SVM credentials. Reading goes through the inherited
 * lockAndReadXml, which hands the parsed document to convertDocToObject to build a ServerConfig
 * and decrypt each stored password. Writing always rebuilds a whole new document from a
 * ServerConfig and overwrites the file through lockAndWriteXmlDocToFile. The SVM credential
 * methods all read the full config, change its credentials list in memory and store the entire
 * config again, so every change is a read-modify-write of the one file.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.ServerConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SvmCredentials;
import com.emc.ecs.vSpherePlugin.localServices.security.EncryptionData;
import com.emc.ecs.vSpherePlugin.localServices.security.PasswordBasedEncryptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One shared instance serves all callers through getInstance, and the superclass supplies file
 * locking, parsing and writing.
 */
public class ServerConfigStore extends PersistenceXmlStore {

	// PRIVATE members
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String DOC_ROOT = "server_configuration";
	private static final String SECTION_GENERAL = "general";
	private static final String TAG_ALLOW_VMDK_CREATION = "allow_vmdk_creation";
	private static final String TAG_ALLOW_RDM_ON_NON_PARALLEL_SCSI = "allow_rdm_on_non_parallel_scsi";
	private static final String TAG_ALLOW_SINGLE_MDM_CREATION = "allow_non_clustered_ScaleIO_system";
	private static final String TAG_DATASTORE_SPARE_CAPACITY_PERCENTAGE = "datastore_spare_capacity_percentage";
	private static final String TAG_SVM_RESERVERD_SIZE = "svm_reserved_size_in_gb";
	private static final String TAG_PARALELLISM_LIMIT = "paralellism_limit";

	private static final String SECTION_SVM_CREDENTIALS_LIST = "svm_credentials_list";
	private static final String SECTION_SVM_CREDS = "svm_credentials";
	private static final String TAG_SVM_IP = "svm_ip";
	private static final String TAG_USERNAME = "username";
	private static final String TAG_PASSWORD = "password";
	/**
	 * The master password and salt of each encrypted SVM password are stored under the tags hint1
	 * and hint2 beside the encrypted password.
	 */
	private static final String TAG_MASTER_PASSWORD = "hint1";
	private static final String TAG_SALT = "hint2";

	private static final String TAG_VMDK_EAGER_ZEROED = "vmdk_eager_zeroed";
	private static final String TAG_SUPPORT_UNSIGNED_VIB = "support_unsigned_vib";

	private static final String TAG_VMWARE_TIMEOUT_IN_MINUTES = "vmware_timeout_in_minutes";

	private static final String TAG_ALLOW_OLDER_VERSIONS_AND_SVM = "allow_older_versions_and_svm";

	// singleton lock and volatile instance
	private static final Object _lock = new Object();
	/**
	 * Volatile so that a thread passing the unlocked null check in getInstance sees a fully built
	 * instance rather than a partly constructed one.
	 */
	private static volatile ServerConfigStore _instance;

	// PUBLIC methods
	public static ServerConfigStore getInstance() {
		// Double-checked locking: the first check skips the lock once the instance exists, and the
		// second check inside the lock stops two racing threads from each creating one.
		if (_instance == null) {
			synchronized (_lock) {
				if (_instance == null)
					_instance = new ServerConfigStore();
			}
		}
		return _instance;
	}

	/**
	 * Builds a ServerConfig from the parsed file, taking settings only from the first general
	 * element; the decrypt flag is not used here, because readSvmCreds always decrypts passwords.
	 */
	@Override
	protected Object convertDocToObject(Document doc, boolean decrypt) {
		ServerConfig serverConfig = new ServerConfig();
		// =======================
		// general
		NodeList entryList = doc.getElementsByTagName(SECTION_GENERAL);
		Node generalNode = entryList.item(0);
		// Whitespace text nodes are removed first so every child is an element and its first child
		// is its text value.
		removeWhitespaceNodes((Element)generalNode);
		NodeList generalChildList = generalNode.getChildNodes();
		for (int j = 0; j < generalChildList.getLength(); j++) {
			Node childElem = generalChildList.item(j);
			String nodeName = childElem.getNodeName();
			// An element with no text yields null, and each tag below treats null in its own way.
			String val = (childElem.getFirstChild() != null ? childElem.getFirstChild().getNodeValue() : null);

			// Only a case-insensitive "true" enables these three flags; any other text or an empty
			// element sets them false.
			if (nodeName.equals(TAG_ALLOW_VMDK_CREATION)) {
				if (val != null && val.toLowerCase().equals(TRUE))
					serverConfig.setAllowVmdkCreation(true);
				else
					serverConfig.setAllowVmdkCreation(false);
			}
			if (nodeName.equals(TAG_ALLOW_RDM_ON_NON_PARALLEL_SCSI)) {
				if (val != null && val.toLowerCase().equals(TRUE))
					serverConfig.setAllowRdmOnNonParallelCtrls(true);
				else
					serverConfig.setAllowRdmOnNonParallelCtrls(false);
			}
			if (nodeName.equals(TAG_ALLOW_SINGLE_MDM_CREATION)) {
				if (val != null && val.toLowerCase().equals(TRUE))
					serverConfig.setAllowSingleMdmCreation(true);
				else
					serverConfig.setAllowSingleMdmCreation(false);
			}
			// Numeric tags are applied only when they have text; non-numeric text makes
			// Integer.parseInt throw NumberFormatException out of this method.
			if (nodeName.equals(TAG_DATASTORE_SPARE_CAPACITY_PERCENTAGE)) {
				if (val != null) {
					serverConfig.setSpareCapacityPercentage(Integer.parseInt(val));
				}
			}
			if (nodeName.equals(TAG_SVM_RESERVERD_SIZE)) {
				if (val != null) {
					serverConfig.setSvmSizeInGbToReserve(Integer.parseInt(val));
				}
			}
			if (nodeName.equals(TAG_PARALELLISM_LIMIT)) {
				if (val != null) {
					serverConfig.setParalellismLimit(Integer.parseInt(val));
				}
			}
			// Inverted default: only text that is present and not "true" turns eager zeroing off,
			// so an empty element reads as true.
			if (nodeName.equals(TAG_VMDK_EAGER_ZEROED)) {
				if (val != null && !val.toLowerCase().equals(TRUE))
					serverConfig.setVmdkEagerZeroed(false);
				else
					serverConfig.setVmdkEagerZeroed(true);
			}
			// Boolean.parseBoolean returns false for null, so an empty element clears this flag,
			// unlike the eager zeroing tag above.
			if (nodeName.equals(TAG_SUPPORT_UNSIGNED_VIB)) {
				serverConfig.setSupportUnsignedVib(Boolean.parseBoolean(val));
			}
			if(nodeName.equals(TAG_VMWARE_TIMEOUT_IN_MINUTES)) {
				if (val != null) {
					serverConfig.setVmwareTimeoutInMinutes(Integer.parseInt(val));
				}
			}
			if (nodeName.equals(TAG_ALLOW_OLDER_VERSIONS_AND_SVM)) {
				serverConfig.setAllowSvmAndOlderVersions(Boolean.parseBoolean(val));
			}
		}

		// =======================
		// svm_credentials_list
		List<SvmCredentials> credentialsList = readSvmCreds(doc); // could be an empty list
		// readSvmCreds never returns null, so after a read the credentials list is always a list,
		// possibly empty.
		serverConfig.setSvmCredentialsList(credentialsList);

		return serverConfig;
	}

	/**
	 * Creates one SvmCredentials per svm_credentials element, with its password already decrypted;
	 * unknown child tags are ignored, and missing ones leave that field null.
	 */
	private List<SvmCredentials> readSvmCreds(Document doc) {
		// read list
		List<SvmCredentials> retList = new ArrayList<>();
		// getElementsByTagName searches the whole document in document order, so credential
		// entries are found wherever they sit under the root.
		NodeList entryList = doc.getElementsByTagName(SECTION_SVM_CREDS);
		if (entryList == null || entryList.getLength() == 0) {
			return retList; // empty list
		}
		// we have a list of SVMs to read
		int entryCount = entryList.getLength();
		for (int i = 0; i < entryCount; i++) {
			Node entryNode = entryList.item(i);
			removeWhitespaceNodes((Element)entryNode);
			NodeList childList = entryNode.getChildNodes();
			SvmCredentials creds = new SvmCredentials();
			EncryptionData encryptionData = new EncryptionData();
			for (int j = 0; j < childList.getLength(); j++) {
				Node childElem = childList.item(j);
				String nodeName = childElem.getNodeName();
				// Same whitespace stripping and null-for-empty rule as the general section.
				String val = (childElem.getFirstChild() != null ? childElem.getFirstChild().getNodeValue() : null);
				if (nodeName.equals(TAG_SVM_IP))
					creds.setSvmIp(val);
				else if (nodeName.equals(TAG_USERNAME))
					creds.setUsername(val);
				else if (nodeName.equals(TAG_MASTER_PASSWORD))
					encryptionData.setMasterPassword(val);
				else if (nodeName.equals(TAG_SALT))
					encryptionData.setSalt(val);
				else if (nodeName.equals(TAG_PASSWORD))
					encryptionData.setEncryptedPassword(val);
			}
			// check if password was set from the command line for all Svms (debug mode)
			String svm_password = System.getProperty("svm_password");
			// When the svm_password system property is set, it replaces the stored password of
			// every SVM and decryption is skipped entirely.
			if (svm_password != null) {
				creds.setDecryptedPassword(svm_password);
			} else {
				// Hands the encrypted password, master password and salt read from this entry to
				// the encryptor; fields whose tags were absent stay at whatever EncryptionData
				// starts with.
				creds.setDecryptedPassword(PasswordBasedEncryptor.getInstance().decrypt(encryptionData));
			}
			// add the svm
			retList.add(creds);
		}

		return retList;
	}

	@Override
	protected String getDocRoot() {
		return DOC_ROOT;
	}

	/**
	 * Returns the defaults used when no file content exists.
	 */
	@Override
	protected Object getEmptyDocStructure() {
		// Plugin defaults all initialized here
		return new ServerConfig(false, false, 10, 8, 100, true, false, 2, false);
	}

	@Override
	protected String getFileName() {
		return "serverConfig.cfg";
	}

	/**
	 * Writes a file holding only the root element; the general and credentials sections appear
	 * only after the first storeServerConfig call.
	 */
	@Override
	protected void createInitialFileContent() throws PluginServiceException {
		Document doc = null;
		// If a document builder cannot be created, the error is printed and no file is written.
		try {
			doc = createEmptyXmlDoc();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		}
		// create initial store with just the root element
		// other sections are created in storeServerConfig
		// ----------------------------------------------------
		// server_configuration
		Element root = doc.createElement(DOC_ROOT);
		doc.appendChild(root);
		// Uses the same locked write as storeServerConfig, so both serialise against reads.
		lockAndWriteXmlDocToFile(doc);
	}

	// PUBLIC methods

	public ServerConfig getServerConfig() throws PluginServiceException {
		// The false argument is passed through to convertDocToObject, which ignores it; passwords
		// are decrypted either way.
		return (ServerConfig) lockAndReadXml(false);
	}

	/**
	 * Replaces the whole file with a document built from cfg; a null cfg writes nothing and leaves
	 * the file as it was.
	 */
	public void storeServerConfig(ServerConfig cfg) throws PluginServiceException {
		if (cfg == null)
			return;

		// Any failure while building or writing, including a failure inside the encryptor, is
		// printed and rethrown wrapped in a PluginServiceException.
		try {
			// create
			Document doc = createEmptyXmlDoc();
			// root
			Element root = doc.createElement(DOC_ROOT);
			doc.appendChild(root);
			// general section
			Element entry = doc.createElement(SECTION_GENERAL);
			Element allVmdkCreationEntry = doc.createElement(TAG_ALLOW_VMDK_CREATION);
			allVmdkCreationEntry.appendChild(doc.createTextNode((cfg.isAllowVmdkCreation() ? TRUE : FALSE)));
			entry.appendChild(allVmdkCreationEntry);

			Element allRdmOnNonParallelScsiCreationEntry = doc.createElement(TAG_ALLOW_RDM_ON_NON_PARALLEL_SCSI);
			allRdmOnNonParallelScsiCreationEntry.appendChild(
					doc.createTextNode((cfg.isAllowRdmOnNonParallelCtrls() ? TRUE : FALSE)));
			entry.appendChild(allRdmOnNonParallelScsiCreationEntry);

			Element allSingleMdmCreationEntry = doc.createElement(TAG_ALLOW_SINGLE_MDM_CREATION);
			allSingleMdmCreationEntry.appendChild(
					doc.createTextNode((cfg.isAllowSingleMdmCreation() ? TRUE : FALSE)));
			entry.appendChild(allSingleMdmCreationEntry);

			Element dsSpareCapacity = doc.createElement(TAG_DATASTORE_SPARE_CAPACITY_PERCENTAGE);
			dsSpareCapacity.appendChild(doc.createTextNode("" + cfg.getSpareCapacityPercentage()));
			entry.appendChild(dsSpareCapacity);


			Element svmSpareCapacity = doc.createElement(TAG_SVM_RESERVERD_SIZE);
			svmSpareCapacity.appendChild(doc.createTextNode("" + cfg.getSvmSizeInGbToReserve()));
			entry.appendChild(svmSpareCapacity);

			Element paralellismLimit = doc.createElement(TAG_PARALELLISM_LIMIT);
			paralellismLimit.appendChild(doc.createTextNode("" + cfg.getParalellismLimit()));
			entry.appendChild(paralellismLimit);

			// Written only when false, so when the tag is absent on read the value stays at
			// ServerConfig's own default.
			if (!cfg.isVmdkEagerZeroed()) {
				Element eagerZeroed = doc.createElement(TAG_VMDK_EAGER_ZEROED);
				eagerZeroed.appendChild(doc.createTextNode(FALSE));
				entry.appendChild(eagerZeroed);
			}

			Element supportUnsignedVib = doc.createElement(TAG_SUPPORT_UNSIGNED_VIB);
			supportUnsignedVib.appendChild(doc.createTextNode("" + cfg.isSupportUnsignedVib()));
			entry.appendChild(supportUnsignedVib);

			Element vmwareTimeoutInMinutes = doc.createElement(TAG_VMWARE_TIMEOUT_IN_MINUTES);
			vmwareTimeoutInMinutes.appendChild(doc.createTextNode("" + cfg.getVmwareTimeoutInMinutes()));
			entry.appendChild(vmwareTimeoutInMinutes);

			// default is false, so write only if different
			if (cfg.isAllowSvmAndOlderVersions()) {
				// Mirrors the read side, where an absent tag leaves this flag unset.
				Element allowOlderVersions = doc.createElement(TAG_ALLOW_OLDER_VERSIONS_AND_SVM);
				allowOlderVersions.appendChild(doc.createTextNode(TRUE));
				entry.appendChild(allowOlderVersions);
			}

			// The general section is attached before the credentials section, so it always comes
			// first under the root.
			root.appendChild(entry);
			// add SVM credentials if any
			addSvmCredentialsSection(doc, root, cfg);
			// store
			lockAndWriteXmlDocToFile(doc);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PluginServiceException(ErrorCode.CANNOT_STORE_TASKS, e);
		}
	}

	/**
	 * Adds a credentials list section only when cfg has at least one entry, so storing an empty or
	 * null list drops all saved credentials from the file.
	 */
	private void addSvmCredentialsSection(Document doc, Element root, ServerConfig cfg) {
		// add only if have data
		if (cfg.getSvmCredentialsList() == null || cfg.getSvmCredentialsList().isEmpty()) {
			return;
		}
		Element section = doc.createElement(SECTION_SVM_CREDENTIALS_LIST);
		root.appendChild(section);
		for (SvmCredentials creds : cfg.getSvmCredentialsList()) {
			Element credsElem = doc.createElement(SECTION_SVM_CREDS);
			section.appendChild(credsElem);
			if (creds.getSvmIp() != null) {
				createEntryChild(doc, credsElem, TAG_SVM_IP, creds.getSvmIp());
			}
			if (creds.getUsername() != null) {
				createEntryChild(doc, credsElem, TAG_USERNAME, creds.getUsername());
			}
			// A null password is replaced by an empty string on the caller's own object, so after
			// a store it reads back as empty rather than null.
			if (creds.getDecryptedPassword() == null) {
				creds.setDecryptedPassword("");
			}
			// Encrypts again on every store and writes the encrypted password, master password and
			// salt that this call returns; the password tag is written even when IP or username
			// are skipped.
			EncryptionData encryptionData = PasswordBasedEncryptor.getInstance().encrypt(creds.getDecryptedPassword());
			createEntryChild(doc, credsElem, TAG_PASSWORD, encryptionData.getEncryptedPassword());
			createEntryChild(doc, credsElem, TAG_MASTER_PASSWORD, encryptionData.getMasterPassword());
			createEntryChild(doc, credsElem, TAG_SALT, encryptionData.getSalt());
		}
	}

	/**
	 * Appends one child element named tag whose single text node holds value.
	 */
	private void createEntryChild(Document doc, Element parentEntry, String tag, String value) {
		Element entry = doc.createElement(tag);
		entry.appendChild(doc.createTextNode(value));
		parentEntry.appendChild(entry);
	}

	// --------------------------------------------------------------------------------------------------------------
	// CRUD SVM credentials

	/**
	 * Retrieve the SvmCredentials for a list of SVMs given by ip. Return the 1st matching SVM credentials, or null if
	 * none of the SVMs are in the configuratin
	 * 
	 * @param svmIps the SVM ips to look for
	 * @return the first matching credentials, or null
	 */
	public SvmCredentials getCredsForSvm(List<String> svmIps) throws PluginServiceException {
		ServerConfig cfg = getServerConfig();
		// look for 1st svm that matches any svm in the list
		for (SvmCredentials creds : cfg.getSvmCredentialsList()) {
			for (String svmIp : svmIps) {
				// The outer loop walks the stored list, so stored order picks the winner: with
				// stored entries [B, A] and svmIps [A, B], B is returned.
				if (creds.getSvmIp().equals(svmIp)) {
					return creds;
				}
			}
		}
		return null;
	}

	/**
	 * Add or update SVM credentials. Operation is based on svmIp.
	 * 
	 * @param creds the credentials to add or update
	 */
	public synchronized void addOrUpdateCredsForSvm(SvmCredentials creds) throws PluginServiceException {
		// Synchronised on the single instance so that two concurrent updates cannot both read the
		// old config and overwrite each other's change.
		ServerConfig cfg = getServerConfig();
		// look for the same svmIp. If found update credentials. Else, add a new entry
		boolean entryExists = false;
		// The loop does not stop at the first match, so every stored entry with this IP gets the
		// new username and password; other fields of those entries stay unchanged.
		for (SvmCredentials existingEntry : cfg.getSvmCredentialsList()) {
			if (existingEntry.getSvmIp().equals(creds.getSvmIp())) {
				// overwrite existing creds
				existingEntry.setUsername(creds.getUsername());
				existingEntry.setDecryptedPassword(creds.getDecryptedPassword());
				// change the existing flag
				entryExists = true;
			}
		}
		// When no IP matched, the caller's object itself is appended to the list before storing.
		if (!entryExists) {
			// add
			cfg.getSvmCredentialsList().add(creds);
		}
		// store
		storeServerConfig(cfg);
	}

	/**
	 * Update all svm credentials for all SVMs in the list at once. Add any creds not in the list, overwritting others
	 * in the list and preserving all others in the config. Even if the list is shorter or longer than the initial list,
	 * the call will always set the new list of credentials with all entries from the input passed in.
	 * 
	 * @param credsList the credentials to merge into the configuration
	 */
	public synchronized void storeSvmCredentialsList(List<SvmCredentials> credsList) throws PluginServiceException {
		// Merges by SVM IP: stored {A:u1, B:u2} plus input [B:u3, C:u4] gives A:u1, B:u3, C:u4,
		// with u3 replacing the stored B entry.
		ServerConfig cfg = getServerConfig();
		// When no list exists, the input list is used as it is, with no merging or removal of
		// duplicates.
		if (cfg.getSvmCredentialsList() == null) {
			// assign
			cfg.setSvmCredentialsList(credsList);
		} else {
			// merge - overwrite or add list entries. Keep others.
			Map<String, SvmCredentials> map = new HashMap<String, SvmCredentials>(cfg.getSvmCredentialsList().size());
			// Stored entries go into the map first so that input entries with the same IP replace
			// them; duplicates inside either list also collapse, with the last one winning.
			for (SvmCredentials creds : cfg.getSvmCredentialsList()) {
				map.put(creds.getSvmIp(), creds);
			}
			// iterate the new entries and overwrite the ones in the old list
			for (SvmCredentials newCred : credsList) {
				map.put(newCred.getSvmIp(), newCred);
			}
			// store back the merged list
			cfg.setSvmCredentialsList(new LinkedList<>());
			// The values come out in HashMap order, so the saved entry order can differ from both
			// the old list and the input, which affects which entry getCredsForSvm finds first.
			cfg.getSvmCredentialsList().addAll(map.values());
		}
		// Encrypts and writes every merged entry again, including the ones that were not in the
		// input.
		storeServerConfig(cfg);
	}
}
