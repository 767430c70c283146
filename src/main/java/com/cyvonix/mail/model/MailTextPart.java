package com.cyvonix.mail.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A text part of a received message, text/plain or text/html.
 */
@Getter
@Setter
public class MailTextPart {
    /**
     * 内容类型
     */
    private String contentType;
    /**
     * 文本内容
     */
    private String content;
}
