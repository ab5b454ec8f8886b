/*
 * JUnit tests for the three log stores of PersistenceServiceImpl. Reading a missing log fails with
 * DEPLOYMENT_LOG_DOES_NOT_EXIST, each write appends one time-stamped line, and removing a log
 * makes it missing again. The second test holds an OS file lock on rollback.log from the test
 * thread and checks that a writer thread blocks until the lock is released. As in the deployment
 * test, owned is set only after the guard passes, so cleanup never deletes a log that existed
 * before.
 */
package com.emc.ecs.vSpherePlugin.localServices.persistence.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.emc.ecs.vSpherePlugin.common.models.base.ErrorCode;
import com.emc.ecs.vSpherePlugin.common.models.base.PluginServiceException;
import com.emc.ecs.vSpherePlugin.common.models.deploy.CreatePDTask;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rollback, deployment and network-creation logs, and the file lock their writers wait for.
 */
public class LogStoresTest {
    private final PersistenceService ps = new PersistenceServiceImpl();
    private boolean owned;

    @Before
    public void guard() {
        StoreTestSupport.assumeAbsent("rollback.log", "deployment.log", "networkCreation.log");
        owned = true;
    }

    @After
    public void cleanUp() {
        if (owned) {
            RollbackLogStore.getInstance().deleteStore();
            DeploymentLogStore.getInstance().deleteStore();
            NetworkCreationLogStore.getInstance().deleteStore();
        }
    }

    /**
     * Takes the read as a Callable, so one helper covers all three getters through method
     * references.
     */
    private static void assertMissing(Callable<String> read) throws Exception {
        try {
            read.call();
            fail("a missing log must be reported");
        } catch (PluginServiceException e) {
            assertEquals(ErrorCode.DEPLOYMENT_LOG_DOES_NOT_EXIST, e.getErrorCode());
        }
    }

    /** Each line is a local time stamp, a space and the message. */
    private static void assertLines(String log, String... messages) throws Exception {
        // A trailing newline adds no extra element, because split drops trailing empty strings.
        String[] lines = log.split("\n");
        assertEquals(messages.length, lines.length);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], lines[i].endsWith(" " + messages[i]));
            // Parses the text before the space and message with the default locale's date-time
            // format. A line with any other prefix throws ParseException.
            DateFormat.getDateTimeInstance().parse(lines[i].substring(0, lines[i].length() - messages[i].length() - 1));
        }
    }

    @Test
    public void logsAppendTimeStampedLinesInOrderAndMissingLogsAreReported() throws Exception {
        assertMissing(ps::getRollbackLog);
        assertMissing(ps::getDeploymentLog);
        assertMissing(ps::getNetworkCreationLog);
        assertFalse(ps.isRollbackProcessExists());

        CreatePDTask task = new CreatePDTask();
        task.setPdName("pd-1");
        ps.writeToRollbackLogStore("rollback started");
        // Passing a task writes its toString as the message, as the expected lines show.
        ps.writeToRollbackLogStore(task);
        assertTrue(ps.isRollbackProcessExists());
        assertLines(ps.getRollbackLog(), "rollback started", task.toString());

        ps.writeToNetworkCreationLogStore("switch created");
        ps.writeToNetworkCreationLogStore("port group created");
        assertLines(ps.getNetworkCreationLog(), "switch created", "port group created");
        ps.removeNetworkCreationLogStore();
        assertMissing(ps::getNetworkCreationLog);
        // Removing a log that is already gone must not throw.
        ps.removeNetworkCreationLogStore();
    }

    /**
     * The timeout ends the test if the writer never gets the lock.
     */
    @Test(timeout = 30000)
    public void aWriterWaitsWhileAnotherHoldsTheFileLock() throws Exception {
        ps.writeToRollbackLogStore("first");
        Thread writer = new Thread(() -> ps.writeToRollbackLogStore("second"));
        try (RandomAccessFile file = new RandomAccessFile(StoreTestSupport.file("rollback.log"), "rw");
                FileLock lock = file.getChannel().lock()) {
            writer.start();
            // After 1.5 seconds the writer must still be blocked, with nothing new written to the
            // file.
            Thread.sleep(1500);
            assertTrue(writer.isAlive());
            assertFalse(StoreTestSupport.read("rollback.log").contains("second"));
        }
        // Leaving the try block releases the lock, the writer then finishes, and join waits up to
        // 10 seconds for it.
        writer.join(10000);
        assertLines(ps.getRollbackLog(), "first", "second");
    }
}
