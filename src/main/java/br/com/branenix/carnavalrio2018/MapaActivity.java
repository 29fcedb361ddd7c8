/*
 * Shows events (blocos) and services as markers on a Google map and narrows the event list through
 * several popup filters. Event filtering works on the shared blocos list: getLocalidades resets it
 * to all events or to those of the chosen region, getBlockWithCommonFilters keeps one type, period
 * or audience band, filterByDate keeps one day, and insertMarcadores redraws from the result.
 * Region, common filter and date are kept in fields, so each handler can rebuild the list in that
 * order when one of them changes. A separate services popup decides whether events, services or a
 * single service type are drawn. Tapping a marker's info window opens event details, service
 * details or the dialer, and runtime permission requests resume in onRequestPermissionsResult.
 */
package br.com.branenix.carnavalrio2018;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import br.com.branenix.carnavalrio2018.modelo.Evento;
import br.com.branenix.carnavalrio2018.modelo.Localidade;
import br.com.branenix.carnavalrio2018.modelo.Servico;
import br.com.branenix.carnavalrio2018.modelo.TiposServicos;
import br.com.branenix.carnavalrio2018.repositorio.Repository;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

/**
 * Acts as both the map-ready callback and the info-window click listener; onMapReady installs the
 * listener.
 */
public class MapaActivity extends Activity implements GoogleMap.OnInfoWindowClickListener , OnMapReadyCallback {

    private EditText editTextFilter;
    /**
     * When true, service markers are hidden and only event markers are drawn; the second option of
     * the services popup sets it.
     */
    private boolean filterLocalidade = false;
    /**
     * -1 means no common filter; otherwise it holds the checked radio button id, which is an index
     * into filters.
     */
    private int commonFilter = -1;
    /**
     * Milliseconds of the calendar date last handled, compared with the calendar's current date so
     * a repeated pick is skipped.
     */
    private long currentDate;
    private String bloco;
    GPSTracker gpsTracker;
    Typeface fontBold;
    private LocationManager manager;
    /**
     * Null means no date filter; otherwise filterByDate keeps events whose shifted start falls on
     * this day of the year.
     */
    private Date dateFilter  = null;

    /**
     * Working list drawn as event markers; each marker snippet stores an index into it, so it must
     * match what was drawn last.
     */
    private ArrayList <Evento> blocos;
    private ArrayList <Localidade> locais;
    /**
     * Selected region, or null for all regions; only getLocalidades reads it when rebuilding
     * blocos.
     */
    private Localidade localidade;
    private ArrayList <String> tipos;
    private ArrayList <String> periodoDia;
    private ArrayList <String> qtdPessoas;
    private ArrayList <String> filters;
    /**
     * Mixes Localidade entries, which become radio buttons, with other objects shown as headings;
     * radio ids are indexes into this list.
     */
    private ArrayList <Object> polosRegiao;
    private ArrayList <TiposServicos> tiposServicos;
    /**
     * Null draws every service type that appears on the map; otherwise only this type is drawn and
     * event markers are hidden.
     */
    private TiposServicos filterServicos = null;

    Typeface fontLight;
    Typeface fontRegular;

    private PopupWindow popUpFilters;
    private View layoutFilters;

    private PopupWindow popUpPolos;
    private View layoutPolos;

    private PopupWindow popUpCalendario;
    private View layoutCalendario;

    private  PopupWindow popUpFiltro;
    private  View layoutFiltros;

    /**
     * Lets onWindowFocusChanged open the services popup only once.
     */
    private  boolean popupIsShow = false;

    private Timer timer;

    public static String filter;

    GoogleMap map;

    /**
     * The phone of the service whose info window asked for CALL_PHONE; request code 101 dials it
     * once the permission is granted.
     */
    private String phoneToCall;

