// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps Android API, Play services):
// a marker placed on the GoogleMap stand-in; nothing is drawn, its data can be read back.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private String snippet;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** No info window is drawn by the stand-in, so there is nothing to hide. */
    public void hideInfoWindow() {
    }
}
