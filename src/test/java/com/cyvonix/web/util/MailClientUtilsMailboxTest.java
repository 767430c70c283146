/*
 * Exercises the IMAP half of MailClientUtils against a GreenMail IMAP server that every test
 * starts fresh with the single user bob. The tests cover login checks, folder create, list, rename
 * and delete, listing a folder as MailReceive records with UIDs and flags, and reading one message
 * into headers, addresses, text parts, inline files and attachments. Messages reach bob's inbox
 * through deliver, without SMTP. Each inbox() call opens a new Store, so two calls act as two
 * separate clients. Reading is two calls in this order: receive(folder) to list, then
 * receive(receive) to fetch and fill one entry.
 */
package com.cyvonix.web.util;

import com.cyvonix.mail.model.MailAccount;
import com.cyvonix.mail.model.MailFilePart;
import com.cyvonix.mail.model.MailFolder;
import com.cyvonix.mail.model.MailProtocol;
import com.cyvonix.mail.model.MailReceive;
import com.cyvonix.mail.model.MailTextPart;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.mail.imap.IMAPFolder;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.SubjectTerm;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MailClientUtilsMailboxTest {
    /**
     * No personal name; the password must equal the one setUser gives bob in start().
     */
    private static final MailAccount ACCOUNT = new MailAccount("bob@localhost", null, "secret");

    private GreenMail greenMail;
    private GreenMailUser user;
    private Session session;

    @BeforeEach
    void start() {
        greenMail = new GreenMail(ServerSetupTest.IMAP);
        greenMail.start();
        user = greenMail.setUser("bob@localhost", "bob@localhost", "secret");
        // The session knows only the IMAP host and port, as this server runs no SMTP.
        session = MailClientUtils.getSession(MailProtocol.builder().imapHost("localhost").imapPort(ServerSetupTest.IMAP.getPort()).build());
    }

    @AfterEach
    void stop() {
        greenMail.stop();
    }

    private void deliver(String raw) {
        // The test strings use bare \n; each becomes \r\n so the text has the CRLF line ends of a
        // mail message before GreenMail parses it into a MimeMessage.
        user.deliver(GreenMailUtil.newMimeMessage(raw.replace("\n", "\r\n")));
    }

    private Folder inbox() {
        // A new Store per call means a new IMAP connection; readingAMessageThatIsGoneFails relies
        // on having two of them.
        return MailClientUtils.getFolder(MailClientUtils.getStore(session, ACCOUNT), MailClientUtils.INBOX);
    }

    private MailReceive readOnlyMessage(String raw) {
        deliver(raw);
        // get(0) is the delivered message, since each test starts with an empty inbox.
        MailReceive receive = MailClientUtils.receive(inbox()).get(0);
        MailClientUtils.receive(receive);
        return receive;
    }

    private static List<String> names(List<MailFilePart> files) {
        return files.stream().map(MailFilePart::getFileName).collect(Collectors.toList());
    }

    @Test
    void loginCheck() {
        // GreenMail does not offer ID, so the id call fails and the login must stand.
        assertTrue(MailClientUtils.testConnect(session, ACCOUNT));
        // A wrong password gives false rather than an exception.
        assertFalse(MailClientUtils.testConnect(session, "bob@localhost", "wrong"));
        // Nothing listens on the IMAPS test port because only IMAP was started, so the connection
        // fails and testConnect again returns false.
        Session nobody = MailClientUtils.getSession(MailProtocol.builder().imapHost("localhost").imapPort(ServerSetupTest.IMAPS.getPort()).build());
        assertFalse(MailClientUtils.testConnect(nobody, ACCOUNT));
    }

    @Test
    void folders() throws Exception {
        Store store = MailClientUtils.getStore(session, ACCOUNT);
        // The separator is asked of the server, as IMAP servers differ in it, so the nested path
        // below holds for any of them.
        char separator = store.getDefaultFolder().getSeparator();
        MailClientUtils.createFolder(store, "Projects");
        MailClientUtils.createFolder(store, "Projects" + separator + "2026");
        List<String> paths = Arrays.stream(MailClientUtils.getFolders(store)).map(Folder::getFullName).collect(Collectors.toList());
        assertTrue(paths.containsAll(Arrays.asList("INBOX", "Projects", "Projects" + separator + "2026")), paths.toString());

        // listFolders turns every folder into a MailFolder whose id and pid link children to
        // parents.
        List<MailFolder> folders = MailClientUtils.listFolders(store);
        MailFolder top = folders.stream().filter(f -> "Projects".equals(f.getPath())).findFirst().get();
        MailFolder nested = folders.stream().filter(f -> "2026".equals(f.getName())).findFirst().get();
        // A top-level folder gets pid 0 and its own UIDVALIDITY as id, which the next line checks
        // against the server.
        assertEquals(0L, top.getPid());
        assertEquals(((IMAPFolder) store.getFolder("Projects")).getUIDValidity(), top.getId());
        // The child's pid is the parent's id; its path is the full name while its name is only the
        // last segment.
        assertEquals(top.getId(), nested.getPid());
        assertEquals("Projects" + separator + "2026", nested.getPath());

        // Renaming the parent carries its child along: Projects with 2026 inside becomes Archive
        // with 2026 inside, and Projects is gone.
        MailClientUtils.renameFolder(store, "Projects", "Archive");
        assertFalse(MailClientUtils.getFolder(store, "Projects").exists());
        Folder archived = MailClientUtils.getFolder(store, "Archive" + separator + "2026");
        assertTrue(archived.exists());
        // A message is put into the moved child so the delete below must remove a folder that
        // holds mail.
        archived.appendMessages(new Message[]{GreenMailUtil.newMimeMessage("Subject: kept\r\n\r\nbody")});
        // After the rename the child still holds messages and its new parent still holds folders.
        assertTrue((archived.getType() & Folder.HOLDS_MESSAGES) != 0 && (archived.getParent().getType() & Folder.HOLDS_FOLDERS) != 0);

        // Deleting Archive also removes the child and the message in it.
        MailClientUtils.deleteFolder(store, "Archive");
        assertFalse(MailClientUtils.getFolder(store, "Archive").exists());
        assertFalse(archived.exists());
    }

    @Test
    void listingGivesOneReceiveAMessageWithItsFlags() throws Exception {
        deliver("Subject: first\n\none");
        deliver("Subject: second\n\ntwo");
        Folder writable = inbox();
        // Flags are set over a separate read-write connection; close(false) keeps them, since only
        // an expunge would drop messages.
        writable.open(Folder.READ_WRITE);
        writable.getMessage(1).setFlags(new Flags(Flags.Flag.SEEN), true);
        writable.getMessage(1).setFlags(new Flags(Flags.Flag.FLAGGED), true);
        writable.close(false);

        Folder folder = inbox();
        List<MailReceive> receives = MailClientUtils.receive(folder);
        // receive(folder) opens the folder itself and does so read-only, so listing cannot mark
        // messages seen.
        assertEquals(Folder.READ_ONLY, folder.getMode());
        assertEquals(2, receives.size());
        MailReceive first = receives.get(0);
        assertEquals("bob@localhost", first.getAccount());
        assertEquals("INBOX", first.getFolder());
        assertEquals(((IMAPFolder) folder).getUID(folder.getMessage(1)), first.getUid());
        // Flags come back as 1 or 0: message 1 is seen and flagged but not answered, message 2
        // carries neither flag.
        assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(first.getSeen(), first.getFlagged(), first.getAnswered()));
        assertEquals(Arrays.asList(0, 0), Arrays.asList(receives.get(1).getSeen(), receives.get(1).getFlagged()));

        // With a search term only matching messages are listed, and the entry keeps the UID it has
        // in the full list.
        List<MailReceive> found = MailClientUtils.receive(folder, new SubjectTerm("second"));
        assertEquals(1, found.size());
        assertEquals(receives.get(1).getUid(), found.get(0).getUid());
    }

    @Test
    void readingFillsHeadersAddressesAndParts() {
        MailReceive receive = readOnlyMessage("Message-ID: <full@localhost>\n"
                + "Date: Tue, 15 Dec 2026 10:00:00 +0000\n"
                + "Subject: =?UTF-8?B?5a2j5bqm?= figures\n"
                + "From: Alice <alice@localhost>\n"
                + "To: Bob <bob@localhost>, carol@localhost\n"
                + "Cc: dave@localhost\n"
                + "Bcc: erin@localhost\n"
                + "Reply-To: replies@localhost\n"
                + "Disposition-Notification-To: Alice <alice@localhost>\n"
                + "X-Priority: 3 (Normal)\n"
                + "MIME-Version: 1.0\n"
                + "Content-Type: multipart/mixed; boundary=\"b1\"\n\n"
                + "--b1\nContent-Type: multipart/alternative; boundary=\"b2\"\n\n"
                + "--b2\nContent-Type: text/plain; charset=UTF-8\n\nFigures attached.\n"
                + "--b2\nContent-Type: text/html; charset=UTF-8\n\n<p>Figures attached.</p>\n--b2--\n"
                + "--b1\nContent-Type: application/pdf; name=\"figures.pdf\"\n"
                + "Content-Disposition: attachment; filename=\"figures.pdf\"\nContent-Transfer-Encoding: base64\n\nJVBERi0xLjQ=\n"
                + "--b1--\n");
        // The encoded word is decoded and joined to the plain word after it.
        assertEquals("季度 figures", receive.getSubject());
        assertEquals("<full@localhost>", receive.getMessageId());
        // The millisecond count is the instant of the Date header, read at offset +0000.
        assertEquals(1797328800000L, receive.getSentDate().getTime());
        // The raw text carries no received date, so only its presence and a positive size are
        // checked.
        assertTrue(receive.getReceivedDate() != null && receive.getSize() > 0);
        // 3 (Normal) yields 3; the words after the number are dropped.
        assertEquals(3, receive.getPriority());
        assertEquals("Alice", receive.getFrom().getPersonal());
        // notifyTo is parsed from the Disposition-Notification-To header.
        assertEquals("alice@localhost", receive.getNotifyTo().getAddress());
        assertEquals("Bob", receive.getTo().get(0).getPersonal());
        assertEquals("carol@localhost", receive.getTo().get(1).getAddress());
        assertEquals("dave@localhost", receive.getCc().get(0).getAddress());
        // Bcc is read whenever the stored message still carries the header, as a raw delivered
        // message can.
        assertEquals("erin@localhost", receive.getBcc().get(0).getAddress());
        assertEquals("replies@localhost", receive.getReplyTo().get(0).getAddress());
        List<MailTextPart> texts = receive.getContent();
        // The alternative parts keep their order, and each content type loses its charset
        // parameter.
        assertEquals(Arrays.asList("text/plain", "text/html"), texts.stream().map(MailTextPart::getContentType).collect(Collectors.toList()));
        assertEquals("<p>Figures attached.</p>", texts.get(1).getContent().trim());
        MailFilePart pdf = receive.getAttachment().get(0);
        // The base64 body comes back as its decoded bytes, with name, type and disposition taken
        // from the part headers.
        assertEquals(Arrays.asList("figures.pdf", "application/pdf", "attachment", "%PDF-1.4"),
                Arrays.asList(pdf.getFileName(), pdf.getContentType(), pdf.getDisposition(), new String(pdf.getContent())));
    }

    @Test
    void headerRules() {
        MailReceive receive = readOnlyMessage("Subject: rules\nResent-From: Forwarder <fwd@localhost>\n"
                + "From: Alice <alice@localhost>\nX-Priority: 4 (Low) 2\n\nbody\n");
        // With Resent-From present it replaces From, and its whole header text lands in address
        // with no personal name split off.
        assertEquals("Forwarder <fwd@localhost>", receive.getFrom().getAddress());
        assertNull(receive.getFrom().getPersonal());
        // The value 4 (Low) 2 yields 2 rather than its leading 4, unlike 3 (Normal) in the test
        // above.
        assertEquals(2, receive.getPriority());
    }

    @Test
    void filesGoInlineOrAttachedAndNestedMessagesAreRead() {
        MailReceive receive = readOnlyMessage("Subject: files\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"b\"\n\n"
                + "--b\nContent-Type: text/plain; charset=x-no-such-charset\nContent-Transfer-Encoding: base64\n\nY2Fmw6k=\n"
                + "--b\nContent-Type: image/png; name=\"logo.png\"\nContent-ID: <logo>\n\npng\n"
                + "--b\nContent-Type: application/pdf\nContent-Disposition: inline; filename=\"chart.pdf\"\n\npdf\n"
                + "--b\nContent-Type: image/gif\nContent-Disposition: attachment; filename=\"photo.gif\"\n\ngif\n"
                + "--b\nContent-Type: application/zip; name=\"data.zip\"\n\nzip\n"
                + "--b\nContent-Type: text/plain\nContent-Disposition: attachment; filename=\"notes.txt\"\n\nnotes\n"
                + "--b\nContent-Type: text/csv; name=\"rows.csv\"\n\na,b\n"
                + "--b\nContent-Type: application/octet-stream\n\nno name\n"
                + "--b\nContent-Type: message/rfc822\n\n"
                + "Subject: forwarded\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"f\"\n\n"
                + "--f\nContent-Type: text/plain\n\nforwarded text\n"
                + "--f\nContent-Type: application/pdf\nContent-Disposition: attachment; filename=\"fwd.pdf\"\n\nfwd\n--f--\n"
                + "--b--\n");
        // The first part names a charset Java does not know; the read still succeeds and yields
        // the text asserted here.
        assertEquals("café", receive.getContent().get(0).getContent());
        // Text from the forwarded message/rfc822 part follows the outer text.
        assertEquals("forwarded text", receive.getContent().get(1).getContent().trim());
        // A part with a Content-ID and no disposition counts as inline, and so does a part with an
        // explicit inline disposition.
        assertEquals(Arrays.asList("logo.png", "chart.pdf"), names(receive.getInline()));
        assertEquals("<logo>", receive.getInline().get(0).getContentId());
        // Attachments are explicit attachment parts, text/plain included, and named parts without
        // a Content-ID, followed by the forwarded message's files; the unnamed octet-stream part
        // is in neither list.
        assertEquals(Arrays.asList("photo.gif", "data.zip", "notes.txt", "rows.csv", "fwd.pdf"), names(receive.getAttachment()));
    }

    @Test
    void encodedFileNamesAreDecoded() {
        // The three parts spell one name as two encoded words: touching each other, split by a
        // fold inside a word, and split by a fold between the words.
        String adjacent = "=?UTF-8?B?5a2j5bqm?==?UTF-8?B?5oql5ZGKLnBkZg==?=";
        MailReceive receive = readOnlyMessage("Subject: names\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"b\"\n\n"
                + "--b\nContent-Type: application/pdf\nContent-Disposition: attachment; filename=\"" + adjacent + "\"\n\none\n"
                + "--b\nContent-Type: application/pdf\nContent-Disposition: attachment;\n filename=\"=?UTF-8?B?5a2j5bqm?==?UTF-8?B?5oql\n\t5ZGKLnBkZg==?=\"\n\ntwo\n"
                + "--b\nContent-Type: application/pdf\nContent-Disposition: attachment;\n filename=\"=?UTF-8?B?5a2j5bqm?=\n =?UTF-8?B?5oql5ZGKLnBkZg==?=\"\n\nthree\n"
                + "--b--\n");
        // All three forms decode to the same name.
        assertEquals(Arrays.asList("季度报告.pdf", "季度报告.pdf", "季度报告.pdf"), names(receive.getAttachment()));
    }

    @Test
    void readingAMessageThatIsGoneFails() throws Exception {
        deliver("Subject: gone\n\nbody");
        // The entry is listed over one connection while another connection deletes and expunges
        // the message.
        MailReceive receive = MailClientUtils.receive(inbox()).get(0);
        Folder other = inbox();
        other.open(Folder.READ_WRITE);
        other.getMessage(1).setFlag(Flags.Flag.DELETED, true);
        other.expunge();
        other.close(false);
        // The fill step goes back to the server, so a message that is gone throws
        // MessagingException instead of giving empty parts.
        assertThrows(MessagingException.class, () -> MailClientUtils.receive(receive));
    }
}
