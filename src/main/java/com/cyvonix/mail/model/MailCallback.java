/*
 * Callback contract: one method answers yes or no for a uid, the other accepts a MailReceive.
 */
package com.cyvonix.mail.model;

public interface MailCallback {
    boolean isFetch(final long uid); // 是否拉取
    void receive(final MailReceive mailReceive); // 拉取邮件回调
}
