/*
 * Ties a role and an optional install parameter to one VM address. Identity is hostname, ip and
 * role, so equals, hashCode and toString tell apart one task per role per VM.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

import com.emc.ecs.vSpherePlugin.common.models.base.ScaleIORole;

import java.util.List;

/**
 * Installs the package of one role on the storage VM reached at ip, with an optional install
 * parameter (e.g. "CONF=IOPS").
 */
public class InstallPackageTask extends DeployTask {

    private String ip;
    private ScaleIORole role;
    /**
     * May be null when no parameter is given; it does not affect equality.
     */
    private String installParam;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public ScaleIORole getRole() {
        return role;
    }

    public void setRole(ScaleIORole role) {
        this.role = role;
    }

    public String getInstallParam() {
        return installParam;
    }

    public void setInstallParam(String installParam) {
        this.installParam = installParam;
    }

    @Override
    List<Object> identity() {
        final List<Object> values = super.identity();
        values.add(getHostname());
        values.add(ip);
        // With role in identity, one VM can hold a separate task for each role. Tasks differing
        // only in installParam are equal, e.g. [h1, ip, role] with and without "CONF=IOPS".
        values.add(role);
        return values;
    }
}
