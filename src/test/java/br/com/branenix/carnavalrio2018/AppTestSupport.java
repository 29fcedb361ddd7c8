package br.com.branenix.carnavalrio2018;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import androidx.core.content.FileProvider;

import br.com.branenix.carnavalrio2018.modelo.User;
import br.com.branenix.carnavalrio2018.repositorio.HttpCallback;
import br.com.branenix.carnavalrio2018.repositorio.Network;
import br.com.branenix.carnavalrio2018.repositorio.Repository;
import br.com.branenix.carnavalrio2018.util.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import standin.server.AppServer;

/**
 * Shared by the tests: the server stand-in on a free loopback port (the JVM's proxy settings send
 * the app's requests for login.example to it), a wait that keeps the main looper running while
 * the app's callbacks arrive, and a fresh Repository for each test.
 */
public final class AppTestSupport {

    private static AppServer server;

    private AppTestSupport() {
    }

    public static synchronized AppServer server() throws IOException {
        if (server == null) {
            server = AppServer.start(0, new File("src/main/assets/json/banco.json"));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Points the app at a port where nothing listens, as when the server can't be reached. */
    public static void offline() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
    }

    public static void resetRepository() {
        Repository.instance = null;
        // FileProvider keeps its folders across tests, while each test has its own external folder.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates an account on the server stand-in through the app's Network and stores the user as
     * the account screen does, so the app is logged in. Returns the server's answer.
     */
    public static String signUp(String email) throws IOException {
        server();
        String[] answer = call(callback -> new Network().requestCreateUser(new User(email, "segredo1", null, null,
                null, null, null, null, "android-fcm", null, null, null, null), RuntimeEnvironment.getApplication(),
                callback));
        if (answer[0] == null) {
            throw new AssertionError(answer[1]);
        }
        PreferenceManager.setStringPrefs(answer[0]);
        return answer[0];
    }

    /** Makes one Network request and waits for it: {response, null} or {null, reason}. */
    public static String[] call(Consumer<HttpCallback> request) {
        String[] answer = new String[2];
        request.accept(new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(String reason, Throwable throwable) {
                answer[1] = reason;
            }
        });
        await(() -> answer[0] != null || answer[1] != null);
        return answer;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
