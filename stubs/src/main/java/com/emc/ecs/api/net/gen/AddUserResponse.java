// Stand-in for the MDM client API's reply to adding a user: the password the new user logs in
// with before setting its own.
package com.emc.ecs.api.net.gen;

public class AddUserResponse {
    private final String defaultPassword;

    public AddUserResponse(String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    public String getDefaultPassword() {
        return defaultPassword;
    }
}
