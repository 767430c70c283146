/*
 * SMTP and IMAP settings carried per instance rather than statically. The builder defaults the
 * ports to 25 and 143, the same fallbacks MailConfiguration uses.
 */
package com.cyvonix.mail.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
public class MailProtocol {
    private String smtpHost;
    @Builder.Default
    private int smtpPort = 25;
    /**
     * Boxed, unlike the ports, so it stays null unless set.
     */
    private Boolean smtpSsl;
    private String imapHost;
    @Builder.Default
    private int imapPort = 143;
    private Boolean imapSsl;
}
