/*
 * It has one abstract method, so a lambda or method reference can implement it.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

/**
 * A function from F to T.
 */
public interface Function<F, T> {
    T apply(F input);
}
