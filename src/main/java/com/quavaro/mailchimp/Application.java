/*
 * Bootstraps Guice with the properties-backed config module and an inline module that binds the
 * shared Gson instance, then gets the example app from the injector and runs it.
 */
package com.quavaro.mailchimp;

import com.google.gson.Gson;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.quavaro.mailchimp.config.GsonInstanceHolder;
import com.quavaro.mailchimp.config.MailChimpConfigModule;

public class Application {

    public static void main(String[] args) {
        Injector injector = Guice.createInjector(new MailChimpConfigModule(), new AbstractModule() {
            @Override
            protected void configure() {
                // MailChimpApi's constructor takes a Gson, so this binding must be present when
                // getInstance builds the app.
                bind(Gson.class).toInstance(GsonInstanceHolder.getGsonInstance());
            }
        });

        MailChimpExampleApp mailChimpExampleApp = injector.getInstance(MailChimpExampleApp.class);
        mailChimpExampleApp.run();
    }
}
