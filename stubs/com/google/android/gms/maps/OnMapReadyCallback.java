// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps Android API, Play
// services): told when the MapFragment stand-in has its GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
