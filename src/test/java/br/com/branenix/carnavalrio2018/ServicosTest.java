/*
 * Covers the Utilidade screens: the type list in ServicosActivity, the per-type
 * ServicosListActivity with its headers and search, and ServiceDetailActivity with its map, call
 * and directions buttons. setUp resets the repository, signs up a fresh user, waits for the home
 * dialog to close and taps Utilidade, so every test starts on the type list. open builds the list
 * from the intent a tapped type started and keeps its controller in opened for later lifecycle
 * steps. fix and grant set the shadow location and permissions, and these decide between distance
 * headers and letter headers.
 */
package br.com.branenix.carnavalrio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import br.com.branenix.carnavalrio2018.modelo.Servico;
import br.com.branenix.carnavalrio2018.repositorio.Repository;

@RunWith(RobolectricTestRunner.class)
public class ServicosTest {

    /**
     * Type list reached in setUp; types, open and fix all read it.
     */
    private ServicosActivity servicos;
    /** The list that open() started last. */
    private ActivityController<ServicosListActivity> opened;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetRepository();
        // nanoTime makes the address new on each run, so signUp never meets an existing account.
        AppTestSupport.signUp("servicos" + System.nanoTime() + "@example.com");
        TelaInicialActivity home = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
        // Taps Utilidade only after home's mDialog has closed.
        AppTestSupport.await(() -> !home.mDialog.isShowing());
        home.findViewById(R.id.txtUtilidade).performClick();
        servicos = Robolectric.buildActivity(ServicosActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The entries' titles (each entry's TextView takes its type's id). */
    private List<TextView> types() {
        ViewGroup buttons = servicos.findViewById(R.id.buttonsLayout);
        List<TextView> titles = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            // Only ViewGroup children count as entries, and the first child of each is taken as
            // the title TextView.
            if (buttons.getChildAt(i) instanceof ViewGroup) titles.add((TextView) ((ViewGroup) buttons.getChildAt(i)).getChildAt(0));
        }
        return titles;
    }

    /** Taps the type and opens its list, the location permission granted or not. */
    private ServicosListActivity open(String type) {
        for (TextView entry : types()) if (entry.getText().toString().equals(type)) entry.performClick();
        // setup() takes the list through create, start and resume, which is when it asks for the
        // location permission.
        opened = Robolectric.buildActivity(ServicosListActivity.class, shadowOf(servicos).getNextStartedActivity()).setup();
        return opened.get();
    }

