// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API, Play services):
// a camera move, a target (or null to keep the current one) and a zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
