// Stand-in for the MDM client API's access proxy: one logged-in connection to a system, giving
// its structural model (kept current by the in-process MDM stand-in, so a poll only checks the
// connection) and its command service.
package com.emc.ecs.model;

import com.emc.ecs.api.model.gen.CommandService;
import com.emc.ecs.model.matrix.IFastChangingPropertyModel;
import com.emc.ecs.net.LayeredProtocolConnection;

import java.io.IOException;

public class ScaleIOAccessProxy {
    private final LayeredProtocolConnection connection;
    private final CommandService commandService;

    public ScaleIOAccessProxy(String host, String user, String password)
            throws IOException, LayeredProtocolConnection.InvalidCredentialsException {
        this.connection = new LayeredProtocolConnection(host, user, password);
        this.commandService = new CommandService(connection);
    }

    public IDataModel getStructuralModel() {
        return connection.getSystem();
    }

    public IFastChangingPropertyModel getFastChangingPropertyModel() {
        return connection.getSystem();
    }

    public CommandService getCommandService() {
        return commandService;
    }

    public void pollNow() throws IOException, RequestPublisher.TargetSystemMismatchException,
            LayeredProtocolConnection.InvalidCredentialsException {
        connection.check();
    }

    public boolean isConnected() {
        return connection.isOpen();
    }

    /** Commands sent after this fail with an IOException. */
    public void disconnect() {
        connection.close();
    }
}
