/*
 * Request objects that store the API key inside their own body before serialization.
 */
package com.quavaro.mailchimp.model;

public interface Signable {
    void sign(String apiKey);
}
