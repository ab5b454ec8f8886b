/*
 * Singleton log store for the network creation log. It is built lazily with double-checked locking
 * on a private lock, supplies its file name to LogStore, and reports whether that file exists
 * through the inherited _path.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

public class NetworkCreationLogStore extends LogStore {
    private static final Object _lock = new Object();
    private static volatile NetworkCreationLogStore _instance;

    public static NetworkCreationLogStore getInstance() {
        if (_instance == null) {
            synchronized (_lock) {
                if (_instance == null) {
                    _instance = new NetworkCreationLogStore();
                }
            }
        }
        return _instance;
    }

    public boolean isNetworkCreationLogExists() {
        return _path.exists();
    }

    @Override
    protected String getFileName() {
        return "networkCreation.log";
    }
}
