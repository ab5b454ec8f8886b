/*
 * Settings bean for call-home with three groups: SMTP server and login, MDM login, and the mail's
 * sender, receiver, customer name and severity. It overrides neither identity() nor copy(), so
 * whatever DeployTask defines for them applies unchanged, and none of these fields take part. Each
 * setter stores its value as given, with no check.
 */
package com.emc.ecs.vSpherePlugin.common.models.deploy;

/**
 * Configures call-home: alert mails sent through an SMTP server, using an MDM user to read the
 * system. Each of the two passwords is kept plain (decrypted) and in its stored form: encrypted
 * value, master password and salt.
 */
public class CallHomeConfigurationTask extends DeployTask {

    /**
     * Host of the SMTP server the alert mails go through; the port, TLS flag and login below go
     * with it.
     */
    private String smtpHostname;
    /**
     * An int, so an unset port reads as 0 rather than null.
     */
    private int smtpPort;
    /**
     * Defaults to false, so TLS stays off unless set.
     */
    private boolean useTls;
    private String smtpUsername;
    /**
     * The plain SMTP password; its stored form is the three fields below, and nothing in this
     * class keeps them in step when one side changes.
     */
    private String smtpDecryptedPassword;
    private String smtpEncryptedPassword;
    private String smtpMasterPassword;
    private String smtpSalt;
    /**
     * The MDM login is held like the SMTP one: a user name, a plain password and the password's
     * three stored-form fields.
     */
    private String mdmUsername;
    /**
     * This plain value and the three stored-form fields below are set independently of one
     * another.
     */
    private String mdmDecryptedPassword;
    private String mdmEncryptePassword;
    private String mdmMasterPassword;
    private String mdmSalt;
    private String emailFrom;
    /**
     * A single String; this class does not split it into several receivers.
     */
    private String emailTo;
    private String customerName;
    /**
     * A free String, not checked against any set of severities here.
     */
    private String severity;

    public String getSmtpHostname() {
        return smtpHostname;
    }

    public void setSmtpHostname(String smtpHostname) {
        this.smtpHostname = smtpHostname;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public boolean isUseTls() {
        return useTls;
    }

    public void setUseTls(boolean useTls) {
        this.useTls = useTls;
    }

    public String getSmtpUsername() {
        return smtpUsername;
    }

    public void setSmtpUsername(String smtpUsername) {
        this.smtpUsername = smtpUsername;
    }

    public String getSmtpDecryptedPassword() {
        return smtpDecryptedPassword;
    }

    public void setSmtpDecryptedPassword(String smtpDecryptedPassword) {
        this.smtpDecryptedPassword = smtpDecryptedPassword;
    }

    public String getSmtpEncryptedPassword() {
        return smtpEncryptedPassword;
    }

    public void setSmtpEncryptedPassword(String smtpEncryptedPassword) {
        this.smtpEncryptedPassword = smtpEncryptedPassword;
    }

    public String getSmtpMasterPassword() {
        return smtpMasterPassword;
    }

    public void setSmtpMasterPassword(String smtpMasterPassword) {
        this.smtpMasterPassword = smtpMasterPassword;
    }

    public String getSmtpSalt() {
        return smtpSalt;
    }

    public void setSmtpSalt(String smtpSalt) {
        this.smtpSalt = smtpSalt;
    }

    public String getMdmUsername() {
        return mdmUsername;
    }

    public void setMdmUsername(String mdmUsername) {
        this.mdmUsername = mdmUsername;
    }

    public String getMdmDecryptedPassword() {
        return mdmDecryptedPassword;
    }

    public void setMdmDecryptedPassword(String mdmDecryptedPassword) {
        this.mdmDecryptedPassword = mdmDecryptedPassword;
    }

    public String getMdmEncryptePassword() {
        return mdmEncryptePassword;
    }

    public void setMdmEncryptePassword(String mdmEncryptePassword) {
        this.mdmEncryptePassword = mdmEncryptePassword;
    }

    public String getMdmMasterPassword() {
        return mdmMasterPassword;
    }

    public void setMdmMasterPassword(String mdmMasterPassword) {
        this.mdmMasterPassword = mdmMasterPassword;
    }

    public String getMdmSalt() {
        return mdmSalt;
    }

    public void setMdmSalt(String mdmSalt) {
        this.mdmSalt = mdmSalt;
    }

    public String getEmailFrom() {
        return emailFrom;
    }

    public void setEmailFrom(String emailFrom) {
        this.emailFrom = emailFrom;
    }

    public String getEmailTo() {
        return emailTo;
    }

    public void setEmailTo(String emailTo) {
        this.emailTo = emailTo;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }
}
