/*
 * Every constructor stores the ErrorCode passed in, which may be null; only the message text
 * differs between them.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

/**
 * The one checked exception of the plug-in's services. It always carries an ErrorCode; the
 * message is the caller's text, or the code's name followed by the detail given.
 */
public class PluginServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public PluginServiceException(ErrorCode errorCode) {
        // String.valueOf gives "null" as the message when the code is null.
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    public PluginServiceException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * The detail (an error text, an id...) is appended to the code's name in the message.
     */
    public PluginServiceException(ErrorCode errorCode, Object detail) {
        // For code C and detail 42 the message is "C: 42"; a null detail gives "C: null".
        super(errorCode + ": " + detail);
        this.errorCode = errorCode;
    }

    public PluginServiceException(ErrorCode errorCode, Throwable cause) {
        // With a cause, its message follows the code, e.g. "C: disk full"; a null cause gives just
        // the code's text.
        super(cause == null ? String.valueOf(errorCode) : errorCode + ": " + cause.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
