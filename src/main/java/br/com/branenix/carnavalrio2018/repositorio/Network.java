/*
 * Each public request method picks an HTTP verb, a path under BASE_URL and, for POST and PUT, a
 * body of maps or model objects. send turns that body into JSON with Gson, enqueues the call and
 * sorts the answer: a 2xx body goes to onSuccess as text, a refusal goes to onFailure through
 * refusal, which prefers the server's "message", and a call that fails or a body that cannot be
 * read gives NO_CONNECTION. The user endpoints wrap their fields under "app_user" through appUser;
 * the others send their map or object as it is.
 */
package br.com.branenix.carnavalrio2018.repositorio;

import android.content.Context;

import br.com.branenix.carnavalrio2018.AnalyticsApplication;
import br.com.branenix.carnavalrio2018.modelo.App_User;
import br.com.branenix.carnavalrio2018.modelo.ResetPassword;
import br.com.branenix.carnavalrio2018.modelo.User;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Every call to the app's server. The session lives in the application's cookie jar, so a login
 * lasts until its cookies are removed. Callbacks run on OkHttp's thread.
 */
public class Network {

    public static final String BASE_URL = "http://login.example/";

    /**
     * Content type of every request body that send builds, so OkHttp encodes the JSON text as
     * UTF-8.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * The reason onFailure gets whenever no answer could be read, whether the call itself failed
     * or its body broke off.
     */
    private static final String NO_CONNECTION = "Sem conexão com o servidor.";
    // One dispatcher for every Network; each instance only picks the jar. No idle connection is
    // kept, so every call follows the current proxy setting and sees a server that went away.
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient.Builder()
            .connectionPool(new ConnectionPool(0, 1, TimeUnit.SECONDS)).build();

    private final OkHttpClient client;
    private final Gson gson = new Gson();

    /**
     * When the application gives no cookie jar, this instance's calls carry and keep no cookies at
     * all.
     */
    public Network() {
        CookieJar jar = AnalyticsApplication.getCoockieInstance();
        client = BASE_CLIENT.newBuilder().cookieJar(jar != null ? jar : CookieJar.NO_COOKIES).build();
    }

    public void requestLastUpdate(HttpCallback callback) {
        send("GET", "api/last_update", null, callback);
    }

    public void requestDownloadJson(HttpCallback callback) {
        send("GET", "api/data", null, callback);
    }

    /**
     * Sent as a bare object, {"token": ..., "device_id": ...}, without the "app_user" wrapper.
     */
    public void requestSendToken(String token, String deviceId, HttpCallback callback) {
        Map<String, String> body = new HashMap<>();
        body.put("token", token);
        body.put("device_id", deviceId);
        send("POST", "api/devices", body, callback);
    }

    /** The current user's ratings of the attraction: a JSON array, empty when unrated. */
    public void requestBlocsHasAvaliation(int id, HttpCallback callback) {
        // The id goes straight into the path: id 901 asks for api/attractions/901/ratings.
        send("GET", "api/attractions/" + id + "/ratings", null, callback);
    }

    public void requestSendAvaliation(int id, int stars, HttpCallback callback) {
        // Integer values make Gson write a JSON number: stars 4 gives {"stars":4}.
        Map<String, Integer> body = new HashMap<>();
        body.put("stars", stars);
        send("POST", "api/attractions/" + id + "/ratings", body, callback);
    }

    /** Replaces the current user's agenda (comma-separated event ids). */
    public void requestUpdateUser(String agenda, HttpCallback callback) {
        // An agenda of "911,912" is sent as {"app_user":{"agenda":"911,912"}}; an empty string is
        // sent as it is.
        Map<String, String> user = new HashMap<>();
        user.put("agenda", agenda);
        send("PUT", "api/user", appUser(user), callback);
    }

    /** The current user as JSON: the fields of User plus "agenda". */
    public void requestGetSelf(HttpCallback callback) {
        send("GET", "api/user", null, callback);
    }

