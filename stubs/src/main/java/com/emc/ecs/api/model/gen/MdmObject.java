// Stand-in for the MDM client API's model object: what every object of the in-process MDM
// stand-in has, its id, name and handle. Only the stand-in (this package) changes objects.
package com.emc.ecs.api.model.gen;

import com.emc.ecs.api.model.Handle;

public abstract class MdmObject {
    private final Long id;
    private volatile String name;

    MdmObject(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public Handle getHandle() {
        return new Handle(getClass(), id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + name + " (" + Long.toHexString(id) + ")";
    }
}
