/*
 * Two body types for outgoing messages, each tied to its MIME type with a UTF-8 charset and read
 * through value().
 */
package com.cyvonix.mail.enums;

public enum ContentType {
    HTML("text/html;charset=UTF-8"), TEXT("text/plain;charset=UTF-8");

    private final String value;

    ContentType(String value) {
        this.value = value;
    }

    /**
     * Returns the MIME type of the body with its charset, such as text/html;charset=UTF-8.
     */
    public String value() {
        return value;
    }
}
