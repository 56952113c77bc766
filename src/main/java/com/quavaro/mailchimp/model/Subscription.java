/*
 * Single-member subscribe request holding an optional list id, the address, merge variables and
 * optional flags, signed with the API key before posting. Named setters write fixed merge keys.
 * putMergeVar drops null values and turns dates into text, so the map holds only plain values.
 */
package com.quavaro.mailchimp.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Subscription implements Signable {

    @SuppressWarnings("unused")
    String apikey;
    @Override
    public void sign(String apikey) {
        this.apikey = apikey;
    }

    @SuppressWarnings("unused")
    final String id;
    final EmailContainer email;
    final Map<String, Object> mergeVars = new HashMap<>();

    /**
     * Leaves the list id null; BatchSubscription uses this form because the batch carries the id.
     */
    public Subscription(String email) {
        id = null;
        this.email = new EmailContainer(email);
    }
    public Subscription(String id, String email) {
        this.id = id;
        this.email = new EmailContainer(email);
    }

    public void setNewEmail(String newEmail) {
        putMergeVar("new-email", newEmail);
    }

    public void setLang(String langCode) {
        putMergeVar("mc_language", langCode);
    }

    public void setLocation(double latitude, double longitude) {
        putMergeVar("mc_location", new Location(latitude, longitude));
    }

    /**
     * Copies values as they are, bypassing the null filter and Date formatting of putMergeVar.
     */
    void putMergeVars(Map<String, Object> mergeVars) {
        this.mergeVars.putAll(mergeVars);
    }

    /**
     * Date merge vars become yyyy-MM-dd text in the JVM default time zone. One formatter per
     * thread, as SimpleDateFormat is not thread-safe.
     */
    private static final ThreadLocal<SimpleDateFormat> simpleDateFormat =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    String emailType;
    /**
     * Boxed, so each flag stays null until its setter is called.
     */
    Boolean doubleOptin, replaceInterests, updateExisting, sendWelcome;


    @SuppressWarnings("WeakerAccess")
    public void putMergeVar(String key, Object value) {
        // A null value is ignored, so any earlier value under the same key is kept rather than
        // cleared.
        if (value != null) {
            if (value instanceof Date) {
                // A Date becomes yyyy-MM-dd text through this thread's formatter; any other value
                // is stored unchanged, and a later put replaces an earlier one for the same key.
                mergeVars.put(key, simpleDateFormat.get().format(value));
            } else {
                mergeVars.put(key, value);
            }
        }
    }

    public void setEmailType(String emailType) {
        this.emailType = emailType;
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

    public void setSendWelcome(boolean sendWelcome) {
        this.sendWelcome = sendWelcome;
    }
}
