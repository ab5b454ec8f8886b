// Stand-in for the MDM client API's fast-changing property model (rates, counters). The project
// only checks that a connection has one; the stand-in has no such properties.
package com.emc.ecs.model.matrix;

public interface IFastChangingPropertyModel {
}
