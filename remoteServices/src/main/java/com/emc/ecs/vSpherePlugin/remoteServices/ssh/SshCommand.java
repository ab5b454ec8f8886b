/*
 * Wraps one command string that runs through a given SSHClient and keeps the response or the
 * IOException it raised. It also holds a predicate over that response, which callers query through
 * shouldContinue. MultipleSshCommand runs lists of these and returns them so they can be inspected
 * afterwards.
 */
package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import com.emc.ecs.vSpherePlugin.common.models.base.Function;

import java.io.IOException;

import ssh.SSHClient;
import ssh.SSHCommandResponse;

public class SshCommand {
	private String command;
	private SSHCommandResponse response;
	private IOException exception;
	private String result;

	public SshCommand(String command, Function<SSHCommandResponse, Boolean> shouldContinue) {
		this.command = command;
		this.shouldContinue = shouldContinue;
	}

	public SshCommand(String command) {
		this.command = command;
		this.shouldContinue = shouldAlwaysContinue;
	}

	private static Function<SSHCommandResponse, Boolean> shouldAlwaysContinue = new Function<SSHCommandResponse, Boolean>() {
		public Boolean apply(SSHCommandResponse input) {
			return true;
		}
	};

	private Function<SSHCommandResponse, Boolean> shouldContinue;

	public String getCommand() {
		return command;
	}

	public SSHCommandResponse getResponse() {
		return response;
	}

	public IOException getException() {
		return exception;
	}

	public String getResult() {
		return result;
	}

	/**
	 * The response is null before runCommand and after an IOException, so a custom predicate must
	 * accept null; the default predicate returns true in every case.
	 */
	public boolean shouldContinue() {
		return this.shouldContinue.apply(response);
	}

	/**
	 * An IOException clears the response and stores the exception. Other exceptions propagate and
	 * leave both fields as they were, and a later successful run does not clear an earlier stored
	 * exception.
	 */
	public void runCommand(SSHClient sshClient) {
		try {
			response = sshClient.executeCommand(command);
		} catch (IOException e) {
			response = null;
			exception = e;
		}
	}
}
