/*
 * Each call wraps the java.util.logging logger named after the class's full name in a new
 * EcsLogger.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.util.logging.Logger;

/**
 * Hands out EcsLogger instances named after the class that logs.
 */
public final class ECSLogFactory {

    private ECSLogFactory() {
    }

    public static EcsLogger getLogger(Class<?> clazz) {
        return new EcsLogger(Logger.getLogger(clazz.getName()));
    }
}
