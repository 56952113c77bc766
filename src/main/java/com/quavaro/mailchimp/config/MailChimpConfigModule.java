/*
 * Binds the config interface, under the name Authorized, to the properties-file implementation
 * that MailChimpApi's constructor asks for.
 */
package com.quavaro.mailchimp.config;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

public class MailChimpConfigModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(MailChimpConfig.class).annotatedWith(Names.named("Authorized"))
                .to(MailChimpConfigFromProperties.class);
    }
}
