/*
 * Demonstrates the API end to end. It builds a subscription for one address with a language, a
 * phone merge var and update-existing set, then prints its pretty JSON and the subscribe response.
 * It then asks whether the same address is a list member and prints the answer.
 */
package com.quavaro.mailchimp;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.quavaro.mailchimp.config.GsonInstanceHolder;
import com.quavaro.mailchimp.exeptions.MailChimpException;
import com.quavaro.mailchimp.model.InfoRequest;
import com.quavaro.mailchimp.model.Subscription;

class MailChimpExampleApp {

    private final MailChimpApi mailChimpApi;
    /**
     * Pretty-printing Gson used here only for console output; MailChimpApi serializes request
     * bodies with its own injected instance.
     */
    private final Gson gson = GsonInstanceHolder.getDefaultBuilder().setPrettyPrinting().create();

    @Inject
    MailChimpExampleApp(MailChimpApi mailChimpApi) {
        this.mailChimpApi = mailChimpApi;
    }

    void run() {
        String listId = "asijdiasA1234";
        try {
            System.out.println("Subscription");
            Subscription subscription = new Subscription(listId, "subscriber@example.com");
            subscription.setLang("pt");
            subscription.putMergeVar("TEL", "11900000000");
            subscription.setUpdateExisting(true);
            System.out.println(gson.toJson(subscription));
            System.out.println(mailChimpApi.subscribe(subscription));

            System.out.println("===========");

            System.out.println("InfoRequest");
            InfoRequest infoRequest = new InfoRequest(listId, "subscriber@example.com");
            System.out.println(gson.toJson(infoRequest));
            System.out.println(mailChimpApi.isMember(infoRequest));
        } catch (MailChimpException e) {
            e.printStackTrace();
        }
    }
}
