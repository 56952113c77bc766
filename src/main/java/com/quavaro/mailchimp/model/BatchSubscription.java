/*
 * Request body for a batch subscribe: a list id, the subscriptions to add and list-wide flags,
 * signed with the API key before posting.
 */
package com.quavaro.mailchimp.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BatchSubscription implements Signable {

    @SuppressWarnings("unused")
    String apikey;
    @Override
    public void sign(String apikey) {
        this.apikey = apikey;
    }

    @SuppressWarnings("unused")
    final String id;
    public BatchSubscription(String id) {
        this.id = id;
    }

    @SuppressWarnings("unused")
    List<Subscription> batch = new ArrayList<>();
    /**
     * Boxed, so each flag stays null rather than false until its setter is called.
     */
    @SuppressWarnings("unused")
    Boolean doubleOptin, replaceInterests, updateExisting;

    /**
     * Builds a list-less entry with text email type. mergeVars must be non-null, because
     * HashMap.putAll on null throws NullPointerException.
     */
    public boolean addSubscription(String email, Map<String, Object> mergeVars) {
        Subscription subscription = new Subscription(email);
        subscription.setEmailType("text");
        subscription.putMergeVars(mergeVars);
        return addSubscription(subscription);
    }

    /**
     * Returns the result of ArrayList.add, which is always true, and duplicate entries are kept.
     */
    public boolean addSubscription(Subscription subscription) {
        return batch.add(subscription);
    }

    public void setDoubleOptin(boolean doubleOptin) {
        this.doubleOptin = doubleOptin;
    }

    public void setReplaceInterests(boolean replaceInterests) {
        this.replaceInterests = replaceInterests;
    }

    public void setUpdateExisting(boolean updateExisting) {
        this.updateExisting = updateExisting;
    }

    public boolean isEmpty() {
        return batch.isEmpty();
    }
}
