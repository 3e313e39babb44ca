package com.google.android.gms.maps.model;

/** Stand-in for the Maps library's coordinates, as the Places stand-in gives them. */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
