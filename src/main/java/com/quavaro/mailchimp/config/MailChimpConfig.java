/*
 * Supplies the API key, host subdomain and connect timeout that MailChimpApi reads.
 */
package com.quavaro.mailchimp.config;

public interface MailChimpConfig {

    String getApiKey();

    String getSubdomain();

    int getConnTimeout();
}
