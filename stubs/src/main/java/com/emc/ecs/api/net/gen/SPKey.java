// Stand-in for the MDM client API's storage pool key.
package com.emc.ecs.api.net.gen;

public class SPKey {
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
