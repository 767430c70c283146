/*
 * Builds JavaMail sessions from SMTP and IMAP settings, opens IMAP stores, manages folders, sends
 * messages built from a MailMessage model, and reads server messages into MailReceive objects. A
 * typical read goes getSession, then getStore, then getFolder, then receive(folder, term), which
 * returns light entries carrying only flags. receive(MailReceive) then fills one entry with
 * headers, addresses and body parts, so the folder must still be open at that point. Sending goes
 * from send through the private attach helpers into Transport. The only shared state is the static
 * ID map and one JVM-wide system property that getSession sets.
 */
package com.cyvonix.web.util;

import com.cyvonix.mail.MailConfiguration;
import com.cyvonix.mail.enums.ContentType;
import com.cyvonix.mail.enums.MultipartType;
import com.cyvonix.mail.model.MailAccount;
import com.cyvonix.mail.model.MailAddress;
import com.cyvonix.mail.model.MailFilePart;
import com.cyvonix.mail.model.MailFolder;
import com.cyvonix.mail.model.MailMessage;
import com.cyvonix.mail.model.MailProtocol;
import com.cyvonix.mail.model.MailReceive;
import com.cyvonix.mail.model.MailTextPart;
import com.sun.mail.imap.DefaultFolder;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.imap.IMAPStore;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.search.SearchTerm;
import javax.mail.util.ByteArrayDataSource;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public abstract class MailClientUtils {
    private static final Logger log = LoggerFactory.getLogger(MailClientUtils.class);

    /**
     * Charset used for personal names, the sent subject, and as the fallback when a received text
     * part's own charset cannot be used.
     */
    private static final String ENCODING = "UTF-8";
    private static final String IN_REPLY_TO = "In-Reply-To";
    private static final String X_PRIORITY = "X-Priority";

    /**
     * Read-receipt header, written when sending and parsed when receiving.
     */
    private static final String NOTIFY_TO = "Disposition-Notification-To";

    /**
     * A LinkedHashMap keeps insertion order, so the IMAP ID command lists name before version.
     */
    private static final Map<String, String> CLIENT_PARAMS = new LinkedHashMap<String, String>();

    static {
        CLIENT_PARAMS.put("name", "JavaMail");
        CLIENT_PARAMS.put("version", "1.6.2");
    }

    public static final String INBOX = "INBOX";

    public static Session getSession(MailProtocol protocol) {
        Properties props = new Properties();
        // SMTP settings are added only when a host is given, so a session built for IMAP alone has
        // no SMTP properties.
        if (StringUtils.hasText(protocol.getSmtpHost())) {
            props.setProperty("mail.smtp.auth", "true");
            props.setProperty("mail.smtp.host", protocol.getSmtpHost());
            props.setProperty("mail.smtp.port", String.valueOf(protocol.getSmtpPort()));
            // The server's certificate must match the host, over SSL and after STARTTLS alike.
            props.setProperty("mail.smtp.ssl.checkserveridentity", "true");
            // SSL is used when the flag is unset and the port is 465, or when the flag is true.
            // For example, port 465 with a null flag takes this branch, while port 587 with a null
            // flag falls to STARTTLS.
            if ((null == protocol.getSmtpSsl() && protocol.getSmtpPort() == 465)
                    || (null != protocol.getSmtpSsl() && protocol.getSmtpSsl())) {
                // Runs on every call. Security.addProvider returns -1 without adding anything when
                // the provider is already installed.
                Security.addProvider(new Provider());
                props.setProperty("mail.smtp.socketFactory.port", String.valueOf(protocol.getSmtpPort()));
                props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                // With fallback off, a failed SSL handshake raises an error instead of retrying
                // over a plain socket.
                props.setProperty("mail.smtp.socketFactory.fallback", "false");
            } else {
                // A plain connection switches to TLS before login when the server offers STARTTLS.
                props.setProperty("mail.smtp.starttls.enable", "true");
            }
        }

        if (StringUtils.hasText(protocol.getImapHost())) {
            props.setProperty("mail.imap.host", protocol.getImapHost());
            props.setProperty("mail.imap.port", String.valueOf(protocol.getImapPort()));
            // Same rule as SMTP: port 993 with a null flag, or an explicit true, turns on SSL for
            // the imap provider.
            if ((null == protocol.getImapSsl() && protocol.getImapPort() == 993)
                    || (null != protocol.getImapSsl() && protocol.getImapSsl())) {
                props.setProperty("mail.imap.ssl.enable", "true");
            }
            // Lets malformed base64 in a received part decode as far as it can instead of throwing
            // while the body is read.
            props.setProperty("mail.mime.base64.ignoreerrors", "true");
            // Fetches each body in one request instead of in chunks.
            props.setProperty("mail.imap.partialfetch", "false");
        }
        // This is a JVM-wide system property, not a session property, so it affects every session
        // in the process. It keeps long MIME parameters such as file names from being split into
        // numbered segments.
        System.setProperty("mail.mime.splitlongparameters", "false");
        // getInstance returns a new session on each call rather than the shared default session.
        return Session.getInstance(props);
    }

    /**
     * Builds the same session from the static MailConfiguration values, so each call reads the
     * current settings.
     */
    public static Session getSession() {
        MailProtocol protocol = new MailProtocol();
        protocol.setSmtpHost(MailConfiguration.getSmtpHost());
        protocol.setSmtpPort(MailConfiguration.getSmtpPort());
        protocol.setSmtpSsl(MailConfiguration.getSmtpSsl());
        protocol.setImapHost(MailConfiguration.getImapHost());
        protocol.setImapPort(MailConfiguration.getImapPort());
        protocol.setImapSsl(MailConfiguration.getImapSsl());
        return getSession(protocol);
    }

    /**
     * Returns true only when login succeeds. Any failure is logged and returns false instead of
     * throwing, and the store is always closed afterwards.
     */
    public static boolean testConnect(Session session, String username, String password) {
        Store store = null;
        try {
            store = getStore(session, username, password);
            return store.isConnected();
        } catch (Exception ex) {
            // The cause, not the exception itself, is passed as the throwable, so only the cause's
            // stack trace is logged.
            log.warn(ex.getMessage(), ex.getCause());
            return false;
        } finally {
            try {
                if (null != store && store.isConnected()) {
                    store.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    public static boolean testConnect(Session session, MailAccount account) {
        return testConnect(session, account.getUsername(), account.getPassword());
    }

    /**
     * SneakyThrows rethrows MessagingException from connect unchecked. The caller owns the
     * returned open store and must close it.
     */
    @SneakyThrows
    public static Store getStore(Session session, String username, String password) {
        // Always the imap provider. Whether SSL is used comes from the mail.imap.ssl.enable
        // property set in getSession.
        Store store = session.getStore("imap");
        store.connect(username, password);
        try {
            ((IMAPStore) store).id(CLIENT_PARAMS);
        } catch (MessagingException ignore) {
        }
        return store;
    }

    public static Store getStore(Session session, MailAccount account) {
        return getStore(session, account.getUsername(), account.getPassword());
    }

    @SneakyThrows
    public static Folder getFolder(Store store, String folder) {
        // JavaMail returns a Folder object whether or not it exists on the server, so existence is
        // not checked here.
        return store.getFolder(folder);
    }

    @SneakyThrows
    public static void createFolder(Store store, String folder) {
        // The new folder may hold both subfolders and messages.
        store.getFolder(folder).create(Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES);
    }

    @SneakyThrows
    public static void deleteFolder(Store store, String folder) {
        // The true argument deletes the folder's subfolders along with it.
        store.getFolder(folder).delete(true);
    }

    @SneakyThrows
    public static void renameFolder(Store store, String folder, String rename) {
        // Both folder handles come from the same store, so the rename stays within one account.
        store.getFolder(folder).renameTo(store.getFolder(rename));
    }

    @SneakyThrows
    public static Folder[] getFolders(Store store) {
        // The wildcard on the default folder lists folders at every depth, not only the top level.
        return store.getDefaultFolder().list("*");
    }

    @SneakyThrows
    public static List<MailFolder> listFolders(Store store) {
        List<MailFolder> mailFolders = new ArrayList<MailFolder>();
        Folder[] folders = getFolders(store);
        if (!ObjectUtils.isEmpty(folders)) {
            for (Folder folder : folders) {
                IMAPFolder imapFolder = (IMAPFolder) folder;
                IMAPFolder imapParent = (IMAPFolder) folder.getParent();
                MailFolder mailFolder = new MailFolder();
                mailFolder.setId(imapFolder.getUIDValidity());
                if (imapParent instanceof DefaultFolder) {
                    mailFolder.setPid(0L); // 父目录为默认目录
                } else {
                    mailFolder.setPid(imapParent.getUIDValidity());
                }
                // Only the first LIST attribute the server reported is kept. Folders with no
                // attributes leave attr unset.
                if (!ObjectUtils.isEmpty(imapFolder.getAttributes())) {
                    mailFolder.setAttr(imapFolder.getAttributes()[0]);
                }
                mailFolder.setName(imapFolder.getName());
                mailFolder.setPath(imapFolder.getFullName());
                mailFolders.add(mailFolder);
            }
        }
        return mailFolders;
    }

    /**
     * Each file becomes its own body part backed by its bytes in memory. The file name goes on
     * both the data source and the part, and the content ID lets HTML refer to an inline image by
     * cid.
     */
    private static void attachFile(Multipart multipart, List<MailFilePart> files) throws Exception {
        if (!ObjectUtils.isEmpty(files)) {
            for (MailFilePart file : files) {
                MimeBodyPart bodyPart = new MimeBodyPart();
                ByteArrayDataSource dataSource = new ByteArrayDataSource(file.getContent(), file.getContentType());
                dataSource.setName(file.getFileName());
                bodyPart.setDataHandler(new DataHandler(dataSource));
                bodyPart.setFileName(file.getFileName());
                bodyPart.setContentID(file.getContentId());
                multipart.addBodyPart(bodyPart);
            }
        }
    }

    /**
     * Picks the MIME layout from which file lists are present. No files gives a single text body.
     * Attachments only gives mixed with the text and the files. Inline files only gives related
     * with the text and the inline files. Both gives a mixed part whose first child is related
     * holding the text and inline files, followed by the attachments.
     */
    private static void attachContent(Message message, MailMessage mailMessage) throws Exception {

        boolean hasInline = !CollectionUtils.isEmpty(mailMessage.getInline());
        boolean hasAttachment = !CollectionUtils.isEmpty(mailMessage.getAttachment());

        // A null body becomes an empty string. This writes back into the caller's MailMessage.
        if (null == mailMessage.getContent()) {
            mailMessage.setContent("");
        }

        if (!hasInline && !hasAttachment) {
            // Any content type other than HTML is sent as plain text.
            if (mailMessage.getContentType() == ContentType.HTML) {
                message.setContent(mailMessage.getContent(), ContentType.HTML.value());
            } else {
                message.setContent(mailMessage.getContent(), ContentType.TEXT.value());
            }
        } else {
            MimeBodyPart textPart = new MimeBodyPart();

            // 文本
            if (mailMessage.getContentType() == ContentType.HTML) {
                textPart.setContent(mailMessage.getContent(), ContentType.HTML.value());
            } else {
                textPart.setContent(mailMessage.getContent(), ContentType.TEXT.value());
            }

            MimeMultipart multipart = new MimeMultipart();

            if (hasAttachment) {

                multipart.setSubType(MultipartType.MIXED.name());

                if (hasInline) {
                    // Inline files sit in a related part next to the text they are referenced
                    // from, and that related part is nested inside the mixed part.
                    MimeMultipart subMultipart = new MimeMultipart();
                    subMultipart.setSubType(MultipartType.RELATED.name());
                    subMultipart.addBodyPart(textPart);
                    attachFile(subMultipart, mailMessage.getInline());
                    MimeBodyPart inlinePart = new MimeBodyPart();
                    inlinePart.setContent(subMultipart);
                    multipart.addBodyPart(inlinePart);
                } else {
                    multipart.addBodyPart(textPart);
                }

                attachFile(multipart, mailMessage.getAttachment());
            } else {
                multipart.setSubType(MultipartType.RELATED.name());
                multipart.addBodyPart(textPart);
                attachFile(multipart, mailMessage.getInline());
            }

            message.setContent(multipart);
        }
    }

    /**
     * Each non-empty list replaces that header with InternetAddress values whose personal names
     * are encoded in UTF-8. A null or empty list leaves the header unset.
     */
    private static void attachAddress(Message message, MailMessage mailMessage) throws Exception {
        List<MailAddress> toAddresses = mailMessage.getTo();
        if (!ObjectUtils.isEmpty(toAddresses)) {
            Address[] addresses = new Address[toAddresses.size()];
            for (int i = 0; i < toAddresses.size(); i++) {
                MailAddress toAddress = toAddresses.get(i);
                addresses[i] = new InternetAddress(toAddress.getAddress(), toAddress.getPersonal(), ENCODING);
            }
            message.setRecipients(Message.RecipientType.TO, addresses);
        }

        List<MailAddress> ccAddresses = mailMessage.getCc();
        if (!ObjectUtils.isEmpty(ccAddresses)) {
            Address[] addresses = new Address[ccAddresses.size()];
            for (int i = 0; i < ccAddresses.size(); i++) {
                MailAddress ccAddress = ccAddresses.get(i);
                addresses[i] = new InternetAddress(ccAddress.getAddress(), ccAddress.getPersonal(), ENCODING);
            }
            message.setRecipients(Message.RecipientType.CC, addresses);
        }

        List<MailAddress> bccAddresses = mailMessage.getBcc();
        if (!ObjectUtils.isEmpty(bccAddresses)) {
            Address[] addresses = new Address[bccAddresses.size()];
            for (int i = 0; i < bccAddresses.size(); i++) {
                MailAddress bccAddress = bccAddresses.get(i);
                addresses[i] = new InternetAddress(bccAddress.getAddress(), bccAddress.getPersonal(), ENCODING);
            }
            message.setRecipients(Message.RecipientType.BCC, addresses);
        }

        List<MailAddress> replyAddresses = mailMessage.getReplyTo();
        if (!ObjectUtils.isEmpty(replyAddresses)) {
            Address[] addresses = new Address[replyAddresses.size()];
            for (int i = 0; i < replyAddresses.size(); i++) {
                MailAddress replyAddress = replyAddresses.get(i);
                addresses[i] = new InternetAddress(replyAddress.getAddress(), replyAddress.getPersonal(), ENCODING);
            }
            message.setReplyTo(addresses);
        }
    }

    /**
     * The account's username is used as the From address, so it must be a full mail address.
     */
    private static void attachAddress(Message message, MailAccount mailAccount) throws Exception {
        message.setFrom(new InternetAddress(mailAccount.getUsername(), mailAccount.getPersonal(), ENCODING));
    }

    @SneakyThrows
    public static void send(Session session, MailAccount account, MailMessage message) {
        MimeMessage mimeMessage = new MimeMessage(session);
        mimeMessage.setFlag(Flags.Flag.RECENT, true);

        if (StringUtils.hasText(message.getInReplyTo())) {
            mimeMessage.setHeader(IN_REPLY_TO, message.getInReplyTo());
        }

        if (null != message.getNotifyTo()) {
            String address = message.getNotifyTo().getAddress();
            String personal = message.getNotifyTo().getPersonal();
            // Building an InternetAddress encodes the personal name, and toString gives a
            // header-ready value for the receipt header.
            Address notifyTo = new InternetAddress(address, personal, ENCODING);
            mimeMessage.setHeader(NOTIFY_TO, notifyTo.toString());
        }

        if (null != message.getPriority()) {
            mimeMessage.setHeader(X_PRIORITY, String.valueOf(message.getPriority()));
        }

        attachAddress(mimeMessage, account);
        attachAddress(mimeMessage, message);
        mimeMessage.setSubject(message.getSubject(), ENCODING);
        attachContent(mimeMessage, message);
        Transport.send(mimeMessage, account.getUsername(), account.getPassword());
    }

    /**
     * Builds a fresh session from MailConfiguration on every send.
     */
    public static void send(MailAccount account, MailMessage message) {
        send(getSession(), account, message);
    }

    /**
     * Parts without a file name are skipped and not recorded anywhere. Every kept file is read
     * fully into memory.
     */
    private static void attachFile(MailReceive receive, Part part) throws Exception {
        String filename = part.getFileName();

        if (StringUtils.hasText(filename)) {

            filename = filename.replaceAll("[\t\r\n]", "");
            // Splits encoded words that sit directly next to each other, after line breaks were
            // removed above, so each one can be decoded separately. For example,
            // =?UTF-8?B?x?==?UTF-8?B?y?= becomes two lines, each line is decoded, and the results
            // are joined in order.
            filename = filename.replaceAll("\\?==\\?", "?=\n=?");

            String[] texts = filename.split("\n");
            StringBuilder builder = new StringBuilder();
            for (String text : texts) {
                builder.append(MimeUtility.decodeText(text));
            }

            filename = builder.toString();

            // Stays empty for parts that are not MimeBodyPart. For a MimeBodyPart it may be null
            // when there is no Content-ID header.
            String contentId = "";
            if (part instanceof MimeBodyPart) {
                contentId = ((MimeBodyPart) part).getContentID();
            }

            String contentType = part.getContentType();
            if (StringUtils.hasText(contentType)) {
                // Drops parameters: "image/png; name=a.png" is stored as "image/png".
                contentType = contentType.split(";")[0];
            }

            String disposition = part.getDisposition();
            if (StringUtils.hasText(disposition)) {
                disposition = disposition.toLowerCase();
            }

            MailFilePart mailFilePart = new MailFilePart();
            mailFilePart.setFileName(filename);
            mailFilePart.setContentId(contentId);
            mailFilePart.setContentType(contentType);
            mailFilePart.setDisposition(disposition);

            try (InputStream inputStream = part.getInputStream()) {
                mailFilePart.setContent(IOUtils.toByteArray(inputStream));
            }

            // Placement uses the raw disposition, compared without regard to case. When the
            // disposition is neither inline nor attachment, images go to inline and everything
            // else goes to attachments.
            if ("inline".equalsIgnoreCase(part.getDisposition())) {
                receive.addInline(mailFilePart);
            } else if ("attachment".equalsIgnoreCase(part.getDisposition())) {
                receive.addAttachment(mailFilePart);
            } else {
                if (part.isMimeType("image/*")) {
                    receive.addInline(mailFilePart);
                } else {
                    receive.addAttachment(mailFilePart);
                }
            }

        }
    }

    /**
     * Only text/plain and text/html are recorded. Other text subtypes reaching here produce
     * nothing.
     */
    private static void attachText(MailReceive receive, Part part) throws Exception {

        if (part.isMimeType("text/plain")) {
            MailTextPart mailTextPart = new MailTextPart();
            mailTextPart.setContentType("text/plain");
            try {
                // getContent decodes with the part's declared charset. If that charset is
                // unsupported, the catch reads the decoded bytes again as UTF-8.
                mailTextPart.setContent((String) part.getContent());
            } catch (UnsupportedEncodingException ex) {
                InputStream inputStream = part.getInputStream();
                mailTextPart.setContent(IOUtils.toString(inputStream, ENCODING));
            }
            receive.addContent(mailTextPart);
        } else if (part.isMimeType("text/html")) {
            MailTextPart mailTextPart = new MailTextPart();
            mailTextPart.setContentType("text/html");
            try {
                mailTextPart.setContent((String) part.getContent());
            } catch (UnsupportedEncodingException ex) {
                InputStream inputStream = part.getInputStream();
                mailTextPart.setContent(IOUtils.toString(inputStream, ENCODING));
            }
            receive.addContent(mailTextPart);
        }
    }

    /**
     * Branch order matters. Unnamed text is taken as body first so it is not treated as a file.
     * Explicit dispositions and images come next. Multiparts are walked child by child in order,
     * and an embedded message's parts are merged into the same receive.
     */
    private static void attachContent(MailReceive receive, Part part) throws Exception {

        if (part.isMimeType("text/*") && !StringUtils.hasText(part.getFileName())) {
            attachText(receive, part);
        } else if ("inline".equalsIgnoreCase(part.getDisposition())) {
            attachFile(receive, part);
        } else if ("attachment".equalsIgnoreCase(part.getDisposition())) {
            attachFile(receive, part);
        } else if (part.isMimeType("image/*")) {// 有些图片附件的Disposition为null
            attachFile(receive, part);
        } else if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            int count = multipart.getCount();
            for (int m = 0; m < count; m++) {
                attachContent(receive, multipart.getBodyPart(m));
            }
        } else if (part.isMimeType("message/rfc822")) {
            attachContent(receive, (Part) part.getContent());
        } else {
            // Any other type goes to attachFile, which drops it if it has no file name.
            attachFile(receive, part);
        }

    }

    private static void attachAddress(MailReceive receive, Message message) throws Exception {
        // A Resent-From header takes precedence over From. Its raw first value is stored as the
        // address without parsing, so no personal name is set.
        String[] fromAddresses = message.getHeader("Resent-From");// 转发邮件
        if (!ObjectUtils.isEmpty(fromAddresses)) {
            MailAddress mailAddress = new MailAddress();
            mailAddress.setAddress(fromAddresses[0]);
            receive.setFrom(mailAddress);
        } else if (!ObjectUtils.isEmpty(message.getFrom())) {
            InternetAddress address = (InternetAddress) message.getFrom()[0];
            MailAddress mailAddress = new MailAddress();
            mailAddress.setAddress(address.getAddress());
            mailAddress.setPersonal(address.getPersonal());
            receive.setFrom(mailAddress);
        }

        String[] headers = message.getHeader(NOTIFY_TO);
        if (!ObjectUtils.isEmpty(headers)) {
            // Parses only the first header value. A malformed address throws and stops the whole
            // read.
            InternetAddress address = new InternetAddress(headers[0]);
            MailAddress mailAddress = new MailAddress();
            mailAddress.setAddress(address.getAddress());
            mailAddress.setPersonal(address.getPersonal());
            receive.setNotifyTo(mailAddress);
        }

        Address[] toAddresses = message.getRecipients(Message.RecipientType.TO);
        if (!ObjectUtils.isEmpty(toAddresses)) {
            for (Address toAddress : toAddresses) {
                InternetAddress address = (InternetAddress) toAddress;
                MailAddress mailAddress = new MailAddress();
                mailAddress.setAddress(address.getAddress());
                mailAddress.setPersonal(address.getPersonal());
                receive.addTo(mailAddress);
            }
        }

        Address[] ccAddresses = message.getRecipients(Message.RecipientType.CC);
        if (!ObjectUtils.isEmpty(ccAddresses)) {
            for (Address ccAddress : ccAddresses) {
                InternetAddress address = (InternetAddress) ccAddress;
                MailAddress mailAddress = new MailAddress();
                mailAddress.setAddress(address.getAddress());
                mailAddress.setPersonal(address.getPersonal());
                receive.addCc(mailAddress);
            }
        }

        Address[] bccAddresses = message.getRecipients(Message.RecipientType.BCC);
        if (!ObjectUtils.isEmpty(bccAddresses)) {
            for (Address bccAddress : bccAddresses) {
                InternetAddress address = (InternetAddress) bccAddress;
                MailAddress mailAddress = new MailAddress();
                mailAddress.setAddress(address.getAddress());
                mailAddress.setPersonal(address.getPersonal());
                receive.addBcc(mailAddress);
            }
        }

        // For a MimeMessage, getReplyTo returns the From addresses when no Reply-To header exists,
        // so this list is filled from the sender in that case.
        Address[] replyAddresses = message.getReplyTo();
        if (!ObjectUtils.isEmpty(replyAddresses)) {
            for (Address replyAddress : replyAddresses) {
                InternetAddress address = (InternetAddress) replyAddress;
                MailAddress mailAddress = new MailAddress();
                mailAddress.setAddress(address.getAddress());
                mailAddress.setPersonal(address.getPersonal());
                receive.addReplyTo(mailAddress);
            }
        }
    }

    private static void attachMessage(MailReceive receive, Message message) throws Exception {
        receive.setSubject(message.getSubject());
        receive.setSentDate(message.getSentDate());
        receive.setReceivedDate(message.getReceivedDate());
        // Message ID, In-Reply-To and size are only filled for IMAP messages.
        if (message instanceof IMAPMessage) {
            receive.setMessageId(((IMAPMessage) message).getMessageID());
            receive.setInReplyTo(((IMAPMessage) message).getInReplyTo());
            receive.setSize(((IMAPMessage) message).getSizeLong());
        }

        String[] headers = message.getHeader(X_PRIORITY);
        if (!ObjectUtils.isEmpty(headers)) {
            String priority = headers[0];
            // Digits are checked in the order 1 to 5 and the first match wins. "3 (Normal)" gives
            // 3, "15" gives 1, and a value containing none of these digits leaves the priority
            // unset.
            if (priority.contains("1")) {
                receive.setPriority(1);
            } else if (priority.contains("2")) {
                receive.setPriority(2);
            } else if (priority.contains("3")) {
                receive.setPriority(3);
            } else if (priority.contains("4")) {
                receive.setPriority(4);
            } else if (priority.contains("5")) {
                receive.setPriority(5);
            }
        }
    }

    private static void attachProfile(MailReceive receive, Message message) throws Exception {
        // Each flag becomes 1 if present and 0 if absent.
        Flags flags = message.getFlags();
        receive.setAnswered(flags.contains(Flags.Flag.ANSWERED) ? 1 : 0);
        receive.setFlagged(flags.contains(Flags.Flag.FLAGGED) ? 1 : 0);
        receive.setRecent(flags.contains(Flags.Flag.RECENT) ? 1 : 0);
        receive.setSeen(flags.contains(Flags.Flag.SEEN) ? 1 : 0);
    }

    @SneakyThrows
    public static List<MailReceive> receive(Folder folder, SearchTerm term) {
        if (!folder.isOpen()) {
            folder.open(Folder.READ_ONLY);
        }

        Message[] messages = null;
        if (null == term) {
            messages = folder.getMessages();
        } else {
            messages = folder.search(term);
        }

        // Prefetches UIDs and flags for all messages in one batch, so attachProfile does not need
        // a server round trip per message.
        FetchProfile profile = new FetchProfile();
        profile.add(UIDFolder.FetchProfileItem.UID);
        profile.add(FetchProfile.Item.FLAGS);
        folder.fetch(messages, profile);

        List<MailReceive> receives = new ArrayList<MailReceive>();
        for (Message message : messages) {
            // Messages deleted on the server since the fetch are skipped.
            if (null != message && !message.isExpunged()) {
                MailReceive receive = new MailReceive(message);
                attachProfile(receive, message);
                receives.add(receive);
            }
        }

        return receives;
    }

    public static List<MailReceive> receive(Folder folder) {
        return receive(folder, null);
    }

    @SneakyThrows
    public static void receive(MailReceive receive) {
        Message message = receive.getMessage();
        if (null == message || message.isExpunged()) {
            throw new MessagingException("No message");
        }

        attachMessage(receive, message);
        attachAddress(receive, message);

        // The copy constructor reads the whole message into memory and parses it locally, so the
        // part walk below uses that copy instead of the server message.
        MimeMessage mimeMessage = new MimeMessage((MimeMessage) message);

        attachContent(receive, mimeMessage);
    }
}
