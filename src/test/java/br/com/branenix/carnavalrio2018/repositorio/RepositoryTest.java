/*
 * Exercises Repository's grouping of events and services under header rows, and its loading of
 * event data. Rows come back as a mixed list of model objects and headers; texts flattens them to
 * titles and bracketed header strings so a whole list compares in one assertion. Dates are parsed
 * in the Sao Paulo zone set in setUp, and evento and servico build minimal models that differ only
 * in the fields under test.
 */
package br.com.branenix.carnavalrio2018.repositorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.branenix.carnavalrio2018.AppTestSupport;
import br.com.branenix.carnavalrio2018.modelo.Evento;
import br.com.branenix.carnavalrio2018.modelo.Servico;
import br.com.branenix.carnavalrio2018.modelo.TiposServicos;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    /**
     * Captured when the instance is built, before setUp changes the default, so tearDown restores
     * the zone the JVM had.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Repository repo;

    @Before
    public void setUp() {
        // Day headers depend on the local day, so the zone is pinned to the -0300 offset used by
        // every test date.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        AppTestSupport.resetRepository();
        repo = Repository.getSingleton(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    static List<String> texts(List<Object> rows) {
        List<String> out = new ArrayList<>();
        for (Object o : rows) {
            // Anything that is neither an event nor a service is a header and is shown as its
            // toString in brackets, e.g. [Bloco].
            out.add(o instanceof Evento ? ((Evento) o).getTitulo() : o instanceof Servico ? ((Servico) o).getTitle() : "[" + o + "]");
        }
        return out;
    }

    private Evento evento(String titulo, String date) throws Exception {
        return new Evento(1, "Bloco", titulo, repo.format.parse(date), "", null, "100", "", 0, 0, "", "");
    }

    private Servico servico(String title, double northMetres) {
        // A degree of latitude is about 111195 metres, so northMetres moves the service straight
        // north of the test fix: 2500 m adds about 0.0225 degrees.
        return new Servico(1, "farmacias", title, "", -22.9671 + northMetres / 111195.0, -43.1831, "", "");
    }

    @Test
    public void dayHeadersCountHoursBeforeFiveAsThePreviousDay() throws Exception {
        ArrayList<Evento> eventos = new ArrayList<>(Arrays.asList(
                evento("cinco", "2027-02-09T05:00:00.000-0300"),
                evento("meia", "2027-02-09T00:30:00.000-0300"),
                evento("tarde", "2027-02-08T13:30:00.000-0300"),
                evento("quatro", "2027-02-09T04:59:00.000-0300")));
        // Hours before 05:00 belong to the previous day: 00:30 and 04:59 on the 9th sort after
        // 13:30 on the 8th under Monday, while 05:00 opens Tuesday. The input is shuffled, so the
        // time order is checked too.
        assertEquals(Arrays.asList("[Monday, 08/02]", "tarde", "meia", "quatro", "[Tuesday, 09/02]", "cinco"),
                texts(repo.insertHeaders(eventos)));
    }

    @Test
    public void blocosGroupUnderTheirTypes() {
        List<String> rows = texts(repo.insertHeadersBlocos(repo.getBlocos()));
        assertEquals(14, rows.size());
        // Headers at positions 0, 7 and 11 of 14 rows mean six bloco events, three banda events
        // and two ensaio events in the bundled data.
        assertEquals(Arrays.asList(0, 7, 11), Arrays.asList(rows.indexOf("[Bloco]"), rows.indexOf("[Banda]"), rows.indexOf("[Ensaio]")));
    }

    @Test
    public void serviceTypesComeInNumericMenuOrderAndTheirServicesUnderLetters() {
        List<Integer> order = new ArrayList<>();
        TiposServicos farmacias = null;
        for (TiposServicos t : repo.getListaTiposServicos()) {
            order.add(t.getMenu_order());
            if (t.getName().equals("farmacias")) farmacias = t;
        }
        // The order is numeric, so 10 and 11 follow 9 rather than 1.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), order);
        // Names starting with a digit share one [0-9] header ahead of the letter headers.
        assertEquals(Arrays.asList("[0-9]", "24h Drogaria Tijuca", "[D]", "Drogaria Copacabana", "[F]", "Farmácia do Centro"),
                texts(repo.insertHeadersServicos(repo.getServicos(farmacias))));
    }

    @Test
    public void servicesNearAFixGroupUnderDistanceHeaders() {
        Location here = new Location("gps");
        here.setLatitude(-22.9671);
        here.setLongitude(-43.1831);
        ArrayList<Servico> servicos = new ArrayList<>(Arrays.asList(
                servico("longe", 2500), servico("perto", 30), servico("meio", 120), servico("junto", 40)));
        // Distances fall into rounded bands, nearest first within a band: 30 m and 40 m go under
        // 50m, 120 m under 150m and 2500 m under 3km.
        assertEquals(Arrays.asList("[50m]", "perto", "junto", "[150m]", "meio", "[3km]", "longe"),
                texts(repo.insertHeadersServicos(servicos, here)));
    }

    @Test
    public void aDownloadThatCannotBeReadLoadsNoEventsAndNoStaticTexts() {
        // The downloaded file is there, but reading it fails: it is a folder.
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("/Documents"), "carnaval_rio19.json").mkdir());
        // Resetting again lets getSingleton build a new Repository that meets the folder, instead
        // of reusing the one from setUp.
        AppTestSupport.resetRepository();
        repo = Repository.getSingleton(RuntimeEnvironment.getApplication());
        assertEquals(0, repo.getBlocos().size());
        assertEquals(0, repo.getTextoEstatico(1).size());
    }

    @Test
    public void eventsWhoseDateDoesNotParseAreLeftOut() {
        repo.writeDataBase("{\"services\":[],\"street_attractions\":[{\"id\":1,\"title\":\"Sem data\",\"date\":\"\"},"
                + "{\"id\":2,\"title\":\"Outro fuso\",\"date\":\"2027-02-20T09:00:00.000-03:00\"},"
                + "{\"id\":3,\"title\":\"Com data\",\"date\":\"2027-02-20T10:00:00.000-0300\"}]}");
        // An empty date and one whose offset is written as -03:00 both fail repo.format, so only
        // the -0300 event survives.
        assertEquals(Arrays.asList("[Saturday, 20/02]", "Com data"), texts(repo.insertHeaders(repo.getBlocos())));
    }
}
