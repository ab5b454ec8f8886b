// Stand-in for the SSH library's command result (not served by any registry): exit code, stdout
// and stderr of one remote command.
package ssh;

public class SSHCommandResponse {

    private final int exitCode;
    private final String response;
    private final String error;

    public SSHCommandResponse(int exitCode, String response, String error) {
        this.exitCode = exitCode;
        this.response = response;
        this.error = error;
    }

    public int getExitCode() {
        return exitCode;
    }

    /** Standard output of the command. */
    public String getResponse() {
        return response;
    }

    /** Standard error of the command. */
    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return "exitCode=" + exitCode + ", response=" + response + ", error=" + error;
    }
}
