/*
 * Keeps the switch-SDC-mode deployment config both in an XML file and in a cached object.
 * storeServerConfig replaces the cache and rewrites the whole file. getDeploymentCfg loads the
 * file on first use through lockAndReadXml and convertDocToObject, then returns a new config built
 * from the cache. updateSwitchSdcTaskState edits one cached task and rewrites the file, so the
 * cache must already be loaded. clearSwitchSdcModeProcess writes a file holding only the root and
 * drops the cache so the next read reloads it.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.base.SdcDetails;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcDeploymentConfig;
import com.emc.ecs.vSpherePlugin.common.models.base.SwitchSdcModeTask;
import com.emc.ecs.vSpherePlugin.common.models.deploy.TaskStatus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * A Persistent store for saving the SDC switch mode deployment config
 */

public class SdcSwitchModeStore extends PersistenceXmlStore {
	/**
	 * Writing and reading both match on these constants. If one is renamed, elements still
	 * carrying the old name are skipped on reading.
	 */
	private static final String DOC_ROOT = "sdc_switch_mode_config";
	private static final String TAG_TASK = "task";
	private static final String TAG_TASKS = "tasks";
	private static final String TAG_GENERAL_TASKS = "general_tasks";
	private static final String TAG_TYPE = "type";
	private static final String TAG_STATUS = "status";
	private static final String TAG_SDC = "sdc";
	private static final String TAG_SDC_ESX = "esx";
	private static final String TAG_SDC_SVM = "svm";
	private static final String TAG_TASK_ERROR_CODE = "error_code";
	/**
	 * Passed to lockAndReadXml; convertDocToObject here ignores the flag.
	 */
	private static final boolean DECRYPT = true;

	private static volatile SdcSwitchModeStore instance;

	private static final Object _lock = new Object();
	// A lock to use on the main config object
	private static final Object cacheLock = new Object();

	/**
	 * Null means not loaded; getDeploymentCfg fills it and clearSwitchSdcModeProcess resets it.
	 */
	private SwitchSdcDeploymentConfig cachedCfg = null;

	public static SdcSwitchModeStore getInstance() {
		if (instance == null) { // (double lock)
			synchronized (_lock) {
				if (instance == null) {
					instance = new SdcSwitchModeStore();
				}
			}
		}
		return instance;
	}

	/**
	 * A null cfg is ignored. The cache is replaced before writing, so it changes even when the
	 * write fails. Exceptions are printed and rethrown as CANNOT_STORE_TASKS. Layout: root, then
	 * general_tasks, then one sdc per map entry holding esx, an optional svm, and tasks.
	 */
	public void storeServerConfig(SwitchSdcDeploymentConfig cfg) throws PluginServiceException {
		if (cfg == null) {
			return;
		}
		cachedCfg = cfg;
		try {
			Document doc = createEmptyXmlDoc();

			Element root = doc.createElement(DOC_ROOT);
			doc.appendChild(root);

			Map<String, List<SwitchSdcModeTask>> sdcToTasksMap = cfg.getSdcToTasksMap();
			List<SwitchSdcModeTask> generalPreEsxTasks = cfg.getGeneralPreEsxTasks();

			// first save generalPreEsxTasks:
			Element generalTasksEntry = doc.createElement(TAG_GENERAL_TASKS);
			// general_tasks is written even when the list is empty, and reading then sets an empty
			// list.
			for (SwitchSdcModeTask generalPreEsxTask : generalPreEsxTasks) {
				Element taskEntry = doc.createElement(TAG_TASK);
				createEntryChild(doc, taskEntry, TAG_TYPE, generalPreEsxTask.getTaskType());
				createEntryChild(doc, taskEntry, TAG_STATUS, generalPreEsxTask.getTaskStatus());
				// When the error code is null, no error_code element is written, so reading never
				// calls setErrorCode for that task.
				if (generalPreEsxTask.getErrorCode() != null) {
					createEntryChild(doc, taskEntry, TAG_TASK_ERROR_CODE, generalPreEsxTask.getErrorCode());
				}
				generalTasksEntry.appendChild(taskEntry);
			}
			root.appendChild(generalTasksEntry);

			// iterate sdc & tasks map and write to file:
			for (Map.Entry<String, List<SwitchSdcModeTask>> sdcDetailsListEntry : sdcToTasksMap.entrySet()) {
				Element sdcEntry = doc.createElement(TAG_SDC);
				// Only the first task's SdcDetails is written for each sdc, and only its esx and
				// svm ips. On reading, all tasks of that sdc share one SdcDetails rebuilt from
				// them. An empty task list throws here and is reported as CANNOT_STORE_TASKS.
				SdcDetails sdcDetails = sdcDetailsListEntry.getValue().get(0).getSdc();
				createEntryChild(doc, sdcEntry, TAG_SDC_ESX, sdcDetails.getEsxIp());
				if (sdcDetails.getSvmIp() != null) {
					createEntryChild(doc, sdcEntry, TAG_SDC_SVM, sdcDetails.getSvmIp());
				}
				Element tasksEntry = doc.createElement(TAG_TASKS);

				List<SwitchSdcModeTask> sdcTasks = sdcDetailsListEntry.getValue();
				for (SwitchSdcModeTask sdcTask : sdcTasks) {
					Element taskEntry = doc.createElement(TAG_TASK);
					createEntryChild(doc, taskEntry, TAG_TYPE, sdcTask.getTaskType());
					createEntryChild(doc, taskEntry, TAG_STATUS, sdcTask.getTaskStatus());

					if (sdcTask.getErrorCode() != null) {
						createEntryChild(doc, taskEntry, TAG_TASK_ERROR_CODE, sdcTask.getErrorCode());
					}
					tasksEntry.appendChild(taskEntry);
				}
				sdcEntry.appendChild(tasksEntry);
				root.appendChild(sdcEntry);
			}
			// The map keys are not stored; reading derives them again from svm or esx. esx and svm
			// are written before tasks, an order that reading relies on.
			lockAndWriteXmlDocToFile(doc);

		} catch (Exception e) {
			e.printStackTrace();
			throw new PluginServiceException(ErrorCode.CANNOT_STORE_TASKS, e);
		}
	}