    private void fix(double lat, double lng) {
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // Sets the passive provider's last known location on the shadow LocationManager, which the
        // list reads as its fix.
        shadowOf((LocationManager) servicos.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
    }

    private static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** The rows as shown: headers and service titles. */
    private static List<String> rows(ServicosListActivity list) {
        ListView view = list.findViewById(R.id.list_view_servicos);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Each position is rendered through getView and its textViewTitulo is read, so header
            // rows ("50m", "B") and service rows come from the same field.
            rows.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.textViewTitulo)).getText().toString());
        }
        return rows;
    }

    private static Intent tap(ServicosListActivity list, String row) {
        // Clicks the row at that title's index in rows(), then returns the intent the click
        // started, or null when none was started.
        shadowOf((ListView) list.findViewById(R.id.list_view_servicos)).performItemClick(rows(list).indexOf(row));
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void utilidadeListsTypesThenServicesThenDetails() {
        // All eleven types, in the order shown.
        assertEquals(List.of("Telefones de emergência", "Hospitais", "Delegacias", "Postos médicos",
                "Banheiros químicos", "Estações de metrô", "Farmácias", "Informações turísticas",
                "Achados e perdidos", "Consulados", "Pontos de táxi"), types().stream().map(t -> t.getText().toString()).collect(Collectors.toList()));

        // With a Copacabana fix, the list asks for fine location with request code 123, and it
        // shows distance headers only after the grant and its callback.
        fix(-22.967, -43.183);
        ServicosListActivity list = open("Farmácias");
        assertEquals("Farmácias", ((TextView) list.findViewById(R.id.txtTitleService)).getText().toString());
        assertEquals(123, shadowOf(list).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        list.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The headers are distance bands: 50m holds Drogaria Copacabana, and 7km holds the other
        // two services.
        assertEquals(List.of("50m", "Drogaria Copacabana", "7km", "Farmácia do Centro", "24h Drogaria Tijuca"), rows(list));

        ((EditText) list.findViewById(R.id.editTextBusca)).setText("TIJUCA");
        // Search filters asynchronously, so the test waits for two rows; the header is then "0-9"
        // for a title starting with a digit.
        AppTestSupport.await(() -> rows(list).size() == 2);
        assertEquals(List.of("0-9", "24h Drogaria Tijuca"), rows(list));

        Intent open = tap(list, "24h Drogaria Tijuca");
        assertEquals(ServiceDetailActivity.class.getName(), open.getComponent().getClassName());
        // CALL_PHONE is granted before the detail screen opens; the map is ready once detail.map
        // is set.
        grant(Manifest.permission.CALL_PHONE);
        ServiceDetailActivity detail = Robolectric.buildActivity(ServiceDetailActivity.class, open).setup().get();
        AppTestSupport.await(() -> detail.map != null);
        assertEquals("Farmácias", ((TextView) detail.findViewById(R.id.txtTitleService)).getText().toString());
        assertEquals("Utilidade", ((TextView) detail.findViewById(R.id.txtTituloNumero)).getText().toString());
        assertEquals("24h Drogaria Tijuca", ((TextView) detail.findViewById(R.id.textViewTitulo)).getText().toString());
        assertEquals("(21) 2000-3002", ((TextView) detail.findViewById(R.id.textViewTelefone1)).getText().toString());
        Marker pin = detail.map.getMarkers().get(0);
        // The pin and the camera target both sit at the service's latitude.
        assertEquals(-22.9245, pin.getPosition().latitude, 1e-9);
        assertEquals(-22.9245, detail.map.getCameraTarget().latitude, 1e-9);

        detail.findViewById(R.id.btnLigar).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number keeps its brackets and loses its space.
        assertEquals("tel:(21)2000-3002", call.getDataString());
        // A maps activity that accepts VIEW intents with the geo scheme is registered, so the
        // directions button finds a handler. The URI it opens is geo:0,0?q=lat,lng(title).
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Maps");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(detail.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(detail.getPackageManager()).addIntentFilterForActivity(maps, geo);
        detail.findViewById(R.id.btnComoChegar).performClick();
        assertEquals("geo:0,0?q=-22.9245,-43.232(24h Drogaria Tijuca)", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void distanceHeadersGrowIn50mThenKmStepsAndNeedAFix() {
        // Replaces the banheiros services with five due north of (-22.9, -43.2). Dividing metres
        // by 111195 turns each distance into degrees of latitude, so B990m sits about 990 m away.
        List<Servico> all = Repository.instance.servicosList;
        all.removeIf(s -> s.getService_type_name().equals("banheiros"));
        int[] metres = {2500, 40, 990, 10, 120};
        for (int i = 0; i < metres.length; i++) {
            all.add(new Servico(900 + i, "banheiros", "B" + metres[i] + "m", "", -22.9 + metres[i] / 111195.0, -43.2, "Rua " + i, ""));
        }
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        ServicosListActivity noFix = open("Banheiros químicos");
        // Without a fix, the list shows the location-off toast and falls back to letter headers
        // with the titles in alphabetical order.
        assertEquals(servicos.getString(R.string.localizacao_desligada), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("B", "B10m", "B120m", "B2500m", "B40m", "B990m"), rows(noFix));

        fix(-22.9, -43.2);
        // With a fix, rows are sorted by distance. 10 and 40 m go under 50m, 120 under 150m, 990
        // under 1km and 2500 under 3km.
        assertEquals(List.of("50m", "B10m", "B40m", "150m", "B120m", "1km", "B990m", "3km", "B2500m"),
                rows(open("Banheiros químicos")));
        // Types without has_location keep letter headers even with a fix.
        assertEquals(List.of("I", "Informações Copacabana"), rows(open("Informações turísticas")));
    }

    @Test
    public void typesWithPhoneCallOnSelectDialOnceCallPhoneIsGranted() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Phone types dial on tap. Without CALL_PHONE the tap starts the permission request with
        // code 101, and after the grant it starts ACTION_CALL to tel:192. A type without that
        // behaviour, such as Achados e perdidos, opens the detail screen instead.
        ServicosListActivity phones = open("Telefones de emergência");
        assertEquals(List.of("C", "Corpo de Bombeiros", "D", "Defesa Civil", "P", "Polícia Militar", "S", "SAMU"), rows(phones));
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", tap(phones, "SAMU").getAction());
        assertEquals(101, shadowOf(phones).getLastRequestedPermission().requestCode);
        grant(Manifest.permission.CALL_PHONE);
        Intent call = tap(phones, "SAMU");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:192", call.getDataString());
        assertEquals(ServiceDetailActivity.class.getName(),
                tap(open("Achados e perdidos"), "Achados e perdidos da Guarda Municipal").getComponent().getClassName());
    }

    @Test
    public void theListTakesTypingBeforeTheLocationAnswerAndAnApproximateGrantShowsTheMap() {
        // The text is typed before the permission answer arrives, and after a denial the list's
        // rows can still be tapped.
        ServicosListActivity list = open("Farmácias");
        ((EditText) list.findViewById(R.id.editTextBusca)).setText("TIJUCA");
        list.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        ServiceDetailActivity detail = Robolectric.buildActivity(ServiceDetailActivity.class,
                tap(list, "Farmácia do Centro")).setup().get();
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With request code 200, a coarse grant alone is enough: the map appears once the main
        // looper has run.
        detail.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(detail.map);

        // The list lets its location updates go when it is closed.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        ServicosListActivity located = open("Farmácias");
        LocationManager lm = (LocationManager) servicos.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(located));
        opened.pause().stop().destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(located));
    }
}
