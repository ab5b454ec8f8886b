/*
 * Holds a pool name, the domain as a name or an id, and a padding flag. Only the names take part
 * in equality.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import java.util.List;

/**
 * Creates a storage pool in a protection domain, given by name or by id, optionally with zero
 * padding.
 */
public class CreateSPTask extends DeployTask {

    private String spName;
    private String pdName;
    private String pdId;
    private Boolean zeroPadding;

    public String getSpName() {
        return spName;
    }

    public void setSpName(String spName) {
        this.spName = spName;
    }

    public String getPdName() {
        return pdName;
    }

    public void setPdName(String pdName) {
        this.pdName = pdName;
    }

    public String getPdId() {
        return pdId;
    }

    public void setPdId(String pdId) {
        this.pdId = pdId;
    }

    public Boolean getZeroPadding() {
        return zeroPadding;
    }

    public void setZeroPadding(Boolean zeroPadding) {
        this.zeroPadding = zeroPadding;
    }

    @Override
    List<Object> identity() {
        // pdId and zeroPadding stay out of identity. So two tasks giving the same spName and a
        // null pdName are equal even when their pdIds differ, e.g. [sp1, null] against [sp1,
        // null].
        final List<Object> values = super.identity();
        values.add(spName);
        values.add(pdName);
        return values;
    }
}
