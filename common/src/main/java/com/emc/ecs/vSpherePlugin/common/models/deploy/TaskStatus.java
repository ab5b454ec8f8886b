/*
 * Lists the nine states a task can report: four for the forward run, four for its rollback, and
 * UNDEFINED.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

/**
 * State of one deployment task. The ROLLBACK_ values track undoing a task after a failed
 * deployment. The deployment file stores toString(), the constant name.
 */
public enum TaskStatus {
    NOT_STARTED,
    STARTED,
    SUCCEEDED,
    FAILED,
    ROLLBACK_NOT_STARTED,
    ROLLBACK_STARTED,
    ROLLBACK_SUCCEEDED,
    ROLLBACK_FAILED,
    UNDEFINED
}
