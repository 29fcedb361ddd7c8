/*
 * Robolectric tests of the agenda: saving and removing attractions from the programme list and the
 * event screen, the copy kept in preferences and the one the server holds, the reminder alarm 45
 * minutes before each start, the agenda screen with its JPG share, and the rating prompt on
 * launch. Each test runs in the São Paulo time zone with a reset repository and a freshly
 * signed-up account, and reads the server's side back through Network, polling until it matches.
 */
package br.com.branenix.carnavalrio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.InputStream;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import br.com.branenix.carnavalrio2018.login_create_user.LoginActivity;
import br.com.branenix.carnavalrio2018.modelo.Evento;
import br.com.branenix.carnavalrio2018.modelo.Localidade;
import br.com.branenix.carnavalrio2018.repositorio.Network;
import br.com.branenix.carnavalrio2018.repositorio.Repository;
import br.com.branenix.carnavalrio2018.util.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    /**
     * TimeZone.setDefault is JVM-wide, so the old zone is kept here and restored in tearDown, or
     * later tests would see São Paulo times.
     */
    private TimeZone zone;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        // Fixed so that dates and hours render the same on any machine, such as "Fri, 05/02" and
        // "21:00" below.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        AppTestSupport.resetRepository();
        // A random address gives each test an account of its own, with nothing saved on the server
        // yet.
        AppTestSupport.signUp(UUID.randomUUID() + "@example.com");
        app = RuntimeEnvironment.getApplication();
        Repository.getSingleton(app);
        // The shadow lets the tests read and fire the reminders the app schedules.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * With ratings true it reads the ratings of attraction id; otherwise it reads the current user
     * and id is ignored. It returns the first slot AppTestSupport.call filled, else the second.
     */
    private static String ask(boolean ratings, int id) {
        String[] got = AppTestSupport.call(callback -> {
            if (ratings) new Network().requestBlocsHasAvaliation(id, callback);
            else new Network().requestGetSelf(callback);
        });
        return got[0] != null ? got[0] : got[1];
    }

    /** Waits until the server holds this agenda (the app sends it in the background). */
    private static void serverAgenda(String want) throws Exception {
        String agenda = null;
        // Up to 50 reads; after the first, each waits 100 ms, so the server gets about 4.9 s to
        // catch up before the assertion sees the last value read.
        for (int i = 0; i < 50 && !want.equals(agenda); i++) {
            agenda = new JSONObject(ask(false, 0)).getString("agenda");
            Thread.sleep(i == 0 ? 0 : 100);
        }
        assertEquals(want, agenda);
    }

    private static String prefsAgenda() throws Exception {
        // The preferences hold the user as JSON, and the agenda is its "agenda" field.
        return new JSONObject(PreferenceManager.getStringPrefs()).getString("agenda");
    }

    /**
     * Searches the loaded attractions by id; null when none has it.
     */
    private static Evento event(int id) {
        for (Evento e : Repository.instance.eventosList) if (e.getId() == id) return e;
        return null;
    }

    /**
     * A made-up bloco in Centro starting at time, for tests that need starts relative to now.
     */
    private static Evento at(int id, long time) {
        return new Evento(id, "Bloco", "Bloco " + id, new Date(time), "", new Localidade(1, "Centro", "Centro", "", 0, 0),
                "100", "", 0, 0, "", "");
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Rating dialogs open asynchronously, so this waits until the latest dialog is the rating
     * dialog naming this attraction.
     */
    private static AlertDialog ratingFor(String title) {
        AppTestSupport.await(() -> dialog() != null && dialog().findViewById(R.id.txtNameBlock) != null
                && title.equals(((TextView) dialog().findViewById(R.id.txtNameBlock)).getText().toString()));
        return dialog();
    }

    @Test
    public void detailsShowTheEventItsPinAndDirections() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=-22.8735,-43.3385(Madureira)"));
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "maps";
        maps.activityInfo.name = "maps.Maps";
        // Registers an app for this exact geo intent, so the directions button has something to
        // start and its data can be compared.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(geo, maps);
        ProgramacaoActivity programme = Robolectric.buildActivity(ProgramacaoActivity.class).setup().get();
        ((ListView) programme.findViewById(R.id.list_view_eventos)).performItemClick(null, 1, 1);
        EventoActivity e = Robolectric.buildActivity(EventoActivity.class,
                shadowOf(programme).getNextStartedActivity()).setup().get();
        int[] ids = {R.id.textViewTitulo, R.id.textViewDia, R.id.textViewNomePolo, R.id.textViewEnderecoInicial,
                R.id.textViewEstimatedPublic, R.id.textViewEndTime, R.id.textViewHorario, R.id.textViewParadeTime,
                R.id.textViewEndereco};
        // The pin and the directions use different coordinate pairs, and each is checked on its
        // own.
        String[] want = {"Ensaio Samba no Pé", "Fri, 05/02", "Madureira", "Rua Carolina Machado", "9000", "21:00",
                "21:00", "23:59", "Ensaio aberto da bateria em Madureira."};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(want[i], ((TextView) e.findViewById(ids[i])).getText().toString());
        }
        assertEquals(View.VISIBLE, e.findViewById(R.id.layoutPublic).getVisibility());
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) e.getFragmentManager().findFragmentById(R.id.fragmentMaps)).getMapAsync(m -> map[0] = m);
        AppTestSupport.await(() -> map[0] != null);
        assertEquals(1, map[0].getMarkers().size());
        Marker pin = map[0].getMarkers().get(0);
        assertEquals("Madureira", pin.getTitle());
        assertEquals(-22.8729, pin.getPosition().latitude, 1e-9);
        assertEquals(-43.3380, pin.getPosition().longitude, 1e-9);
        e.findViewById(R.id.buttonComoChegar).performClick();
        assertEquals(geo.getData(), shadowOf(e).getNextStartedActivity().getData());

        ToggleButton save = e.findViewById(R.id.buttonSalvarAgenda);
        assertTrue(save.isChecked());
        save.performClick();
        assertTrue(Repository.instance.isAgendado(301));

        // An audience of the text "null" hides the estimated public row.
        Evento noAudience = ProgrammeTest.ev(1, "Bloco", "Centro", "null", 1, 8, 10, 0);
        e = Robolectric.buildActivity(EventoActivity.class,
                new Intent(app, EventoActivity.class).putExtra("Evento", noAudience)).setup().get();
        assertEquals(View.GONE, e.findViewById(R.id.layoutPublic).getVisibility());
    }

    @Test
    public void rowToggleNeedsLoginThenSavesEverywhereAndRemoves() throws Exception {
        // Removing the cookies ends the session, so the row toggle sends the user to LoginActivity
        // and saves nothing.
        AnalyticsApplication.getCoockieInstance().removeAllCookie();
        ProgramacaoActivity p = Robolectric.buildActivity(ProgramacaoActivity.class).setup().get();
        ListView lv = p.findViewById(R.id.list_view_eventos);
        // getView builds row 3 directly; its toggle belongs to attraction 101.
        lv.getAdapter().getView(3, null, lv).findViewById(R.id.toggleLike).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Repository.instance.isAgendado(101));

        // After a new sign-up, a fresh screen is built so its rows see the session.
        AppTestSupport.signUp(UUID.randomUUID() + "@example.com");
        p = Robolectric.buildActivity(ProgramacaoActivity.class).setup().get();
        lv = p.findViewById(R.id.list_view_eventos);
        View toggle = lv.getAdapter().getView(3, null, lv).findViewById(R.id.toggleLike);
        toggle.performClick();
        assertEquals("Evento salvo na sua agenda.", ShadowToast.getTextOfLatestToast());
        assertTrue(Repository.instance.isAgendado(101));
        assertEquals("101", prefsAgenda());
        serverAgenda("101");
        // The reminder fires 45 minutes before the start: 45 × 60,000 = 2,700,000 ms earlier.
        assertEquals(event(101).getData().getTime() - 45 * 60_000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // The same toggle clicked again removes 101 everywhere: preferences, server and alarm.
        toggle.performClick();
        assertFalse(Repository.instance.isAgendado(101));
        assertEquals("", prefsAgenda());
        serverAgenda("");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void agendarRefusesStartedAndPastEventsAndKeepsTheOthers() throws Exception {
        EventoActivity act = new EventoActivity();
        long now = System.currentTimeMillis();
        // 1 h, 7 h 59 min and 8 h 01 min ago: the first two count as started, the third as over,
        // so the line between the two toasts lies at 8 hours after the start.
        long[] ago = {3_600_000, 28_740_000, 28_860_000};
        String[] toast = {"Este evento já começou.", "Este evento já começou.", "Este evento já aconteceu."};
        for (int i = 0; i < ago.length; i++) {
            // The third argument false adds; below, true with the same attraction removes it.
            act.agendar(app, at(900 + i, now - ago[i]), false, false);
            assertEquals(toast[i], ShadowToast.getTextOfLatestToast());
            assertFalse(Repository.instance.isAgendado(900 + i));
        }
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("", prefsAgenda());

        // x starts in one hour and y in two, so both can still be saved.
        Evento x = at(911, now + 3_600_000), y = at(912, now + 7_200_000);
        act.agendar(app, x, false, false);
        serverAgenda("911");
        act.agendar(app, y, false, false);
        assertEquals("911,912", prefsAgenda());
        serverAgenda("911,912");
        act.agendar(app, x, true, false);
        assertFalse(Repository.instance.isAgendado(911));
        assertTrue(Repository.instance.isAgendado(912));
        assertFalse(prefsAgenda().contains("911"));
        serverAgenda("912");
        // Removing 911 cancels its alarm, leaving only y's, 45 minutes before y starts.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(y.getData().getTime() - 45 * 60_000, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void reminderPlaysHornAndPostsNotificationOpeningProgramme() throws Exception {
        // The info provider makes any sound source playable under Robolectric, and the create
        // listener keeps the player's shadow so its state can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer[] horn = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> horn[0] = shadow);
        new EventoActivity().agendar(app, event(202), false, false);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppTestSupport.await(() -> true);
        assertEquals(ShadowMediaPlayer.State.STARTED, horn[0].getState());
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Lembrete", n.extras.getString(Notification.EXTRA_TITLE));
        // The text names attraction 202 and the same 45 minutes the alarm is set by.
        assertEquals("O evento Banda do Leme começa em 45 minutos.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ProgramacaoActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void agendaListsSavedEventsSaysEmptyAndSharesAJpg() throws Exception {
        TelaInicialActivity home = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
        home.findViewById(R.id.txtMinhaagenda).performClick();
        ActivityController<AgendaActivity> c = Robolectric.buildActivity(AgendaActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        AgendaActivity agenda = c.get();
        // Counting toasts makes sure exactly one new toast appeared, so the text read is this
        // click's.
        int toasts = ShadowToast.shownToastCount();
        agenda.findViewById(R.id.btnShared).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Agenda Vazia", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(agenda).getNextStartedActivity());

        new EventoActivity().agendar(app, event(202), false, false);
        new EventoActivity().agendar(app, event(101), false, false);
        // Pausing and resuming makes the screen rebuild its list after the two saves made behind
        // its back.
        c.pause().resume();
        ListView lv = agenda.findViewById(R.id.list_view_eventos);
        AppTestSupport.await(() -> true);
        // Date headers and event rows in start order: 101 on Saturday comes before 202 on Sunday,
        // though 202 was saved first; rows are header, 101, header, 202, so position 3 is 202.
        assertEquals("Saturday, 06/02 101 Sunday, 07/02 202", ProgrammeTest.rows(lv.getAdapter()));
        lv.performItemClick(null, 3, 3);
        assertEquals(202, ((Evento) shadowOf(agenda).getNextStartedActivity().getSerializableExtra("Evento")).getId());

        agenda.findViewById(R.id.btnShared).performClick();
        Intent[] chooser = new Intent[1];
        // The share result is posted to the main thread, so the test waits for the chooser to
        // start.
        AppTestSupport.await(() -> (chooser[0] = shadowOf(agenda).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri jpg = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(jpg.getPath().endsWith(".jpg"));
        try (InputStream in = agenda.getContentResolver().openInputStream(jpg)) {
            // 0xFFD8 is the JPEG start-of-image marker, so the shared file really is a JPG.
            assertEquals(0xFFD8, in.read() << 8 | in.read());
        }
    }

    @Test
    public void launchAsksToRateTheFirstStartedUnratedEvent() throws Exception {
        Repository repo = Repository.instance;
        long now = System.currentTimeMillis();
        // 901 started one hour ago and 902 two hours ago, neither rated; 101 is saved as well, and
        // the prompt names 901.
        Evento rated = at(901, now - 3_600_000), next = at(902, now - 7_200_000);
        repo.eventosList.add(rated);
        repo.eventosList.add(next);
        repo.inserirAgenda(event(101));
        repo.inserirAgenda(rated);
        repo.inserirAgenda(next);
        Robolectric.buildActivity(TelaInicialActivity.class).setup();
        AlertDialog rating = ratingFor("Bloco 901");
        // Four stars, then the send text; the server afterwards holds a rating with "stars":4 for
        // 901.
        rating.findViewById(R.id.imgStar4).performClick();
        rating.findViewById(R.id.txtAvaliation).performClick();
        AppTestSupport.await(() -> "Obrigado pela avaliação".equals(shadowOf(dialog()).getMessage()));
        assertTrue(ask(true, 901).contains("\"stars\":4"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.await(() -> !rating.isShowing());

        // A pending attraction id opens its dialog instead, once.
        PreferenceManager.setAttractionIdPrefs("101");
        Robolectric.buildActivity(TelaInicialActivity.class).setup();
        ratingFor("Bloco Acorda Sereia");
        assertNull(PreferenceManager.getAttractionIdPrefs());

        // 901 is rated now, so the next launch asks for 902; then the server loses the session.
        Robolectric.buildActivity(TelaInicialActivity.class).setup();
        ratingFor("Bloco 902").findViewById(R.id.imgStar2).performClick();
        // The cookies go after the dialog opens but before sending, so the send meets a lost
        // session and the dialog asks for a login.
        AnalyticsApplication.getCoockieInstance().removeAllCookie();
        dialog().findViewById(R.id.txtAvaliation).performClick();
        AppTestSupport.await(() -> "Para avaliar um bloco, você precisa fazer login.".equals(shadowOf(dialog()).getMessage()));
    }
}
