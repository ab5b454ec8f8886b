/*
 * Keeps only a protection-domain name. That name is the whole identity, so any two CreatePDTask
 * objects with equal pdName are equal whatever their host, status or errors.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Creates a protection domain.
 */
public class CreatePDTask extends DeployTask {

    private String pdName;

    public String getPdName() {
        return pdName;
    }

    public void setPdName(String pdName) {
        this.pdName = pdName;
    }

    @Override
    List<Object> identity() {
        final List<Object> values = super.identity();
        values.add(pdName);
        return values;
    }
}
