/*
 * A plain deployment task that holds the syslog destination as three settable values; it adds
 * nothing to the base identity or copy.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

/**
 * Points the cluster's remote syslog at a server, port and facility.
 */
public class SyslogConfigurationTask extends DeployTask {

    private String syslogServer;
    /**
     * These are boxed types, so a port or facility that was never set stays null rather than
     * reading as zero.
     */
    private Integer syslogPort;
    private Integer syslogFacility;

    public String getSyslogServer() {
        return syslogServer;
    }

    public void setSyslogServer(String syslogServer) {
        this.syslogServer = syslogServer;
    }

    public Integer getSyslogPort() {
        return syslogPort;
    }

    public void setSyslogPort(Integer syslogPort) {
        this.syslogPort = syslogPort;
    }

    public Integer getSyslogFacility() {
        return syslogFacility;
    }

    public void setSyslogFacility(Integer syslogFacility) {
        this.syslogFacility = syslogFacility;
    }
}
