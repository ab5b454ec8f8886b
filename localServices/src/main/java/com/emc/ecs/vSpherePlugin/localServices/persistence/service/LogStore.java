/*
 * Appends timestamped UTF-8 lines to a log file and reads the whole file back. It takes an
 * exclusive file lock to write and a shared one to read, using PersistenceStore helpers. The class
 * is abstract, so a concrete subclass is needed. Writing never throws, while reading reports
 * failures as PluginServiceException.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.util.Date;

public abstract class LogStore extends PersistenceStore{

	@Override
	protected void createInitialFileContent() throws PluginServiceException{
		// no content to create initially
	}

	/**
	 * Best effort: if the file cannot be created, opened or locked, or the write fails, the
	 * message is dropped silently instead of throwing, so logging cannot break its caller.
	 */
	public void writeToLog(String message){
		if(!_path.exists()){
			try{
				createFile();
			} catch(PluginServiceException e){
				// cant create file for some reason
				return;
			}
		}

		RandomAccessFile file = null;
		FileLock fileLock = null;
		try{
			file = new RandomAccessFile(_path, "rw");
		} catch(FileNotFoundException e){
			return;
		}

		try{
			fileLock = aquireExclusiveLock(file);
			if(fileLock == null){
				// cant acquire exclusive lock to write file
				return;
			}
			String msgToWrite = DateFormat.getDateTimeInstance().format(new Date()) + " "+message+"\n";
			// Seeks to the current file length so the line lands after the existing content; for
			// example, in a 120-byte log the new line starts at offset 120.
			file.seek(_path.length());
			file.write(msgToWrite.getBytes("UTF-8"));
		} catch(UnsupportedEncodingException e){
			// some encoding problem
		} catch(IOException e){
			// some IO problem
		} finally{
			// Runs on every path once the file has opened, including the early return when no lock
			// was obtained.
			releaseResources(fileLock, file);
		}
	}

	/**
	 * Throws DEPLOYMENT_LOG_DOES_NOT_EXIST when no file exists yet and CANNOT_AQUIRE_SHARED_LOCK
	 * when the lock is refused.
	 */
	public String readLog() throws PluginServiceException{
		if(!_path.exists()){
			throw new PluginServiceException(ErrorCode.DEPLOYMENT_LOG_DOES_NOT_EXIST);
		}

		RandomAccessFile file = null;

		FileLock fileLock = null;
		String log = "";
		try{
			file = new RandomAccessFile(_path, "r");

			fileLock = aquireSharedLock(file);
			if(fileLock == null){
				throw new PluginServiceException(ErrorCode.CANNOT_AQUIRE_SHARED_LOCK);
			}
			file.seek(0);
			// The whole file is read into one buffer sized from its length.
			byte[] content = new byte[(int)file.length()];
			file.readFully(content);
			log = new String(content, "UTF-8");
		} catch(PluginServiceException e){
			// Rethrown unchanged so the lock error code is not replaced by the generic read error
			// below.
			throw e;
		} catch(Exception e){
			throw new PluginServiceException(ErrorCode.CANNOT_READ_DEPLOYMENT_LOG);
		} finally{
			releaseResources(fileLock, file);
		}

		return log;
	}
}
