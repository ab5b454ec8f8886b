// Stand-in for the installer library's call-home formatter (not served by any registry): turns the
// call-home settings into the text of the call-home service's conf.txt, one key=value per line.
package installation;

public class CallHomeConfigurationFormatter {

    private CallHomeConfigurationFormatter() {
    }

    public static String formatLinux(String emailFrom, String mdmUsername, String mdmPassword,
            String customerName, String smtpHostname, int smtpPort, boolean useTls,
            String smtpUsername, String smtpPassword, String emailTo, String severity) {
        StringBuilder conf = new StringBuilder();
        line(conf, "email_from", emailFrom);
        line(conf, "mdm_username", mdmUsername);
        line(conf, "mdm_password", mdmPassword);
        line(conf, "customer_name", customerName);
        line(conf, "smtp_hostname", smtpHostname);
        line(conf, "smtp_port", String.valueOf(smtpPort));
        line(conf, "use_tls", String.valueOf(useTls));
        line(conf, "smtp_username", smtpUsername);
        line(conf, "smtp_password", smtpPassword);
        line(conf, "email_to", emailTo);
        line(conf, "severity", severity);
        return conf.toString();
    }

    // A value must not break the one-setting-per-line layout.
    private static void line(StringBuilder conf, String key, String value) {
        String oneLineValue = value == null ? "" : value.replace("\r", " ").replace("\n", " ");
        if (conf.length() > 0) {
            conf.append('\n');
        }
        conf.append(key).append('=').append(oneLineValue);
    }
}
