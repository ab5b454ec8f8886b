// Stand-in for the MDM client API's protection domain key (the project sets it and sends nothing
// with it, so it only holds the id).
package com.emc.ecs.api.net.gen;

public class FDKey {
    private Long id;

    public void setId(Long id) {
        this.id = id;
    }
}
