// Stand-in for the MDM client API's object handle: names one object of the in-process MDM
// stand-in by its type and id.
package com.emc.ecs.api.model;

public class Handle {
    private final Class<?> type;
    private final Long id;

    public Handle(Class<?> type, Long id) {
        this.type = type;
        this.id = id;
    }

    public Class<?> getType() {
        return type;
    }

    public Long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Handle)) {
            return false;
        }
        Handle other = (Handle) o;
        return type == other.type && (id == null ? other.id == null : id.equals(other.id));
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + (id == null ? 0 : id.hashCode());
    }

    @Override
    public String toString() {
        return type.getSimpleName() + "(" + (id == null ? "null" : Long.toHexString(id)) + ")";
    }
}
