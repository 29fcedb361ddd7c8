// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API, Play
// services): the marker image, kept here as the drawable resource it came from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
