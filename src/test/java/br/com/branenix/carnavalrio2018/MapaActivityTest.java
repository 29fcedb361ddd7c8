/*
 * Tests the map screen with Brazilian Portuguese resources and São Paulo time. setUp signs up a
 * new account, opens the map from the home screen, and waits until the activity's map field is
 * set. The helpers split markers into blocos and services by the snippet prefix before "@", find
 * the newest popup through the window manager shadow, and tap a radio option or a calendar day in
 * it. The tests cover how the region, type, period, audience and day filters combine, the search
 * box, info-window taps that open details or dial, the my-location button with its permission and
 * provider cases, and a search typed before the map is ready.
 */
package br.com.branenix.carnavalrio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import br.com.branenix.carnavalrio2018.modelo.Evento;
import br.com.branenix.carnavalrio2018.modelo.Servico;
import br.com.branenix.carnavalrio2018.modelo.TiposServicos;
import br.com.branenix.carnavalrio2018.repositorio.Repository;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class MapaActivityTest {

    /**
     * Captured before setUp changes the zone, so tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MapaActivity mapa;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        AppTestSupport.resetRepository();
        AppTestSupport.signUp("mapa" + System.nanoTime() + "@example.com");
        TelaInicialActivity home = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
        // Waiting for the dialog lets the data finish loading before the map screen reads it.
        AppTestSupport.await(() -> !home.mDialog.isShowing());
        home.findViewById(R.id.txtMapa).performClick();
        mapa = Robolectric.buildActivity(MapaActivity.class, shadowOf(home).getNextStartedActivity())
                .setup().windowFocusChanged(true).get();
        // The map field is set after setup returns, so each test waits for it before reading
        // markers.
        AppTestSupport.await(() -> mapa.map != null);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** The titles of the markers whose snippet starts with kind ("Bloco" or "servico"). */
    private List<String> markers(String kind) {
        List<String> titles = new ArrayList<>();
        for (Marker m : mapa.map.getMarkers()) {
            // Matching the prefix together with "@" separates the two kinds by their snippet's
            // first field.
            if (m.getSnippet().startsWith(kind + "@")) titles.add(m.getTitle());
        }
        return titles;
    }

    private Marker marker(String title) {
        for (Marker m : mapa.map.getMarkers()) if (m.getTitle().equals(title)) return m;
        throw new AssertionError(title);
    }

    /** The popup shown last (the newest window that is not an activity's). */
    private View popup() {
        WindowManager wm = (WindowManager) mapa.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The newest view in the window manager is taken as the popup; this only holds while each
        // popup is added after the activity's own window.
        return views.get(views.size() - 1);
    }

    /** Taps the option with this text in the popup shown last. */
    private void choose(String text) {
        ViewGroup options = popup().findViewById(R.id.radioGroupPolos);
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            // Labels are trimmed before comparing, so spacing around an option's text does not
            // stop a match.
            if (option instanceof RadioButton && ((TextView) option).getText().toString().trim().equals(text)) {
                option.performClick();
                return;
            }
        }
        throw new AssertionError(text);
    }

    private void pickDay(int day) {
        CalendarView calendar = popup().findViewById(R.id.calendar);
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, so month 1 is February; the day is combined with 2027.
        c.set(2027, 1, day);
        calendar.setDate(c.getTimeInMillis());
        // The date-change listener is read from the view's delegate by reflection and called with
        // the same date, in place of a user's tap.
        CalendarView.OnDateChangeListener tap = ReflectionHelpers.getField(
                ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        tap.onSelectedDayChange(calendar, 2027, 1, day);
    }

    @Test
    public void mapShowsMarkersFiltersThemAndOpensWhatIsTapped() {
        assertEquals(11, markers("Bloco").size());
        assertEquals(15, markers("servico").size());
        assertEquals("Mapa", ((TextView) mapa.findViewById(R.id.txtTituloProgramacao)).getText().toString());
        // The info window adapter returns a TextView that holds the marker's title.
        assertEquals("Ponto de táxi da Lapa", ((TextView) mapa.map.getInfoWindowAdapter()
                .getInfoWindow(marker("Ponto de táxi da Lapa"))).getText().toString());

        choose("Blocos");
        assertEquals(11, markers("Bloco").size());
        assertEquals(0, markers("servico").size());
        // This button is clicked before each later choice, so choose() finds the options in the
        // newest popup.
        mapa.findViewById(R.id.btnMostrarNoMapa).performClick();
        choose("Hospitais");
        assertEquals(0, markers("Bloco").size());
        assertEquals(List.of("Hospital Municipal do Centro", "Hospital Municipal da Zona Sul"), markers("servico"));
        mapa.findViewById(R.id.btnMostrarNoMapa).performClick();
        choose("Todos");
        assertEquals(26, mapa.map.getMarkers().size());

        ((EditText) mapa.findViewById(R.id.editTextBusca)).setText("LAPA");
        assertEquals(List.of("Bloco Lua da Lapa"), markers("Bloco"));

        mapa.map.performInfoWindowClick(marker("Bloco Lua da Lapa"));
        Intent programme = shadowOf(mapa).getNextStartedActivity();
        assertEquals(ProgramacaoActivity.class.getName(), programme.getComponent().getClassName());
        // A bloco's info window opens Programação with its Evento in the "Evento" extra.
        assertEquals("Bloco Lua da Lapa", ((Evento) programme.getSerializableExtra("Evento")).getTitulo());
        mapa.map.performInfoWindowClick(marker("Estação Cinelândia"));
        Intent details = shadowOf(mapa).getNextStartedActivity();
        assertEquals(ServiceDetailActivity.class.getName(), details.getComponent().getClassName());
        // A service's info window opens ServiceDetailActivity with its Servico in the "Servico"
        // extra; for this marker the id is 14.
        assertEquals(14, ((Servico) details.getSerializableExtra("Servico")).getId());

        LocationManager lm = (LocationManager) mapa.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-22.95);
        here.setLongitude(-43.21);
        // GPS is enabled with a last known fix at -22.95, -43.21, which the button should move the
        // camera to.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        mapa.findViewById(R.id.btnMinhaLocalizacao).performClick();
        // With no location permission yet, the click asks for it with request code 100.
        assertEquals(100, shadowOf(mapa).getLastRequestedPermission().requestCode);
        // Approximate location alone is enough.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Fine location is denied and coarse is granted; the camera still moves to the fix, so
        // coarse alone is enough.
        mapa.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(-22.95, mapa.map.getCameraTarget().latitude, 1e-9);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With fine location now granted, the click moves the camera straight away, and both
        // coordinates are checked.
        mapa.findViewById(R.id.btnMinhaLocalizacao).performClick();
        assertEquals(-22.95, mapa.map.getCameraTarget().latitude, 1e-9);
        assertEquals(-43.21, mapa.map.getCameraTarget().longitude, 1e-9);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS switched off, the click sends the user to the location source settings instead
        // of moving the camera.
        mapa.findViewById(R.id.btnMinhaLocalizacao).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(mapa).getNextStartedActivity().getAction());
    }

    private void open(int button, String option) {
        mapa.findViewById(button).performClick();
        choose(option);
    }

    @Test
    public void popupsNarrowTheBlocosByRegionTypePeriodAudienceAndDay() {
        // Copacabana leaves two blocos and all 15 services, so the region filter applies only to
        // blocos.
        open(R.id.buttonStages, "Copacabana");
        assertEquals(List.of("Bloco Acorda Sereia", "Banda do Leme"), markers("Bloco"));
        assertEquals(15, markers("servico").size());
        open(R.id.buttonStages, "Todos");

        String[] filter = {"Bloco", "Banda", "Ensaio", "Manhã", "Tarde", "Noite", "+ 10mil Pes.", "- 10mil Pes."};
        // Each pick replaces the last one in its group. Types give 6+3+2, periods 4+3+4, and
        // audiences 4+7, each adding up to the 11 blocos.
        int[] count = {6, 3, 2, 4, 3, 4, 4, 7};
        for (int i = 0; i < filter.length; i++) {
            open(R.id.buttonFilter, filter[i]);
            assertEquals(filter[i], count[i], markers("Bloco").size());
        }
        // The audience stays chosen while the region changes, and closing the regions keeps it.
        open(R.id.buttonStages, "Copacabana");
        // "- 10mil Pes." is still chosen, and no Copacabana bloco falls in that audience, so the
        // list is empty.
        assertEquals(List.of(), markers("Bloco"));
        mapa.findViewById(R.id.buttonStages).performClick();
        popup().findViewById(R.id.imgClosePoupupFilter).performClick();
        // Closing the regions popup clears the region but keeps the audience: back to 7.
        assertEquals(7, markers("Bloco").size());
        open(R.id.buttonFilter, "Todos");
        assertEquals(11, markers("Bloco").size());

        // The day runs until 05:00: Lua da Lapa (00:30 on the 9th) counts for the 8th.
        mapa.findViewById(R.id.buttonDate).performClick();
        pickDay(8);
        // Three blocos fall on the 8th, including Lua da Lapa at 00:30 on the 9th.
        assertEquals(List.of("Bloco Maré Cheia", "Bloco Lua da Lapa", "Ensaio Bateria Tijucana"), markers("Bloco"));
        open(R.id.buttonStages, "Ipanema");
        // Region and day combine: of the three blocos on the 8th, only Maré Cheia is in Ipanema.
        assertEquals(List.of("Bloco Maré Cheia"), markers("Bloco"));
        // Closing the regions keeps the day; closing the calendar clears it.
        mapa.findViewById(R.id.buttonStages).performClick();
        popup().findViewById(R.id.imgClosePoupupFilter).performClick();
        // 3 again: the region is gone but the day still applies.
        assertEquals(3, markers("Bloco").size());
        mapa.findViewById(R.id.buttonDate).performClick();
        popup().findViewById(R.id.imgClosePopUp).performClick();
        // Closing the calendar clears the day, which restores all blocos and leaves the services
        // unchanged.
        assertEquals(11, markers("Bloco").size());
        assertEquals(15, markers("servico").size());

        // A bloco with no estimated audience is in neither audience group.
        Repository.instance.eventosList.add(ProgrammeTest.ev(99, "Bloco", "Centro", "null", 1, 8, 10, 0));
        open(R.id.buttonFilter, "+ 10mil Pes.");
        // Still 4, as before the bloco was added, so a bloco with no audience value is left out of
        // "+ 10mil Pes.".
        assertEquals(4, markers("Bloco").size());
    }

    @Test
    public void aServiceMarkerDialsWhenItsTypeSaysSo() {
        for (TiposServicos t : Repository.instance.tiposServicosList) {
            // Setting the flag on the type named "metro" makes a tap on the Estação Cinelândia
            // marker dial.
            if (t.getName().equals("metro")) t.setPhone_call_on_select(1);
        }
        mapa.map.performInfoWindowClick(marker("Estação Cinelândia"));
        // The first tap only asks for the call permission.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(mapa).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The request code the activity used is fed back, so its result handler matches the
        // request.
        mapa.onRequestPermissionsResult(shadowOf(mapa).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Exactly one call intent follows the grant, and nothing else is started, such as a
        // details screen.
        assertEquals(Intent.ACTION_CALL, shadowOf(mapa).getNextStartedActivity().getAction());
        assertNull(shadowOf(mapa).getNextStartedActivity());
    }

    @Test
    public void typingBeforeTheMapArrivesSearchesOnceItDoes() {
        // A second activity is only created, so the search is typed before its map field is set;
        // once the map arrives, the typed text must already filter the markers.
        mapa = Robolectric.buildActivity(MapaActivity.class).create().get();
        ((EditText) mapa.findViewById(R.id.editTextBusca)).setText("LAPA");
        AppTestSupport.await(() -> mapa.map != null);
        assertEquals(List.of("Bloco Lua da Lapa"), markers("Bloco"));
    }
}
