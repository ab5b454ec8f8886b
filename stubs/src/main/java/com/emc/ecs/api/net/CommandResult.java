// Stand-in for the MDM client API's command result: the result code of one command and the
// response it carries, if any.
package com.emc.ecs.api.net;

public class CommandResult<T> {
    private final ResultCode resultCode;
    private final T response;

    public CommandResult(ResultCode resultCode, T response) {
        this.resultCode = resultCode;
        this.response = response;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    /** The command's response, or null when the command failed or answers with a code only. */
    public T getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "CommandResult[" + resultCode + (response == null ? "" : ", " + response) + "]";
    }
}
