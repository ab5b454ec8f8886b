/*
 * Immutable once built; only the IQN has a getter, and toString shows both values in single
 * quotes, printing null ones as null.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

/**
 * An iSCSI initiator known to a cluster: its name and IQN.
 */
public class ScsiInitiatorObj {
    private final String name;
    private final String iqn;

    public ScsiInitiatorObj(String name, String iqn) {
        this.name = name;
        this.iqn = iqn;
    }

    public String getIqn() {
        return iqn;
    }

    @Override
    public String toString() {
        return "ScsiInitiatorObj{name='" + name + "', iqn='" + iqn + "'}";
    }
}