    public void requestLogin(String email, String password, Context context, HttpCallback callback) {
        Map<String, String> user = new HashMap<>();
        user.put("email", email);
        user.put("password", password);
        send("POST", "api/login", appUser(user), callback);
    }

    public void requestLoginFacebook(String email, String token, Context context, HttpCallback callback) {
        Map<String, String> user = new HashMap<>();
        user.put("email", email);
        user.put("access_token", token);
        send("POST", "api/login/facebook", appUser(user), callback);
    }

    public void requestCreateUser(User user, Context context, HttpCallback callback) {
        send("POST", "api/users", new App_User(user), callback);
    }

    /** Completes the profile of the user logged in by Facebook. */
    public void requestCreateUserByFacebook(User user, HttpCallback callback) {
        send("PUT", "api/user", new App_User(user), callback);
    }

    public void requestTokenResetPassword(String email, HttpCallback callback) {
        Map<String, String> user = new HashMap<>();
        user.put("email", email);
        send("POST", "api/password/token", appUser(user), callback);
    }

    public void requestResetPassword(ResetPassword resetPassword, HttpCallback callback) {
        send("PUT", "api/password", resetPassword, callback);
    }

    /**
     * Wraps fields in the object the user endpoints take, {"app_user": user}; values are Object so
     * that either a map or a model can go in.
     */
    private static Map<String, Object> appUser(Object user) {
        Map<String, Object> body = new HashMap<>();
        body.put("app_user", user);
        return body;
    }

    private void send(String method, String path, Object body, final HttpCallback callback) {
        // OkHttp's Request.Builder.method rejects a GET with a body and a POST or PUT without one;
        // every caller here passes null for GET and a body otherwise.
        RequestBody requestBody = body == null ? null : RequestBody.create(gson.toJson(body), JSON);
        // Paths have no leading slash, so plain concatenation gives BASE_URL followed by, for
        // example, api/user.
        Request request = new Request.Builder()
                .url(BASE_URL + path)
                .header("Accept", "application/json")
                .method(method, requestBody)
                .build();
        // enqueue returns at once; OkHttp later runs exactly one of the two methods below for this
        // call.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(NO_CONNECTION, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String text;
                // try-with-resources closes the body, which hands the connection back to OkHttp;
                // string() reads the whole body into memory, and a missing body counts as empty
                // text.
                try (ResponseBody responseBody = response.body()) {
                    text = responseBody == null ? "" : responseBody.string();
                } catch (IOException e) {
                    // A body that breaks off midway is reported like no connection, and neither
                    // onSuccess nor the refusal path runs.
                    callback.onFailure(NO_CONNECTION, e);
                    return;
                }
                // isSuccessful means a status from 200 to 299; any other, such as 401 or 500, goes
                // to refusal.
                if (response.isSuccessful()) {
                    callback.onSuccess(text);
                } else {
                    // Refusals pass a null throwable, which is how a caller tells them from
                    // network failures.
                    callback.onFailure(refusal(text, response.code()), null);
                }
            }
        });
    }

    /** The "message" of a JSON refusal, else its text, else a sentence with the status code. */
    private static String refusal(String text, int code) {
        // Example: a refusal whose body is {"message":"x"} yields "x"; an HTML error page yields
        // its trimmed text; a 503 with an empty body yields the sentence ending in "erro 503".
        // Text Gson cannot parse throws and is caught below.
        try {
            JsonElement json = JsonParser.parseString(text);
            if (json.isJsonObject() && json.getAsJsonObject().has("message")
                    && json.getAsJsonObject().get("message").isJsonPrimitive()) {
                return json.getAsJsonObject().get("message").getAsString();
            }
        } catch (RuntimeException notJson) {
            // Plain text falls through.
        }
        return text.trim().isEmpty() ? "O servidor recusou o pedido (erro " + code + ")." : text.trim();
    }
}
