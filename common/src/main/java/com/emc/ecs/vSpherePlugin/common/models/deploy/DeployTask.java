/*
 * Base of every deployment step: holds the outcome fields and hostname, and derives equals,
 * hashCode and toString from one hook, identity(). Each subclass extends identity() by calling
 * super and appending its own values. copy() gives a shallow clone, which subclasses deepen for
 * list fields using copyList. Because hashCode rests on identity, changing an identifying field of
 * a task already held in a HashSet or used as a HashMap key strands it in the wrong bucket.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One step of a deployment plan. Every task carries its status, and the error code and details of
 * its last failure.
 *
 * Two tasks are equal when they are of the same class and have the same identifying values (the
 * host and what the task creates or configures). Status, errors, ids learnt while deploying and
 * passwords play no part, so a copy of a task whose status changed still finds the stored task it
 * came from.
 */
public abstract class DeployTask implements Cloneable {

    /**
     * Every new task starts as NOT_STARTED, so a freshly built plan needs no status set.
     */
    private TaskStatus status = TaskStatus.NOT_STARTED;
    private ErrorCode errorCode;
    private String errorDetails;
    private String hostname;

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    /**
     * The values that tell this task apart from other tasks of its class. Subclasses add their own,
     * choosing only values that the deployment file keeps, so that a task read back still equals
     * the one that was stored. A class with one task per plan adds none.
     */
    List<Object> identity() {
        // A new mutable list on every call, so a subclass can append to what super returns without
        // touching another task's list.
        return new ArrayList<Object>();
    }

    /**
     * A copy that shares no mutable state with this task. Subclasses holding lists copy them.
     */
    DeployTask copy() {
        try {
            // Object.clone copies each field as is. Strings and enums are immutable, so only list
            // fields need replacing, which the subclasses holding them do in their override.
            return (DeployTask) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reachable while the class implements Cloneable; wrapping it keeps copy() free of
            // a throws clause.
            throw new IllegalStateException(e);
        }
    }

    static <T> List<T> copyList(List<T> list) {
        // Null stays null rather than becoming an empty list, so the copy looks the same as the
        // original.
        return list == null ? null : new ArrayList<T>(list);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class check rather than instanceof, so tasks of two subclasses with the same
        // values are never equal and equality stays symmetric.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        return identity().equals(((DeployTask) obj).identity());
    }

    @Override
    public int hashCode() {
        // The class hash is mixed in so different task kinds with equal identity lists usually
        // land in different buckets. It stays consistent with equals, which compares the same
        // class and list.
        return getClass().hashCode() * 31 + identity().hashCode();
    }

    /**
     * Written to the deployment and rollback logs: class, identifying values and outcome. Never
     * includes a password.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        final List<Object> identity = identity();
        // With values present the output reads like "CreatePDTask [pd1] status=…". A task with no
        // identifying values falls back to its hostname, and prints just the class name when that
        // is null too.
        if (!identity.isEmpty()) {
            sb.append(' ').append(Arrays.toString(identity.toArray()));
        } else if (hostname != null) {
            sb.append(" [").append(hostname).append(']');
        }
        sb.append(" status=").append(status);
        if (errorCode != null) {
            sb.append(" errorCode=").append(errorCode);
        }
        // Empty details are skipped just as null ones are.
        if (errorDetails != null && !errorDetails.isEmpty()) {
            sb.append(" errorDetails=").append(errorDetails);
        }
        return sb.toString();
    }
}
