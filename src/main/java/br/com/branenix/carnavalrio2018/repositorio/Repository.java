/*
 * Loads the carnival schedule data from a JSON file into in-memory lists and answers the app's
 * list queries from them, while a private SQLite database keeps the user's saved events and a
 * config row. getSingleton creates the one shared instance and runs init, which creates the
 * tables, reads the JSON, parses it with writeDataBase, sets the GMT-03:00 zone and installs the
 * fonts; later calls only swap in the newest Context. The query methods return copies or filtered
 * lists of the parsed objects. The insertHeaders methods sort a list and interleave String headers
 * with the items for sectioned views. Two getters sort the shared lists in place, so those lists'
 * order depends on which getter ran last.
 */
package br.com.branenix.carnavalrio2018.repositorio;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;

import br.com.branenix.carnavalrio2018.FontsOverride;
import br.com.branenix.carnavalrio2018.modelo.Evento;
import br.com.branenix.carnavalrio2018.modelo.Localidade;
import br.com.branenix.carnavalrio2018.modelo.Servico;
import br.com.branenix.carnavalrio2018.modelo.StaticPage;
import br.com.branenix.carnavalrio2018.modelo.StaticText;
import br.com.branenix.carnavalrio2018.modelo.TiposServicos;
import br.com.branenix.carnavalrio2018.modelo.Translation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Repository {

    /**
     * Replaced by the Context of each getSingleton call; database opens and asset reads use
     * whichever was stored last.
     */
    private Context context;

    /**
     * Each list is rebuilt by writeDataBase on every parse; most getters hand out copies or
     * filtered lists, but these public fields hold the shared objects themselves.
     */
    public ArrayList<TiposServicos> tiposServicosList;
    public ArrayList<StaticPage> staticPagesList;
    public ArrayList<StaticText> staticTextsList;
    public ArrayList<Servico> servicosList;
    public ArrayList<Localidade> localidadesList;
    public ArrayList<Evento> eventosList;

    /**
     * Opened lazily and reopened after a close; read it only through mDataBase().
     */
    private SQLiteDatabase _mDataBase;

    /**
     * Assigned only by getSingleton; instance methods reach the database and context through it,
     * so it must be set before they run.
     */
    public static Repository instance;

    /**
     * Only strings that match this pattern exactly parse, with an offset like -0300. An event
     * whose date does not match is left out. Parsed instants take their offset from the text, so
     * the zone set later in init changes formatting only.
     */
    public SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
    /**
     * Milliseconds since the epoch at the moment init ran.
     */
    private long lastUpdate = 0;
    /**
     * Formats the day headers of insertHeaders as the full weekday name then day/month, in the
     * device language; init sets its zone to GMT-03:00.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd/MM", Locale.getDefault());

    private Typeface bree_regular_font;
    private Typeface bree_light_font;
    private Typeface bree_serif_regular_font;

    public ProgressDialog mDialog;


    /**
     * Opens the private database file carnaRioBase with the current Context when the handle is
     * null or closed, so callers get an open handle.
     */
    private SQLiteDatabase mDataBase() {
        if (Repository.instance._mDataBase == null) {
            Repository.instance._mDataBase = context.openOrCreateDatabase("carnaRioBase", Context.MODE_PRIVATE, null);
        } else if (!Repository.instance._mDataBase.isOpen()) {
            Repository.instance._mDataBase = context.openOrCreateDatabase("carnaRioBase", Context.MODE_PRIVATE, null);
        }
        return Repository.instance._mDataBase;
    }

    /**
     * Creates the shared instance and runs init only on the first call; later calls skip init, so
     * a changed JSON file is read only when init or writeDataBase runs again.
     */
    public static Repository getSingleton(Context ctx) {
        if (Repository.instance == null) {
            Repository.instance = new Repository();
            Repository.instance.context = ctx;
            Repository.instance.init();

        } else {
            Repository.instance.context = ctx;
        }
        return Repository.instance;
    }

    /**
     * createTables runs first so the agenda and configs queries find their tables; parsing runs
     * before the zones are set, which affects only how format and sdf print.
     */
    public void init() {

        Repository.instance.lastUpdate = System.currentTimeMillis();
        Repository.instance.createTables();

        // Reads "carnaval_rio19.json" from the app's external files "/Documents" folder, or the
        // bundled assets/json/banco.json while that file is missing. Null if reading fails.
        String jsonText = readFromJsonTxt();

        Repository.instance.writeDataBase(jsonText);
        format.setTimeZone(TimeZone.getTimeZone("GMT-03:00"));
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-03:00"));
        // The Bold file goes into bree_serif_regular_font, which is handed to FontsOverride for
        // DEFAULT; the Regular face is handed over for MONOSPACE and SERIF.
        Repository.instance.bree_regular_font = Typeface.createFromAsset(context.getAssets(), "fonts/SimplonBP-Regular.ttf");
        Repository.instance.bree_light_font = Typeface.createFromAsset(context.getAssets(), "fonts/SimplonBP-Light.ttf");
        Repository.instance.bree_serif_regular_font = Typeface.createFromAsset(context.getAssets(), "fonts/SimplonBP-Bold.ttf");

        FontsOverride.setDefaultFont(context, "DEFAULT", Repository.instance.getBreeSerifRegularFont());
        FontsOverride.setDefaultFont(context, "MONOSPACE", Repository.instance.getBreeRegularFont());
        FontsOverride.setDefaultFont(context, "SERIF", Repository.instance.getBreeRegularFont());

    }


    /**
     * Reads the whole text line by line, adding a newline after each line, so a non-empty result
     * ends with one extra newline; an empty file yields an empty string, and any I/O error yields
     * null after the stack trace prints.
     */
    private String readFromJsonTxt() {

        InputStream inputStream;

        try {
            String result = "";
            String line;

            File file = new File(Repository.instance.context.getExternalFilesDir("/Documents"), "carnaval_rio19.json");
            inputStream = file.exists() ? new FileInputStream(file) : Repository.instance.context.getAssets().open("json/banco.json");
            InputStreamReader isr = new InputStreamReader(inputStream);

            BufferedReader br = new BufferedReader(isr);
            while (true) {
                line = br.readLine();
                if (line == null) {
                    inputStream.close();
                    isr.close();

                    return result;
                }
                result += line + "\n";
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();

        }
        return null;
    }

    /**
     * Parses the JSON text into the six lists. services is read with getJSONArray, so a payload
     * without it throws before any section is parsed and every list stays empty. Neighborhoods are
     * parsed before street attractions because each event looks up its Localidade in
     * localidadesList by neighborhood_id. A JSONException partway through, such as an array entry
     * that is not an object, stops the parse with the lists holding whatever was added so far.
     */
    public void writeDataBase(String jsonText) {

        try {

            // These lists are rebuilt on every call, so a missing section leaves its list empty.
            tiposServicosList = new ArrayList<>();
            staticPagesList = new ArrayList<>();
            staticTextsList = new ArrayList<>();
            servicosList = new ArrayList<>();
            eventosList = new ArrayList<>();
            localidadesList = new ArrayList<>();

            // Null text (the file could not be read) fails as empty text does, with the
            // JSONException caught below.
            JSONObject payload = new JSONObject(jsonText != null ? jsonText : "");

            // optJSONArray returns null for a missing or non-array key, and the null checks below
            // then leave that list empty.
            JSONArray service_types = payload.optJSONArray("service_types");
            JSONArray services = payload.getJSONArray("services");
            JSONArray street_attractions = payload.optJSONArray("street_attractions");
            JSONArray neighborhood = payload.optJSONArray("neighborhoods");
            JSONArray static_pages = payload.optJSONArray("static_pages");
            JSONArray static_texts = payload.optJSONArray("static_texts");

            boolean appears_on_map = false;
            boolean has_location = false;
            boolean phone_call_on_select = false;

            int menu_order = 0;
            double lat = 0.0d;
            double lng = 0.0d;
            int id_servicos = 0;

            String name = "";
            String title = "";
            String inner_menu_name = "";
            String description = "";
            String address = "";
            String phone1 = "";
            String service_type_name = "";
            int id_region = 0;

            JSONObject translations;

            if (service_types != null) {
                for (int i = 0; i < service_types.length(); i++) {
                    JSONObject properties;
                    properties = service_types.getJSONObject(i);

                    int id = properties.optInt("id");
                    name = properties.optString("name");
                    // Titles and addresses keep their apostrophes; in descriptions they are
                    // replaced by a space. The model objects keep these strings.
                    title = properties.optString("title");
                    appears_on_map = properties.optBoolean("appears_on_map");
                    has_location = properties.optBoolean("has_location");
                    phone_call_on_select = properties.optBoolean("phone_call_on_select");
                    menu_order = properties.optInt("menu_order");
                    inner_menu_name = properties.optString("inner_menu_name");

                    translations = properties.optJSONObject("translations");
                    ArrayList<Translation> transList = new ArrayList<>();
                    if (translations != null) {
                        // Each key of the translations object becomes one Translation of key and
                        // text; a missing object gives an empty list rather than null.
                        Iterator<String> keys = translations.keys();
                        while (keys.hasNext()) {
                            String sKey = keys.next();
                            String text = translations.getString(sKey);
                            Translation trans = new Translation(sKey, text);
                            transList.add(trans);
                        }
                    }

                    // The three flags are stored as 1 or 0; absent flags read as false and absent
                    // numbers as 0 through optBoolean and optInt.
                    TiposServicos tiposServicos = new TiposServicos(id, name, title, appears_on_map ? 1 : 0, has_location ? 1 : 0, phone_call_on_select ? 1 : 0, menu_order, inner_menu_name, transList);
                    tiposServicosList.add(tiposServicos);

                }
            }

            if (services != null) {
                for (int i = 0; i < services.length(); i++) {
                    JSONObject properties;
                    properties = services.getJSONObject(i);
                    id_servicos  = properties.optInt("id");
                    service_type_name = properties.optString("service_type_name");
                    title = properties.optString("title");
                    description = properties.optString("description").replaceAll("'", " ");
                    // optDouble returns NaN for a missing or non-numeric value, and -1 replaces
                    // it; that point is later measured like any other coordinate in the distance
                    // sort.
                    lat = properties.optDouble("lat");
                    lat = Double.isNaN(lat) ? -1 : lat;

                    lng = properties.optDouble("lng");
                    lng = Double.isNaN(lng) ? -1 : lng;

                    address = properties.optString("address");
                    phone1 = properties.optString("phone1");
                    Servico servico = new Servico(id_servicos, service_type_name, title, description, lat, lng, properties.optString("address"), phone1);
                    servicosList.add(servico);
                }
            }

            if (neighborhood != null) {
                HashMap<String, ArrayList<String>> region_list = new HashMap<>();
                for (int i = 0; i < neighborhood.length(); i++) {
                    JSONObject ri = neighborhood.getJSONObject(i);
                    String new_region = ri.optString("region");
                    id_region = ri.optInt("id");

                    name = ri.optString("name");
                    address = ri.optString("address");
                    lat = ri.optDouble("lat");
                    if (Double.isNaN(lat)) {
                        lat = -1.0d;
                    }
                    lng = ri.optDouble("lng");
                    if (Double.isNaN(lng)) {
                        lng = -1.0d;
                    }

                    // The argument order puts the name in the title slot and the region in the
                    // description slot, which insertHeadersOnNeighborhood sorts and groups by.
                    Localidade localidade = new Localidade(id_region, name, new_region, address, lat, lng);
                    localidadesList.add(localidade);
                }
            }

            if (street_attractions != null) {
                for (int i = 0; i < street_attractions.length(); i++) {
                    JSONObject properties;

                    properties = street_attractions.getJSONObject(i);

                    int id = properties.optInt("id");

                    String tipo = properties.optString("attraction_type");
                    address = properties.optString("address");

                    String estimated_audience = properties.optString("estimated_audience");
                    String hora_inicio = properties.optString("parade_time");
                    String hora_fim = properties.optString("end_time");

                    lat = properties.optDouble("lat");
                    lat = Double.isNaN(lat) ? -1 : lat;
                    lng = properties.optDouble("lng");
                    lng = Double.isNaN(lng) ? -1 : lng;
                    address = properties.optString("address");
                    title = properties.optString("title");
                    // optString gives an empty string for a missing date, which fails to parse and
                    // drops the event.
                    String dataStr = properties.optString("date");
                    Date data = null;
                    try {
                        data = format.parse(dataStr);
                    } catch (ParseException e1) {
                        // An event without a date that parses is left out, as every list sorts
                        // or groups the events by date.
                        continue;
                    }

                    description = properties.optString("description").replaceAll("'", " ");

                    id_region = properties.optInt("neighborhood_id");

                    Localidade local = null;

                    // The scan has no break, so when two neighborhoods share an id the last one
                    // wins; no match leaves local null.
                    for (int j = 0; j < localidadesList.size(); j++) {
                        if (localidadesList.get(j).getId() == id_region) {
                            local = localidadesList.get(j);
                        }
                    }

                    // The address gets its apostrophes replaced by spaces here, unlike the title.
                    Evento evento = new Evento(id, tipo, title, data, description, local, estimated_audience, address.replace("'", " "), lat, lng, hora_inicio, hora_fim);
                    eventosList.add(evento);


                }
            }

            // Static pages and texts are parsed last, so an exception in an earlier section leaves
            // these lists empty.
            if (static_pages != null) {
                writeStaticPages(static_pages);
            }

            if (static_texts != null) {
                writeStaticTexts(static_texts);
            }

        } catch (JSONException e) {

            e.printStackTrace();
        }

    }

    /**
     * Rebuilds staticPagesList with one StaticPage per entry, collecting translations the same way
     * as for service types.
     */
    private void writeStaticPages(JSONArray static_pages) throws JSONException {
        int id;
        String name;
        String title;
        int menu_order;
        String inner_menu_name;
        String content_type;
        JSONObject translations;
        staticPagesList = new ArrayList<>();
        if (static_pages != null) {
            for (int i = 0; i < static_pages.length(); i++) {
                JSONObject properties;
                properties = static_pages.getJSONObject(i);
                id = properties.optInt("id");
                name = properties.optString("name");
                title = properties.optString("title");
                menu_order = properties.optInt("menu_order");
                inner_menu_name = properties.optString("inner_menu_name");
                content_type = properties.optString("content_type");
                translations = properties.optJSONObject("translations");
                ArrayList<Translation> transList = new ArrayList<>();
                if (translations != null) {
                    Iterator<String> keys = translations.keys();
                    while (keys.hasNext()) {
                        String sKey = keys.next();
                        String text = translations.getString(sKey);
                        Translation trans = new Translation(sKey, text);
                        transList.add(trans);
                    }
                }
                staticPagesList.add(new StaticPage(id, name, title, menu_order, inner_menu_name, content_type, transList));
            }
        }
    }

    /**
     * Rebuilds staticTextsList; each text keeps its static_page_id, which getTextoEstatico filters
     * on.
     */
    private void writeStaticTexts(JSONArray static_texts) throws JSONException {
        int id;
        int static_page_id;
        String locale;
        String text;
        String static_page_name;
        staticTextsList = new ArrayList<>();
        if (static_texts != null) {
            for (int i = 0; i < static_texts.length(); i++) {
                JSONObject properties;
                properties = static_texts.getJSONObject(i);
                id = properties.optInt("id");
                static_page_id = properties.optInt("static_page_id");
                locale = properties.optString("locale");
                text = properties.optString("text");
                static_page_name = properties.optString("static_page_name");
                staticTextsList.add(new StaticText(id, static_page_id, locale, text, static_page_name));
            }
        }
    }

    /**
     * IF NOT EXISTS lets init run on every launch without losing saved events or the config row.
     */
    private void createTables() {
        mDataBase().execSQL("CREATE TABLE IF NOT EXISTS agenda (id_attractions INTEGER);");
        mDataBase().execSQL("CREATE TABLE IF NOT EXISTS configs (last_update TEXT);");
    }

    /**
     * The agenda column has no uniqueness rule, so saving the same event twice stores two rows and
     * getAgenda then returns it twice; removerAgenda deletes every row with that id.
     */
    public void inserirAgenda(Evento event) {
        mDataBase().execSQL("INSERT INTO agenda VALUES (" + event.getId() + ");");

    }

    public void removerAgenda(Evento event) {
        mDataBase().execSQL("DELETE FROM agenda WHERE id_attractions = (" + event.getId() + ");");

    }

    /**
     * Collects each event's type, then removes later duplicates in place, keeping first-appearance
     * order with case-sensitive matching. Example: A, B, A, C, B becomes A, B, C.
     */
    public ArrayList<String> getTipos() {
        ArrayList<String> tipos = new ArrayList<>();

        for (Evento evento : eventosList) {
            tipos.add(evento.getTipo());
        }

        for(int l=0; l<tipos.size(); l++) {
            for (int k = l + 1; k < tipos.size(); k++) {

                if (tipos.get(l).equals(tipos.get(k))) {

                    tipos.remove(k);
                    // Stepping k back re-checks the element that the removal shifted into position
                    // k.
                    k--;
                }

            }
        }

        return tipos;
    }

    /**
     * Titles come from getLocais, which reads the stages table ordered by title.
     */
    public ArrayList<String> getPolos() {

        ArrayList<String> polos = new ArrayList<>();
        ArrayList<Localidade> locais = getLocais();
        for(int k=0 ; k < locais.size(); k++) {

            String polo = locais.get(k).getTitulo();
            // found becomes true when the title is already in polos. Only unseen titles are added,
            // keeping the query's title order.
            boolean found = false;
            for(int i=0; found==false && i<polos.size(); i++) {
                if(polo.equals(polos.get(i))){
                    found = true;
                }
            }
            if (found == false) {
                polos.add(polo);
            }

        }


        return polos;
    }

    /**
     * Shallow copy: the list is new but holds the same Evento objects, so changing an element also
     * changes it in eventosList.
     */
    public ArrayList<Evento> getBlocos() {
        ArrayList<Evento> eventos = new ArrayList<>();

        for (Evento evento : eventosList) {
            eventos.add(evento);
        }

        return eventos;
    }

    /**
     * Case-insensitive substring match on the title in the default locale; an empty search matches
     * every event, and a null search throws NullPointerException.
     */
    public ArrayList<Evento> getBlocosComNome(String search) {
        ArrayList<Evento> eventos = new ArrayList<>();

        for (Evento evento : eventosList) {
            if(evento.getTitulo().toLowerCase().contains(search.toLowerCase())) {
                eventos.add(evento);
            }
        }

        return eventos;
    }


    /**
     * Maps each saved id back to its parsed event; ids with no event in eventosList are skipped.
     * Results follow the row order the query returns.
     */
    public ArrayList<Evento> getAgenda() {
        ArrayList<Evento> eventos = new ArrayList<>();

        Cursor c = mDataBase().rawQuery("Select * from agenda", null);

        if (c.moveToFirst()) {
            do {
                long index = c.getLong(0);
                for (Evento evento : eventosList) {
                    if (evento.getId() == index) {
                        eventos.add(evento);
                    }
                }
            } while (c.moveToNext());
        }
        c.close();

        return eventos;
    }

    /**
     * Returns the shared Evento only if the id is both saved in agenda and present in eventosList,
     * otherwise null; the cursor is closed on both exit paths.
     */
    public Evento getAgendaById(int id_item) {

        Cursor c = mDataBase().rawQuery("Select * from agenda where id_attractions = " + id_item, null);

        if (c.moveToFirst()) {
            do {
                long index = c.getLong(0);
                for (Evento evento : eventosList) {
                    if (evento.getId() == index) {
                        c.close();
                        return evento;
                    }
                }
            } while (c.moveToNext());
        }
        c.close();

        return null;
    }


    /**
     * Returns Strings and Evento objects mixed: a day label before the first event of each day,
     * then the events in date order. Example, with the device in GMT-03:00: events at 22:00 one
     * day and at 03:00 and 15:00 the next yield label, event, event, label, event, because getDay
     * counts the 03:00 event as the previous day.
     */
    public ArrayList<Object> insertHeaders(ArrayList<Evento> eventos) {
        final ArrayList<Object> newLista = new ArrayList();

        // Sorts the caller's list in place by date, so the caller sees the new order. Every event
        // needs a non-null date, or compareTo throws NullPointerException. writeDataBase leaves
        // out the events whose "date" does not parse.
        Collections.sort(eventos, new Comparator<Evento>() {
            public int compare(Evento o1, Evento o2) {
                return o1.getData().compareTo(o2.getData());
            }
        });

        if (!eventos.isEmpty()) {
            Evento e0 = eventos.get(0);
            newLista.add(0, getDayString(e0.getData()));
            int lastDay = getDay(e0.getData());
            newLista.add(e0);
            for (int i = 1; i < eventos.size(); i++) {
                Evento e1 = eventos.get(i);
                int currDay = getDay(e1.getData());
                // Strictly greater works because the list is sorted ascending; an equal day
                // continues the current section.
                if (currDay > lastDay) {
                    lastDay = currDay;
                    newLista.add(getDayString(e1.getData()));
                }
                newLista.add(e1);
            }
        }
        return newLista;
    }

    /**
     * Does not sort: a header is added whenever the type differs, ignoring case, from the previous
     * event's, so the caller must group events by type first. Example: samba, Samba, rock, samba
     * yields headers samba, rock, samba.
     */
    public ArrayList<Object> insertHeadersBlocos(ArrayList<Evento> eventos) {
        final ArrayList<Object> newLista = new ArrayList();

        if (!eventos.isEmpty()) {
            Evento e0 = eventos.get(0);
            newLista.add(e0.getTipo());
            newLista.add(e0);
            String lastTipo = e0.getTipo();
            for (int i = 1; i < eventos.size(); i++) {
                Evento e1 = eventos.get(i);
                String currTipo = e1.getTipo();
                if (!currTipo.equalsIgnoreCase(lastTipo)) {
                    lastTipo = currTipo;
                    newLista.add(currTipo);
                }
                newLista.add(e1);
            }
        }
        return newLista;
    }

    /**
     * Same shallow copy as getBlocos, read through the static instance.
     */
    public ArrayList<Evento> getEventos() {
        final ArrayList<Evento> newLista = new ArrayList();
        for(Evento e : instance.eventosList) {
            newLista.add(e);
        }
        return newLista;

    }

    /**
     * Fixed filter labels, built anew on each call.
     */
    public ArrayList<String> getPeriodosDia() {

        ArrayList<String> periodos = new ArrayList<>();

        periodos.add("Manh\u00e3");
        periodos.add("Tarde");
        periodos.add("Noite");

        return periodos;
    }

    public ArrayList<String> getQtdPessoas() {
        ArrayList<String> qtd = new ArrayList<>();

        qtd.add("+ 10mil Pes.");
        qtd.add("- 10mil Pes.");

        return qtd;
    }

    /**
     * Reads the stages table by column position: id, title, description, address, lat, lng. Each
     * call queries the database anew, unlike getLocaisWithRegion, which copies the parsed
     * neighborhoods.
     */
    public ArrayList<Localidade> getLocais() {

        ArrayList<Localidade> locais = new ArrayList<>();

        Cursor c = mDataBase().rawQuery("SELECT * FROM stages ORDER BY title", null);

        if (c.moveToFirst()) {
            do {
                int id = c.getInt(0);
                String titulo = c.getString(1);
                String descricao = c.getString(2);
                String endereco = c.getString(3);
                double lat = c.getDouble(4);
                double lng = c.getDouble(5);
                locais.add(new Localidade(id, titulo, descricao, endereco, lat, lng));

            } while (c.moveToNext());
        }
        c.close();

        return locais;
    }

    /**
     * New Localidade objects built from the parsed neighborhoods; the description slot holds the
     * region text from writeDataBase.
     */
    public ArrayList<Localidade> getLocaisWithRegion() {

        ArrayList<Localidade> locais = new ArrayList<>();


        for(Localidade m : Repository.instance.localidadesList){

            locais.add(new Localidade(m.getId(),m.getTitulo(),m.getDescricao(),m.getEndereco(),m.getLat(),m.getLng()) );
        }

        return locais;
    }

    /**
     * Sorting happens on this fresh copy, so localidadesList keeps its parse order.
     */
    public ArrayList<Object> getWithNeighborhoodRegion() {

        final ArrayList<Localidade> spots = getLocaisWithRegion();

        return insertHeadersOnNeighborhood(spots);
    }

    /**
     * Sorts the caller's list by region, then by name, both case-sensitive, and adds a header each
     * time the region changes, ignoring case. Uppercase sorts before lowercase, so regions Centro,
     * Zona Sul and centro come out in that order with three headers.
     */
    public ArrayList<Object> insertHeadersOnNeighborhood(ArrayList<Localidade> spots) {
        final ArrayList<Object> newLista = new ArrayList();


            Collections.sort(spots, new Comparator<Localidade>() {
                public int compare(Localidade o1, Localidade o2) {



                    if(o1.getDescricao().compareTo(o2.getDescricao()) == 0){

                        return o1.getTitulo().compareTo(o2.getTitulo());
                    }


                    else { return o1.getDescricao().compareTo(o2.getDescricao()); }



                }
            });



        if (!spots.isEmpty()) {
            Localidade s1 = spots.get(0);
            newLista.add(s1.getDescricao());
            newLista.add(s1);
            String lastLetter = s1.getDescricao();
            for (int i = 1; i < spots.size(); i++) {
                Localidade s2 = spots.get(i);
                String currLetter = s2.getDescricao();
                if (!currLetter.equalsIgnoreCase(lastLetter)) {
                    lastLetter = currLetter;
                    newLista.add(currLetter);
                }
                newLista.add(s2);
            }
        }



        return newLista;

    }



    public ArrayList<Servico> getServicos()
    {
        ArrayList<Servico> servicos = new ArrayList<>();

        for (Servico servico : servicosList) {
            servicos.add(servico);
        }

        return servicos;
    }

    /**
     * Returns a new Servico copied from the last match by id, or null; changes to it do not reach
     * servicosList.
     */
    public Servico getServico(int id)
    {
        Servico new_servico = null;

        for (Servico servico : servicosList) {
            if(servico.getId() == id) {
                new_servico = new Servico(id, servico.getService_type_name(), servico.getTitle(), servico.getDescription(), servico.getLat(), servico.getLng(), servico.getAddress(), servico.getPhone1());
            }
        }

        return new_servico;
    }

    /**
     * Exact, case-sensitive match of each service's type name against the type's name; the results
     * are copies.
     */
    public ArrayList<Servico> getServicos(TiposServicos type)
    {
        ArrayList<Servico> servicos = new ArrayList<>();

        for (Servico servico : servicosList) {
            if(servico.getService_type_name().equals(type.getName())) {
                servicos.add(new Servico(servico.getId(), servico.getService_type_name(), servico.getTitle(), servico.getDescription(), servico.getLat(), servico.getLng(), servico.getAddress(), servico.getPhone1()));
            }
        }

        return servicos;
    }

    /**
     * Collections.sort is stable, so types with equal menu_order keep their JSON order.
     */
    public ArrayList<TiposServicos> getListaTiposServicos()
    {
        ArrayList<TiposServicos> lista = new ArrayList();
        Collections.sort(tiposServicosList, new Comparator<TiposServicos>() {
            @Override
            public int compare(TiposServicos o1, TiposServicos o2) {
                // menu_order is compared as a number, so 9 sorts before 10. This also reorders
                // the shared tiposServicosList in place. Only the returned copies, with copied
                // translations, go to the caller.
                return Integer.compare(o1.getMenu_order(), o2.getMenu_order());
            }
        });

        for (TiposServicos tipo : tiposServicosList) {
            int id = tipo.getId();
            String name = tipo.getName();
            String title = tipo.getTitle();
            int appears_on_map = tipo.getAppears_on_map();
            int has_location = tipo.getHas_location();
            int phone_call_on_select = tipo.getPhone_call_on_select();
            int menu_order = tipo.getMenu_order();
            String inner_menu_name = tipo.getInner_menu_name();
            ArrayList<Translation> trans = tipo.getTranslations();

            ArrayList<Translation> new_trans = new ArrayList<>();

            for (Translation tran : trans) {
                Translation each_translation = new Translation(tran.getLocation(), tran.getText());
                new_trans.add(each_translation);
            }

            TiposServicos new_tipo = new TiposServicos(id, name, title, appears_on_map, has_location, phone_call_on_select ,menu_order, inner_menu_name, new_trans);

            lista.add(new_tipo);
        }

        return lista;
    }

    /**
     * Returns copies in menu order, with copied translations, as getListaTiposServicos does.
     */
    public ArrayList<StaticPage> getListaPaginasEstaticas()
    {
        ArrayList<StaticPage> lista = new ArrayList();
        Collections.sort(staticPagesList, new Comparator<StaticPage>() {
            @Override
            public int compare(StaticPage o1, StaticPage o2) {

                // Like the service types, compared as a number: menu_order 2 sorts before 10. The
                // shared staticPagesList is reordered in place.
                return Integer.compare(o1.getMenu_order(), o2.getMenu_order());
            }
        });

        for (StaticPage pagina : staticPagesList) {
            int id = pagina.getId();
            String name = pagina.getName();
            String title = pagina.getTitle();
            int menu_order = pagina.getMenu_order();
            String content_type = pagina.getContent_type();
            String inner_menu_name = pagina.getInner_menu_name();

            ArrayList<Translation> trans = pagina.getTranslations();

            ArrayList<Translation> new_trans = new ArrayList<>();

            for (Translation tran : trans) {
                Translation each_translation = new Translation(tran.getLocation(),tran.getText());
                new_trans.add(each_translation);
            }

            StaticPage new_pagina = new StaticPage(id,name,title,menu_order,inner_menu_name,content_type,new_trans);

            lista.add(new_pagina);
        }

        return lista;
    }

    /**
     * Sorts the caller's list by title, ignoring case, and interleaves letter headers. Titles
     * starting with a digit sort first and share one 0-9 header; the first header keeps the
     * character as written, later ones are upper-cased. Example: abc, Bar, bistro gives a, abc, B,
     * Bar, bistro. Every title must be non-empty, or charAt(0) throws
     * StringIndexOutOfBoundsException.
     */
    public ArrayList<Object> insertHeadersServicos(ArrayList<Servico> servicos) {
        final ArrayList<Object> newLista = new ArrayList();
        Collections.sort(servicos, new Comparator<Servico>() {
            public int compare(Servico o1, Servico o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });
        if (!servicos.isEmpty()) {
            Servico s1 = servicos.get(0);
            if(Character.isDigit(s1.getTitle().charAt(0))) {
                newLista.add(0,"0-9");
            } else {
                newLista.add(0,"" + s1.getTitle().charAt(0));
            }
            char lastLetter = s1.getTitle().toUpperCase(Locale.getDefault()).charAt(0);
            newLista.add(s1);
            for (int i = 1; i < servicos.size(); i++) {
                Servico s2 = servicos.get(i);
                char currLetter = s2.getTitle().toUpperCase(Locale.getDefault()).charAt(0);
                // Digits never open a header, so digit titles after the first stay under 0-9; the
                // first letter title after them differs from lastLetter and opens its own.
                if (currLetter != lastLetter && !Character.isDigit(currLetter)) {
                    lastLetter = currLetter;
                    newLista.add("" + s2.getTitle().toUpperCase(Locale.getDefault()).charAt(0));
                }
                newLista.add(s2);
            }
        }
        return newLista;
    }

    /**
     * Sorts the caller's list by straight-line distance from mLocation, then adds a header
     * whenever a service passes the current bucket's upper bound, labelled with that bound.
     */
    public ArrayList<Object> insertHeadersServicos(ArrayList<Servico> servicos, Location mLocation)
    {
        final Location currentLoc = mLocation;

        Collections.sort(servicos, new Comparator<Servico>() {
            public int compare(Servico servico1, Servico servico2) {

                Location location1 = new Location("passive");
                location1.setLatitude(servico1.getLat());
                location1.setLongitude(servico1.getLng());

                Location location2 = new Location("passive");
                location2.setLatitude(servico2.getLat());
                location2.setLongitude(servico2.getLng());

                int distance1 = 0;

                if (currentLoc != null) {
                    // Compares the two distances in metres. With no current location, every
                    // comparison returns 0, so the order stays as it came.
                    distance1 = Float.compare(currentLoc.distanceTo(location1), currentLoc.distanceTo(location2));
                }
                else
                {
                    distance1 = 0;
                }

                return distance1;
            }
        });

        // range is the current bucket's upper bound. Example: distances 30, 120, 130, 980, 2500
        // give 50m, 30, 150m, 120, 130, 1km, 980, 3km, 2500.
        int range = 50;
        String rangeDim = "m";
        boolean isKm = false;

        ArrayList<Object> lista_servicos = new ArrayList();

        boolean first = true;

        for (int i = 0; i < servicos.size(); i++) {
            Servico servico = servicos.get(i);
            int distance = 0;

            Location servicoLocation = new Location("passive");
            servicoLocation.setLatitude(servico.getLat());
            servicoLocation.setLongitude(servico.getLng());

            // Without a location every distance stays 0, so only the 50m header appears, before
            // the first service.
            if (currentLoc != null) {
                distance = (int) (currentLoc.distanceTo(servicoLocation));
            }

            if(distance < range) {
                if(first) {
                    // Only the first service can fall in the starting 50 m bucket before any
                    // header exists.
                    if(range<1000)
                        lista_servicos.add(range + rangeDim);
                    else
                        lista_servicos.add(range/1000 + rangeDim);
                }
            } else {
                // Grow the range in 50 m steps, then in 1 km steps once past 999 m
                while(distance >= range) {
                    if(isKm) {
                        range+=1000;
                    } else {
                        range+=50;
                    }
                    // range climbs from 950 to exactly 1000 on a 50 m step, so km ranges are whole
                    // thousands and range/1000 divides exactly.
                    if(range>999) {
                        rangeDim="km";
                        isKm = true;
                    }
                }

                if(range<1000)
                    lista_servicos.add(range + rangeDim);
                else
                    lista_servicos.add(range/1000 + rangeDim);
            }
            lista_servicos.add(servico);

            first = false;
        }

        return lista_servicos;
    }

    /**
     * Returns the shared StaticText objects whose static_page_id equals page_id; an unknown id
     * gives an empty list.
     */
    public ArrayList<StaticText> getTextoEstatico(int page_id)
    {
        ArrayList<StaticText> lista = new ArrayList();

        for (StaticText static_text : staticTextsList) {
            if (static_text.getStatic_page_id() == page_id) {
                lista.add(static_text);
            }
        }

        return lista;
    }

    /**
     * Copy of the last type whose name equals the service's type name, or null when none matches.
     */
    public TiposServicos getTipoServicos(Servico servico)
    {
        TiposServicos tipo = null;

        for (TiposServicos tipos_servico : tiposServicosList) {
            if(tipos_servico.getName().equals(servico.getService_type_name())) {
                int id = tipos_servico.getId();
                String name = tipos_servico.getName();
                String title = tipos_servico.getTitle();
                int appears_on_map = tipos_servico.getAppears_on_map();
                int has_location = tipos_servico.getHas_location();
                int phone_call_on_select = tipos_servico.getPhone_call_on_select();
                int menu_order = tipos_servico.getMenu_order();
                String inner_menu_name = tipos_servico.getInner_menu_name();
                ArrayList<Translation> trans = tipos_servico.getTranslations();

                ArrayList<Translation> new_trans = new ArrayList<>();

                for (Translation tran : trans) {
                    Translation each_translation = new Translation(tran.getLocation(),tran.getText());
                    new_trans.add(each_translation);
                }

                tipo = new TiposServicos(id, name, title, appears_on_map, has_location, phone_call_on_select, menu_order, inner_menu_name, new_trans);
            }
        }

        return tipo;
    }

    /**
     * True when at least one agenda row holds this id.
     */
    public boolean isAgendado(long index) {
        Cursor c = mDataBase().rawQuery("Select * from agenda where id_attractions = " + index, null);
        boolean b = c.moveToFirst();
        c.close();
        return b;
    }

    /**
     * Reports a first launch while configs is empty; after updateConfigs writes a row, this
     * returns false.
     */
    public boolean isFirstLaunch() {
        Cursor c = mDataBase().rawQuery("Select * from configs", null);
        boolean b = !c.moveToFirst();
        c.close();
        return b;
    }



    // The day is taken from the date shifted back by five hours
    private int getDay(Date data) {
        // Day d of year Y gives d + 365 * Y; insertHeaders needs only that a later day in the same
        // year gives a larger number.
        Calendar cal = Calendar.getInstance();

        // The event's own Date is shifted by 18,000,000 ms (5 hours) and restored, so the Evento
        // ends unchanged; an event at 02:00 therefore counts as the previous day.
        data.setTime(data.getTime() - 18000000);
        cal.setTime(data);
        data.setTime(data.getTime() + 18000000);
        return cal.get(Calendar.DAY_OF_YEAR) + (cal.get(Calendar.YEAR) * 365);
    }

    /**
     * Applies the same 5-hour shift as getDay, so a label names the day its section was grouped
     * under.
     */
    private String getDayString(Date data) {
        data.setTime(data.getTime() - 18000000);
        String formatedDate = sdf.format(data);
        data.setTime(data.getTime() + 18000000);
        return formatedDate;
    }

    /**
     * Deleting first keeps configs at one row holding the latest server time; the value is bound
     * as a parameter.
     */
    public void updateConfigs(String serverTime) {
        mDataBase().execSQL("DELETE FROM configs;");
        mDataBase().execSQL("INSERT INTO configs VALUES (?);", new Object[]{serverTime});
    }

    public Typeface getBreeRegularFont() {
        return bree_regular_font;
    }

    public Typeface getBreeSerifRegularFont() {
        return bree_serif_regular_font;
    }

    /**
     * Parses a separate JSON text and reads its date field with format; returns null when the text
     * is not a JSON object or the date does not match the pattern.
     */
    public Date getDate(String jsonText) {

        Date data = null;

        try {
            JSONObject payload  = new JSONObject(jsonText);
            String dataStr = payload.optString("date");
            try {
                data = format.parse(dataStr);

            } catch (ParseException e1) {
                Log.d("error",e1.getMessage());
                return null;
            }

        } catch (JSONException e) {
            Log.d("error" ,e.getMessage());
            e.printStackTrace();
            return null;
        }


        return data;
    }

    public Typeface getBreeLightFont() {
        return bree_light_font;
    }
}
