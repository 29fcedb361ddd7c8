/*
 * Shows one service passed in the intent: its title, phone, address and description, plus a map
 * marker at its coordinates, a directions intent and a direct phone call. onCreate reads the
 * service, looks up its type in the repository and fills the views. It then starts the
 * location-permission check that leads to getMapAsync and onMapReady. Phone calls need CALL_PHONE,
 * which is requested up front with code 123 and again with code 100 by callPolice;
 * onRequestPermissionsResult resumes the call or the map loading once access is granted.
 */
package br.com.branenix.carnavalrio2018;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.branenix.carnavalrio2018.modelo.Servico;
import br.com.branenix.carnavalrio2018.modelo.TiposServicos;
import br.com.branenix.carnavalrio2018.repositorio.Repository;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

@SuppressWarnings("MissingPermission")
public class ServiceDetailActivity extends Activity implements OnMapReadyCallback {

    Typeface fontLight, fontBold, fontRegular;

    /**
     * Read from the "Servico" extra; setDados, comoChegar and ligar do nothing when it is null.
     */
    private Servico servico;
    private TiposServicos tipoServico;
    GoogleMap map;

    /**
     * On Android M and later without CALL_PHONE, it asks with code 100 and returns;
     * onRequestPermissionsResult calls back here when access is granted. Otherwise it dials the
     * fixed number at once.
     */
    private void callPolice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 100);
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "190"));
        startActivity(intent);
    }

    private boolean canMakeCall() {
        return hasPermission(Manifest.permission.CALL_PHONE);
    }

    private void createActionBar() {

        TextView txt = findViewById(R.id.txtTitleService);
        txt.setText(tipoServico.getTitle());
        txt.setTypeface(fontBold);

        txt = findViewById(R.id.txtTituloNumero);
        txt.setTypeface(fontLight);
        txt.setText(getResources().getText(R.string.title_activity_servicos_list));

        ImageView img = findViewById(R.id.imgBack);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each optional field whose value equals the empty string is hidden rather than shown blank.
     * Map setup starts only for a non-null service.
     */
    private void setDados() {

        if (servico != null) {

            TextView txt = findViewById(R.id.textViewTitulo);
            txt.setText(servico.getTitle());
            txt.setTypeface(fontRegular);

            if (servico.getPhone1().equals(""))
                findViewById(R.id.textViewTelefone1).setVisibility(View.GONE);
            else {
                txt = findViewById(R.id.textViewTelefone1);
                txt.setText(servico.getPhone1());
                txt.setTypeface(fontRegular);
            }

            if (servico.getAddress().equals(""))
                findViewById(R.id.textViewEndereco).setVisibility(View.GONE);
            else {
                txt = findViewById(R.id.textViewEndereco);
                txt.setText(servico.getAddress());
                txt.setTypeface(fontRegular);
            }

            if (servico.getDescription().equals(""))
                findViewById(R.id.textViewDescricaoConteudo).setVisibility(View.GONE);
            else {
                txt = findViewById(R.id.textViewDescricaoConteudo);
                txt.setText(servico.getDescription());
                txt.setTypeface(fontRegular);
            }

            checkPermissionMap();
        }
    }

    public void checkPermissionMap() {
        // Requests both location permissions only on M or later and only when neither is granted.
        // Before M, or with either one granted, the map loads and onMapReady follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
        } else {
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fragmentMaps);
            mapFragment.getMapAsync(this);
        }
    }

    public void comoChegar(View view) {

        if (servico != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Example: lat 1.5, lng 2.5 and title X give geo:0,0?q=1.5,2.5(X), a labelled pin
            // query; nothing starts if no app can handle it.
            Uri uri = Uri.parse("geo:0,0?q=" + servico.getLat() + "," + servico.getLng() + "(" + servico.getTitle() + ")");
            intent.setData(uri);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    public void ligar(View view) {

        if (servico != null) {
            // Spaces are removed and only the part before the first slash is dialed: "11 22 / 33"
            // becomes tel:1122.
            String telefone = servico.getPhone1().replace(" ", "").split("/")[0], numero = "tel:" + telefone;
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse(numero));
            // Without CALL_PHONE the tap is dropped silently, and no permission is requested here.
            if (ContextCompat.checkSelfPermission(ServiceDetailActivity.this,
                    Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_service);

        fontLight = Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Light.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Bold.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Regular.ttf");

        servico = (Servico) getIntent().getSerializableExtra("Servico");
        // The type supplies both the header title and the marker icon name.
        tipoServico = Repository.instance.getTipoServicos(servico);
        createActionBar();
        setDados();

        // Request code 123 is not handled in onRequestPermissionsResult, which returns at once for
        // it.
        if (!canMakeCall()) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    123
            );
        }

        GuiUtil.getMapsPins(this).size();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        LatLng latLng = new LatLng(servico.getLat(), servico.getLng());

        // Jumps to zoom 10, then animates to zoom 15 over 2000 ms; the pin icon is chosen by the
        // service type's name.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
        map.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
        map.addMarker(new MarkerOptions().position(latLng)
                .title(servico.getTitle())
                .icon(GuiUtil.getMapsPin(tipoServico.getName())));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 100 retries the call when granted, then falls through to the two-result check,
        // which one result never passes. Code 200 loads the map when either location permission
        // was granted, as checkPermissionMap accepts either.
        switch (requestCode) {
            case 100:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    callPolice();
                break;
            case 200:
                break;
            default:
                return;
        }

        if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            checkPermissionMap();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
