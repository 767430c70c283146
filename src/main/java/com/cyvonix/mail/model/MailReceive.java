/*
 * Wraps a message read from an IMAP folder. The constructor fixes three values that locate the
 * message: the account user name, the folder full name and the folder UID. Headers, flags,
 * addresses, text parts and file parts are filled in afterwards through setters and the add
 * methods. The collection fields are final and start empty, so callers append to them rather than
 * replace them.
 */
package com.cyvonix.mail.model;

import com.sun.mail.imap.IMAPFolder;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;

public class MailReceive {
    private final Message message;
    private final String account;
    private final String folder;
    private final Long uid;
    @Setter
    @Getter
    private String messageId;
    @Setter
    @Getter
    private String inReplyTo;
    @Setter
    @Getter
    private Date sentDate;
    @Setter
    @Getter
    private Date receivedDate;
    @Setter
    @Getter
    private Integer priority;
    @Setter
    @Getter
    private Integer answered;
    @Setter
    @Getter
    private Integer flagged;
    @Setter
    @Getter
    private Integer recent;
    @Setter
    @Getter
    private Integer seen;
    @Setter
    @Getter
    private Long size;
    @Setter
    @Getter
    private MailAddress from;
    /**
     * Only a getter is generated, so the list reference cannot be swapped. The getter hands out
     * the list itself, so changes made through it are visible here.
     */
    @Getter
    private final List<MailAddress> to = new ArrayList<>();
    @Getter
    private final List<MailAddress> cc = new ArrayList<>();
    @Getter
    private final List<MailAddress> bcc = new ArrayList<>();
    @Getter
    private final List<MailAddress> replyTo = new ArrayList<>();
    @Setter
    @Getter
    private MailAddress notifyTo;
    @Setter
    @Getter
    private String subject;
    @Getter
    private final List<MailTextPart> content = new ArrayList<>();
    @Getter
    private final List<MailFilePart> inline = new ArrayList<>();
    @Getter
    private final List<MailFilePart> attachment = new ArrayList<>();

    /**
     * Reads the locating values once from the message's folder into final fields. A folder that is
     * not an IMAPFolder makes the cast throw ClassCastException, and the folder calls can throw
     * MessagingException to the caller.
     */
    public MailReceive(Message message) throws MessagingException {
        this.message = message;
        IMAPFolder folder = (IMAPFolder) message.getFolder();
        // The account is the user name from the folder's URLName, not an address parsed from the
        // message.
        this.account = folder.getURLName().getUsername();
        this.folder = folder.getFullName();
        this.uid = folder.getUID(message);
    }

    public void addTo(MailAddress address) {
        this.to.add(address);
    }

    public void addCc(MailAddress address) {
        this.cc.add(address);
    }

    public void addBcc(MailAddress address) {
        this.bcc.add(address);
    }

    public void addReplyTo(MailAddress address) {
        this.replyTo.add(address);
    }

    /**
     * Text parts accumulate in call order, so a message with several bodies keeps each as a
     * separate entry.
     */
    public void addContent(MailTextPart content) {
        this.content.add(content);
    }

    public void addInline(MailFilePart filePart) {
        this.inline.add(filePart);
    }

    public void addAttachment(MailFilePart filePart) {
        this.attachment.add(filePart);
    }

    /**
     * Returns the wrapped Message object itself, not a copy.
     */
    public Message getMessage() {
        return message;
    }

    public String getAccount() {
        return account;
    }

    public String getFolder() {
        return folder;
    }

    public Long getUid() {
        return uid;
    }
}
