/*
 * Singleton log store writing to deployment.log, where DeploymentCfgStore records task status
 * updates. The instance is created lazily with double-checked locking on a volatile field.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

/**
 * this is a singelton class *
 */
public class DeploymentLogStore extends LogStore {

    private static final Object _lock = new Object();
    private static volatile DeploymentLogStore _instance;

    public static DeploymentLogStore getInstance() {
        if (_instance == null) {
            synchronized (_lock) {
                if (_instance == null) {
                    _instance = new DeploymentLogStore();
                }
            }
        }
        return _instance;
    }

    private DeploymentLogStore() {
    }

    @Override
    protected String getFileName() {
        return "deployment.log";
    }

}