	private static void createEntryChild(Document doc, Element parentEntry, String tag, String value) {
		Element entry = doc.createElement(tag);
		entry.appendChild(doc.createTextNode(value));
		parentEntry.appendChild(entry);
	}

	@Override
	protected Object convertDocToObject(Document doc, boolean decrypt) {

		SwitchSdcDeploymentConfig config = new SwitchSdcDeploymentConfig();
		Map<String, List<SwitchSdcModeTask>> sdcToTasksMap = new HashMap<String, List<SwitchSdcModeTask>>();

		NodeList entryList = doc.getElementsByTagName(DOC_ROOT);

		Element rootElem = (Element) entryList.item(0);
		// The file is written with indentation, so newline text nodes sit between elements.
		// Removing them leaves only elements to walk, and each element's first child is its text.
		removeWhitespaceNodes(rootElem);
		Node rootNode = entryList.item(0);

		NodeList nodes = rootNode.getChildNodes();
		for (int j = 0; j < nodes.getLength(); j++) {
			Node parentNode = nodes.item(j);
			String nodeName = parentNode.getNodeName();
			if (nodeName.equals(TAG_GENERAL_TASKS)) {

				List<SwitchSdcModeTask> generalTasks = new LinkedList<>();
				readTasksXmlSection(generalTasks,/* sdc= */null, parentNode);
				config.setGeneralPreEsxTasks(generalTasks);
			} else if (nodeName.equals(TAG_SDC)) {

				List<SwitchSdcModeTask> tasksForSdc = new LinkedList<>();
				// A single SdcDetails per sdc element is filled as esx and svm are met and is
				// shared by all of that sdc's tasks.
				SdcDetails sdcDetails = new SdcDetails(null, null, null, null, null);

				NodeList sdcChildNodes = parentNode.getChildNodes();
				for (int i = 0; i < sdcChildNodes.getLength(); i++) {
					Node sdcChildNode = sdcChildNodes.item(i);
					String sdcChildNodeName = sdcChildNode.getNodeName();
					String sdcChildNodeVal = sdcChildNode.getFirstChild().getNodeValue();

					if (sdcChildNodeName.equals(TAG_SDC_ESX)) {
						sdcDetails.setEsxIp(sdcChildNodeVal);
					} else if (sdcChildNodeName.equals(TAG_SDC_SVM)) {
						sdcDetails.setSvmIp(sdcChildNodeVal);
					} else if (sdcChildNodeName.equals(TAG_TASKS)) {

						// keyed by svm ip, or esx ip when there is no svm
						sdcToTasksMap.put(sdcDetails.getSvmIp() != null ? sdcDetails.getSvmIp()
								: sdcDetails.getEsxIp(), tasksForSdc);
						readTasksXmlSection(tasksForSdc, sdcDetails, sdcChildNode);
					}
				}
			}
		}

		// Sdc elements that yield the same key overwrite each other, so the last one wins.
		config.setSdcToTasksMap(sdcToTasksMap);
		return config;
	}

