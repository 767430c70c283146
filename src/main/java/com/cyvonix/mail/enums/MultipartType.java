/*
 * Names three multipart MIME subtypes, each paired with the content-type string that value()
 * returns.
 */
package com.cyvonix.mail.enums;

public enum MultipartType {
    MIXED("multipart/mixed"), RELATED("multipart/related"), ALTERNATIVE("multipart/alternative");

    private final String value;

    MultipartType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
