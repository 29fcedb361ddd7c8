/*
 * Drives the programme screen and its event adapter's filter under Robolectric, and checks each
 * list as one space-joined string of day headers and event ids. Every test starts from a reset
 * repository and a running server, with the default time zone pinned to America/Sao_Paulo and
 * restored afterwards. The UI tests act through real views: the search text, the date calendar
 * popup, and the radio-button filter and stage popups. After each action they call expect, which
 * waits until the list's asynchronous filter has published the wanted rows. filterRules instead
 * sets the ItemFilter's criteria directly on a hand-built list of eight events and reads back the
 * ids the adapter holds.
 */
package br.com.branenix.carnavalrio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import br.com.branenix.carnavalrio2018.login_create_user.LoginActivity;
import br.com.branenix.carnavalrio2018.modelo.Evento;
import br.com.branenix.carnavalrio2018.modelo.Localidade;
import br.com.branenix.carnavalrio2018.repositorio.Repository;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgrammeTest {

    /**
     * Every row of the unfiltered programme, with each day header followed by the ids of that
     * day's events in list order; the tests compare against this whenever a filter is cleared.
     */
    static final String ALL = "Friday, 05/02 301 Saturday, 06/02 101 102 201 Sunday, 07/02 103 202 "
            + "Monday, 08/02 302 104 105 Tuesday, 09/02 203 Saturday, 13/02 106";
    /**
     * Host default zone, saved in setUp so tearDown can put it back and other test classes in the
     * same JVM are not left in Sao Paulo time.
     */
    private TimeZone zone;
    /**
     * Activity under test, set by the UI tests; pick, popup and tapDay read it, so they only work
     * once it has been built.
     */
    private ProgramacaoActivity a;
    private ListView lv;
    /**
     * Adapter built by filterRules; ids reads its items after each filter run.
     */
    private EventosListViewAdapter ad;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        // Fixed zone because ev builds dates with Calendar.getInstance and the day boundary falls
        // at 05:00 local time, so on a host in another zone the same instants would land in other
        // days and periods.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        AppTestSupport.resetRepository();
        AppTestSupport.server();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Events as ids, headers as their text. */
    static String rows(List<?> items) {
        StringBuilder b = new StringBuilder();
        for (Object o : items) {
            // Events become their ids and anything else, such as a header, becomes its toString; a
            // space goes only between items. For example, the header "Monday, 08/02" with events
            // 104 and 105 gives "Monday, 08/02 104 105", and an empty list gives "".
            b.append(b.length() > 0 ? " " : "").append(o instanceof Evento ? ((Evento) o).getId() : o);
        }
        return b.toString();
    }

    /**
     * Reads every adapter position, headers included, so the string is what the list shows right
     * now.
     */
    static String rows(Adapter adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) items.add(adapter.getItem(i));
        return rows(items);
    }

    /** Waits for the list's filter to publish what is wanted, then compares. */
    static void expect(String want, ListView list) {
        try {
            // If await gives up with an AssertionError, the error is swallowed so that the
            // assertEquals below fails with both the wanted and the actual rows.
            AppTestSupport.await(() -> want.equals(rows(list.getAdapter())));
        } catch (AssertionError late) {
            // compared below
        }
        assertEquals(want, rows(list.getAdapter()));
    }

    /**
     * month is the zero-based Calendar month (1 is February) and the year is always 2027. clear()
     * first zeroes the seconds and milliseconds, and the time is in the default zone. The place
     * name goes into the event's Localidade, and audience is the crowd estimate as a string.
     */
    static Evento ev(int id, String tipo, String place, String audience, int month, int day, int hour, int min) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2027, month, day, hour, min);
        return new Evento(id, tipo, "Evento " + id, c.getTime(), "", new Localidade(id, place, "", "", 0, 0),
                audience, "", 0, 0, "", "");
    }

    /**
     * Opens the popup behind button and clicks each RadioButton whose trimmed text equals label;
     * when no label matches, nothing is clicked and the filter stays as it was.
     */
    private void pick(int button, String label) {
        a.findViewById(button).performClick();
        // popup() returns the latest popup window, so it must come right after the click that
        // opened it.
        RadioGroup g = popup().findViewById(R.id.radioGroupPolos);
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof RadioButton && ((RadioButton) v).getText().toString().trim().equals(label)) v.performClick();
        }
    }

    private View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Selects a day the way a finger would. It opens the date popup and uses setDate to bring
     * February 2027 into the CalendarView. It then sends a down and up touch pair to the centre of
     * that day's cell in the month view labelled February 2027.
     */
    private void tapDay(int day) throws Exception {
        a.findViewById(R.id.buttonDate).performClick();
        CalendarView cv = popup().findViewById(R.id.calendar);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2027, Calendar.FEBRUARY, day, 12, 0);
        cv.setDate(c.getTimeInMillis());
        AppTestSupport.await(() -> true);
        List<View> months = new ArrayList<>();
        collect(cv, months);
        for (View m : months) {
            // getMonthYearLabel and getBoundsForDay are reached by reflection because
            // SimpleMonthView is not public API; only the February 2027 page is touched, though
            // the view may hold several month pages.
            if (m.getClass().getMethod("getMonthYearLabel").invoke(m).equals("February 2027")) {
                Rect r = new Rect();
                m.getClass().getMethod("getBoundsForDay", int.class, Rect.class).invoke(m, day, r);
                long t = SystemClock.uptimeMillis();
                m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
                m.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
            }
        }
    }

    private static void collect(View v, List<View> months) {
        // Depth-first walk that matches month views by simple class name; for views that are not a
        // ViewGroup, the loop condition stops at once.
        if (v.getClass().getSimpleName().equals("SimpleMonthView")) months.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), months);
        }
    }

    /**
     * Checks the programme screen end to end. It checks the opening scroll position, search, the
     * date popup, and the type, period, audience and stage filters, each narrowing the list and
     * then clearing back to ALL. Last, a tap on an event needs a login first.
     */
    @Test
    public void programmeFiltersNarrowAndClearsRestoreThenTapNeedsLogin() throws Exception {
        // A phone's screen is in touch mode, where the list keeps its start position.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        a = Robolectric.buildActivity(ProgramacaoActivity.class).setup().get();
        lv = a.findViewById(R.id.list_view_eventos);
        // Before any filter, the list holds every event under its day header.
        assertEquals(ALL, rows(lv.getAdapter()));
        // Opens at the last event whose day (year, then day of the year) is not after today's, or
        // at the first row when every event is ahead.
        Calendar c = Calendar.getInstance();
        // Day key is year*1000 + day of year, so 8 February 2027 (day 39) gives 2027039; keys
        // order across years because day of year never reaches 1000. at stays 0 when no event is
        // on or before today.
        int today = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR), at = 0;
        for (int i = 0; i < lv.getCount(); i++) {
            // Header rows are skipped, so at ends as the last event row whose day is not after
            // today.
            if (!(lv.getItemAtPosition(i) instanceof Evento)) continue;
            c.setTime(((Evento) lv.getItemAtPosition(i)).getData());
            if (c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR) <= today) at = i;
        }
        // Only checks that row at is on screen, not that it is the first visible row.
        assertTrue(lv.getFirstVisiblePosition() <= at && at <= lv.getLastVisiblePosition());

        EditText search = a.findViewById(R.id.editTextBusca);
        // Search ignores case: LAPA keeps only 105, and the result keeps its day header.
        search.setText("LAPA");
        expect("Monday, 08/02 105", lv);
        search.setText("");
        expect(ALL, lv);

        // Tapping 8 February keeps only that day's three events.
        tapDay(8);
        expect("Monday, 08/02 302 104 105", lv);
        // Reopening the date popup and tapping its close image removes the date filter.
        a.findViewById(R.id.buttonDate).performClick();
        popup().findViewById(R.id.imgClosePopUp).performClick();
        expect(ALL, lv);

        // Each choice replaces the one before: a period or an audience drops the type.
        pick(R.id.buttonFilter, "Banda");
        // Banda keeps the 2xx events, and Noite then replaces it with the evening events of all
        // types (301, 201, 105, 203).
        expect("Saturday, 06/02 201 Sunday, 07/02 202 Tuesday, 09/02 203", lv);
        pick(R.id.buttonFilter, "Noite");
        expect("Friday, 05/02 301 Saturday, 06/02 201 Monday, 08/02 105 Tuesday, 09/02 203", lv);
        pick(R.id.buttonFilter, "Banda");
        expect("Saturday, 06/02 201 Sunday, 07/02 202 Tuesday, 09/02 203", lv);
        // The two audience choices split the eleven events with none in both: 101, 103, 202 and
        // 106 are above ten thousand, and the other seven are below.
        pick(R.id.buttonFilter, "+ 10mil Pes.");
        expect("Saturday, 06/02 101 Sunday, 07/02 103 202 Saturday, 13/02 106", lv);
        pick(R.id.buttonFilter, "- 10mil Pes.");
        expect("Friday, 05/02 301 Saturday, 06/02 102 201 Monday, 08/02 302 104 105 Tuesday, 09/02 203", lv);
        pick(R.id.buttonFilter, "Todos");
        expect(ALL, lv);

        // Copacabana keeps 101 and 202; the stages popup's own close image clears it.
        pick(R.id.buttonStages, "Copacabana");
        expect("Saturday, 06/02 101 Sunday, 07/02 202", lv);
        a.findViewById(R.id.buttonStages).performClick();
        popup().findViewById(R.id.imgClosePoupupFilter).performClick();
        expect(ALL, lv);

        // Position 1 is event 301, because position 0 is the Friday header. With no user the tap
        // opens LoginActivity; after signUp the same tap opens EventoActivity with the event in
        // the Evento extra.
        lv.performItemClick(null, 1, 1);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        AppTestSupport.signUp(UUID.randomUUID() + "@example.com");
        lv.performItemClick(null, 1, 1);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(EventoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(301, ((Evento) details.getSerializableExtra("Evento")).getId());
    }

    /**
     * Checks the bloco list reached from the home screen. Rows are grouped under type headers and
     * search ignores case, so ENSAIO returns both 3xx rows. Tapping a bloco opens the programme
     * for that bloco alone, with search and the filter buttons hidden.
     */
    @Test
    public void blocosUnderTypesSearchAndTapOpensThatBlocoAlone() throws Exception {
        AppTestSupport.signUp(UUID.randomUUID() + "@example.com");
        TelaInicialActivity home = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
        home.findViewById(R.id.txtBloco).performClick();
        BlocksListActivity b = Robolectric.buildActivity(BlocksListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView list = b.findViewById(R.id.list_view_blocos);
        assertEquals("Bloco 101 102 103 104 105 106 Banda 201 202 203 Ensaio 301 302", rows(list.getAdapter()));
        EditText search = b.findViewById(R.id.editTextBusca);
        search.setText("sereia");
        expect("Bloco 101", list);
        search.setText("ENSAIO");
        expect("Ensaio 301 302", list);
        search.setText("tijuca");
        expect("Bloco 103 106 Ensaio 302", list);
        // Under the tijuca search, row 0 is the Bloco header, row 1 is 103 and row 2 is 106.
        list.performItemClick(null, 2, 2);
        Intent next = shadowOf(b).getNextStartedActivity();
        // The programme is built from the intent the bloco list started, so it shows only 106
        // under its day header.
        a = Robolectric.buildActivity(ProgramacaoActivity.class, next).setup().get();
        expect("Saturday, 13/02 106", (ListView) a.findViewById(R.id.list_view_eventos));
        assertEquals(View.GONE, a.findViewById(R.id.editTextBusca).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_botoes).getVisibility());
    }

    /**
     * Exercises each rule of the filter on eight February 2027 events: type, period of day,
     * audience, date with its 05:00 boundary, stage and free text. Each criterion is reset to null
     * or -1 before the next is set, except at the end, where type and stage combine.
     */
    @Test
    public void filterRules() {
        // Makes sure the Repository singleton exists before the adapter is built.
        Repository.getSingleton(RuntimeEnvironment.getApplication());
        ArrayList<Evento> list = new ArrayList<>();
        list.add(ev(1, "Bloco", "Copacabana", "10000", 1, 8, 12, 59));
        list.add(ev(2, "Banda", "Lapa", "9999", 1, 8, 13, 0));
        list.add(ev(3, "Bloco", "Centro", "500", 1, 8, 17, 59));
        list.add(ev(4, "Ensaio", "Tijuca", "20000", 1, 8, 18, 0));
        list.add(ev(5, "Bloco", "Ipanema", "1", 1, 9, 3, 59));
        list.add(ev(6, "Banda", "Copacabana", "1", 1, 9, 4, 59));
        list.add(ev(7, "Bloco", "Centro", "1", 1, 9, 5, 0));
        // No estimate: in neither audience group.
        list.add(ev(8, "Bloco", "Leme", "null", 1, 9, 10, 0));
        // The adapter receives a copy of the list.
        ad = new EventosListViewAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(list));
        EventosListViewAdapter.ItemFilter f = ad.getFilter();
        f.setEventoType("Banda");
        assertEquals("2 6", ids(f, ""));
        f.setEventoType(null);
        // Period 0 holds 1 at 12:59 and 2 at 13:00 is in period 1. Period 1 holds 3 at 17:59 and 4
        // at 18:00 is in period 2. Period 2 holds 5 at 03:59, while 6 at 04:59 is already back in
        // period 0.
        String[] periods = {"1 6 7 8", "2 3", "4 5"};
        for (int p = 0; p < 3; p++) {
            f.setPeriodoDia(p);
            assertEquals(periods[p], ids(f, ""));
        }
        f.setPeriodoDia(-1);
        // Audience 1 is ten thousand or more (1 with "10000", 4 with "20000"). Audience 0 is below
        // that, from 2's "9999" down to the "1"s. Event 8's "null" estimate is in neither group.
        f.setQtdPessoa(1);
        assertEquals("1 4", ids(f, ""));
        f.setQtdPessoa(0);
        assertEquals("2 3 5 6 7", ids(f, ""));
        f.setQtdPessoa(-1);
        // A day runs from 05:00 to 04:59 of the next, in the filter and in the headers.
        f.setData(ev(0, "", "", "", 1, 8, 10, 0).getData());
        // ids runs here only to wait for the filter; rows(ad) below reads the header too.
        ids(f, "");
        assertEquals("Monday, 08/02 1 2 3 4 5 6", rows(ad));
        // On 9 February only 7 (05:00) and 8 qualify, and audience 0 then drops 8, whose "null"
        // estimate is in no group.
        f.setData(ev(0, "", "", "", 1, 9, 10, 0).getData());
        assertEquals("7 8", ids(f, ""));
        f.setQtdPessoa(0);
        assertEquals("7", ids(f, ""));
        f.setQtdPessoa(-1);
        f.setData(null);
        // The stage name is matched after trimming and ignoring case.
        f.setNomoPolo(" COPACABANA ");
        assertEquals("1 6", ids(f, ""));
        f.setNomoPolo(null);
        // Free text matches the place (LAP), the type (band) and the title ev gives ("Evento 7").
        assertEquals("2", ids(f, "LAP"));
        assertEquals("2 6", ids(f, "band"));
        assertEquals("7", ids(f, "evento 7"));
        // Type and stage combine: only the Centro blocos 3 and 7 remain.
        f.setEventoType("Bloco");
        f.setNomoPolo("Centro");
        assertEquals("3 7", ids(f, ""));
    }

    /**
     * Runs the filter with text and waits until its listener has fired. It then returns the ids of
     * the event rows the adapter now holds, leaving out headers. The one-element array lets the
     * lambda set the flag.
     */
    private String ids(EventosListViewAdapter.ItemFilter f, String text) {
        boolean[] done = {false};
        f.filter(text, count -> done[0] = true);
        AppTestSupport.await(() -> done[0]);
        List<Object> events = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) if (ad.getItem(i) instanceof Evento) events.add(ad.getItem(i));
        return rows(events);
    }
}
