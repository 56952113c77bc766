/*
 * Checked exception MailChimpApi throws when a request cannot be built, sent or read.
 */
package com.quavaro.mailchimp.exeptions;

public class MailChimpException extends Exception {

    public MailChimpException() {
        super();
    }

    public MailChimpException(Throwable cause) {
        super(cause);
    }

    public MailChimpException(String message, Throwable cause) {
        super(message, cause);
    }
}
