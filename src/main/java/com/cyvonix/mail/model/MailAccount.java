/*
 * Mail login credentials plus a display name. Lombok generates accessors, a builder and both
 * constructors, and no field is checked for null.
 */
package com.cyvonix.mail.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class MailAccount {
    /**
     * 邮件地址（收件地址）
     */
    private String username;
    /**
     * 邮件个性化标识
     */
    private String personal;
    /**
     * 邮件授权密码
     */
    private String password;
}
