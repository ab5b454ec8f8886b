/*
 * Deployment task that carries the name for the new system and adds that name to its identity
 * values.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Gives the new system its name.
 */
public class SetSystemNameTask extends DeployTask {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    List<Object> identity() {
        // The name is appended after the values the base class gives, so it takes part in the
        // task's identity.
        final List<Object> values = super.identity();
        values.add(name);
        return values;
    }
}
