/*
 * Sends signed JSON requests to the MailChimp 2.0 API over HTTP. Each public call passes its
 * request object and a Gson serializer to post. Post stamps the configured API key into the object
 * through sign, serializes it, sends it with a connect timeout and returns the raw response body.
 * I/O and runtime failures are logged and rethrown as MailChimpException. Host, key and timeout
 * are fixed at construction from the config named Authorized.
 */
package com.quavaro.mailchimp;

import com.google.common.base.Function;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.quavaro.mailchimp.config.MailChimpConfig;
import com.quavaro.mailchimp.exeptions.MailChimpException;
import com.quavaro.mailchimp.model.BatchSubscription;
import com.quavaro.mailchimp.model.InfoRequest;
import com.quavaro.mailchimp.model.Signable;
import com.quavaro.mailchimp.model.Subscription;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailChimpApi {

    private static final Logger logger = LoggerFactory.getLogger(MailChimpApi.class);
    private final Gson gson;

    private final String apiKey;
    private final String mailchimpHost;
    private final int connTimeout;

    @Inject
    public MailChimpApi(Gson gson, @Named("Authorized") MailChimpConfig config) {
        this.gson = gson;
        this.apiKey = config.getApiKey();
        this.mailchimpHost = "https://" + config.getSubdomain() + ".api.mailchimp.com/2.0";
        this.connTimeout = config.getConnTimeout();
    }

    /**
     * Returns true if the {@code infoRequest} contains all emails subscribed in list
     * @return true if all emails are in list.
     */
    public boolean isMember(InfoRequest infoRequest) throws MailChimpException {
        String post = post("/lists/member-info", infoRequest, new Function<InfoRequest, String>() {
            @Override
            public String apply(InfoRequest input) {
                return gson.toJson(input);
            }
        });
        System.out.println(post);
        // True only when the counts match. Two emails and a successCount of 2 give true, while a
        // successCount of 1 gives false. A missing successCount deserializes to null and also
        // gives false.
        return Objects.equals(gson.fromJson(post, InfoRequest.Response.class).getSuccessCount(), infoRequest.getEmailsCount());
    }

    /**
     * Subscribes then or update a member according to the {@code subscription} parameters
     * @return MailChimp response
     */
    public String subscribe(final Subscription subscription) throws MailChimpException {
        return post("/lists/subscribe", subscription, new Function<Subscription, String>() {
            @Override
            public String apply(Subscription subscription) {
                return gson.toJson(subscription);
            }
        });
    }

    /**
     * Subscribes then or update all members according to the {@code batchSubscription} parameters
     * @return MailChimp response
     */
    public String batchSubscribe(final BatchSubscription batchSubscription) throws MailChimpException {
        return post("/lists/batch-subscribe", batchSubscription, new Function<BatchSubscription, String>() {
            @Override
            public String apply(BatchSubscription batchSubscription) {
                return gson.toJson(batchSubscription);
            }
        });
    }

    /**
     * Shared request path for the public calls; the serializer is passed in so each caller decides
     * how its own type becomes the body.
     */
    private <E extends Signable> String post(String apiStr, E object, Function<E, String> fn) throws MailChimpException {
        try {
            // Signing mutates the caller's object, so the key ends up in the JSON body and stays
            // set on that object afterwards.
            String toPost = fn.apply(sign(object));
            Request request = Request.Post(mailchimpHost + apiStr)
                    .addHeader("Content-Type", "application/json")
                    .body(new StringEntity(toPost, StandardCharsets.UTF_8))
                    .connectTimeout(connTimeout);
            try {
                HttpResponse response = request.execute().returnResponse();
                String result = EntityUtils.toString(response.getEntity());
                logger.debug(result);
                return result;
            } catch (IOException | RuntimeException e) {
                // Cancels the underlying request after a failed execute or read before the error
                // is rethrown.
                request.abort();
                throw logException("post", e);
            }
        } catch (RuntimeException e) {
            throw logException("post", e);
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw logException(...) and
     * the compiler sees that control ends there.
     */
    private MailChimpException logException(String method, Exception e) throws MailChimpException {
        logger.error("Unable to {} MailChimp request", method, e);
        return new MailChimpException("Unable to " + method + " MailChimp request", e);
    }

    private <E extends Signable> E sign(E signable) {
        signable.sign(apiKey);
        return signable;
    }
}
