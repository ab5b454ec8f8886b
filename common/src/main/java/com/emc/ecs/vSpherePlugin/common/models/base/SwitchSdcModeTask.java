/*
 * Mutable record of one step's type, status and error code, either for one SDC or for the general
 * phase. Equality ignores status and error code, so a task can be found again after its progress
 * changes.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.util.Objects;

/**
 * One step of switching SDC mode. A task with no SDC is a general step run before the ESX
 * steps. A task is identified by its SDC and type; status and error code are its progress.
 */
public class SwitchSdcModeTask {
    private SdcDetails sdc;
    private String taskType;
    private String taskStatus;
    private String errorCode;

    /**
     * The error code starts null and is set only through setErrorCode.
     */
    public SwitchSdcModeTask(SdcDetails sdc, String taskType, String taskStatus) {
        this.sdc = sdc;
        this.taskType = taskType;
        setTaskStatus(taskStatus);
    }

    public SdcDetails getSdc() {
        return sdc;
    }

    public String getTaskType() {
        return taskType;
    }

    /**
     * Changing the type changes equals and hashCode, so a task held in a hash set must be taken
     * out first.
     */
    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Same SDC (or both general) and same type.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SwitchSdcModeTask)) {
            return false;
        }
        SwitchSdcModeTask other = (SwitchSdcModeTask) o;
        // SdcDetails compares by its IPs, so tasks of two SDC records with the same IPs and the
        // same type are equal; two general tasks of one type are equal because both SDCs are null.
        return Objects.equals(sdc, other.sdc) && Objects.equals(taskType, other.taskType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sdc, taskType);
    }

    @Override
    public String toString() {
        return "SwitchSdcModeTask{sdc=" + sdc + ", taskType='" + taskType + "', taskStatus='" + taskStatus
                + "', errorCode='" + errorCode + "'}";
    }
}
