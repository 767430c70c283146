/*
 * Outgoing message model holding recipient lists, threading and priority headers, subject, body
 * and file parts. Build it with the Lombok builder or set the fields directly. Builder.Default
 * makes a built instance start with empty lists and HTML content type, so the add methods can
 * append without null checks.
 */
package com.cyvonix.mail.model;

import com.cyvonix.mail.enums.ContentType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor
public class MailMessage {
    /**
     * 收件人信息
     */
    @Builder.Default
    private List<MailAddress> to = new ArrayList<>();
    /**
     * 抄送人信息
     */
    @Builder.Default
    private List<MailAddress> cc = new ArrayList<>();
    /**
     * 密送人信息
     */
    @Builder.Default
    private List<MailAddress> bcc = new ArrayList<>();
    /**
     * 回复收件人信息
     */
    @Builder.Default
    private List<MailAddress> replyTo = new ArrayList<>();
    /**
     * 通知收件人信息
     */
    private MailAddress notifyTo;
    /**
     * 回复收件原文
     */
    private String inReplyTo;
    /**
     * 邮件优先级
     */
    private Integer priority;
    /**
     * 邮件主题
     */
    private String subject;
    /**
     * 邮件内容
     */
    private String content;
    /**
     * 邮件内容类型（默认HTML格式）
     */
    @Builder.Default
    private ContentType contentType = ContentType.HTML;
    /**
     * 内联附件
     */
    @Builder.Default
    private List<MailFilePart> inline = new ArrayList<>();
    /**
     * 附件信息
     */
    @Builder.Default
    private List<MailFilePart> attachment = new ArrayList<>();

    /**
     * Appends to the list in place and returns this so calls can be chained. If setTo or the
     * all-args constructor supplied a null or unmodifiable list, the add call throws.
     */
    public MailMessage addTo(MailAddress address) {
        this.to.add(address);
        return this;
    }

    public MailMessage addCc(MailAddress address) {
        this.cc.add(address);
        return this;
    }

    public MailMessage addBcc(MailAddress address) {
        this.bcc.add(address);
        return this;
    }

    /**
     * Same chaining pattern as addTo; the reply-to addresses are stored separately from the to
     * list.
     */
    public MailMessage addReplyTo(MailAddress address) {
        this.replyTo.add(address);
        return this;
    }

    public MailMessage addInline(MailFilePart filePart) {
        this.inline.add(filePart);
        return this;
    }

    /**
     * No duplicate check is made, so adding the same part twice keeps both entries in order.
     */
    public MailMessage addAttachment(MailFilePart filePart) {
        this.attachment.add(filePart);
        return this;
    }
}
