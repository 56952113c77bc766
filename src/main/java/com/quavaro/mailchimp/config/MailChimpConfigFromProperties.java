/*
 * Loads MailChimp settings once, at construction, from the mailchimp.properties classpath resource
 * and serves them through the config interface.
 */
package com.quavaro.mailchimp.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MailChimpConfigFromProperties implements MailChimpConfig {

    private final String subdomain;
    private final String apiKey;
    private final int connTimeout;

    MailChimpConfigFromProperties() {
        // If the resource is absent, getResourceAsStream returns null and properties.load throws
        // NullPointerException, which the catch below wraps.
        try (InputStream resource = MailChimpConfigFromProperties.class.getResourceAsStream("/mailchimp.properties")) {
            Properties properties = new Properties();
            properties.load(resource);
            this.subdomain = properties.getProperty("subdomain");
            this.apiKey = properties.getProperty("apiKey");
            // connTimeout must be a base-10 integer. A missing key yields null, parseInt throws,
            // and the catch wraps it, while a missing subdomain or apiKey just stays null.
            this.connTimeout = Integer.parseInt(properties.getProperty("connTimeout"), 10);
        } catch (IOException | RuntimeException e) {
            throw new RuntimeException("Unable to read MailChimp config properties file", e);
        }
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getSubdomain() {
        return subdomain;
    }

    @Override
    public int getConnTimeout() {
        return connTimeout;
    }
}
