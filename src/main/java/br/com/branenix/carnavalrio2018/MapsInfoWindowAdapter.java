package br.com.branenix.carnavalrio2018;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of the map markers: the marker's title on a white box.
 */
public class MapsInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final Context context;

    public MapsInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        TextView title = new TextView(context);
        title.setText(marker.getTitle());
        title.setTextColor(Color.BLACK);
        title.setBackgroundColor(Color.WHITE);
        title.setPadding(20, 12, 20, 12);
        return title;
    }

    /** Asked only when getInfoWindow returns null; gives the same view. */
    @Override
    public View getInfoContents(Marker marker) {
        return getInfoWindow(marker);
    }
}
