/*
 * Member-info request holding a list id and the addresses to check, signed with the key. Its
 * nested Response reads back the success and error counts.
 */
package com.quavaro.mailchimp.model;

import java.util.ArrayList;
import java.util.List;

public class InfoRequest implements Signable {

    @SuppressWarnings("unused")
    String apikey;

    @Override
    public void sign(String apikey) {
        this.apikey = apikey;
    }

    @SuppressWarnings("unused")
    final String id;
    final List<EmailContainer> emails = new ArrayList<>();

    /**
     * With no email arguments the list starts empty, so isMember compares successCount against
     * zero.
     */
    public InfoRequest(String id, String... emails) {
        this.id = id;
        for (String email : emails) {
            addEmail(email);
        }
    }

    public InfoRequest addEmail(String email) {
        emails.add(new EmailContainer(email));
        return this;
    }

    /**
     * Compared against Response.successCount by isMember to decide membership.
     */
    public Integer getEmailsCount() {
        return emails.size();
    }

    public static class Response {
        Integer successCount, errorCount;

        public Integer getSuccessCount() {
            return successCount;
        }

        public Integer getErrorCount() {
            return errorCount;
        }
    }
}
