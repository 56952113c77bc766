/*
 * Holds an immutable latitude and longitude pair, fixed by the constructor.
 */
package com.quavaro.mailchimp.model;

@SuppressWarnings("unused")
class Location {
    final double latitude;
    final double longitude;
    Location(double latitude, double longitude){ this.latitude = latitude; this.longitude = longitude; }
}
