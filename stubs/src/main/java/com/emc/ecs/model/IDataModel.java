// Stand-in for the MDM client API's structural model: the objects of one system, looked up by id
// or as the children of a parent (given as an object or as a handle). Parent sets: the system holds
// every object; a protection domain its pools, fault sets, SDSs, devices and volumes; a pool its
// devices and volumes; an SDS its devices; a fault set its SDSs; an SDC or iSCSI initiator the
// volumes mapped to it.
package com.emc.ecs.model;

import com.emc.ecs.api.model.Handle;
import com.emc.ecs.api.model.gen.MdmObject;
import com.emc.ecs.api.model.gen.System;

import java.util.Set;

public interface IDataModel {
    System getRoot();

    /** Null when no object of that type has the id. */
    <T extends MdmObject> T getObject(Class<T> type, Long id);

    /** Null when the parent does not exist (any more). */
    <T extends MdmObject> InterSet<T> getObjectSet(Handle parent, Class<T> type);

    <T extends MdmObject> InterSet<T> getObjectSet(MdmObject parent, Class<T> type);

    /** 0 when the parent does not exist. */
    int getSetSize(Handle parent, Class<? extends MdmObject> type);

    int getSetSize(MdmObject parent, Class<? extends MdmObject> type);

    /** Null when the parent does not exist. */
    Set<Long> getIdSet(Handle parent, Class<? extends MdmObject> type);
}
