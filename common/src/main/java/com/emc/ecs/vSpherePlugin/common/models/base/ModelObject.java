/*
 * Subclasses supply the type key and the property lookup; this base holds only the two ids shared
 * by all.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

/**
 * Base of the objects the plug-in publishes from an MDM cluster's model. Each object has its id
 * within the cluster and the id of the cluster (server GUID) it belongs to, a type key, and
 * values read by property name.
 */
public abstract class ModelObject {
    /**
     * Boxed and protected with no setters here, so both ids stay null until a subclass assigns
     * them.
     */
    protected Long _id;
    protected Long _serverGuid;

    public Long getId() {
        return _id;
    }

    public Long getServerGuid() {
        return _serverGuid;
    }

    /**
     * The type key the object is published under, e.g. "ecs:Volume".
     */
    public abstract String getType();

    /**
     * The value published under the given property name, or null for an unknown name.
     */
    public abstract Object getProperty(String propertyName);
}
