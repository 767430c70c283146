/*
 * Holds SMTP and IMAP connection settings in static fields so any code can read them without an
 * injected bean. Values given to the static setters take precedence. When a value is unset, the
 * getters fall back to the Spring Environment captured in setEnvironment, and the port getters
 * fall back further to fixed defaults.
 */
package com.cyvonix.mail;

import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

@Configuration
public class MailConfiguration implements EnvironmentAware {
    /**
     * Assigned when Spring calls setEnvironment on this bean. Until then it is null, and every
     * getter uses only the static fields and the port defaults.
     */
    private static Environment environment;
    private static String smtpHost;
    private static Integer smtpPort;
    private static Boolean smtpSsl;
    private static String imapHost;
    private static Integer imapPort;
    private static Boolean imapSsl;

    /**
     * The instance callback writes into a static field, so the last Environment passed in is the
     * one all static readers use.
     */
    public void setEnvironment(Environment environment) {
        MailConfiguration.environment = environment;
    }

    public static String getSmtpHost() {
        // hasText treats null, empty and whitespace-only as unset, so a host of " " still falls
        // back to mail.smtp.host. Without an Environment the stored value, possibly null, is
        // returned as is.
        if (null != environment && !StringUtils.hasText(smtpHost)) {
            return environment.getProperty("mail.smtp.host");
        }
        return smtpHost;
    }

    public static void setSmtpHost(String smtpHost) {
        MailConfiguration.smtpHost = smtpHost;
    }

    /**
     * Example: with no setter call and mail.smtp.port absent, this returns 25. With
     * mail.smtp.port=465 it returns 465. After setSmtpPort(587) it returns 587 whatever the
     * property says.
     */
    public static int getSmtpPort() {
        if (null != smtpPort) {
            return smtpPort;
        }
        // 默认25端口
        return null == environment ? 25 : environment.getProperty("mail.smtp.port", Integer.class, 25);
    }

    /**
     * Takes a primitive, so once called the port cannot return to the property fallback.
     */
    public static void setSmtpPort(int smtpPort) {
        MailConfiguration.smtpPort = smtpPort;
    }

    public static Boolean getSmtpSsl() {
        // Unlike the ports there is no default here: with the property missing, the result is
        // null.
        if (null != environment && null == smtpSsl) {
            return environment.getProperty("mail.smtp.ssl", Boolean.class);
        }
        return smtpSsl;
    }

    public static void setSmtpSsl(Boolean smtpSsl) {
        MailConfiguration.smtpSsl = smtpSsl;
    }

    public static String getImapHost() {
        if (null != environment && !StringUtils.hasText(imapHost)) {
            return environment.getProperty("mail.imap.host");
        }
        return imapHost;
    }

    public static void setImapHost(String imapHost) {
        MailConfiguration.imapHost = imapHost;
    }

    public static int getImapPort() {
        if (null != imapPort) {
            return imapPort;
        }
        // 默认143端口
        return null == environment ? 143 : environment.getProperty("mail.imap.port", Integer.class, 143);
    }

    public static void setImapPort(int imapPort) {
        MailConfiguration.imapPort = imapPort;
    }

    public static Boolean getImapSsl() {
        if (null != environment && null == imapSsl) {
            return environment.getProperty("mail.imap.ssl", Boolean.class);
        }
        return imapSsl;
    }

    public static void setImapSsl(Boolean imapSsl) {
        MailConfiguration.imapSsl = imapSsl;
    }
}
