// Stand-in for the MDM client API's reply to adding a volume: the new volume's id.
package com.emc.ecs.api.net.gen;

public class AddVolResponse {
    private final Long id;

    public AddVolResponse(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
