/*
 * Builds the store file's path from a platform-specific scaleio folder plus the subclass's
 * getFileName, and provides file locks for reads and writes. The constructor calls getFileName
 * before subclass fields are initialized, so it must return a constant. createFile makes a missing
 * file owner-only on '/' systems and then has the subclass fill it. The lock helpers poll tryLock
 * and return null when they give up; callers hand the lock and file to releaseResources.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;
import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

public abstract class PersistenceStore {
	private static final EcsLogger _logger = ECSLogFactory.getLogger(PersistenceStore.class);
	private static final String vmwareDirNameLinux = ".vmware";
	private static final String vmwareDirNameWindows = "VMware";
	private static final String scaleioDirName = "scaleio";

	/**
	 * Set by initializeFilePath and read by createFile and deleteStore.
	 */
	protected File _path;

	public PersistenceStore() {
		try {
			initializeFilePath();
		} catch (IOException e) {
		}
	}

	/**
	 * The parent folder is only created when it is missing, so an existing folder keeps its
	 * permissions. If mkdirs fails, the method returns without error and leaves folder creation to
	 * createFile.
	 */
	protected void initializeFilePath() throws IOException {
		String filePath = getSioFolderPath() + getFileName();
		_path = new File(filePath);
		String dirPath = _path.getParent();
		File dirPathFile = new File(dirPath);
		if (!dirPathFile.exists()) {
			boolean creationSucceeded = dirPathFile.mkdirs();
			if (creationSucceeded == false) {
				return;
			}
			// Runtime.exec starts chmod and does not wait for it to finish.
			if (File.separatorChar == '/') {
				Runtime.getRuntime().exec("chmod 0700 " + dirPath);
			}
		}
	}

	/**
	 * Returns a path to the scaleio folder on specific os, ends with '/' or '\\'
	 * char:
	 */
	public static String getSioFolderPath() {
		String path = null;
		// For example, on a '/' system without /opt/.vmware the result is
		// /etc/vmware/vsphere-client/vc-packages/scaleio/. Any other separator leaves the result
		// null.
		if (File.separatorChar == '/') {
			File vmwareDir = new File("/opt/" + vmwareDirNameLinux);
			if (vmwareDir.exists()) {
				path = "/opt";
				path += "/" + vmwareDirNameLinux + "/" + scaleioDirName + "/";
			} else {
				path = "/etc/vmware/vsphere-client/vc-packages/" + scaleioDirName + "/";
			}
		} else if (File.separatorChar == '\\') {
			path = System.getenv("APPDATA");
			if (path == null) {
				throw new IllegalStateException("APPDATA not set.");
			}
			path += "\\" + vmwareDirNameWindows + "\\" + scaleioDirName + "\\";
		}
		return path;
	}

	/*
	 * Limit for retrying to acquire a lock after an I/O error.
	 */
	private static int RETRIES_NUM = 5;

	/**
	 * Callers start retryNum at 1, and recursion on an IOException stops at RETRIES_NUM, so at
	 * most four tries run before null. A shared lock covers only byte 0, while the exclusive
	 * tryLock() covers the whole file. An OverlappingFileLockException, meaning this JVM already
	 * holds an overlapping lock, is treated as a busy lock and retried.
	 */
	private FileLock aquireLock(RandomAccessFile file, boolean isExclusive, int retryNum) {
		if (retryNum == RETRIES_NUM) {
			return null;
		}
		FileLock lock = null;
		try {
			FileChannel channel = file.getChannel();
			try {
				if (isExclusive) {
					lock = channel.tryLock();
				} else {
					lock = channel.tryLock(0, 1, /* shared= */true);
				}
			} catch (OverlappingFileLockException e) {
			}
			// After the first try there are up to 179 more, one second apart, because the loop
			// ends when cnt reaches 180. The method then returns null.
			int cnt = 1;
			//
			// make sure lock is blocking:
			//
			while (lock == null) {
				// sleep 1 sec; an interrupt ends the wait with no lock:
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}

				try {
					if (isExclusive) {
						lock = channel.tryLock();
					} else {
						lock = channel.tryLock(0, 1,/* shared= */true);
					}
				} catch (OverlappingFileLockException e) {
				}
				if (++cnt == 180) {// wait 3 minutes
					break;
				}
			}
			return lock;
		} catch (IOException exception) {
			exception.printStackTrace();
			return aquireLock(file, isExclusive, retryNum + 1);
		}
	}

	// blocking!
	protected FileLock aquireSharedLock(RandomAccessFile file) {
		return aquireLock(file, /* isExclusive= */false, 1);
	}

	// blocking!
	protected FileLock aquireExclusiveLock(RandomAccessFile file) {
		return aquireLock(file, /* isExclusive= */true, 1);
	}

	abstract protected String getFileName();

	abstract protected void createInitialFileContent() throws PluginServiceException;

	protected void createFile() throws PluginServiceException {
		if (!_path.exists()) {
			try {
				if (!_path.getParentFile().exists()) {
					// create directories
					if (!_path.getParentFile().mkdirs()) {
						_logger.error(String.format("Failed creating directory path %s", _path.getParentFile()));
					}
				}
				_path.createNewFile();
			} catch (IOException e) {
				// failed to create a file
				_logger.error(String.format("Failed to create file %s", _path), e);
				throw new PluginServiceException(ErrorCode.CANNOT_CREATE_FILE, e);
			}
			// to be conservative:
			if (File.separatorChar == '/') {
				try {
					Runtime.getRuntime().exec("chmod 0600 " + _path.getAbsolutePath());
				} catch (IOException e) {
					throw new PluginServiceException(ErrorCode.CANNOT_CREATE_FILE);
				}
			}

			// This runs only for a newly created file. The write it triggers finds that the file
			// exists, so createFile is not entered again.
			createInitialFileContent();
		}
	}

	// no error handling here
	public boolean deleteStore() {
		// A missing file counts as deleted and gives true.
		if (_path.exists()) {
			return _path.delete();
		}
		return true;
	}

	/**
	 * The lock is released before the file whose channel owns it is closed. Either argument may be
	 * null.
	 */
	protected void releaseResources(FileLock lock, RandomAccessFile file) {
		try {
			if (lock != null) {
				lock.release();
			}
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
