/*
 * Wraps one address in its own object for the JSON request bodies.
 */
package com.quavaro.mailchimp.model;

@SuppressWarnings("unused")
class EmailContainer {
    final String email;
    EmailContainer(String email){ this.email = email; }
}
