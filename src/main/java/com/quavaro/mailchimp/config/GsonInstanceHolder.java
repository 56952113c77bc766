package com.quavaro.mailchimp.config;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Holds the one Gson that serializes every request and reads every reply. The API names its
 * fields in lower case with underscores, so mergeVars is sent as merge_vars.
 */
public class GsonInstanceHolder {

    private static final Gson gsonInstance = getDefaultBuilder().create();

    /**
     * A new builder on each call, so that changes to it leave the shared instance alone.
     */
    public static GsonBuilder getDefaultBuilder() {
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
    }

    public static Gson getGsonInstance() {
        return gsonInstance;
    }
}
