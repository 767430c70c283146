/*
 * Static facade that forwards session lookup, receiving and sending to one shared MailTemplate.
 * The template must be injected through setTemplate on a container-managed subclass instance
 * before any static call, because each helper dereferences it directly.
 */
package com.cyvonix.web.util;

import com.cyvonix.mail.MailTemplate;
import com.cyvonix.mail.model.MailAccount;
import com.cyvonix.mail.model.MailCallback;
import com.cyvonix.mail.model.MailMessage;
import com.cyvonix.mail.model.MailReceive;

import javax.annotation.Resource;
import javax.mail.Session;

public abstract class MailUtils {

    /**
     * Static, so a later injection replaces the template for every caller at once.
     */
    private static MailTemplate template;

    // Injected through an instance of a subclass, then shared by the static helpers
    @Resource
    public void setTemplate(MailTemplate template) {
        MailUtils.template = template;
    }

    public static Session getSession() {
        return template.getSession();
    }

    public static void receive(MailAccount account, String[] folders, MailCallback callback) {
        template.receive(account, folders, callback);
    }

    /**
     * Returns the template's result for a single folder and id, unlike the callback overload,
     * which returns nothing.
     */
    public static MailReceive receive(MailAccount account, String folder, Long id) {
        return template.receive(account, folder, id);
    }

    public static void send(MailAccount account, MailMessage mail) {
        template.send(account, mail);
    }

}
