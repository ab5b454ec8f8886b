// Stand-in for the MDM client API's connection to an MDM. Only loopback addresses (127.x.x.x,
// localhost) reach an MDM: the in-process stand-in for that address. Any other address cannot be
// reached, and nothing is sent over the network.
package com.emc.ecs.net;

import com.emc.ecs.api.model.gen.StandInMdm;
import com.emc.ecs.model.RequestPublisher;

import java.io.IOException;

public class LayeredProtocolConnection {
    private final String host;
    private final String user;
    private final StandInMdm system;
    private volatile boolean open = true;

    /** Logs in as user; IOException when host is not reachable, InvalidCredentialsException when refused. */
    public LayeredProtocolConnection(String host, String user, String password)
            throws IOException, InvalidCredentialsException {
        if (!StandInMdm.isLoopback(host)) {
            throw new IOException("Cannot reach an MDM at " + host + " (only loopback addresses are served)");
        }
        StandInMdm mdm = StandInMdm.at(host);
        if (!mdm.checkCredentials(user, password)) {
            throw new InvalidCredentialsException("Login refused for user " + user + " at " + host);
        }
        this.host = host;
        this.user = user;
        this.system = mdm;
    }

    public StandInMdm getSystem() {
        return system;
    }

    public String getUser() {
        return user;
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    /** Fails when the connection is closed, or when its address no longer leads to its system. */
    public void check() throws IOException, RequestPublisher.TargetSystemMismatchException {
        if (!open) {
            throw new IOException("Connection to " + host + " is closed");
        }
        StandInMdm current = StandInMdm.find(host);
        if (current == null) {
            throw new IOException("No MDM answers at " + host + " any more");
        }
        if (current != system) {
            throw new RequestPublisher.TargetSystemMismatchException("The MDM at " + host + " is now system "
                    + Long.toHexString(current.getRoot().getId()));
        }
    }

    public static class InvalidCredentialsException extends Exception {
        private static final long serialVersionUID = 1L;

        public InvalidCredentialsException(String message) {
            super(message);
        }
    }
}
