// Stand-in for the MDM client API's request publisher; the project uses only its exception,
// thrown when a poll reaches a different system than the one the connection was opened to.
package com.emc.ecs.model;

public final class RequestPublisher {
    private RequestPublisher() {
    }

    public static class TargetSystemMismatchException extends Exception {
        private static final long serialVersionUID = 1L;

        public TargetSystemMismatchException(String message) {
            super(message);
        }
    }
}
