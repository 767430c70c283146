/*
 * Sends and reads mail through JavaMail, building a fresh Session for each call from the SMTP and
 * IMAP settings in a MailProperties object. Reading connects an IMAP store and opens each
 * requested folder read-only. Each message becomes a MailReceive in a fixed order: identifiers and
 * dates, then addresses, then a walk of the MIME tree into text parts, inline files and
 * attachments. The folder form hands each result to a callback, while the UID form returns one.
 * Sending builds a MimeMessage from the account, recipients, subject and a body whose multipart
 * nesting depends on which file lists are non-empty, then sends it with the account's credentials.
 * No connection outlives a call.
 */
package com.cyvonix.mail;

import com.cyvonix.mail.enums.ContentType;
import com.cyvonix.mail.enums.MultipartType;
import com.cyvonix.mail.model.MailAccount;
import com.cyvonix.mail.model.MailAddress;
import com.cyvonix.mail.model.MailCallback;
import com.cyvonix.mail.model.MailFilePart;
import com.cyvonix.mail.model.MailMessage;
import com.cyvonix.mail.model.MailReceive;
import com.cyvonix.mail.model.MailTextPart;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.InputStream;
import java.security.Security;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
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

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public class MailTemplate {

    private static final Logger log = LoggerFactory.getLogger(MailTemplate.class);

    /**
     * Charset used for encoding personal names in addresses and the subject of outgoing mail.
     */
    private static final String ENCODING = "UTF-8";
    /**
     * Folders read when the caller passes a null or empty folder array to the callback form of
     * receive.
     */
    private static final String[] FOLDERS = new String[]{"INBOX"};

    /**
     * Only state the template keeps; every connection is built from it anew, so changes to these
     * properties apply to the next call.
     */
    private MailProperties mailProperties;
    
    public MailTemplate(MailProperties mailProperties) {
        this.mailProperties = mailProperties;
    }

    /**
     * Builds a new Properties object on each call and uses Session.getInstance rather than the
     * shared default session, so each call reflects the current settings. A section is skipped
     * entirely when its smtp or imap object is null. The one timeout value is applied both to
     * connecting and to reads on the open socket.
     */
    public Session getSession() {
        Properties props = new Properties();
        MailProperties.Smtp smtp = mailProperties.getSmtp();
        if (null != smtp) {
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.host", smtp.getHost());
            props.put("mail.smtp.port", smtp.getPort());
            props.put("mail.smtp.connectiontimeout", smtp.getTimeout());
            props.put("mail.smtp.timeout", smtp.getTimeout());
            // The server's certificate must match the host, over SSL and after STARTTLS alike.
            props.put("mail.smtp.ssl.checkserveridentity", true);
            // port 465 uses implicit SSL
            if (smtp.getPort() == 465) {
                // Security.addProvider leaves the provider list unchanged when a provider of the
                // same name is already installed, so calling this on every send does not pile up
                // entries.
                Security.addProvider(new Provider());
                // These three settings make the socket TLS from the first byte, and fallback false
                // stops JavaMail from retrying over a plain socket if the SSL factory fails.
                props.put("mail.smtp.socketFactory.port", "465");
                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.put("mail.smtp.socketFactory.fallback", "false");
            } else {
                // A plain connection switches to TLS before login when the server offers STARTTLS.
                props.put("mail.smtp.starttls.enable", true);
            }
        }
        MailProperties.Imap imap = mailProperties.getImap();
        if (null != imap) {
            props.put("mail.imap.host", imap.getHost());
            props.put("mail.imap.port", imap.getPort());
            props.put("mail.imap.connectiontimeout", imap.getTimeout());
            props.put("mail.imap.timeout", imap.getTimeout());
            // Port 993 is IMAP over implicit TLS. On any other port the store connects without
            // TLS, since no other IMAP security property is set here.
            if (imap.getPort() == 993) {
                props.put("mail.imap.ssl.enable", true);
            }
        }
        return Session.getInstance(props);
    }

    /**
     * Only text/plain and text/html produce content. Any other text subtype routed here, such as
     * text/calendar, is dropped without a log. The String casts rely on JavaMail returning text
     * parts as strings.
     */
    private void attachText(MailReceive mailReceive, Part part) throws Exception {
        if (part.isMimeType("text/plain")) {
            MailTextPart mailTextPart = new MailTextPart();
            mailTextPart.setContentType("text/plain");
            mailTextPart.setContent((String) part.getContent());
            mailReceive.addContent(mailTextPart);
        } else if (part.isMimeType("text/html")) {
            MailTextPart mailTextPart = new MailTextPart();
            mailTextPart.setContentType("text/html");
            mailTextPart.setContent((String) part.getContent());
            mailReceive.addContent(mailTextPart);
        }
    }

    /**
     * A part with no file name is ignored entirely, even when it carries a disposition. The whole
     * body is read into memory as bytes, and the data source is kept alongside it.
     */
    private void attachFile(MailReceive mailReceive, Part part) throws Exception {
        String fileName = part.getFileName();
        if (StringUtils.hasText(fileName)) {
            fileName = MimeUtility.decodeText(fileName);
            // Stays empty for parts that are not MimeBodyPart; for a MimeBodyPart without a
            // Content-ID header the value comes back null.
            String contentId = "";
            if (part instanceof MimeBodyPart) {
                MimeBodyPart mimeBodyPart = (MimeBodyPart) part;
                contentId = mimeBodyPart.getContentID();
            }
            String contentType = part.getContentType();
            if (StringUtils.hasText(contentType)) {
                // Parameters are dropped, so "application/pdf; name=a.pdf" is stored as
                // "application/pdf".
                contentType = contentType.split(";")[0];
            }
            String disposition = part.getDisposition();
            if (StringUtils.hasText(disposition)) {
                disposition = disposition.toLowerCase();
            }
            MailFilePart mailFilePart = new MailFilePart();
            mailFilePart.setFileName(fileName);
            mailFilePart.setContentId(contentId);
            mailFilePart.setContentType(contentType);
            mailFilePart.setDisposition(disposition);
            DataSource dataSource = part.getDataHandler().getDataSource();
            mailFilePart.setDataSource(dataSource);

            try (InputStream inputStream = dataSource.getInputStream()) {
                mailFilePart.setContent(IOUtils.toByteArray(inputStream));
            }
            // Compares the raw disposition case-insensitively. Since this method is only reached
            // with an inline or attachment disposition, everything that is not inline lands in
            // attachments.
            if ("inline".equalsIgnoreCase(part.getDisposition())) {
                mailReceive.addInline(mailFilePart);
            } else {
                mailReceive.addAttachment(mailFilePart);
            }

        }
    }

    /**
     * Recursive walk over the MIME tree, first called with the message itself, which is also a
     * Part. The order of tests matters. For example, a text/plain part named "a.csv" with
     * disposition attachment fails the first test and goes to attachFile. A text/html part without
     * a disposition goes to attachText. An image/png part with no disposition that is not
     * multipart falls to the final branch and is only logged.
     */
    private void attachContent(MailReceive mailReceive, Part part) throws Exception {
        // A text part with a file name and a disposition is a file, such as an attached CSV.
        if (part.isMimeType("text/*") && !(StringUtils.hasText(part.getFileName()) && StringUtils.hasText(part.getDisposition()))) {
            attachText(mailReceive, part);
        } else if ("inline".equalsIgnoreCase(part.getDisposition())) {
            attachFile(mailReceive, part);
        } else if ("attachment".equalsIgnoreCase(part.getDisposition())) {
            attachFile(mailReceive, part);
        } else if (part.isMimeType("multipart/*")) {
            // The cast relies on JavaMail's handler returning a Multipart for multipart types;
            // each child is walked in order, so nested alternatives and related parts are
            // flattened into the same MailReceive.
            Multipart multipart = (Multipart) part.getContent();
            int count = multipart.getCount();
            for (int m = 0; m < count; m++) {
                attachContent(mailReceive, multipart.getBodyPart(m));
            }
        } else {
            log.error("Unknown mime type: {}", part.getContentType());
        }
    }

    /**
     * A Resent-From header wins over From, and its first raw header value is stored whole as the
     * address with no personal name split off. Without it, a message lacking From throws, which
     * skips that message in the folder loop. Personal names may be null.
     */
    private void attachAddress(MailReceive mailReceive, Message message) throws Exception {
        String[] from = message.getHeader("Resent-From");
        if (!ObjectUtils.isEmpty(from)) {
            MailAddress mailAddress = new MailAddress();
            mailAddress.setAddress(from[0]);
            mailReceive.setFrom(mailAddress);
        } else {
            if (ObjectUtils.isEmpty(message.getFrom())) {
                throw new RuntimeException("Failure to obtain the from.");
            }
            InternetAddress internetAddress = (InternetAddress) message.getFrom()[0];
            MailAddress mailAddress = new MailAddress();
            mailAddress.setAddress(internetAddress.getAddress());
            mailAddress.setPersonal(internetAddress.getPersonal());
            mailReceive.setFrom(mailAddress);
        }
        Address[] tos = message.getRecipients(Message.RecipientType.TO);
        if (!ObjectUtils.isEmpty(tos)) {
            for (Address address : tos) {
                InternetAddress internetAddress = (InternetAddress) address;
                MailAddress mailAddress = new MailAddress();
                mailAddress.setAddress(internetAddress.getAddress());
                mailAddress.setPersonal(internetAddress.getPersonal());
                mailReceive.addTo(mailAddress);
            }
        }
        Address[] ccs = message.getRecipients(Message.RecipientType.CC);
        if (!ObjectUtils.isEmpty(ccs)) {
            for (Address address : ccs) {
                InternetAddress internetAddress = (InternetAddress) address;
                MailAddress mailAddress = new MailAddress();
                mailAddress.setAddress(internetAddress.getAddress());
                mailAddress.setPersonal(internetAddress.getPersonal());
                mailReceive.addCc(mailAddress);
            }
        }
        Address[] replyTos = message.getReplyTo();
        if (!ObjectUtils.isEmpty(replyTos)) {
            for (Address address : replyTos) {
                InternetAddress internetAddress = (InternetAddress) address;
                MailAddress mailAddress = new MailAddress();
                mailAddress.setAddress(internetAddress.getAddress());
                mailAddress.setPersonal(internetAddress.getPersonal());
                mailReceive.addReplyTo(mailAddress);
            }
        }
    }

    /**
     * The casts tie this method to an IMAP store: the UID comes from the IMAP folder, and
     * Message-ID and In-Reply-To from the IMAP message. It must run on a message still attached to
     * an open folder.
     */
    private void attachMessage(MailReceive mailReceive, Message message) throws Exception {
        mailReceive.setUid(((IMAPFolder) message.getFolder()).getUID(message));
        mailReceive.setMessageId(((IMAPMessage) message).getMessageID());
        mailReceive.setInReplyTo(((IMAPMessage) message).getInReplyTo());
        mailReceive.setSentDate(message.getSentDate());
        mailReceive.setReceivedDate(message.getReceivedDate());
        mailReceive.setSubject(message.getSubject());
    }

    /**
     * Reads one folder and reports every message through the callback. A missing folder or a
     * folder-level failure is logged and returns normally, so the caller moves on to the next
     * folder.
     */
    private void receiveFolder(Store store, String folderName, MailCallback callback) {
        Folder folder = null;
        try {
            folder = store.getFolder(folderName);
            if (!folder.exists()) {
                log.error("Don't exist {} folder in {}.", folderName, store.getURLName().getUsername());
                return;
            }
            folder.open(Folder.READ_ONLY);
            Message[] messages = folder.getMessages();
            // Prefetches envelope, UID and headers for all messages in one batch, so attachMessage
            // and attachAddress do not each go back to the server. Bodies are still fetched per
            // message when attachContent reads them.
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.ENVELOPE);
            fp.add(UIDFolder.FetchProfileItem.UID);
            fp.add(IMAPFolder.FetchProfileItem.HEADERS);
            folder.fetch(messages, fp);
            for (Message message : messages) {
                String account = store.getURLName().getUsername();
                // The account label comes from the user name the store connected with.
                MailReceive mailReceive = new MailReceive(account, folderName);
                try {
                    attachMessage(mailReceive, message);
                    attachAddress(mailReceive, message);
                    attachContent(mailReceive, message);
                } catch (Exception ex) {
                    // A message that fails to parse is logged and skipped; the rest are still read.
                    log.error(ex.getMessage());
                    continue;
                }
                // With a null callback the messages are still parsed but each result is discarded.
                if (null != callback) {
                    // The callback runs while the folder and store are still open, and file
                    // contents are already copied into byte arrays by then.
                    callback.handle(mailReceive);
                }
            }
        } catch (Exception ex) {
            log.error(ex.getMessage());
        } finally {
            try {
                if (null != folder && folder.isOpen()) {
                    // false means nothing is expunged on close.
                    folder.close(false);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage());
            }
        }
    }
    
    /**
     * Connection and login failures are wrapped in RuntimeException and thrown, while failures
     * inside a folder are only logged. The store is closed in every case, including after an
     * exception.
     */
    public void receive(MailAccount mailAccount, String[] folders, MailCallback callback) {
        Store store = null;
        try {
            Session session = getSession();
            store = session.getStore("imap");
            store.connect(mailAccount.getUsername(), mailAccount.getPassword());

            String[] defaultFolders = FOLDERS;
            // Null or empty folders falls back to INBOX; a non-empty array replaces the default
            // rather than adding to it.
            if (!ObjectUtils.isEmpty(folders)) {
                defaultFolders = folders;
            }
                        
            for (String folderName : defaultFolders) {
                receiveFolder(store, folderName, callback);
            }
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            try {
                if (null != store && store.isConnected()) {
                    store.close();
                }
            } catch (Exception ex) {
                log.error(ex.getMessage());
            }
        }
    }
    
    /**
     * Unlike the folder form, a missing folder or unknown UID is an error here, thrown as
     * RuntimeException. A null uid fails when it is unboxed for getMessageByUID and surfaces the
     * same way.
     */
    public MailReceive receive(MailAccount mailAccount, String folderName, Long uid) {
        Store store = null;
        Folder folder = null;
        try {
            Session session = getSession();
            store = session.getStore("imap");
            store.connect(mailAccount.getUsername(), mailAccount.getPassword());
            folder = store.getFolder(folderName);
            if (!folder.exists()) {
                throw new RuntimeException(String.format("Don't exist %s folder in %s.", folderName, store.getURLName().getUsername()));
            }
            folder.open(Folder.READ_ONLY);
            // Opening the folder before the lookup is required, since getMessageByUID works on an
            // open folder.
            Message message = ((IMAPFolder) folder).getMessageByUID(uid);
            if (null == message) {
                throw new RuntimeException(String.format("No message with uid %s in %s %s.", 
                    uid, store.getURLName().getUsername(), folderName));
            }
            // The account label here is the MailAccount user name rather than the name taken from
            // the store URL.
            MailReceive mailReceive = new MailReceive(mailAccount.getUsername(), folderName);
            attachMessage(mailReceive, message);
            attachAddress(mailReceive, message);
            attachContent(mailReceive, message);
            return mailReceive;
        } catch(Exception ex) {
            // Every failure, including the RuntimeExceptions thrown above, is wrapped once more
            // before leaving this method.
            throw new RuntimeException(ex);
        } finally {
            // The folder is closed before the store, and each close has its own try so a failure
            // closing the folder still lets the store close.
            try {
                if (null != folder && folder.isOpen()) {
                    folder.close(false);
                }
            } catch (Exception ex) {
                log.error(ex.getMessage());
            }
            try {
                if (null != store && store.isConnected()) {
                    store.close();
                }
            } catch (Exception ex) {
                log.error(ex.getMessage());
            }
        }
    }

    /**
     * Builds one body part per file from its data source. The content type comes from that data
     * source through the DataHandler, and only the file name and Content-ID are copied over. The
     * Content-ID is what an HTML body refers to in a related multipart. A null or empty list adds
     * nothing.
     */
    private void attachFile(Multipart multipart, List<MailFilePart> files) throws Exception {
        if (!ObjectUtils.isEmpty(files)) {
            for (MailFilePart filePart : files) {
                MimeBodyPart bodyPart = new MimeBodyPart();
                bodyPart.setDataHandler(new DataHandler(filePart.getDataSource()));
                bodyPart.setFileName(filePart.getFileName());
                bodyPart.setContentID(filePart.getContentId());
                multipart.addBodyPart(bodyPart);
            }
        }
    }

    /**
     * Resulting structure: the body alone with no files, related[text, inline...] with inline
     * files only, mixed[text, attachments...] with attachments only, and
     * mixed[related[text, inline...], attachments...] with both.
     */
    private void attachContent(Message message, MailMessage mailMessage) throws Exception {
        boolean hasInline = !CollectionUtils.isEmpty(mailMessage.getInline());
        boolean hasAttachment = !CollectionUtils.isEmpty(mailMessage.getAttachment());
        // Fills in an empty string for missing content, which changes the caller's MailMessage as
        // well.
        if (null == mailMessage.getContent()) {
            mailMessage.setContent("");
        }
        if (!hasInline && !hasAttachment) {
            // Any content type other than html, including null, is sent as plain text.
            if (mailMessage.getContentType() == ContentType.html) {
                message.setContent(mailMessage.getContent(), ContentType.html.value());
            } else {
                message.setContent(mailMessage.getContent(), ContentType.text.value());
            }
        } else {
            // With files present, the text becomes the first body part so a reader shows it as the
            // main body.
            MimeBodyPart textPart = new MimeBodyPart();
            if (mailMessage.getContentType() == ContentType.html) {
                textPart.setContent(mailMessage.getContent(), ContentType.html.value());
            } else {
                textPart.setContent(mailMessage.getContent(), ContentType.text.value());
            }

            MimeMultipart multipart =  new MimeMultipart();
            if (hasAttachment) {
                multipart.setSubType(MultipartType.mixed.name());
                if (hasInline) {
                    // inline files are grouped with the text in a nested related part
                    MimeMultipart relatedMultipart = new MimeMultipart();
                    relatedMultipart.setSubType(MultipartType.related.name());
                    relatedMultipart.addBodyPart(textPart);
                    attachFile(relatedMultipart, mailMessage.getInline());

                    // A multipart cannot be added to another multipart directly, so the related
                    // group is wrapped in a body part first.
                    MimeBodyPart mimeBodyPart = new MimeBodyPart();
                    mimeBodyPart.setContent(relatedMultipart);
                    multipart.addBodyPart(mimeBodyPart);
                } else {
                    multipart.addBodyPart(textPart);
                }
                attachFile(multipart, mailMessage.getAttachment());
            } else {
                multipart.setSubType(MultipartType.related.name());
                multipart.addBodyPart(textPart);
                attachFile(multipart, mailMessage.getInline());
            } 
            // Setting a Multipart as content makes its subtype the message's top-level
            // Content-Type.
            message.setContent(multipart);
        }
    }

    /**
     * Each non-empty list becomes an array of InternetAddress, with the personal name encoded in
     * UTF-8. A null or empty list leaves that header unset. This constructor can throw
     * UnsupportedEncodingException, which send wraps.
     */
    private void attachAddress(Message message, MailMessage mailMessage) throws Exception {
        List<MailAddress> mailAddressList = mailMessage.getTo();
        if (!ObjectUtils.isEmpty(mailAddressList)) {
            Address[] addresses = new Address[mailAddressList.size()];
            for (int i = 0; i < mailAddressList.size(); i++) {
                MailAddress mailAddress = mailAddressList.get(i);
                addresses[i] = new InternetAddress(mailAddress.getAddress(), mailAddress.getPersonal(), ENCODING);
            }
            message.setRecipients(Message.RecipientType.TO, addresses);
        }
        mailAddressList = mailMessage.getCc();
        if (!ObjectUtils.isEmpty(mailAddressList)) {
            Address[] addresses = new Address[mailAddressList.size()];
            for (int i = 0; i < mailAddressList.size(); i++) {
                MailAddress mailAddress = mailAddressList.get(i);
                addresses[i] = new InternetAddress(mailAddress.getAddress(), mailAddress.getPersonal(), ENCODING);
            }
            message.setRecipients(Message.RecipientType.CC, addresses);
        }
        mailAddressList = mailMessage.getBcc();
        if (!ObjectUtils.isEmpty(mailAddressList)) {
            Address[] addresses = new Address[mailAddressList.size()];
            for (int i = 0; i < mailAddressList.size(); i++) {
                MailAddress mailAddress = mailAddressList.get(i);
                addresses[i] =  new InternetAddress(mailAddress.getAddress(), mailAddress.getPersonal(), ENCODING);
            }
            message.setRecipients(Message.RecipientType.BCC, addresses);
        }

        mailAddressList = mailMessage.getReplyTo();
        if (!ObjectUtils.isEmpty(mailAddressList)) {
            Address[] addresses = new Address[mailAddressList.size()];
            for (int i = 0; i < mailAddressList.size(); i++) {
                MailAddress mailAddress = mailAddressList.get(i);
                addresses[i] = new InternetAddress(mailAddress.getAddress(), mailAddress.getPersonal(), ENCODING);
            }
            message.setReplyTo(addresses);
        }

        // In-Reply-To is copied as given so replies keep their thread. An empty value leaves the
        // header out.
        String inReplyTo = mailMessage.getInReplyTo();
        if (!StringUtils.isEmpty(inReplyTo)) {
            message.setHeader("In-Reply-To", inReplyTo);
        }
    }

    private void attachAddress(Message message, MailAccount mailAccount) throws Exception {
        // The account user name serves as the sender address, so it must be a full mail address
        // for the From header to be valid.
        message.setFrom(new InternetAddress(mailAccount.getUsername(), mailAccount.getPersonal(), ENCODING));
    }
    
    /**
     * Sets the sender, then recipients, then the subject in UTF-8, then the body, and sends. Any
     * failure is wrapped in RuntimeException. The IMAP settings are also loaded into the session
     * but are unused for sending.
     */
    public void send(MailAccount mailAccount, MailMessage mailMessage) {
        try {
            MimeMessage message = new MimeMessage(getSession());
            attachAddress(message, mailAccount);
            attachAddress(message, mailMessage);
            message.setSubject(mailMessage.getSubject(), ENCODING);
            attachContent(message, mailMessage);
            // Transport.send calls saveChanges, which updates the MIME headers, then connects,
            // authenticates with the account credentials and closes the connection within this
            // call.
            Transport.send(message, mailAccount.getUsername(), mailAccount.getPassword());
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
