package com.emc.ecs.vSpherePlugin.remoteServices.ssh;

import com.emc.ecs.vSpherePlugin.common.models.base.ECSLogFactory;
import com.emc.ecs.vSpherePlugin.common.models.base.EcsLogger;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ssh.SSHClient;

/**
 * Runs a list of SshCommand over a single SSHClient, either through a small pool or one by one
 * with a pause between them.
 */
public class MultipleSshCommand {

	private ArrayList<SshCommand> commands;
	private ExecutorService executor;
	private int bufferBetweenCommandsInMs;
	private static EcsLogger log = ECSLogFactory.getLogger(MultipleSshCommand.class);

	public MultipleSshCommand(ArrayList<SshCommand> commands) {
		this.commands = commands;
		// At most two commands run at once on the shared client, fewer if the list is shorter (one
		// thread for an empty list).
		this.executor = Executors.newFixedThreadPool(Math.max(1, Math.min(2, commands.size())));
		this.bufferBetweenCommandsInMs = 0;
	}

	public MultipleSshCommand(ArrayList<SshCommand> commands, int bufferBetweenCommandsInMs) {
		this.commands = commands;
		this.bufferBetweenCommandsInMs = bufferBetweenCommandsInMs;
		// A null executor selects the sequential path in runAndGetResults.
		this.executor = null;
	}

	public ArrayList<SshCommand> runAndGetResults(final SSHClient sshClient) {
		if (executor != null) {
			ArrayList<Callable<Void>> callables = new ArrayList<Callable<Void>>();
			for (final SshCommand command : commands) {
				callables.add(new Callable<Void>() {
					public Void call() throws Exception {
						command.runCommand(sshClient);
						return null;
					}
				});
			}
			try {
				// invokeAll blocks until every callable is done; anything a command throws stays
				// in its Future and is not rethrown here.
				executor.invokeAll(callables);
			} catch (InterruptedException e) {
				log.error("failed to invoke all ssh commands", e);
			} finally {
				// The pool serves this one run; its threads end once it is done.
				executor.shutdown();
			}
		} else {
			ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
			// One count per command, so await returns only after the worker has run them all, or
			// has stopped at a command that threw and released the remaining counts.
			final CountDownLatch countDownLatch = new CountDownLatch(commands.size());
			singleThreadExecutor.submit(new Runnable() {
				public void run() {
					try {
						for (SshCommand command : commands) {
							command.runCommand(sshClient);
							countDownLatch.countDown();
							if (countDownLatch.getCount() >= 0) {
								try {
									Thread.sleep(bufferBetweenCommandsInMs);
								} catch (InterruptedException e) {
									log.error(
											"sleep between ssh commands interrupted",
											e);
								}
							}
						}
					} finally {
						while (countDownLatch.getCount() > 0) {
							countDownLatch.countDown();
						}
					}
				}
			});
			// The submitted run still completes; the worker thread ends after it.
			singleThreadExecutor.shutdown();
			try {
				// The calling thread waits here while the commands run in list order on the worker
				// thread.
				countDownLatch.await();
			} catch (InterruptedException e) {
				log.error("failed to invoke all ssh commands", e);
			}

		}
		// Returns the same list; each command now holds either its response or its IOException, or
		// neither if it threw anything else or did not run.
		return commands;
	}
}
