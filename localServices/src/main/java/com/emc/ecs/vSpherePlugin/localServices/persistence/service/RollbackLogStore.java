/*
 * Provides one lazily created, shared store for a file named rollback.log and reports whether that
 * file currently exists.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

public class RollbackLogStore extends LogStore {
	private static final Object _lock = new Object();
	private static volatile RollbackLogStore _instance;// double locking
														// volatile singleton

	public static RollbackLogStore getInstance() {
		// The second null check inside the lock stops two racing threads from each building an
		// instance.
		if (_instance == null) {
			synchronized (_lock) {
				if (_instance == null) {
					_instance = new RollbackLogStore();
				}
			}
		}
		return _instance;
	}

	@Override
	protected String getFileName() {
		return "rollback.log";
	}

	public boolean isRollbackLogExists() {
		return _path.exists();
	}

}
