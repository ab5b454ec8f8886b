/*
 * Immutable pair of an ErrorCode and an untyped result, both fixed by the constructor and possibly
 * null; toString prints both, with null shown as "null".
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

/**
 * Outcome of a service call that reports failure by value: an error code and the result data.
 */
public class CommandResult {
    private final ErrorCode errorCode;
    private final Object result;

    public CommandResult(ErrorCode errorCode, Object result) {
        this.errorCode = errorCode;
        this.result = result;
    }

    @Override
    public String toString() {
        return "CommandResult{errorCode=" + errorCode + ", result=" + result + '}';
    }
}
