/*
 * Carries the fault-set and protection-domain names, which together make up the task's identity.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Creates a fault set in the named protection domain.
 */
public class CreateFSTask extends DeployTask {

    private String fsName;
    private String pdName;

    public String getFsName() {
        return fsName;
    }

    public void setFsName(String fsName) {
        this.fsName = fsName;
    }

    public String getPdName() {
        return pdName;
    }

    public void setPdName(String pdName) {
        this.pdName = pdName;
    }

    @Override
    List<Object> identity() {
        final List<Object> values = super.identity();
        // The hostname is not added, so the same fault set and domain on two hosts count as one
        // equal task.
        values.add(fsName);
        values.add(pdName);
        return values;
    }
}
