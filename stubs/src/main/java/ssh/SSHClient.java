// Stand-in for the SSH library's client (not served by any registry): a real SSH client over JSch.
// Port 22, or the system property ssh.port. Host keys are not checked. Output comes back without its
// final line break, as the callers read it (a value on the last line is parsed whole).
package ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SSHClient {

    private final String hostname;
    private final String username;
    private final String password;
    private volatile Session session;
    private int timeoutMs;

    public SSHClient(String hostname, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    public String getHostname() {
        return hostname;
    }

    /** Connects and logs in; a JSchException (e.g. "Auth fail ...") is the cause of the IOException. */
    public void openConnection(int timeoutMs) throws IOException {
        this.timeoutMs = timeoutMs;
        try {
            Session newSession = new JSch().getSession(username, hostname, Integer.getInteger("ssh.port", 22));
            newSession.setPassword(password);
            newSession.setConfig("StrictHostKeyChecking", "no");
            newSession.setConfig("PreferredAuthentications", "password,keyboard-interactive");
            newSession.connect(timeoutMs);
            session = newSession;
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Runs one command and waits for it to end. */
    public SSHCommandResponse executeCommand(String command) throws IOException {
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) connectedSession().openChannel("exec");
            channel.setCommand(command);
            channel.setInputStream(null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            channel.setOutputStream(out);
            channel.setErrStream(err);
            channel.connect(timeoutMs);
            while (!channel.isClosed()) {
                Thread.sleep(10);
            }
            return new SSHCommandResponse(channel.getExitStatus(), withoutFinalLineBreak(out), withoutFinalLineBreak(err));
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running " + command, e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    /** Uploads a local file by SFTP into the remote folder, keeping its name. */
    public void copyFile(String localPath, String remoteDir) throws IOException {
        File local = new File(localPath);
        if (!local.isFile()) {
            throw new IOException("no such local file " + localPath);
        }
        String target = remoteDir + (remoteDir.endsWith("/") ? "" : "/") + local.getName();
        ChannelSftp channel = null;
        try {
            channel = (ChannelSftp) connectedSession().openChannel("sftp");
            channel.connect(timeoutMs);
            channel.put(local.getAbsolutePath(), target);
        } catch (JSchException e) {
            throw new IOException(e.getMessage(), e);
        } catch (SftpException e) {
            throw new IOException("upload of " + localPath + " to " + target + " failed: " + e.getMessage(), e);
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    public void closeConnection() {
        Session closing = session;
        session = null;
        if (closing != null) {
            closing.disconnect();
        }
    }

    private static String withoutFinalLineBreak(ByteArrayOutputStream stream) {
        return new String(stream.toByteArray(), StandardCharsets.UTF_8).replaceFirst("\r?\n$", "");
    }

    private Session connectedSession() throws IOException {
        Session current = session;
        if (current == null || !current.isConnected()) {
            throw new IOException("no open SSH connection to " + hostname);
        }
        return current;
    }
}
