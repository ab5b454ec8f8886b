/*
 * Holds the plan as an ordered list of general tasks plus a map from SDC key to that SDC's ordered
 * tasks. The copy constructor rebuilds each list and task, so status updates on one copy do not
 * show in the other.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The plan of a switch of SDC mode: the general steps run before the ESX steps, and the steps of
 * each SDC, keyed by its SVM IP (its ESX IP when it has no SVM).
 */
public class SwitchSdcDeploymentConfig {
    /**
     * LinkedList keeps the tasks in the order they were added to the plan.
     */
    private List<SwitchSdcModeTask> generalPreEsxTasks = new LinkedList<>();
    private Map<String, List<SwitchSdcModeTask>> sdcToTasksMap = new HashMap<>();

    public SwitchSdcDeploymentConfig() {
    }

    /**
     * A copy holding its own lists and tasks, so changing it leaves the source as it was.
     */
    public SwitchSdcDeploymentConfig(SwitchSdcDeploymentConfig source) {
        // A null source list becomes an empty list here, and a null source map leaves this map
        // empty.
        this.generalPreEsxTasks = copyTasks(source.getGeneralPreEsxTasks());
        if (source.getSdcToTasksMap() != null) {
            for (Map.Entry<String, List<SwitchSdcModeTask>> entry : source.getSdcToTasksMap().entrySet()) {
                this.sdcToTasksMap.put(entry.getKey(), copyTasks(entry.getValue()));
            }
        }
    }

    private static List<SwitchSdcModeTask> copyTasks(List<SwitchSdcModeTask> tasks) {
        List<SwitchSdcModeTask> copy = new LinkedList<>();
        if (tasks != null) {
            for (SwitchSdcModeTask task : tasks) {
                // Only the SDC, type, status and error code carry over; the SdcDetails object
                // itself is shared, so setting an IP on it shows in both configs.
                SwitchSdcModeTask taskCopy = new SwitchSdcModeTask(task.getSdc(), task.getTaskType(),
                        task.getTaskStatus());
                taskCopy.setErrorCode(task.getErrorCode());
                copy.add(taskCopy);
            }
        }
        return copy;
    }

    public List<SwitchSdcModeTask> getGeneralPreEsxTasks() {
        return generalPreEsxTasks;
    }

    public void setGeneralPreEsxTasks(List<SwitchSdcModeTask> generalPreEsxTasks) {
        this.generalPreEsxTasks = generalPreEsxTasks;
    }

    public Map<String, List<SwitchSdcModeTask>> getSdcToTasksMap() {
        return sdcToTasksMap;
    }

    /**
     * The map passed in is kept as given, not copied, and null is accepted.
     */
    public void setSdcToTasksMap(Map<String, List<SwitchSdcModeTask>> sdcToTasksMap) {
        this.sdcToTasksMap = sdcToTasksMap;
    }
}
