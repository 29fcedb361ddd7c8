/*
 * Shows the event schedule as a list with header rows and narrows it through the adapter's filter.
 * Three popups feed that filter: a category, time-of-day and crowd-size radio list, a neighborhood
 * radio list, and a calendar; a search box feeds it too, and each popup is built only when its
 * button is first tapped. onCreate loads the repository and fonts, builds the action bar, then
 * builds the list, which starts scrolled to the latest event on or before today. Every filter
 * handler sets state on adapter.getFilter(), clears the search box and reruns filter(""), so the
 * popups and the text watcher all share the adapter and filter fields. When an Evento arrives in
 * the intent, the list is pinned to that event's title and the filter controls are hidden.
 */
package br.com.branenix.carnavalrio2018;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import br.com.branenix.carnavalrio2018.login_create_user.LoginActivity;
import br.com.branenix.carnavalrio2018.modelo.Evento;
import br.com.branenix.carnavalrio2018.modelo.Localidade;
import br.com.branenix.carnavalrio2018.repositorio.Repository;
import br.com.branenix.carnavalrio2018.util.CheckHasLogin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Tapping a row opens the event details, or opens the login screen instead when no login exists.
 */
public class ProgramacaoActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    Typeface fontLight, fontBold, fontRegular;

    /**
     * Set to the newest instance in onCreate and cleared when that instance is destroyed.
     */
    public static ProgramacaoActivity programacaoActivity;

    /**
     * Event read from the intent extra "Evento"; when present, the screen shows only rows matching
     * its title.
     */
    private Evento evento;

    /**
     * Category names from the repository; a filter radio id below tipos.size() indexes this list
     * directly.
     */
    private ArrayList<String> tipos;

    private View layoutCalendario, layoutFilters, layoutPolos;
    private PopupWindow popUpFilters, popUpCalendario, popUpPolos;

    /**
     * filters holds tipos followed by periodoDia and then qtdPessoas; each radio button's id is
     * its index here, which radioFilters decodes back into one of the three groups.
     */
    private ArrayList<String> periodoDia, qtdPessoas, polos, filters;
    /**
     * Mix of Localidade entries and heading objects; radio ids in the neighborhood popup are
     * indexes into this list.
     */
    private ArrayList<Object> polosRegiao;

    private EditText filter;
    private EventosListViewAdapter adapter;

    /**
     * Millis of the calendar's last accepted selection, used to ignore a day change that repeats
     * it.
     */
    private long currentDate;

    /**
     * Needs the fonts loaded first. It wires back navigation and the search box, whose watcher
     * reads adapter, so adapter must be set before the box's text changes.
     */
    private void createActionBar() {

        Button b = findViewById(R.id.buttonStages);
        b.setTypeface(fontLight);

        b = findViewById(R.id.buttonDate);
        b.setTypeface(fontLight);

        b = findViewById(R.id.buttonFilter);
        b.setTypeface(fontLight);

        TextView txt = findViewById(R.id.txtTituloNumero);
        txt.setTypeface(fontLight);
        txt.setText(getResources().getText(R.string.programacao));

        ImageView img = findViewById(R.id.imgBack);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        filter = findViewById(R.id.editTextBusca);
        filter.addTextChangedListener(new Watcher());
    }

    /**
     * Returns null and leaves the list untouched for a null list. Otherwise it stores the new
     * adapter in the field as well as returning it, and scrolls so that index is the first visible
     * row.
     */
    private EventosListViewAdapter createGridView(ArrayList<Object> ev, int index) {

        if (ev == null) {
            return null;
        }

        ListView listView = findViewById(R.id.list_view_eventos);
        adapter = new EventosListViewAdapter(this, ev);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setSelection(index);

        return adapter;
    }

    @SuppressLint("InflateParams")
    private void createPopupFilters() {

        LayoutInflater inflater = (LayoutInflater)
                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutFilters = inflater.inflate(R.layout.popup_window_filters, null);

        Rect displayRectangle = new Rect();
        Window window = getWindow();
        // The visible frame excludes system bars and sizes the popup; for example, a 1080×1920
        // frame gives a 864×1056 filter popup.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        popUpFilters = new PopupWindow(this);
        popUpFilters.setContentView(layoutFilters);
        popUpFilters.setWidth((int) (displayRectangle.width() * 0.8));
        popUpFilters.setHeight((int) (displayRectangle.height() * 0.55));
        popUpFilters.setFocusable(true);

        final RadioGroup radioGroup = popUpFilters.getContentView().findViewById(R.id.radioGroupPolos);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radioFilters(group, checkedId);
            }
        });

        ImageView img = popUpFilters.getContentView().findViewById(R.id.imgClosePopUp);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpFilters.dismiss();
            }
        });

        // Inserindo dados ao Grupo Radio
        tipos = Repository.instance.getTipos();
        periodoDia = Repository.instance.getPeriodosDia();
        qtdPessoas = Repository.instance.getQtdPessoas();

        // The clone is a separate list, so the appends below leave the list held in tipos
        // unchanged.
        filters = (ArrayList<String>) tipos.clone();
        filters.addAll(periodoDia);
        filters.addAll(qtdPessoas);

        // Ids follow the position in filters even when the "Geral" entry is skipped, so ids stay
        // equal to indexes and a gap can appear.
        for(int i = 0; i < filters.size(); i++) {

            if (!filters.get(i).equals("Geral")) {
                RadioButton radioBtn = new RadioButton(this);
                radioBtn.setId(i);
                radioBtn.setChecked(false);
                radioBtn.setText(filters.get(i));
                radioBtn.setTextColor(getResources().getColor(R.color.black));
                radioBtn.setTypeface(fontBold);
                radioBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                        new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));

                params.setMargins(0, 10, 0, 10);
                radioBtn.setTop(10);
                radioBtn.setPadding(10, 10, 0, 10);
                radioGroup.addView(radioBtn, params);
            }
        }

        // Espaço extra no fim da lista
        View espaco = new View(this);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(0);
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        params.width = ActionBar.LayoutParams.WRAP_CONTENT;
        // 50 dp is converted to pixels, then 50 px is taken off; at density 2.0 that is 100 − 50 =
        // 50 px of space below the last option.
        params.height -= 50;
        radioGroup.addView(espaco, params);
    }

    @SuppressLint("InflateParams")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void createPopupPolos() {

        LayoutInflater inflater = (LayoutInflater)
                this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutPolos = inflater.inflate(R.layout.popup_window_polos, null);

        Rect displayRectangle = new Rect();
        Window window = this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        popUpPolos = new PopupWindow(this);
        popUpPolos.setContentView(layoutPolos);
        popUpPolos.setWidth((int) (displayRectangle.width() * 0.8));
        popUpPolos.setHeight((int) (displayRectangle.height() * 0.7));
        popUpPolos.setFocusable(true);

        final RadioGroup radioGroup = popUpPolos.getContentView().findViewById(R.id.radioGroupPolos);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radioPolos(group, checkedId);
            }
        });

        ImageView img = popUpPolos.getContentView().findViewById(R.id.imgClosePoupupFilter);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing clears the neighborhood filter. Checking the all option fires radioPolos
                // with radioTodos if it was not already checked, which dismisses again.
                limparPolos();
                radioGroup.check(R.id.radioTodos);
            }
        });

        // Inserindo dados ao Grupo Radio
        polosRegiao = Repository.instance.getWithNeighborhoodRegion();

        // Localidade entries become selectable radios with id i. Anything else becomes a heading
        // TextView that cannot be selected, so radio ids skip the heading indexes.
        for (int i = 0; i < polosRegiao.size(); i++) {

            if (polosRegiao.get(i) instanceof Localidade) {
                RadioButton radioBtn = new RadioButton(this);
                radioBtn.setId(i);
                radioBtn.setChecked(false);
                radioBtn.setText(" " + ((Localidade) polosRegiao.get(i)).getTitulo());
                radioBtn.setTextColor(getResources().getColor(R.color.color_gray_dark));
                radioBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                radioBtn.setTypeface(fontBold);
                ActionBar.LayoutParams params =
                        new ActionBar.LayoutParams(new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
                params.setMargins(0, 15, 0, 15);
                radioBtn.setTop(10);
                radioBtn.setLayoutParams(params);
                radioGroup.addView(radioBtn, params);
            } else {

                TextView txt = new TextView(this);
                txt.setBackgroundResource(R.drawable.back_border_inside_left);
                txt.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                txt.setTypeface(fontRegular);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                txt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                txt.setPadding(0, 10, 0, 10);

                ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                        new ActionBar.LayoutParams(
                                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));

                // An object whose string form is the literal "null" is shown as a blank heading.
                txt.setText(polosRegiao.get(i).toString().equals("null") ? "" : polosRegiao.get(i).toString());
                params.setMargins(0, 20, 0, 20);

                radioGroup.addView(txt, params);
            }
        }

        // Espaço extra no fim da lista
        View espaco = new View(this);
        radioGroup.addView(espaco);
    }

    /**
     * The three button handlers each build their popup on first use and reuse it afterwards. Each
     * popup is anchored at the top of the screen, with a y offset equal to the tapped button's
     * screen y.
     */
    public void buttonPoupupCalendario(View view) {

        if (popUpCalendario == null) {
            createPopupCalendario();
        }

        int[] titleLocation = new int[2];
        view.getLocationOnScreen(titleLocation);
        popUpCalendario.showAtLocation(layoutCalendario, Gravity.TOP, 0, titleLocation[1]);
    }

    public void buttonPoupupFilters(View view) {

        if (popUpFilters == null) {
            createPopupFilters();
        }

        int[] titleLocation = new int[2];
        view.getLocationOnScreen(titleLocation);
        popUpFilters.showAtLocation(layoutFilters, Gravity.TOP, 0, titleLocation[1]);
    }

    public void buttonPoupupMenuPolos(View view) {

        if (popUpPolos == null) {
            createPopupPolos();
        }

        int[] titleLocation = new int[2];
        view.getLocationOnScreen(titleLocation);
        popUpPolos.showAtLocation(layoutPolos, Gravity.TOP, 0, titleLocation[1]);
    }

    @SuppressLint("InflateParams")
    public void createPopupCalendario() {

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutCalendario = inflater.inflate(R.layout.popup_window_calendar, null);

        Rect displayRectangle = new Rect();
        Window window = this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        popUpCalendario = new PopupWindow(this);
        popUpCalendario.setContentView(layoutCalendario);
        popUpCalendario.setWidth((int) (displayRectangle.width() * 0.8));
        popUpCalendario.setHeight((int) (displayRectangle.height() * 0.7));
        popUpCalendario.setFocusable(true);

        CalendarView calendarView = popUpCalendario.getContentView().findViewById(R.id.calendar);
        // Starts from the calendar's initial date, so a change that lands on that same value is
        // ignored.
        currentDate = calendarView.getDate();

        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {

            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {

                // Calendar.getInstance carries the current time of day and only year, month and
                // day are replaced, so the compared millis include that time.
                Calendar c = Calendar.getInstance();
                c.set(year, month, dayOfMonth);
                Date date = c.getTime();

                // On a new day it stores the view's date and sets the date on the filter. It then
                // clears the search box, whose watcher also filters, refilters and closes the
                // popup.
                if (date.getTime() != currentDate) {
                    currentDate = view.getDate();
                    adapter.getFilter().setData(date);
                    filter.setText("");
                    adapter.getFilter().filter("");
                    popUpCalendario.dismiss();
                }
            }
        });

        ImageView img = popUpCalendario.getContentView().findViewById(R.id.imgClosePopUp);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the date criterion and closes the calendar popup.
                limparDatas();
            }
        });
    }

    /**
     * Builds the list with headers and picks the start position. currentDay ends as the last
     * Evento index whose day (year, then day of year) is at or before today's, or 0 if there is none.
     */
    public EventosListViewAdapter createProgramacaoListView() {

        Repository repo = Repository.instance;
        // Headers are interleaved by the repository, so indexes here are list-row positions; that
        // is why currentDay can be passed straight to setSelection.
        ArrayList<Object> eventos = repo.insertHeaders(repo.getEventos());
        Calendar calendarCurrent = Calendar.getInstance(Locale.getDefault());
        calendarCurrent.setTimeInMillis(System.currentTimeMillis());
        Calendar calendarEvento = Calendar.getInstance(Locale.getDefault());

        int currentDay = 0;

        for (int i = 0; currentDay == -1 || i < eventos.size(); i++) {

            if (eventos.get(i) instanceof Evento) {

                calendarEvento.setTime(((Evento) eventos.get(i)).getData());

                // Example: if today is day 40 of the year, an event on day 40 matches and one on
                // day 41 does not; any event from an earlier year matches.
                if (calendarEvento.get(Calendar.YEAR) < calendarCurrent.get(Calendar.YEAR)
                        || calendarEvento.get(Calendar.YEAR) == calendarCurrent.get(Calendar.YEAR)
                        && calendarEvento.get(Calendar.DAY_OF_YEAR) <= calendarCurrent.get(Calendar.DAY_OF_YEAR)) {
                    currentDay = i;
                }
            }
        }

        return createGridView(eventos, currentDay);
    }

    /**
     * Removes only the date criterion; the category, period, crowd-size and neighborhood settings
     * on the filter stay. It dismisses popUpCalendario, so the calendar popup must already exist.
     */
    public void limparDatas() {
        adapter.getFilter().setData(null);
        filter.setText("");
        adapter.getFilter().filter("");
        popUpCalendario.dismiss();
    }

    /**
     * Removes only the neighborhood criterion and needs the neighborhood popup to exist, since it
     * dismisses it.
     */
    public void limparPolos() {
        adapter.getFilter().setNomoPolo(null);
        filter.setText("");
        adapter.getFilter().filter("");
        popUpPolos.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programacao);

        programacaoActivity = this;

        // Creates the shared repository when absent; everything below reads Repository.instance.
        if (Repository.instance == null) {
            Repository.getSingleton(this);
        }

        // Loaded before createActionBar and the popups, which apply these typefaces.
        fontLight = Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Light.ttf");
        fontBold = Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Bold.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Regular.ttf");

        createActionBar();
        // Must follow createActionBar so the filter field exists, and must come before any text is
        // set, because the watcher uses adapter.
        adapter = createProgramacaoListView();

        evento = (Evento) getIntent().getSerializableExtra("Evento");

        if (evento != null) {
            ListView listView = findViewById(R.id.list_view_eventos);
            // Margins are replaced in raw pixels (16 top, 56 bottom) because the search box and
            // button bar are hidden just below.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) listView.getLayoutParams();
            params.setMargins(0, 16, 0, 56);
            listView.setLayoutParams(params);

            // Setting the title fires the Watcher, so the list is filtered to that title right
            // away.
            filter.setText(evento.getTitulo());

            filter.setVisibility(View.GONE);
            findViewById(R.id.layout_botoes).setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (CheckHasLogin.Companion.hasLogin()) {
            // Position counts header rows too; a null result is ignored.
            Evento evento = adapter.getEvento(position);

            if (evento != null) {
                Intent intent = new Intent(this, EventoActivity.class);
                // REORDER_TO_FRONT brings an existing EventoActivity forward instead of stacking a
                // new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("Evento", evento);
                intent.putExtra("Titulo", getResources().getString(R.string.programacao));
                startActivity(intent);
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows when the screen returns to the front. adapter is null only if
        // createGridView received a null list.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (programacaoActivity == this) {
            programacaoActivity = null;
        }
    }

    /**
     * Decodes the radio id, which is its index in filters, into one criterion and resets the other
     * two; the last two ids are read as the crowd-size options. Example: with 5 tipos, 3 periods
     * and 2 sizes (10 entries), id 9 sets qtd 0, id 8 sets qtd 1, id 6 sets period 6 − 5 = 1, and
     * id 2 sets tipos.get(2).
     */
    public void radioFilters(RadioGroup group, int checkedId) {

        if (checkedId == R.id.radioTodos) {
            // Filtrar todos
            adapter.getFilter().setQtdPessoa(-1);
            adapter.getFilter().setPeriodoDia(-1);
            adapter.getFilter().setEventoType(null);
            filter.setText("");
            adapter.getFilter().filter("");
        } else if (checkedId == filters.size() - 1 || checkedId == filters.size() - 2) {
            // Filtrar qtd pessoas
            adapter.getFilter().setQtdPessoa(filters.size() - 1 - checkedId);
            filter.setText("");
            adapter.getFilter().setPeriodoDia(-1);
            adapter.getFilter().setEventoType(null);
            adapter.getFilter().filter("");
        } else if (checkedId >= Repository.instance.getTipos().size()) {
            //Filtra periodo / data
            int i = checkedId - Repository.instance.getTipos().size();
            adapter.getFilter().setPeriodoDia(i);
            adapter.getFilter().setEventoType(null);
            filter.setText("");
            adapter.getFilter().filter("");
            adapter.getFilter().setQtdPessoa(-1);
        } else {
            // Filtrar tipo
            adapter.getFilter().setQtdPessoa(-1);
            adapter.getFilter().setPeriodoDia(-1);
            adapter.getFilter().setEventoType(tipos.get(checkedId));
            filter.setText("");
            adapter.getFilter().filter("");
        }

        popUpFilters.dismiss();
    }

    /**
     * Only the all option or a Localidade index changes the filter. Any other id changes nothing,
     * but the popup still closes.
     */
    public void radioPolos(RadioGroup group, int checkedId) {

        if (checkedId == R.id.radioTodos) {
            // Filtrar todos
            adapter.getFilter().setNomoPolo(null);
            filter.setText("");
            adapter.getFilter().filter("");
        } else if (polosRegiao.get(checkedId) instanceof Localidade) {
            // Filtrar por polo
            adapter.getFilter().setNomoPolo(((Localidade) polosRegiao.get(checkedId)).getTitulo());
            filter.setText("");
            adapter.getFilter().filter("");
        }

        popUpPolos.dismiss();
    }

    /**
     * Each text change refilters with the whole text; the criteria set through the popups are left
     * as they are.
     */
    private class Watcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            adapter.getFilter().filter(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