	/**
	 * Appends one task per task child, in document order, each holding the given sdcDetails (null
	 * for general tasks). type, status and error_code are set by name; other children are ignored.
	 */
	private void readTasksXmlSection(List<SwitchSdcModeTask> tasksList, SdcDetails sdcDetails, Node tasksParentNode) {

		NodeList sdcTaskNodes = tasksParentNode.getChildNodes();
		for (int k = 0; k < sdcTaskNodes.getLength(); k++) {

			Node sdcTaskNode = sdcTaskNodes.item(k);
			String sdcTaskNodeName = sdcTaskNode.getNodeName();
			if (sdcTaskNodeName.equals(TAG_TASK)) {

				NodeList sdcTaskChildNodes = sdcTaskNode.getChildNodes();
				SwitchSdcModeTask task = new SwitchSdcModeTask(sdcDetails, null, null);
				tasksList.add(task);

				for (int l = 0; l < sdcTaskChildNodes.getLength(); l++) {
					Node sdcTaskChildNode = sdcTaskChildNodes.item(l);
					String sdcTaskChildNodeName = sdcTaskChildNode.getNodeName();
					String sdcTaskChildNodeVal = sdcTaskChildNode.getFirstChild().getNodeValue();

					if (sdcTaskChildNodeName.equals(TAG_TYPE)) {
						task.setTaskType(sdcTaskChildNodeVal);
					} else if (sdcTaskChildNodeName.equals(TAG_STATUS)) {
						task.setTaskStatus(sdcTaskChildNodeVal);
					} else if (sdcTaskChildNodeName.equals(TAG_TASK_ERROR_CODE)) {
						task.setErrorCode(sdcTaskChildNodeVal);
					}
				}
			}
		}
	}

	@Override
	protected String getDocRoot() {
		return DOC_ROOT;
	}

	/**
	 * readXml returns this when the file does not exist yet.
	 */
	@Override
	protected Object getEmptyDocStructure() {
		return new SwitchSdcDeploymentConfig();
	}

	@Override
	protected String getFileName() {
		return "sdcSwitchModeConfig.cfg";
	}

	/**
	 * If no XML builder can be made, the error is printed and the method returns, leaving the file
	 * untouched.
	 */
	@Override
	protected void createInitialFileContent() throws PluginServiceException {
		Document doc = null;
		try {
			doc = createEmptyXmlDoc();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		}
		Element root = doc.createElement(DOC_ROOT);
		doc.appendChild(root);
		lockAndWriteXmlDocToFile(doc);
	}

	/**
	 * The first load happens under cacheLock, so concurrent first calls read the file only once.
	 * Callers get a new config built from the cache rather than the cached object.
	 */
	public SwitchSdcDeploymentConfig getDeploymentCfg() throws PluginServiceException {
		SwitchSdcDeploymentConfig config;
		synchronized (cacheLock) {
			if (cachedCfg == null) {
				cachedCfg = (SwitchSdcDeploymentConfig) lockAndReadXml(DECRYPT);
			}
			config = new SwitchSdcDeploymentConfig(cachedCfg);
		}
		return config;
	}

	/**
	 * The edit runs under cacheLock; the following storeServerConfig rewrites the whole file after
	 * the lock is released.
	 */
	public void updateSwitchSdcTaskState(SwitchSdcModeTask switchSdcModeTask) throws PluginServiceException {
		List<SwitchSdcModeTask> switchSdcModeTasks;
		synchronized (cacheLock) {

			// The list key is the svm ip, or the esx ip when svm is null, the same key
			// convertDocToObject uses.
			if (switchSdcModeTask.getSdc() == null) {
				switchSdcModeTasks = cachedCfg.getGeneralPreEsxTasks();
			} else {
				switchSdcModeTasks = cachedCfg.getSdcToTasksMap().get(
						switchSdcModeTask.getSdc().getSvmIp() != null ? switchSdcModeTask.getSdc().getSvmIp()
								: switchSdcModeTask.getSdc().getEsxIp());
			}
			// Only the first equal task is updated. Its error code is copied unless the new status
			// is SUCCEEDED, so a success keeps any earlier error code.
			for (SwitchSdcModeTask sdcModeTask : switchSdcModeTasks) {
				if (sdcModeTask.equals(switchSdcModeTask)) {
					sdcModeTask.setTaskStatus(switchSdcModeTask.getTaskStatus());
					if (!TaskStatus.SUCCEEDED.name().equals(sdcModeTask.getTaskStatus())) {
						sdcModeTask.setErrorCode(switchSdcModeTask.getErrorCode());
					}
					break;
				}
			}
		}
		// update file:
		storeServerConfig(cachedCfg);
	}

	/**
	 * The file is rewritten before the cache is cleared, so a following getDeploymentCfg reloads
	 * from the emptied file.
	 */
	public void clearSwitchSdcModeProcess() throws PluginServiceException {
		createInitialFileContent();
		cachedCfg = null;
	}
}
