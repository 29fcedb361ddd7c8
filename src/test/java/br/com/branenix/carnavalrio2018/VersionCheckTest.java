/*
 * Checks the home screen's data version check against the local AppServer. When the date the
 * server serves matches the bundled one, nothing is saved. A server serving banco.json with a
 * later date makes the app save that data as carnaval_rio19.json in its external Documents
 * directory. Offline, the app shows its offline dialog instead. tearDown calls
 * AppTestSupport.server() again, because one test starts its own server and changes
 * http.proxyPort.
 */
package br.com.branenix.carnavalrio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetRepository();
        AppTestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.server();
    }

    private static String saved(TelaInicialActivity home) throws Exception {
        // Returns null when the app never wrote the file.
        File file = new File(home.getExternalFilesDir("/Documents"), "carnaval_rio19.json");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Test
    public void onlyAnotherServerDateDownloadsAndSaves() throws Exception {
        TelaInicialActivity home = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
        AppTestSupport.await(() -> !home.mDialog.isShowing());
        // Gives a download that should not happen time to appear before the file is checked.
        Thread.sleep(500);
        AppTestSupport.await(() -> true);
        assertEquals(null, saved(home));

        String data = new String(Files.readAllBytes(Paths.get("src/main/assets/json/banco.json")),
                StandardCharsets.UTF_8).replace("2026-12-01T12:00:00.000-0300", "2027-01-05T10:00:00.000-0300");
        File newer = File.createTempFile("banco", ".json");
        Files.write(newer.toPath(), data.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port, and http.proxyPort is set to that port for the
        // next home screen.
        AppServer server = AppServer.start(0, newer);
        try {
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            TelaInicialActivity next = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
            AppTestSupport.await(() -> {
                try {
                    // Waits until the saved file equals the served data and the loading dialog has
                    // closed; a read error counts as not yet.
                    return data.equals(saved(next)) && !next.mDialog.isShowing();
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            server.stop();
            newer.delete();
        }
    }

    @Test
    public void offlineShowsTheOfflineDialog() {
        AppTestSupport.offline();
        TelaInicialActivity home = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
        String text = "Você está sem internet, mas não se preocupe. O app funciona offLine!";
        AppTestSupport.await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && text.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        // The offline dialog replaces the loading dialog, which must be closed.
        assertFalse(home.mDialog.isShowing());
    }
}
