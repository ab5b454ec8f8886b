/*
 * Every level method funnels into log, passing a null throwable unless one is given.
 */
package com.emc.ecs.vSpherePlugin.common.models.base;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The plug-in's logger, writing through java.util.logging under the name of the class that logs
 * (given as the record's source). debug maps to Level.FINE.
 */
public class EcsLogger {
    private final Logger logger;

    EcsLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * logp is given the logger's own name as source class and a null method name, so records name
     * the logging class rather than this wrapper, which caller inference would otherwise report.
     */
    private void log(Level level, String message, Throwable t) {
        if (logger.isLoggable(level)) {
            logger.logp(level, logger.getName(), null, message, t);
        }
    }

    public void error(String message) {
        log(Level.SEVERE, message, null);
    }

    public void error(String message, Throwable t) {
        log(Level.SEVERE, message, t);
    }

    public void warn(String message) {
        log(Level.WARNING, message, null);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void debug(String message) {
        log(Level.FINE, message, null);
    }
}
