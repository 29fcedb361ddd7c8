package br.com.branenix.carnavalrio2018;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location when constructed, from GPS, then network, then passive
 * provider. Both coordinates are 0 when there is none or the location permission is missing.
 */
public class GPSTracker {

    private double latitude;
    private double longitude;

    public GPSTracker(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    return;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission, or no such provider on this device: try the next one.
            }
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
