package com.cyvonix.mail.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A mailbox folder; id and pid are the UIDVALIDITY of the folder and of its parent.
 */
@Getter
@Setter
public class MailFolder {
    /**
     * 目录标识
     */
    private Long id;
    /**
     * 父目录标识（顶层目录为0）
     */
    private Long pid;
    /**
     * 目录属性
     */
    private String attr;
    /**
     * 目录名称
     */
    private String name;
    /**
     * 目录路径
     */
    private String path;
}
