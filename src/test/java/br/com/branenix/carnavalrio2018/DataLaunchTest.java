/*
 * Checks where Programação gets its events. With no downloaded file in the external Documents
 * folder, the app uses the bundled data. Once a file with that name exists, a fresh repository
 * reads that file instead. Requests are sent to a dead port so nothing is fetched over the
 * network, and the time zone is pinned to São Paulo so day headers come out the same on any
 * machine. programme() launches home, waits for its loading dialog to close, opens Programação,
 * and flattens the list adapter into bracketed headers and event titles.
 */
package br.com.branenix.carnavalrio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Adapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.branenix.carnavalrio2018.modelo.Evento;

@RunWith(RobolectricTestRunner.class)
public class DataLaunchTest {

    /**
     * The default zone is captured when the test object is built, before setUp changes it, so
     * tearDown can restore it for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        AppTestSupport.resetRepository();
        // Every request now fails to connect, so the result depends only on the bundled file and
        // the file this test writes.
        AppTestSupport.offline();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Launches the app, opens Programação and returns its rows: headers and event titles. */
    private List<String> programme() {
        TelaInicialActivity home = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
        // The events have to finish loading before Programação is opened, otherwise its list could
        // be built from an empty repository.
        AppTestSupport.await(() -> !home.mDialog.isShowing());
        home.findViewById(R.id.txtProgramacao).performClick();
        ProgramacaoActivity screen = Robolectric.buildActivity(ProgramacaoActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Adapter rows = ((ListView) screen.findViewById(R.id.list_view_eventos)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            Object o = rows.getItem(i);
            // Rows that are not an Evento are day headers. Bracketing them keeps headers distinct
            // from titles, as in "[Friday, 05/02]".
            out.add(o instanceof Evento ? ((Evento) o).getTitulo() : "[" + o + "]");
        }
        return out;
    }

    @Test
    public void firstLaunchReadsTheBundledDataAndALaterLaunchTheDownloadedFile() throws Exception {
        File downloaded = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("/Documents"), "carnaval_rio19.json");
        assertFalse(downloaded.exists());
        List<String> bundled = programme();
        // 17 rows from the bundled data, counting both day headers and event rows.
        assertEquals(17, bundled.size());
        assertEquals(Arrays.asList("[Friday, 05/02]", "Ensaio Samba no Pé", "[Saturday, 06/02]", "Bloco Acorda Sereia"),
                bundled.subList(0, 4));

        try (FileWriter out = new FileWriter(downloaded)) {
            // One neighborhood and one street attraction at 10:00 -03:00 on 20 Feb 2027 give
            // exactly one header and one row.
            out.write("{\"last_update\":\"2027-01-10T12:00:00.000-0300\",\"services\":[],"
                    + "\"neighborhoods\":[{\"id\":1,\"name\":\"Centro\",\"region\":\"Centro\"}],"
                    + "\"street_attractions\":[{\"id\":9,\"attraction_type\":\"Bloco\",\"title\":\"Bloco Baixado\","
                    + "\"date\":\"2027-02-20T10:00:00.000-0300\",\"neighborhood_id\":1}]}");
        }
        // Without this reset the singleton would still hold the bundled list, and the new file
        // would never be read.
        AppTestSupport.resetRepository();
        assertEquals(Arrays.asList("[Saturday, 20/02]", "Bloco Baixado"), programme());
    }
}
