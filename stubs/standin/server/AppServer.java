// Stand-in for the app's server at login.example: users, sessions, agendas, ratings, device tokens,
// password reset and the data file, kept in memory. Listens on loopback only; the app reaches it
// through the JVM's http.proxyHost/http.proxyPort.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {

    static final String NEEDS_LOGIN = "Para continuar, efetue login ou registre-se.";
    static final long RESET_VALID_MS = 3 * 60 * 1000;
    static final String[] PROFILE = {"country", "state", "city", "birth_date", "gender", "token",
            "device_family", "name", "image"};
    static final Pattern RATINGS = Pattern.compile("/api/attractions/(\\d+)/ratings");

    /** A refusal: its status and the message the app shows. */
    static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class Reset {
        final String email;
        final long expiresAt;

        Reset(String email, long expiresAt) {
            this.email = email;
            this.expiresAt = expiresAt;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final File dataFile;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    // Users by lower-case email; each is a JSON object of User's fields plus password and agenda.
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Reset> resets = new HashMap<>();
    // email -> attraction id -> ratings
    private final Map<String, Map<Integer, JsonArray>> ratings = new HashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();

    private AppServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static AppServer start(int port, File dataFile) throws IOException {
        return new AppServer(port, dataFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "src/main/assets/json/banco.json");
        AppServer server = start(port, data);
        System.out.println("AppServer listening on 127.0.0.1:" + server.port() + ", data " + data);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String cookie = null;
        int status = 200;
        byte[] out;
        try {
            // A proxied request line carries an absolute URI; only its path counts.
            String path = exchange.getRequestURI().getPath();
            String route = exchange.getRequestMethod() + " " + path;
            String session = sessionOf(exchange);
            Matcher ratingsPath = RATINGS.matcher(path);
            String raw;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) bytes.write(chunk, 0, n);
                raw = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            Object result;
            synchronized (this) {
                if (route.equals("GET /api/last_update")) {
                    JsonElement data = data();
                    if (!data.isJsonObject() || text(data.getAsJsonObject(), "last_update").isEmpty()) {
                        throw new Refusal(503, "Dados indisponíveis no momento.");
                    }
                    JsonObject date = new JsonObject();
                    date.addProperty("date", text(data.getAsJsonObject(), "last_update"));
                    result = date;
                } else if (route.equals("GET /api/data")) {
                    result = dataBytes();
                } else if (route.equals("POST /api/devices")) {
                    result = device(body(raw), session);
                } else if (route.equals("POST /api/login")) {
                    JsonObject user = appUser(body(raw));
                    JsonObject found = users.get(text(user, "email").toLowerCase());
                    if (found == null || !text(user, "password").equals(text(found, "password"))) {
                        throw new Refusal(401, "Email ou senha inválidos.");
                    }
                    cookie = newSession(text(found, "email"));
                    result = publicUser(found);
                } else if (route.equals("POST /api/login/facebook")) {
                    JsonObject found = facebookUser(appUser(body(raw)));
                    cookie = newSession(text(found, "email"));
                    result = publicUser(found);
                } else if (route.equals("POST /api/users")) {
                    JsonObject created = createUser(appUser(body(raw)));
                    cookie = newSession(text(created, "email"));
                    status = 201;
                    result = publicUser(created);
                } else if (route.equals("GET /api/user")) {
                    result = publicUser(current(session));
                } else if (route.equals("PUT /api/user")) {
                    result = publicUser(update(current(session), appUser(body(raw))));
                } else if (route.equals("POST /api/password/token")) {
                    result = resetToken(appUser(body(raw)));
                } else if (route.equals("PUT /api/password")) {
                    result = newPassword(appUser(body(raw)));
                } else if (ratingsPath.matches() && exchange.getRequestMethod().equals("GET")) {
                    result = ratingsOf(current(session), Integer.parseInt(ratingsPath.group(1)));
                } else if (ratingsPath.matches() && exchange.getRequestMethod().equals("POST")) {
                    status = 201;
                    result = rate(current(session), Integer.parseInt(ratingsPath.group(1)), body(raw));
                } else {
                    throw new Refusal(404, "Caminho não encontrado: " + route);
                }
            }
            out = result instanceof byte[] ? (byte[]) result : gson.toJson(result).getBytes(StandardCharsets.UTF_8);
        } catch (Refusal refusal) {
            status = refusal.status;
            out = message(refusal.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            out = message("Pedido inválido.");
        }
        if (cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie",
                    "session=" + cookie + "; Path=/; Max-Age=2592000; HttpOnly");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(out);
        }
    }

    private byte[] message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return gson.toJson(message).getBytes(StandardCharsets.UTF_8);
    }

    // The data file is read on every request, so a newer file is served without a restart.
    private byte[] dataBytes() throws Refusal {
        try {
            return Files.readAllBytes(dataFile.toPath());
        } catch (IOException e) {
            throw new Refusal(503, "Dados indisponíveis no momento.");
        }
    }

    private JsonElement data() throws Refusal {
        return JsonParser.parseString(new String(dataBytes(), StandardCharsets.UTF_8));
    }

    private static JsonObject body(String raw) throws Refusal {
        JsonElement json = JsonParser.parseString(raw);
        if (!json.isJsonObject()) throw new Refusal(400, "Pedido inválido.");
        return json.getAsJsonObject();
    }

    private static JsonObject appUser(JsonObject body) throws Refusal {
        if (!body.has("app_user") || !body.get("app_user").isJsonObject()) {
            throw new Refusal(400, "Pedido inválido.");
        }
        return body.getAsJsonObject("app_user");
    }

    /** The field as text, "" when absent or null. */
    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static String sessionOf(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : header.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals("session")) return nameValue[1];
            }
        }
        return null;
    }

    private String newSession(String email) {
        String id = randomText(24);
        sessions.put(id, email.toLowerCase());
        return id;
    }

    private String randomText(int length) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(letters.charAt(random.nextInt(letters.length())));
        return text.toString();
    }

    private JsonObject current(String session) throws Refusal {
        String email = session == null ? null : sessions.get(session);
        JsonObject user = email == null ? null : users.get(email);
        if (user == null) throw new Refusal(401, NEEDS_LOGIN);
        return user;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private JsonObject createUser(JsonObject fields) throws Refusal {
        String email = text(fields, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(422, "Email inválido.");
        if (text(fields, "password").isEmpty()) throw new Refusal(422, "Senha não pode ser vazia.");
        if (users.containsKey(email.toLowerCase())) throw new Refusal(422, "Este email já está cadastrado.");
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        user.addProperty("password", text(fields, "password"));
        user.addProperty("provider", "email");
        user.addProperty("agenda", "");
        users.put(email.toLowerCase(), user);
        return update(user, fields);
    }

    /** Logs in by Facebook token; the first use creates the user. */
    private JsonObject facebookUser(JsonObject fields) throws Refusal {
        String token = text(fields, "access_token");
        if (token.isEmpty()) throw new Refusal(401, "Não foi possível entrar com o Facebook.");
        String email = text(fields, "email");
        // Without an email the account is known by its token alone.
        String key = (email.isEmpty() ? "facebook-" + token + "@login.example" : email).toLowerCase();
        JsonObject user = users.get(key);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("email", email.isEmpty() ? key : email);
            user.addProperty("provider", "facebook");
            user.addProperty("uid", token);
            user.addProperty("agenda", "");
            users.put(key, user);
        }
        return user;
    }

    /** Copies the profile fields that are present, and the agenda, onto the user. */
    private static JsonObject update(JsonObject user, JsonObject fields) {
        for (String field : PROFILE) {
            if (fields.has(field) && !fields.get(field).isJsonNull()) user.addProperty(field, text(fields, field));
        }
        if (fields.has("agenda")) {
            // Stored without empty pieces: ",3,,9" becomes "3,9".
            List<String> ids = new ArrayList<>();
            for (String id : text(fields, "agenda").split(",")) {
                if (!id.trim().isEmpty() && !id.trim().equals("null")) ids.add(id.trim());
            }
            user.addProperty("agenda", String.join(",", ids));
        }
        return user;
    }

    private JsonObject resetToken(JsonObject fields) throws Refusal {
        String email = text(fields, "email").toLowerCase();
        if (!users.containsKey(email)) throw new Refusal(404, "Email não encontrado.");
        String token = randomText(8);
        resets.put(token, new Reset(email, System.currentTimeMillis() + RESET_VALID_MS));
        // No mail is sent: the token is written to standard output, though the reply below tells
        // the app an email went out.
        System.out.println("Para: " + email + "\nAssunto: Nova senha\n"
                + "Use este token para criar uma nova senha (válido por 3 minutos): " + token + "\n");
        System.out.flush();
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "Enviamos um token para o seu email.");
        return answer;
    }

    private JsonObject newPassword(JsonObject fields) throws Refusal {
        Reset reset = resets.get(text(fields, "reset_password_token"));
        if (reset == null || reset.expiresAt < System.currentTimeMillis()) {
            throw new Refusal(422, "Token inválido ou expirado.");
        }
        String password = text(fields, "password");
        if (password.isEmpty()) throw new Refusal(422, "Senha não pode ser vazia.");
        if (!password.equals(text(fields, "password_confirmation"))) {
            throw new Refusal(422, "A confirmação não confere com a senha.");
        }
        resets.remove(text(fields, "reset_password_token"));
        users.get(reset.email).addProperty("password", password);
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "Senha alterada com sucesso.");
        return answer;
    }

    private JsonArray ratingsOf(JsonObject user, int attraction) {
        Map<Integer, JsonArray> mine = ratings.computeIfAbsent(text(user, "email").toLowerCase(), k -> new HashMap<>());
        return mine.computeIfAbsent(attraction, k -> new JsonArray());
    }

    private JsonObject rate(JsonObject user, int attraction, JsonObject fields) throws Refusal {
        JsonElement stars = fields.get("stars");
        if (stars == null || !stars.isJsonPrimitive() || !stars.getAsJsonPrimitive().isNumber()
                || stars.getAsDouble() != stars.getAsInt() || stars.getAsInt() < 1 || stars.getAsInt() > 5) {
            throw new Refusal(422, "A avaliação deve ter de 1 a 5 estrelas.");
        }
        JsonObject rating = new JsonObject();
        rating.addProperty("attraction_id", attraction);
        rating.addProperty("stars", stars.getAsInt());
        rating.addProperty("created_at", Instant.now().toString());
        ratingsOf(user, attraction).add(rating);
        return rating;
    }

    private JsonObject device(JsonObject fields, String session) throws Refusal {
        String token = text(fields, "token");
        String deviceId = text(fields, "device_id");
        if (token.isEmpty() || deviceId.isEmpty()) throw new Refusal(422, "Token e dispositivo são obrigatórios.");
        JsonObject device = new JsonObject();
        device.addProperty("token", token);
        device.addProperty("device_id", deviceId);
        String email = session == null ? null : sessions.get(session);
        if (email != null) device.addProperty("email", email);
        devices.put(deviceId, device);
        return device;
    }
}