    /**
     * Dials a fixed number; on API 23 and up without CALL_PHONE it requests the permission with
     * code 123, and onRequestPermissionsResult calls this again once it is granted.
     */
    private void callPolice(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ Manifest.permission.CALL_PHONE}, 123);
            } else {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:190")));
            }
        } else {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:190")));
        }
    }
    /**
     * Sets the header fonts and title and makes the back image finish the activity.
     */
    private void createActionBar(){
        Button buttonStages = findViewById(R.id.buttonStages);
        buttonStages.setTypeface(fontLight);

        Button buttonDate = findViewById(R.id.buttonDate);
        buttonDate.setTypeface(fontLight);

        Button buttonFilter = findViewById(R.id.buttonFilter);
        buttonFilter.setTypeface(fontLight);

        TextView titulo = findViewById(R.id.txtTituloProgramacao);
        titulo.setTypeface(fontLight);
        titulo.setText(getResources().getText(R.string.mapa));

        ImageView imageView = findViewById(R.id.btnVoltar);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
    }

    /**
     * Builds the type, period and audience popup. Each radio button's id is its index in filters
     * (tipos followed by periodoDia and qtdPessoas), and getBlockWithCommonFilters maps that id
     * back to a filter by position.
     */
    private void createPopupFilters(){


        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        layoutFilters = layoutInflater.inflate(R.layout.popup_window_filters, null);

        final Rect rect = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        popUpFilters = new PopupWindow(this);
        popUpFilters.setContentView(layoutFilters);
        // Sized from the visible window frame at 80% of its width and 55% of its height, so a 1000
        // by 2000 px frame gives an 800 by 1100 px popup.
        popUpFilters.setWidth((int) (rect.width() * 0.8));
        popUpFilters.setHeight((int) (rect.height() * 0.55));
        popUpFilters.setFocusable(true);

        final RadioGroup radioGroupPolos = popUpFilters.getContentView().findViewById(R.id.radioGroupPolos);
        radioGroupPolos.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radioFilters(group, checkedId);
            }
        });


        ImageView imageView = popUpFilters.getContentView().findViewById(R.id.imgClosePopUp);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { popUpFilters.dismiss(); }
        });

        tipos = Repository.instance.getTipos();
        periodoDia = Repository.instance.getPeriodosDia();
        qtdPessoas = Repository.instance.getQtdPessoas();

        // filters is a copy, so appending the periods and audiences leaves tipos unchanged. tipos
        // is still indexed directly by the common filter.
        filters = (ArrayList) tipos.clone();
        // With 4 tipos, 3 periods and 2 audience entries, ids 0-3 are types, 4-6 are periods and
        // 7-8 are the audience bands.
        for (String periodo: periodoDia) {
            filters.add(periodo);
        }
        filters.addAll(qtdPessoas);

        // Entries named Geral get no button but still use up their index, so the remaining ids
        // stay equal to their positions in filters.
        for (int i = 0 ; i < filters.size(); i++){
            if (!filters.get(i).equals("Geral")){
                RadioButton rb = new RadioButton(this);
                rb.setId(i);
                rb.setChecked(false);
                rb.setText(filters.get(i));
                rb.setTextColor(getResources().getColor(R.color.black));
                rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                rb.setTypeface(fontBold);

                ActionBar.LayoutParams parameters = new ActionBar.LayoutParams(
                        new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));

                parameters.setMargins(0, 10, 0, 10);
                rb.setTop(10);
                rb.setPadding(10, 10, 0, 10);
                radioGroupPolos.addView(rb, parameters);
            }
        }

        // Trailing spacer whose height is 50 dp in pixels minus 50, so at a density of 2 it is 100
        // - 50 = 50 px.
        View v = new View(this);
        final ActionBar.LayoutParams parameters = new ActionBar.LayoutParams(0);

        int dpHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        parameters.width = ActionBar.LayoutParams.WRAP_CONTENT;
        parameters.height = dpHeight - 50;

        radioGroupPolos.addView(v, parameters);
    }

    /**
     * Builds the bottom popup that chooses what is drawn: id 0 for everything, id 1 for events
     * only, and id i + 2 for the service type at index i of tiposServicos, which radioFiltro maps
     * back with checkedId - 2. It reads tiposServicos and the fonts, so onCreate loads those
     * first.
     */
    private void createPopupFiltro(){
        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        layoutFiltros = layoutInflater.inflate(R.layout.popup_maps, null);

        ImageView imageView = layoutFiltros.findViewById(R.id.buttonPoupup);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpFiltro.setAnimationStyle(R.style.DialogAnimation_2);
                popUpFiltro.dismiss();
            }
        });

        TextView title = layoutFiltros.findViewById(R.id.txtTitleFilterPoupup);
        title.setTypeface(fontLight);

        final Rect rect = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        popUpFiltro = new PopupWindow(this);
        popUpFiltro.setContentView(layoutFiltros);
        popUpFiltro.setWidth(rect.width());
        popUpFiltro.setHeight((int) (rect.height() * 0.3));
        popUpFiltro.setFocusable(true);
        popUpFiltro.setBackgroundDrawable(getResources().getDrawable(R.color.transparente_all));
        popUpFiltro.setAnimationStyle(R.style.DialogAnimation_2);

        final RadioGroup radioGroupPolos = popUpFiltro.getContentView().findViewById(R.id.radioGroupPolos);
        radioGroupPolos.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radioFiltro(group,checkedId);
            }
        });

        createPoupupItem(0, getString(R.string.todos), radioGroupPolos, true).setChecked(false);
        createPoupupItem(1, "Blocos", radioGroupPolos, true);

        // A type gets a button only if it appears on the map and has at least one service, so
        // skipped types leave gaps in the ids.
        for (int i = 0; i < tiposServicos.size(); i++) {
            TiposServicos tipo = tiposServicos.get(i);
            if (tipo.getAppears_on_map() == 1) {
                // verificar se tem servicos com geopontos
                ArrayList<Servico> servicos = Repository.instance.getServicos(tipo);
                if(servicos.size() > 0)
                    createPoupupItem(i + 2, GuiUtil.getTranslation(tipo.getTranslations(), Locale.getDefault()), radioGroupPolos, i < tiposServicos.size() - 1);
            }
        }


    }

    /**
     * Builds the region popup from polosRegiao: each Localidade becomes a radio button whose id is
     * its index, and every other entry becomes a centered heading.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void createPopupPolos(){

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        layoutPolos = layoutInflater.inflate(R.layout.popup_window_polos, null);

        final Rect rect = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        popUpPolos = new PopupWindow(this);
        popUpPolos.setContentView(layoutPolos);
        popUpPolos.setWidth((int) (rect.width() * 0.8));
        popUpPolos.setHeight((int) (rect.height() * 0.6));
        popUpPolos.setFocusable(true);

        final RadioGroup radioGroupPolos = popUpPolos.getContentView().findViewById(R.id.radioGroupPolos);
        radioGroupPolos.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radioPolos(group, checkedId);
            }
        });

        ImageView imageView = popUpPolos.getContentView().findViewById(R.id.imgClosePoupupFilter);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // limparPolos redraws without a region; if radioTodos was not checked yet, check
                // then fires radioPolos, which rebuilds the list again and dismisses the popup.
                limparPolos();
                radioGroupPolos.check(R.id.radioTodos);
                popUpPolos.dismiss();
            }
        });

        polosRegiao = Repository.instance.getWithNeighborhoodRegion();

        for (int i = 0 ; i < polosRegiao.size() ; i++){

            if (polosRegiao.get(i) instanceof Localidade ) {
                Localidade loc = (Localidade)polosRegiao.get(i);

                RadioButton rb = new RadioButton(this);
                rb.setId(i);
                rb.setChecked(false);
                rb.setText(" " + loc.getTitulo());
                rb.setTextColor(getResources().getColor(R.color.black));
                rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                rb.setTypeface(fontBold);

                ActionBar.LayoutParams parameters = new ActionBar.LayoutParams(
                        new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));

                parameters.setMargins(0, 15, 0, 15);
                rb.setTop(10);
                rb.setPadding(10, 10, 0, 10);

                rb.setLayoutParams(parameters);

                radioGroupPolos.addView(rb, parameters);

            }else{
                TextView txtName = new TextView(this);
                txtName.setBackgroundResource(R.color.white);
                txtName.setTextColor(getResources().getColor(R.color.black));
                txtName.setTypeface(fontRegular);
                txtName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                txtName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                txtName.setPadding(0, 10, 0, 10);

                ActionBar.LayoutParams parameters = new ActionBar.LayoutParams(
                        new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                // An entry whose text is the string null is shown as a blank heading.
                String strName = polosRegiao.get(i).toString().equals("null") ? "" : polosRegiao.get(i).toString();
                txtName.setText(strName);
                parameters.setMargins(0, 20, 0, 20);
                radioGroupPolos.addView(txtName,parameters);
            }
        }

        View v = new View(this);

        radioGroupPolos.addView(v);
    }

    /**
     * Adds a white radio button tinted by the popup color list to the group and returns it so the
     * caller can adjust it.
     */
    private RadioButton createPoupupItem(int id, String text, RadioGroup radioGroup, boolean separation) {
        RadioButton btn = new RadioButton(this);
        btn.setId(id);
        btn.setChecked(false);
        btn.setText(" " + text);
        btn.setTypeface(fontRegular);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btn.setPadding(10,10,0,10);
        btn.setTextColor(getResources().getColor(R.color.white));
        btn.setButtonTintList(getResources().getColorStateList(R.color.popup_maps_radio));

        RadioGroup.LayoutParams layout = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        radioGroup.addView(btn, layout);


        return btn;
    }

    /**
     * Requests location permission with code 100 only on API 23 and up when neither fine nor
     * coarse is granted. Otherwise, with the GPS provider off it opens the location settings; with
     * it on and the map ready it turns on the my-location layer and centers on the tracker's
     * position at zoom 14.
     */
    public void buttonLocation (View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
        } else {
            gpsTracker = new GPSTracker(this);
            // manager is assigned at the end of onCreate, so this must not run before onCreate
            // finishes.
            if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }else {
                if (this.map != null) {
                    this.map.setMyLocationEnabled(true);
                    this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude()), 14));
                }
            }
        }
    }

    /**
     * onCreate has already built the popup, so the null check only matters if that changes; the
     * view argument is not read, which lets onWindowFocusChanged pass null. The popup opens at the
     * bottom, offset by 10 dp converted to pixels.
     */
    public void buttonPoupup(View v) {
        if(popUpFiltro == null)
            createPopupFiltro( );
        float px =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        popUpFiltro.showAtLocation(layoutFiltros, Gravity.BOTTOM, (int) px,(int) px);
        popUpFiltro.setAnimationStyle(R.style.DialogAnimation_2);
    }

    /**
     * Builds the calendar popup on first use, then shows it with its top at the pressed button's
     * screen y.
     */
    public void buttonPoupupCalendario(View v) {
        if(popUpCalendario == null)
            createPopupCalendario( );

        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        popUpCalendario.showAtLocation(layoutCalendario, Gravity.TOP, 0, loc[1]);
    }

    /**
     * Builds the type, period and audience popup on first use and shows it aligned with the
     * button's screen y.
     */
    public void buttonPoupupFilters(View v) {

        if(popUpFilters == null)
            createPopupFilters( );

        int[] loc = new int[2];
        v.getLocationOnScreen(loc);

        popUpFilters.showAtLocation(layoutFilters, Gravity.TOP, 0, loc[1]);
    }

    /**
     * Builds the region popup on first use and shows it aligned with the button's screen y.
     */
    public void buttonPoupupMenuPolos(View v) {

        if(popUpPolos == null)
            createPopupPolos();

        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        popUpPolos.showAtLocation(layoutPolos, Gravity.TOP, 0, loc[1]);
    }

    /**
     * Builds the calendar popup; picking a day rebuilds blocos from the region, the common filter
     * and the new date, redraws, and closes the popup.
     */
    @SuppressLint("InflateParams")
    public void createPopupCalendario() {

        LayoutInflater layoutInflater
                = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        layoutCalendario = layoutInflater.inflate(R.layout.popup_window_calendar, null);

        final Rect rect = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

        popUpCalendario = new PopupWindow(this);
        popUpCalendario.setContentView(layoutCalendario);
        popUpCalendario.setWidth((int) (rect.width() * 0.8));
        popUpCalendario.setHeight((int) (rect.height() * 0.65));
        popUpCalendario.setFocusable(true);

        final CalendarView calendarView = popUpCalendario.getContentView().findViewById(R.id.calendar);
        // Starts from the calendar's initial date; the first pick still passes the check below
        // because dateFilter is null.
        currentDate = calendarView.getDate() ;
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            // month is zero-based, which is the same convention Calendar.set uses. The time
            // of day stays at the current time, and filterByDate compares only the day.
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {

                Calendar calendar = Calendar.getInstance();
                calendar.set(year,month,dayOfMonth);
                Date date = calendar.getTime();

                // The filter only runs when no date filter is set or the selected date really
                // differs from the last one handled.
                if (dateFilter == null || calendarView.getDate() != currentDate){

                    dateFilter = date;
                    currentDate = calendarView.getDate();

                    // getLocalidades resets blocos, so the common and date filters must run after
                    // it, each narrowing the previous result.
                    getLocalidades();
                    if (commonFilter != -1){
                        getBlockWithCommonFilters();
                    }

                    filterByDate();

                    insertMarcadores(true);
                    popUpCalendario.dismiss();
                }
            }
        });

        ImageView imageView = popUpCalendario.getContentView().findViewById(R.id.imgClosePopUp);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the popup clears the date filter instead of just hiding the calendar.
                limparDatas();
                popUpCalendario.dismiss();
            }
        });
    }

    /**
     * Removes the date filter and rebuilds blocos from the region and common filter only, then
     * redraws.
     */
    public void limparDatas() {
        dateFilter = null;
        getLocalidades();
        if (commonFilter != -1){
            getBlockWithCommonFilters();
        }
        insertMarcadores(true);
    }

    /**
     * Clears only the region filter; the common and date filters are applied again.
     */
    public void limparPolos() {
        localidade = null;
        getLocalidades();
        if (commonFilter != -1) {
            getBlockWithCommonFilters();
        }
        if (dateFilter != null) {
            filterByDate();
        }
        insertMarcadores(true);
    }

    /**
     * Loads the service types and the full event list before createPopupFiltro iterates
     * tiposServicos, and the fonts before any popup uses them. Markers are drawn only once the map
     * arrives in onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa);
        tiposServicos = Repository.instance.getListaTiposServicos();
        blocos = Repository.instance.getBlocos();

        fontLight = Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Light.ttf") ;
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Bold.ttf") ;
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Regular.ttf") ;

        editTextFilter = findViewById(R.id.editTextBusca);
        editTextFilter.addTextChangedListener(new Watcher());

        // Google maps

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.fragmentMaps);
        mapFragment.getMapAsync(this);
        createPopupFiltro();

        createActionBar();
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Snippets have the form kind@number: Bloco@3 is index 3 of blocos, and servico@42 is a
     * service id looked up in the repository. The split is at the first @, and the part after it
     * must parse as an int.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        String title = marker.getSnippet().substring(0, marker.getSnippet().indexOf("@"));
        String number = marker.getSnippet().substring(marker.getSnippet().indexOf("@") + 1, marker.getSnippet().length());
        int parsedNumber = Integer.parseInt(number);

        if(title.equals("Bloco")) {
            // The index matches because the paths in this class that replace blocos redraw the
            // markers right afterwards.
            Evento evento = blocos.get(parsedNumber);

            Intent intent = new Intent(this, ProgramacaoActivity.class);
            intent.putExtra("Evento", evento);
            intent.putExtra("Titulo", getResources().getString(R.string.programacao));
            startActivity(intent);
        } else if (title.equals("servico")) {
            // tipos
            Servico servico = Repository.instance.getServico(parsedNumber);
            if(servico != null){
                TiposServicos tipo = Repository.instance.getTipoServicos(servico);
                if(servico != null && tipo != null) {

                    // Service types flagged 1 dial directly; on API 23 and up without CALL_PHONE it
                    // is requested first (code 101). The return skips hideInfoWindow.
                    if(tipo.getPhone_call_on_select() == 1) {
                        // abrir discador
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            phoneToCall = servico.getPhone1();
                            requestPermissions(new String[]{ Manifest.permission.CALL_PHONE}, 101);
                        } else {
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + servico.getPhone1())));
                        }
                        return;
                    } else {
                        // abrir tela de detalhes
                        Intent intent = new Intent(this, ServiceDetailActivity.class);
                        // Service types not flagged for calling open the detail screen with the
                        // service and this activity's title.
                        intent.putExtra("Servico", servico);
                        intent.putExtra("titulo", getTitle());
                        startActivity(intent);
                    }
                }
            }
        }

        // Reached for events, for services that open details, and when the service or its type is
        // not found.
        marker.hideInfoWindow();
    }

    /**
     * Each text change replaces blocos with the events matching the typed name and redraws; the
     * region, date and common filters are not reapplied here.
     */
    private class Watcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {


        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            bloco = charSequence.toString();
            blocos = Repository.instance.getBlocosComNome(bloco);
            insertMarcadores(true);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * radioTodos drops the common filter and keeps the region and date filters; any other id
     * becomes commonFilter and is applied after the region reset and before the date filter.
     */
    public void radioFilters(RadioGroup group, int checkedId) {

        if (checkedId == R.id.radioTodos){
            getLocalidades();
            if (dateFilter != null){
                filterByDate();
            }
            commonFilter = -1;
        }else{
            getLocalidades();
            commonFilter = checkedId;
            getBlockWithCommonFilters();
            if (dateFilter != null){
                filterByDate();
            }
        }

        insertMarcadores(true);
        popUpFilters.dismiss();
    }

    /**
     * Id 0 draws events and all services; id 1 resets blocos to all events and hides services; ids
     * from 2 select one service type, and because filterServicos is then set, event markers are
     * hidden. Example: with three types, id 4 selects tiposServicos.get(2).
     */
    public void radioFiltro(RadioGroup group, int checkedId) {

        if(checkedId == 0){
            filterServicos = null;
            filterLocalidade = false;
        } else if(checkedId == 1) {
            // mostrar locais
            blocos = Repository.instance.getBlocos();//todos
            filterServicos = null;
            filterLocalidade = true;
        } else if(checkedId > 0 && checkedId < tiposServicos.size() + 2) {
            filterServicos = tiposServicos.get(checkedId-2);
            filterLocalidade = false;
        }

        insertMarcadores(true);
        popUpFiltro.dismiss();
    }

    /**
     * radioTodos restores all events and reapplies the common and date filters; a Localidade id
     * selects that region and rebuilds through getLocalidades. A heading index changes nothing but
     * still closes the popup.
     */
    public void radioPolos(RadioGroup group, int checkedId) {

        if (checkedId == R.id.radioTodos){

            blocos = Repository.instance.getBlocos();//todos
            if (commonFilter != -1){
                getBlockWithCommonFilters();
            }

            if (dateFilter != null){
                filterByDate();
            }

            insertMarcadores(true);
            // Cleared after the redraw; the order is harmless because only getLocalidades reads
            // it.
            localidade = null;
        }else if(polosRegiao.get(checkedId) instanceof Localidade) {
            localidade = (Localidade)polosRegiao.get(checkedId);
            getLocalidades();

            if (commonFilter != -1){
                getBlockWithCommonFilters();
            }

            if (dateFilter != null){
                filterByDate();
            }

            insertMarcadores(true);

        }

        popUpPolos.dismiss();
    }

    /**
     * Installs the custom info-window adapter and the click listener, then draws the first markers
     * with the camera at the start position.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        MapsInfoWindowAdapter mapsAdapter = new MapsInfoWindowAdapter(getBaseContext());
        this.map.clear();
        this.map.setInfoWindowAdapter(mapsAdapter);
        this.map.setOnInfoWindowClickListener(this);

        insertMarcadores(false);
    }

    /**
     * Clears the map and redraws the markers from blocos and the service filters. Only a false
     * argument, used once from onMapReady, moves the camera to the fixed start position, so later
     * redraws keep the user's view. Before the map arrives it draws nothing, and onMapReady then
     * draws what the filters have left.
     */
    private void insertMarcadores(boolean defaultLocation) {
        if(this.map == null){
            return;
        }
        this.map.clear();

        GuiUtil.getMapsPins(this).size();

        // Event markers are drawn only when no single service type is chosen.
        if (filterServicos == null) {
            // The snippet Bloco@i stores the position in blocos that onInfoWindowClick reads back.
            for(int i = 0 ; i < blocos.size(); i ++){
                Evento bloco = blocos.get(i);
                //Adiciona localizacao do Bloco
                this.map.addMarker(new MarkerOptions()
                        .position(new LatLng(bloco.getLat(), bloco.getLng()))
                        .title(bloco.getTitulo())
                        .icon(GuiUtil.getMapsPin("localizacao")))
                        .setSnippet("Bloco@" + i);
            }
        }

        //Percorrendo os tipos de serviços para verificar quais poderão ser adicionados no mapa.
        if(!filterLocalidade){
            // Skipped in events-only mode; otherwise each type shown on the map, or only the
            // chosen type, gets one marker per service, tagged servico@id.
            for (int i = 0; i < tiposServicos.size(); i++) {
                TiposServicos tipo = tiposServicos.get(i);

                if(tipo.getAppears_on_map() == 1) {
                    // verificar se tem filtro de serviço

                    if(filterServicos == null || filterServicos.getName().equals(tipo.getName())) {
                        ArrayList<Servico> servicos = Repository.instance.getServicos(tipo);

                        for (int k = 0; k < servicos.size(); k++) {

                            Servico servico = servicos.get(k);
                            this.map.addMarker(new MarkerOptions()
                                    .position(new LatLng(servico.getLat(), servico.getLng()))
                                    .title(servico.getTitle())
                                    .icon(GuiUtil.getMapsPin(servico.getService_type_name())))
                                    .setSnippet("servico@" + servico.getId());

                        }
                    }
                }
            }
        }

        // Moves the camera only on the first draw, to a fixed point at zoom 14.
        if(!defaultLocation){
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-22.9111438,-43.1648755), 14));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Routes results by request code: 100 is location, 123 is the fixed-number call, and 101
        // is the service call started in onInfoWindowClick.
        switch (requestCode) {
            case 100:
                // Fine or coarse must come back granted before retrying,
                // as buttonLocation accepts either. buttonLocation ignores its view argument.
                if ( (grantResults.length == 2) &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED) ) {
                    buttonLocation(null);
                    Log.i("DIALOG", "aceita");
                } else {
                    Toast.makeText(this, getResources().getString(R.string.title_permissions), Toast.LENGTH_SHORT).show();
                    Log.i("DIALOG", "negada");
                }
                break;
            case 123:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPolice();
                }
                break;
            case 101:
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the phone number stored before the request, since the result carries no
                    // service.
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneToCall)));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * The first focus change opens the services popup automatically; the flag stops later focus
     * changes from opening it again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!popupIsShow){
            buttonPoupup(null);
            popupIsShow = true;
        }
    }

    /**
     * Resets blocos to every event when no region is chosen, or to the events whose local id
     * equals the region's id; each rebuild starts here.
     */
    private void getLocalidades(){

        if (localidade == null){
            blocos = Repository.instance.getBlocos();//todos
        }else{
            blocos = new ArrayList<>();
            ArrayList<Evento> e = Repository.instance.getBlocos();//todos
            for (Evento ev: e){
                if (ev.getLocal().getId() == localidade.getId()){
                    blocos.add(ev);
                }
            }
        }
    }

    /**
     * Narrows blocos by the position of commonFilter in filters: the last two positions are
     * audience bands, positions from tipos.size() on are periods, and lower positions are event
     * types.
     */
    private void getBlockWithCommonFilters() {

        // verificar se o filtro selecionado é por audiencia
        if(commonFilter == filters.size()-1 || commonFilter == filters.size()-2) {

            ArrayList<Evento> blocosFiltro = new ArrayList();

            // The second-to-last entry keeps audiences of at least 10000 and the last keeps those
            // below, so 9999 goes to the low band; an audience that is not all digits is dropped
            // in both.
            if(commonFilter == filters.size()-2) {
                // filtra por audiencia alta
                 for (Evento filtro: blocos) {
                     if (filtro.getAudience().matches("\\d+") && Integer.parseInt(filtro.getAudience()) >= 10000){
                         blocosFiltro.add(filtro);
                     }
                 }
                 blocos = blocosFiltro;

            } else {
                // filtra por audiencia baixa
                for (Evento filtro: blocos) {
                    if (filtro.getAudience().matches("\\d+") && Integer.parseInt(filtro.getAudience()) < 10000)
                        blocosFiltro.add(filtro);
                }
                blocos = blocosFiltro;
            }
        } else if (commonFilter >= Repository.instance.getTipos().size()){
            // verifica se o filtro selecionado é por período

            // retirar número da localizacao
            int period = commonFilter - Repository.instance.getTipos().size();

            ArrayList<Evento> blocosFiltro = new ArrayList<Evento>();
            for (Evento filtro: blocos) {
                if (getPeriod(filtro.getData()) ==  period){
                    blocosFiltro.add(filtro);
                }
            }
            blocos =  blocosFiltro;

        }else{

            //caso seja outro filtro filtra apartir daqui
            String tipo = tipos.get(commonFilter);
            ArrayList<Evento> blocosFiltro = new ArrayList<Evento>();

            for (Evento filtro: blocos) {
                // Type matching ignores case.
                if (tipo.equalsIgnoreCase(filtro.getTipo())){
                    blocosFiltro.add(filtro);
                }
            }

            blocos =  blocosFiltro;
        }
    }

    /**
     * Maps the start hour to a band: 4 to 12 returns 0, 13 to 17 returns 1, and the rest (18 to 3)
     * returns 2. Hour 12 passes the first test, so it returns 0.
     */
    private int getPeriod(Date time){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        int hora = calendar.get(Calendar.HOUR_OF_DAY);

        if (hora >= 4 && hora <=12){
            return 0;
        }else if (hora >= 12 && hora <= 17){
            return 1;
        }else{
            return 2;
        }
    }

    /**
     * Keeps events whose start, moved back 18,000,000 ms (five hours), falls on the same day of
     * the year as dateFilter. For example, an event at 03:00 on the 10th reads as 22:00 on the 9th
     * and matches a filter for the 9th. The year is not compared.
     */
    void  filterByDate(){
        //filtrar por data, hora
        ArrayList<Evento> bl = new ArrayList<>();
        Date data = null;
        Calendar calendarWithHour = null;
        Calendar calendar = null;

        for (Evento b : blocos) {
            data  = b.getData();
            calendarWithHour = Calendar.getInstance();
            calendar = Calendar.getInstance();
            // The event's own Date is shifted and then shifted back, so it ends with its original
            // value.
            data.setTime(data.getTime() - 18000000);
            calendarWithHour.setTime(data);
            data.setTime(data.getTime() + 18000000);
            calendar.setTime(dateFilter);

            if (calendarWithHour.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                bl.add(b);
            }
        }

        blocos = bl;
    }
}
