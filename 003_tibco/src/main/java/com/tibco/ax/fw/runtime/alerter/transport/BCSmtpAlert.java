/*
 * Sends one plain-text advisory email to a list of BCC recipients over SMTP, acting as its own
 * JavaMail Authenticator. Callers set recipients and alert objects through the constructor or the
 * setters, then must call setupServer before sendEmails, because createPayload refuses to run
 * while the mail properties are empty. sendEmails builds the body from the alerts' string forms,
 * opens a session with these properties and this object as authenticator, and wraps any send
 * failure in a B2BException.
 */
package com.tibco.ax.fw.runtime.alerter.transport;

import com.tibco.ax.fw.util.B2BException;

import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class BCSmtpAlert extends Authenticator
{
    /**
     * Non-null once setRecipients has run, and empty when the address string is null.
     */
    private InternetAddress[] mAddrs;
    /**
     * Null when built through the one-argument constructor, but createPayload reads its length, so
     * an array must be set before sendEmails.
     */
    private Object[] mMsgs;

    private String mBCServer;

    private Properties mProps = new Properties();
    private String mUser, mPwd;
    private Session mSession;
    private String mBody, mFrom, mSubject;

    protected final static String SMTP_SERVER = "mail.smtp.host";
    protected final static String SMTP_PORT = "mail.smtp.port";
    protected final static String DEFAULT_USER = "mail.smtp.user";
    protected final static String DEFAULT_SUBJECT = "AUTOMATED EMAIL NOTIFICATION: CREDENTIAL ADVISORY";

    public BCSmtpAlert(String fromserver) {
        this(null, null, fromserver);
    }

    public BCSmtpAlert(String addresses, Object[] msgs, String fromserver) {
        this(addresses, msgs, fromserver, true);
    }

    public BCSmtpAlert(String addresses, Object[] msgs, String fromserver,
                       boolean appendLocalHostDomain) {
        mBCServer = fromserver;

        // With server "bc1" the subject ends in " from BC Server 'bc1'" and the sender is
        // "bc1@localhost"; with a null server the sender is "bcserver@localhost".
        setSubject(DEFAULT_SUBJECT +
                   (mBCServer == null? "" : (" from BC Server '" + mBCServer + "'")));
        setFrom((mBCServer == null? "bcserver" : mBCServer) +
                (appendLocalHostDomain? "@localhost" : ""));
        setRecipients(addresses);

        setAlerts(msgs);
    }

    public void setRecipients(String addresses) {
        if (addresses == null) {
            mAddrs = new InternetAddress[0];
            return;
        }
        // Takes comma-separated addresses, trimmed. A token that fails to parse is skipped and
        // left out of the array.
        StringTokenizer st = new StringTokenizer(addresses, ",");
        // The array is sized for every token and shrunk below if any fail to parse.
        // StringTokenizer gives no empty tokens for consecutive commas.
        InternetAddress[] add = new InternetAddress[st.countTokens()];
        int n = 0;
        while (st.hasMoreTokens()) {
            try {
                add[n] = new InternetAddress(st.nextToken().trim());
                n++;
            } catch (Exception e) { /* ignore */ }
        }
        // With three tokens and one failure, n is 2, and the first two slots are copied into a
        // two-element array.
        if (n < add.length) {
            InternetAddress[] valid = new InternetAddress[n];
            System.arraycopy(add, 0, valid, 0, n);
            add = valid;
        }
        mAddrs = add;
    }

    public void setAlerts(Object[] alerts) {
        mMsgs = alerts;
    }

    public void setupServer(String mailhost, String mailport) {
        setup(mailhost, mailport, null, null);
    }

    public void setupServer(String mailhost, String mailport, String user, String pwd) {
        setup(mailhost, mailport, user, pwd);
    }

    /**
     * The user and password are kept for getPasswordAuthentication; they are null when the
     * two-argument setupServer is used. mailhost must not be null, since Properties rejects null
     * values.
     */
    protected void setup(String mailhost, String mailport, String user, String pwd) {
        mUser = user;
        mPwd = pwd;

        mProps.put(SMTP_SERVER, mailhost);
        if (mailport != null)
            mProps.put(SMTP_PORT, mailport);
    }

    /**
     * JavaMail asks the authenticator for credentials only when this property is "true".
     */
    public void enableSMTPAuthentication() {
        mProps.put("mail.smtp.auth","true");
    }

    protected Properties getMailProps() {
        return mProps;
    }

    protected void setSubject(String subject) {
        mSubject = subject;
    }

    protected void setFrom(String from) {
        mFrom = from;
    }

    protected void createPayload() throws B2BException {
        if (mProps.size() == 0)
            throw new B2BException("Advisory mail server is uninitialized.");
        StringBuffer body = new StringBuffer();
        // A single alert becomes the body as is. Two alerts give "Advisory #1\r\n" plus the first
        // alert's text, then "Advisory #2\r\n" plus the second's, with no line break after each
        // alert's text.
        if (mMsgs.length == 1)
            body.append(mMsgs[0].toString());
        else {
            for (int i = 0; i < mMsgs.length; i++)
                body.append("Advisory #").append(i + 1).append("\r\n").
                        append(mMsgs[i].toString());
        }
        mBody = body.toString();
        // A new session is created on every send, with this object as the authenticator.
        mSession = Session.getInstance(mProps, this);
    }

    public void sendEmails() throws B2BException {
        createPayload();
        try {
            MimeMessage msg = new MimeMessage(mSession);
            msg.setFrom(new InternetAddress(mFrom));
            msg.setSubject(mSubject);
            // BCC so recipients don't see each other's addresses
            msg.addRecipients(Message.RecipientType.BCC, mAddrs);
            msg.setText(mBody);
            msg.saveChanges();
            Transport.send(msg);
        } catch (Exception e) { throw new B2BException(e.getMessage()); }
    }

    /**
     * JavaMail calls this when SMTP authentication is on, and it returns the stored credentials,
     * which may be null.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(mUser, mPwd);
    }
}
