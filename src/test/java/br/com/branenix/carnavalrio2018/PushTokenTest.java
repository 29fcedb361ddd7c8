/*
 * Checks that starting the home screen stores a push token in AnalyticsApplication.TOKEN_FIREBASE
 * and sends it to the server under the device's ANDROID_ID. setUp clears the static token first,
 * so a token left by another test cannot satisfy the assertNotNull.
 */
package br.com.branenix.carnavalrio2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.provider.Settings;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Before
    public void setUp() {
        AppTestSupport.resetRepository();
        AnalyticsApplication.TOKEN_FIREBASE = null;
    }

    @Test
    public void startKeepsThePushTokenAndSendsItWithTheDeviceId() throws Exception {
        AppServer server = AppTestSupport.server();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-j2");
        Robolectric.buildActivity(TelaInicialActivity.class).setup();
        String token = AnalyticsApplication.TOKEN_FIREBASE;
        assertNotNull(token);
        // The server keeps the devices it was sent by device id.
        Map<String, JsonObject> devices = ReflectionHelpers.getField(server, "devices");
        // The token reaches the server in the background, so the test polls the server's devices
        // map and holds the server's monitor while reading it.
        AppTestSupport.await(() -> {
            synchronized (server) {
                return devices.containsKey("device-j2");
            }
        });
        synchronized (server) {
            assertEquals(token, devices.get("device-j2").get("token").getAsString());
        }
    }
}
