package com.cyvonix.mail.model;

import lombok.Getter;
import lombok.Setter;

/**
 * One mail address with its display name.
 */
@Getter
@Setter
public class MailAddress {
    /**
     * 邮件地址
     */
    private String address;
    /**
     * 邮件个性化标识
     */
    private String personal;
}
