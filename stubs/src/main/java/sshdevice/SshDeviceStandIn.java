// Stand-in for an SVM or ESX host reached over SSH (a device, not an emulator): an SSH server on a
// free loopback port with one user and password. Each exec command is answered by the first entry of
// a table (regular expression -> exit code, stdout, stderr) that the caller fills; a command matching
// no entry gets exit code 127 and "command not found" on stderr. Received commands are kept in order.
// SFTP uploads land in the caller's folder, which plays the device's root ("/tmp/a.vib" is stored as
// <folder>/tmp/a.vib; missing folders are made).
package sshdevice;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.Handle;
import org.apache.sshd.sftp.server.SftpEventListener;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Runs an Apache MINA SSH server whose exec channels never run anything: each command is logged,
 * matched against the table, and answered from a separate thread with fixed output and exit code.
 */
public class SshDeviceStandIn implements Closeable {

    private static final class Answer {
        final Pattern pattern;
        final int exitCode;
        final String stdout;
        final String stderr;

        Answer(String regex, int exitCode, String stdout, String stderr) {
            this.pattern = Pattern.compile(regex);
            this.exitCode = exitCode;
            this.stdout = stdout == null ? "" : stdout;
            this.stderr = stderr == null ? "" : stderr;
        }
    }

    private final List<Answer> table = new CopyOnWriteArrayList<Answer>();
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final File uploadFolder;
    private final SshServer server;

    /** Starts the device on 127.0.0.1 at a free port. */
    public SshDeviceStandIn(final String user, final String password, File uploadFolder) throws IOException {
        this.uploadFolder = uploadFolder;
        Files.createDirectories(uploadFolder.toPath());
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setPublickeyAuthenticator(null);
        server.setKeyboardInteractiveAuthenticator(null);
        server.setGSSAuthenticator(null);
        server.setHostBasedAuthenticator(null);
        server.setCommandFactory((channel, command) -> new ExecCommand(command));
        SftpSubsystemFactory sftp = new SftpSubsystemFactory();
        sftp.addSftpEventListener(new SftpEventListener() {
            @Override
            public void opening(ServerSession session, String remoteHandle, Handle localHandle) throws IOException {
                Files.createDirectories(localHandle.getFile().toAbsolutePath().getParent());
            }
        });
        server.setSubsystemFactories(Collections.singletonList(sftp));
        server.setFileSystemFactory(new VirtualFileSystemFactory(uploadFolder.getAbsoluteFile().toPath()));
        server.start();
    }

    /** Adds a table entry: a command in which regex is found gets these answers. Returns this. */
    public SshDeviceStandIn answer(String regex, int exitCode, String stdout, String stderr) {
        table.add(new Answer(regex, exitCode, stdout, stderr));
        return this;
    }

    public int getPort() {
        return server.getPort();
    }

    /** The exec commands received so far, oldest first. */
    public List<String> getCommands() {
        synchronized (commands) {
            return new ArrayList<String>(commands);
        }
    }

    public File getUploadFolder() {
        return uploadFolder;
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }

    private Answer answerFor(String command) {
        for (Answer answer : table) {
            if (answer.pattern.matcher(command).find()) {
                return answer;
            }
        }
        return new Answer("", 127, "", "sh: " + command + ": command not found\n");
    }

    private final class ExecCommand implements Command {
        private final String command;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exitCallback;

        ExecCommand(String command) {
            this.command = command;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            commands.add(command);
            final Answer answer = answerFor(command);
            // Answer off the server's I/O thread, as a running program would.
            new Thread(() -> {
                try {
                    // All of stdout is sent before any of stderr, so the interleaving of a real
                    // program's two streams is not reproduced.
                    out.write(answer.stdout.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    err.write(answer.stderr.getBytes(StandardCharsets.UTF_8));
                    err.flush();
                } catch (IOException e) {
                    // the client went away; nothing to answer
                }
                exitCallback.onExit(answer.exitCode);
            }, "ssh-device-stand-in").start();
        }

        /**
         * Nothing is stopped when the channel closes, unlike a real host, which would end the
         * running process; the answering thread still finishes.
         */
        @Override
        public void destroy(ChannelSession channel) {
        }

        /**
         * Standard input is ignored here, unlike a real remote shell, so commands that read piped
         * input get nothing from it.
         */
        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            this.exitCallback = callback;
        }
    }
}
