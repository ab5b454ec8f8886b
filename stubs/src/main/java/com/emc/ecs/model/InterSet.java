// Stand-in for the MDM client API's object set: the objects of one type under a parent, keyed by
// id, in creation order. A snapshot: later changes to the model do not show in it.
package com.emc.ecs.model;

import java.util.LinkedHashMap;

public class InterSet<T> extends LinkedHashMap<Long, T> {
    private static final long serialVersionUID = 1L;
}
