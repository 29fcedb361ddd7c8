/*
 * Checks the login and session requests against a local MockWebServer that the JVM's HTTP proxy
 * properties point at, so requests addressed to login.example land there. Each test queues canned
 * responses, then calls login, which fires the request and waits for the shared callback to fill
 * ok or reason. It then checks those fields and the requests the server recorded.
 */
package br.com.branenix.carnavalrio2018.repositorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.branenix.carnavalrio2018.AppTestSupport;
import br.com.branenix.carnavalrio2018.util.CheckHasLogin;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private MockWebServer server;
    private String ok, reason;
    private Throwable error;

    /**
     * One callback serves every request: a success stores the body in ok, and a failure stores the
     * message in reason and the cause in error, which is what the tests read back.
     */
    private final HttpCallback callback = new HttpCallback() {
        @Override
        public void onSuccess(String response) {
            ok = response;
        }

        @Override
        public void onFailure(String why, Throwable throwable) {
            error = throwable;
            reason = why;
        }
    };

    @Before
    public void setUp() throws IOException {
        AppTestSupport.resetRepository();
        server = new MockWebServer();
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
        AppTestSupport.server();
    }

    private void login(String password) {
        // Both fields are cleared first so the wait below ends on this call's answer, not on a
        // value left by an earlier login; error is not cleared.
        ok = reason = null;
        new Network().requestLogin("ana@example.com", password, RuntimeEnvironment.getApplication(), callback);
        AppTestSupport.await(() -> ok != null || reason != null);
    }

    @Test
    public void successGivesTheBodyAndKeepsTheSession() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"email\":\"ana@example.com\"}")
                .addHeader("Set-Cookie", "session=abc; Path=/; Max-Age=600"));
        login("segredo");
        assertEquals("{\"email\":\"ana@example.com\"}", ok);
        RecordedRequest sent = server.takeRequest();
        assertEquals("POST http://login.example/api/login HTTP/1.1", sent.getRequestLine());
        // The body wraps the credentials in an app_user object, with password written before
        // email.
        assertEquals("{\"app_user\":{\"password\":\"segredo\",\"email\":\"ana@example.com\"}}",
                sent.getBody().readUtf8());
        assertTrue(CheckHasLogin.Companion.hasLogin());

        // The second request carries no credentials of its own; its Cookie header, session=abc
        // from the Set-Cookie above, shows the session outlived the login call.
        server.enqueue(new MockResponse().setBody("{}"));
        ok = null;
        new Network().requestGetSelf(callback);
        AppTestSupport.await(() -> ok != null);
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void refusalGivesTheServersMessageOrASentence() {
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"message\":\"Email ou senha inválidos.\"}"));
        login("errada");
        assertEquals("Email ou senha inválidos.", reason);
        assertEquals(null, ok);

        // A 500 with no body has no message to pass on, so reason becomes a fixed sentence that
        // includes the status code.
        server.enqueue(new MockResponse().setResponseCode(500));
        login("errada");
        assertEquals("O servidor recusou o pedido (erro 500).", reason);
    }

    @Test
    public void noConnectionGivesASentence() throws IOException {
        // With the server gone the proxy port refuses connections, so the failure arrives with an
        // IOException and a fixed sentence.
        server.shutdown();
        login("segredo");
        assertEquals("Sem conexão com o servidor.", reason);
        assertTrue(error instanceof IOException);
    }
}
