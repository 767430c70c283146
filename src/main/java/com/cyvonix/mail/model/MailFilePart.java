package com.cyvonix.mail.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A file sent or received with a message, inline or as an attachment.
 */
@Getter
@Setter
public class MailFilePart {
    /**
     * 文件名称
     */
    private String fileName;
    /**
     * 内容标识（HTML中以cid引用）
     */
    private String contentId;
    /**
     * 文件类型，如image/png
     */
    private String contentType;
    /**
     * 内联或附件（inline、attachment）
     */
    private String disposition;
    /**
     * 文件内容
     */
    private byte[] content;
}
