/*
 * Runs one send-and-read round trip against an in-process GreenMail server with SMTP and IMAP on
 * its test ports. The static MailConfiguration setters run first because the account-only send and
 * the no-argument getSession take host and port from them. Reading then takes two steps per
 * message: receive(inbox) lists the folder, and receive(receive) goes back to the server to fill
 * the text and file parts that the loop prints.
 */
package com.cyvonix.example;

import com.cyvonix.mail.MailConfiguration;
import com.cyvonix.mail.model.MailAccount;
import com.cyvonix.mail.model.MailAddress;
import com.cyvonix.mail.model.MailFilePart;
import com.cyvonix.mail.model.MailMessage;
import com.cyvonix.mail.model.MailReceive;
import com.cyvonix.mail.model.MailTextPart;
import com.cyvonix.web.util.MailClientUtils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.charset.StandardCharsets;

import javax.mail.Folder;
import javax.mail.Store;

/**
 * Sends a mail with an attachment to a GreenMail server on localhost, then reads it back over
 * IMAP and prints it.
 */
public class MailExample {

    public static void main(String[] args) throws Exception {
        GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_IMAP);
        greenMail.start();
        try {
            // The password given here must match the MailAccount below, or the IMAP login fails.
            greenMail.setUser("alice@localhost", "alice@localhost", "secret");
            MailConfiguration.setSmtpHost("localhost");
            MailConfiguration.setSmtpPort(ServerSetupTest.SMTP.getPort());
            MailConfiguration.setImapHost("localhost");
            MailConfiguration.setImapPort(ServerSetupTest.IMAP.getPort());

            MailAccount account = new MailAccount("alice@localhost", "Alice", "secret");
            MailAddress to = new MailAddress();
            to.setAddress("alice@localhost");
            MailFilePart report = new MailFilePart();
            report.setFileName("report.csv");
            report.setContentType("application/octet-stream");
            report.setContent("month,total\nDecember,42\n".getBytes(StandardCharsets.UTF_8));
            MailMessage message = MailMessage.builder().subject("Monthly report")
                    .content("<p>The report is attached.</p>").build();
            message.addTo(to).addAttachment(report);
            MailClientUtils.send(account, message);
            // Blocks until one message has arrived or GreenMail's timeout passes; its result is
            // ignored, and without the wait the inbox could still be empty.
            greenMail.waitForIncomingEmail(1);

            Store store = MailClientUtils.getStore(MailClientUtils.getSession(), account);
            Folder inbox = MailClientUtils.getFolder(store, MailClientUtils.INBOX);
            for (MailReceive receive : MailClientUtils.receive(inbox)) {
                MailClientUtils.receive(receive);
                System.out.println("Subject: " + receive.getSubject());
                // The sender is built from the account, so this prints Alice as the personal name.
                System.out.println("From: " + receive.getFrom().getPersonal() + " <" + receive.getFrom().getAddress() + ">");
                for (MailTextPart text : receive.getContent()) {
                    System.out.println(text.getContentType() + ": " + text.getContent());
                }
                for (MailFilePart file : receive.getAttachment()) {
                    System.out.println("Attachment: " + file.getFileName());
                }
            }
            // Closing with false expunges nothing; the store is closed after its folder.
            inbox.close(false);
            store.close();
        } finally {
            greenMail.stop();
        }
    }
}
