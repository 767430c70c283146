/*
 * Exercises the SMTP half of MailClientUtils against GreenMail SMTP and SMTPS servers that every
 * test starts fresh. The tests cover how a session is built from Spring properties, static setters
 * or a MailProtocol, how one MailMessage is laid out as a MIME tree, and that a bad address fails
 * the send. The static block makes the JVM's default SSL socket factory accept GreenMail's
 * certificate before any SSL socket exists. Because most tests write MailConfiguration's static
 * fields, stop() clears them all so that no setting leaks into the next test.
 */
package com.cyvonix.web.util;

import com.cyvonix.mail.MailConfiguration;
import com.cyvonix.mail.enums.ContentType;
import com.cyvonix.mail.model.MailAccount;
import com.cyvonix.mail.model.MailAddress;
import com.cyvonix.mail.model.MailFilePart;
import com.cyvonix.mail.model.MailMessage;
import com.cyvonix.mail.model.MailProtocol;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MailClientUtilsSendTest {
    static {
        // GreenMail's SMTPS server has a self-signed certificate.
        Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
    }

    /**
     * A non-ASCII personal name checks that the From header is encoded on sending and decoded back
     * on reading.
     */
    private static final MailAccount ACCOUNT = new MailAccount("sender@localhost", "李雷", "secret");

    private GreenMail greenMail;

    @BeforeEach
    void start() {
        // Both servers run so that the SSL session test has an SMTPS port to send to.
        greenMail = new GreenMail(new ServerSetup[]{ServerSetupTest.SMTP, ServerSetupTest.SMTPS});
        greenMail.start();
        greenMail.setUser("sender@localhost", "sender@localhost", "secret");
    }

    @AfterEach
    void stop() throws Exception {
        greenMail.stop();
        // set(null, null) works only while every declared field is static and of a reference type.
        for (Field field : MailConfiguration.class.getDeclaredFields()) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static MailAddress address(String address, String personal) {
        MailAddress mailAddress = new MailAddress();
        mailAddress.setAddress(address);
        mailAddress.setPersonal(personal);
        return mailAddress;
    }

    private static MailFilePart file(String name, String type, String contentId, byte[] content) {
        MailFilePart file = new MailFilePart();
        file.setFileName(name);
        file.setContentType(type);
        file.setContentId(contentId);
        file.setContent(content);
        return file;
    }

    private static void useSmtpSetters() {
        MailConfiguration.setSmtpHost("localhost");
        MailConfiguration.setSmtpPort(ServerSetupTest.SMTP.getPort());
    }

    private MimeMessage sendOne(MailMessage message) {
        // One recipient means one stored copy, so [0] is this message as long as the mailboxes
        // were empty before it.
        MailClientUtils.send(ACCOUNT, message.addTo(address("to@localhost", null)));
        return greenMail.getReceivedMessages()[0];
    }

    @Test
    void springPropertiesGiveTheSessionAndASetterWins() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("mail.smtp.host", "localhost");
        properties.put("mail.smtp.port", "2525");
        properties.put("mail.smtp.ssl", "false");
        properties.put("mail.imap.host", "localhost");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // addFirst puts these values ahead of every other property source.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("mail", properties));
            context.register(MailConfiguration.class);
            context.refresh();
            // The setter runs after the context has read port 2525 and wins: the session below
            // shows the SMTP test port, 3025.
            MailConfiguration.setSmtpPort(ServerSetupTest.SMTP.getPort());

            Session session = MailClientUtils.getSession();
            assertEquals("localhost", session.getProperty("mail.smtp.host"));
            assertEquals("3025", session.getProperty("mail.smtp.port"));
            // No IMAP port property was given, so the session falls back to 143.
            assertEquals("143", session.getProperty("mail.imap.port"));
            // mail.smtp.ssl set to false leaves the SSL socket factory unset.
            assertNull(session.getProperty("mail.smtp.socketFactory.class"));
            sendOne(MailMessage.builder().subject("settings").build());
            assertEquals(1, greenMail.getReceivedMessages().length);
        }
    }

    @Test
    void sendsEveryPartOfAMessage() throws Exception {
        useSmtpSetters();
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
        byte[] pdf = "%PDF-1.4 ...".getBytes("UTF-8");
        MailMessage message = MailMessage.builder().subject("季度报告 – résumé").content("<p>你好, crème brûlée</p><img src=\"cid:logo\">")
                .inReplyTo("<earlier@localhost>").priority(1).notifyTo(address("notify@localhost", "通知")).build();
        message.addTo(address("to@a.test", "收件人")).addCc(address("cc@b.test", null)).addBcc(address("bcc@c.test", null))
                .addReplyTo(address("reply@localhost", "Reply"))
                .addInline(file("logo.png", "image/png", "<logo>", image))
                .addAttachment(file("报告.pdf", "application/pdf", null, pdf));
        MailClientUtils.send(ACCOUNT, message);

        // GreenMail stores one copy per recipient, so the to, cc and bcc addresses make three.
        assertEquals(3, greenMail.getReceivedMessages().length);
        MimeMessage received = greenMail.getReceivedMessagesForDomain("a.test")[0];
        InternetAddress from = (InternetAddress) received.getFrom()[0];
        assertEquals("sender@localhost", from.getAddress());
        assertEquals("李雷", from.getPersonal());
        assertEquals("收件人", ((InternetAddress) received.getRecipients(MimeMessage.RecipientType.TO)[0]).getPersonal());
        assertEquals("cc@b.test", ((InternetAddress) received.getRecipients(MimeMessage.RecipientType.CC)[0]).getAddress());
        // The BCC address is delivered to but appears in no header.
        assertNull(received.getRecipients(MimeMessage.RecipientType.BCC));
        assertEquals("reply@localhost", ((InternetAddress) received.getReplyTo()[0]).getAddress());
        assertEquals("<earlier@localhost>", received.getHeader("In-Reply-To", null));
        // priority(1) becomes the header X-Priority: 1.
        assertEquals("1", received.getHeader("X-Priority", null));
        // The header holds a full address, and InternetAddress decodes its personal name.
        InternetAddress notifyTo = new InternetAddress(received.getHeader("Disposition-Notification-To", null));
        assertEquals("通知", notifyTo.getPersonal());
        assertEquals("季度报告 – résumé", received.getSubject());

        // With inline files and an attachment the tree is mixed: first a related part holding the
        // HTML body and then the inline files, then the attachments.
        assertTrue(received.isMimeType("multipart/mixed"));
        MimeMultipart mixed = (MimeMultipart) received.getContent();
        assertEquals(2, mixed.getCount());
        MimeMultipart related = (MimeMultipart) mixed.getBodyPart(0).getContent();
        assertTrue(mixed.getBodyPart(0).isMimeType("multipart/related"));
        assertTrue(related.getBodyPart(0).isMimeType("text/html"));
        assertEquals("<p>你好, crème brûlée</p><img src=\"cid:logo\">", related.getBodyPart(0).getContent());
        MimeBodyPart logo = (MimeBodyPart) related.getBodyPart(1);
        assertEquals("logo.png", logo.getFileName());
        assertEquals("<logo>", logo.getContentID());
        assertTrue(logo.isMimeType("image/png"));
        assertArrayEquals(image, IOUtils.toByteArray(logo.getInputStream()));
        BodyPart attachment = mixed.getBodyPart(1);
        // getFileName returns the non-ASCII name still encoded, so decodeText is needed before
        // comparing.
        assertEquals("报告.pdf", MimeUtility.decodeText(attachment.getFileName()));
        assertTrue(attachment.isMimeType("application/pdf"));
        assertArrayEquals(pdf, IOUtils.toByteArray(attachment.getInputStream()));
    }

    @Test
    void layoutFollowsTheFilesAndTheContentType() throws Exception {
        useSmtpSetters();
        // Text content with no files is sent as a single text/plain part.
        MimeMessage plain = sendOne(MailMessage.builder().content("ça va").contentType(ContentType.TEXT).build());
        assertTrue(plain.isMimeType("text/plain"));
        assertEquals("ça va", plain.getContent());
        // Purging keeps sendOne's [0] pointing at the next message.
        greenMail.purgeEmailFromAllMailboxes();

        // Inline files alone give a related tree with no mixed wrapper, and a message without
        // content still gets an empty HTML part.
        MimeMessage inlineOnly = sendOne(MailMessage.builder().build().addInline(file("a.png", "image/png", "<a>", new byte[]{1})));
        assertTrue(inlineOnly.isMimeType("multipart/related"));
        MimeMultipart related = (MimeMultipart) inlineOnly.getContent();
        assertEquals(2, related.getCount());
        assertTrue(related.getBodyPart(0).isMimeType("text/html"));
        assertEquals("", related.getBodyPart(0).getContent());
        greenMail.purgeEmailFromAllMailboxes();

        // An attachment alone gives a mixed tree whose first part is the HTML body itself, with no
        // related layer.
        MimeMessage attachmentOnly = sendOne(MailMessage.builder().content("x").build().addAttachment(file("b.bin", "application/octet-stream", null, new byte[]{2})));
        assertTrue(attachmentOnly.isMimeType("multipart/mixed"));
        MimeMultipart mixed = (MimeMultipart) attachmentOnly.getContent();
        assertEquals(2, mixed.getCount());
        assertTrue(mixed.getBodyPart(0).isMimeType("text/html"));
        assertEquals("b.bin", mixed.getBodyPart(1).getFileName());
    }

    @Test
    void sessionRulesForHostsAndSsl() {
        // With no hosts given, no host properties are set.
        Session none = MailClientUtils.getSession(MailProtocol.builder().build());
        assertNull(none.getProperty("mail.smtp.host"));
        assertNull(none.getProperty("mail.imap.host"));

        // Ports 465 and 993 with no SSL choice turn SSL on: SMTP gets the SSL socket factory on
        // port 465 and server identity checks, and IMAP gets ssl.enable.
        Session standard = MailClientUtils.getSession(MailProtocol.builder().smtpHost("localhost").smtpPort(465).imapHost("localhost").imapPort(993).build());
        assertEquals("javax.net.ssl.SSLSocketFactory", standard.getProperty("mail.smtp.socketFactory.class"));
        assertEquals("465", standard.getProperty("mail.smtp.socketFactory.port"));
        assertEquals("true", standard.getProperty("mail.smtp.ssl.checkserveridentity"));
        assertEquals("true", standard.getProperty("mail.imap.ssl.enable"));

        // An explicit false on the same ports switches SMTP to STARTTLS, still with identity
        // checks, and leaves IMAP without SSL.
        Session plain = MailClientUtils.getSession(MailProtocol.builder().smtpHost("localhost").smtpPort(465).smtpSsl(false)
                .imapHost("localhost").imapPort(993).imapSsl(false).build());
        assertNull(plain.getProperty("mail.smtp.socketFactory.class"));
        assertEquals("true", plain.getProperty("mail.smtp.starttls.enable"));
        assertEquals("true", plain.getProperty("mail.smtp.ssl.checkserveridentity"));
        assertNull(plain.getProperty("mail.imap.ssl.enable"));

        // On non-standard ports, SSL follows the explicit true.
        Session other = MailClientUtils.getSession(MailProtocol.builder().smtpHost("localhost").smtpPort(ServerSetupTest.SMTPS.getPort()).smtpSsl(true)
                .imapHost("localhost").imapPort(3143).imapSsl(true).build());
        assertEquals("true", other.getProperty("mail.imap.ssl.enable"));
        // GreenMail's self-signed certificate does not name localhost.
        other.getProperties().setProperty("mail.smtp.ssl.checkserveridentity", "false");
        // This overload sends with the given session, whose changed property takes effect because
        // getProperties returns the object the session itself uses.
        MailClientUtils.send(other, ACCOUNT, MailMessage.builder().subject("over ssl").build().addTo(address("to@localhost", null)));
        assertEquals(1, greenMail.getReceivedMessages().length);
    }

    @Test
    void unparsableAddressFailsTheSend() {
        useSmtpSetters();
        MailMessage message = MailMessage.builder().build().addTo(address("not an address@@", null));
        // The unparsable recipient throws AddressException, and nothing is delivered.
        assertThrows(AddressException.class, () -> MailClientUtils.send(ACCOUNT, message));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }
}
