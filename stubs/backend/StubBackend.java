// Stands in for the app's backend API (Constants.API_BASE_URL), which cannot be reached here.
// A test/dev stub: a small in-memory HTTP server (JDK HttpServer and Gson) that answers every call
// in co.alrorio.rest.services in the shapes that co.alrorio.rest.models read. Nothing is persisted.
package backend;

import co.alrorio.models.Emotions;
import co.alrorio.models.Feelings;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory stand-in for the app's REST API. Start it, point the app's api.base.url at
 * {@link #url()}, and stop it when done. All state lives in this instance and is guarded by it.
 */
public class StubBackend {

    private static final String SLUG_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Pattern PART_NAME =
            Pattern.compile("(?i)content-disposition:[^\\r\\n]*?;\\s*name=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)");

    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private HttpServer server; // its one dispatcher thread serves the calls in turn

    private final Map<String, User> usersByIdentifier = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Voice> voices = new LinkedHashMap<>(); // in posting order
    private final Map<String, Shout> shouts = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextUserId = 1;

    private static final class User {
        final int id;
        String name;

        User(int id) {
            this.id = id;
        }
    }

    private record Device(String cloud, String version, String manufacturer, String model,
                          String product) {
    }

    /** What voices and shouts share: set by {@link #store}. */
    private static class Recording {
        String slug, file, location;
        int length;
        User user;
    }

    private static final class Voice extends Recording {
        String language, keyword1, keyword2;
        Integer feeling;
        int listens;
        final List<Shout> shouts = new ArrayList<>();
        final Map<Integer, Integer> expressions = new LinkedHashMap<>(); // user id -> emotion id
    }

    private static final class Shout extends Recording {
        String keyword;
        int harks;
    }

    /** A request as the routes see it: form fields and multipart parts alike are raw bytes. */
    private record Request(String method, String path, String auth, Map<String, byte[]> fields) {
    }

    /** Ends a call with {"success": false, "data": {"message": ...}} and the given HTTP status. */
    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static Refusal refuse(String message) {
        return new Refusal(200, message);
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw refuse(message);
        }
    }

    // ---- lifecycle ----

    /** Starts serving on 127.0.0.1; port 0 picks any free port. */
    public synchronized void start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("Already started");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The app's Retrofit endpoint, "http://127.0.0.1:PORT/". */
    public synchronized String url() {
        if (server == null) {
            throw new IllegalStateException("Not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        HttpServer stopping;
        synchronized (this) {
            stopping = server;
            server = null;
        }
        // Stopped outside the lock: stop(0) waits for the dispatcher, which may wait for the lock in handle().
        if (stopping != null) {
            stopping.stop(0);
        }
    }

    /** The cloud (messaging) token last registered for a device, or null. */
    public synchronized String cloudToken(String device) {
        Device d = devices.get(device);
        return d == null ? null : d.cloud();
    }

    /** A copy of an uploaded file's bytes by the name reported as a voice's or shout's "file". */
    public synchronized byte[] file(String name) {
        byte[] bytes = files.get(name);
        return bytes == null ? null : bytes.clone();
    }

    public static void main(String[] args) throws IOException {
        StubBackend backend = new StubBackend();
        backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.url());
        // The server's dispatcher thread keeps the JVM running until it is killed.
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject data;
        boolean success = false;
        try {
            Request request = read(exchange);
            synchronized (this) {
                data = route(request);
            }
            success = true;
        } catch (Refusal e) {
            status = e.status;
            data = obj("message", e.getMessage());
        } catch (Exception e) {
            status = 500;
            data = obj("message", "Server error: " + e);
        }
        byte[] bytes = gson.toJson(obj("success", success, "data", data)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private static Request read(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> fields = new HashMap<>();
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, boundary(type), fields);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), fields);
        }
        String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "/");
        return new Request(exchange.getRequestMethod().toUpperCase(Locale.ROOT), path,
                exchange.getRequestHeaders().getFirst("Authorization"), fields);
    }

    private static void parseForm(String body, Map<String, byte[]> fields) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            fields.put(name, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String contentType) {
        Matcher m = BOUNDARY.matcher(contentType);
        check(m.find(), "The multipart body has no boundary.");
        return m.group(1);
    }

    /** Splits a multipart/form-data body into its named parts, keeping each part's bytes as sent. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> fields) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, first, 0);
        check(at >= 0, "The multipart body is malformed.");
        int start = at + first.length;
        while (start + 1 < body.length && !(body[start] == '-' && body[start + 1] == '-')) {
            int headersEnd = indexOf(body, blank, start);
            int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + blank.length);
            check(end >= 0, "The multipart body is malformed.");
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = PART_NAME.matcher(headers);
            if (name.find()) {
                fields.put(name.group(1), Arrays.copyOfRange(body, headersEnd + blank.length, end));
            }
            start = end + delimiter.length;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- request helpers ----

    private static String text(Request r, String name) {
        byte[] value = r.fields().get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static String need(Request r, String name) {
        String value = text(r, name);
        check(value != null, "Missing field: " + name + ".");
        return value;
    }

    /** An int field (Retrofit sends Integer parts as JSON numbers); null when absent and optional. */
    private static Integer number(Request r, String name, boolean required) {
        String value = required ? need(r, name) : text(r, name);
        if (value == null || (!required && value.isBlank())) {
            return null;
        }
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw refuse("Field " + name + " must be a number.");
        }
    }

    private User user(Request r) {
        String auth = r.auth();
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return usersByToken.get(auth.substring(7).trim());
    }

    private User needUser(Request r) {
        User u = user(r);
        if (u == null) {
            throw new Refusal(401, "Please sign in again.");
        }
        return u;
    }

    /** Refuses unless hash is the MD5 the app makes of key (lowercase hex). */
    private static void checkHash(String hash, String key) {
        check(md5(key).equals(hash), "Invalid request signature.");
    }

    private static String device(Request r, int minLength) {
        String device = need(r, "device");
        check(device.length() >= minLength, "Invalid device.");
        return device;
    }

    private static String md5(String input) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomSlug() {
        String slug;
        do {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                s.append(SLUG_CHARS.charAt(random.nextInt(SLUG_CHARS.length())));
            }
            slug = s.toString();
        } while (voices.containsKey(slug) || shouts.containsKey(slug));
        return slug;
    }

    private String issueToken(User u) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);
        usersByToken.put(token, u);
        return token;
    }

    /** "12.97, 77.59" from the posted coordinates, "" when either is missing or not a number. */
    private static String location(String latitude, String longitude) {
        if (latitude == null || longitude == null || latitude.isBlank() || longitude.isBlank()) {
            return "";
        }
        try {
            return String.format(Locale.US, "%.2f, %.2f",
                    Double.parseDouble(latitude.trim()), Double.parseDouble(longitude.trim()));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    private static String pathSegment(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    // ---- routes ----

    private JsonObject route(Request r) {
        String exact = r.path().length() > 1 && r.path().endsWith("/")
                ? r.path().substring(0, r.path().length() - 1) : r.path();
        switch (r.method() + " " + exact) {
            case "POST /v1/device/android": return registerDevice(r);
            case "POST /v1/auth/google": return google(r);
            case "GET /v1/auth/refresh": return refresh(r);
            case "POST /v1/voice/create": return createVoice(r);
            case "GET /v1/voice/latest": return voiceList(latest());
            case "GET /v1/voice/featured": return voiceList(featured());
            case "POST /v1/voice/expression": return expression(r);
            case "POST /v1/voice/listen": return listen(r);
            case "POST /v1/voice/hark": return hark(r);
            case "POST /v1/voice/shout": return shout(r);
            default: break;
        }
        String[] seg = r.path().split("/", -1); // "", "v1", "voice", name, path parameters...
        if (r.method().equals("GET") && r.path().startsWith("/v1/voice/details/") && seg.length == 5) {
            return details(r, pathSegment(seg[4]));
        }
        if (r.method().equals("GET") && r.path().startsWith("/v1/voice/filter/") && seg.length == 6) {
            return filter(pathSegment(seg[4]), pathSegment(seg[5]));
        }
        throw new Refusal(404, "Not found.");
    }

    private JsonObject registerDevice(Request r) {
        String device = device(r, 18);
        String cloud = need(r, "cloud");
        checkHash(need(r, "hash"), device.substring(9, 13) + device + device.substring(14, 18));
        devices.put(device, new Device(cloud, text(r, "version"), text(r, "manufacturer"),
                text(r, "model"), text(r, "product")));
        return obj();
    }

    private JsonObject google(Request r) {
        String identifier = need(r, "identifier");
        String name = need(r, "name");
        String email = need(r, "email");
        String device = device(r, 8);
        checkHash(need(r, "hash"), device.substring(0, 8) + email);
        User u = usersByIdentifier.computeIfAbsent(identifier, k -> new User(nextUserId++));
        u.name = name;
        return obj("login", obj("id", u.id, "name", u.name, "token", issueToken(u)));
    }

    private JsonObject refresh(Request r) {
        User u = needUser(r);
        usersByToken.remove(r.auth().substring(7).trim());
        return obj("refresh", obj("id", u.id, "name", u.name, "token", issueToken(u)));
    }

    private JsonObject createVoice(Request r) {
        User u = needUser(r);
        byte[] file = r.fields().get("voice");
        int length = number(r, "length", true);
        Integer feeling = number(r, "feeling", false);
        String keyword1 = need(r, "keyword1");
        feeling = feeling != null && feeling == 0 ? null : feeling;
        check(feeling == null || Feelings.LIST.containsKey(feeling), "Unknown feeling.");
        check(keyword1.length() >= 2, "The keyword needs at least 2 characters.");
        Voice v = store(new Voice(), "voices/", file, length, r, u);
        v.feeling = feeling;
        v.keyword1 = keyword1;
        v.keyword2 = text(r, "keyword2") == null ? "" : text(r, "keyword2");
        v.language = text(r, "language") == null ? "" : text(r, "language");
        voices.put(v.slug, v);
        return obj("voice", v.slug);
    }

    /** Checks and keeps the uploaded file and fills in what voices and shouts share. */
    private <T extends Recording> T store(T rec, String folder, byte[] file, int length, Request r, User u) {
        check(file != null && file.length > 0, "The recording is empty.");
        rec.slug = randomSlug();
        rec.file = folder + rec.slug + ".mp4";
        files.put(rec.file, file);
        rec.length = length;
        rec.location = location(text(r, "latitude"), text(r, "longitude"));
        rec.user = u;
        return rec;
    }

    private Voice voice(String slug) {
        Voice v = voices.get(slug);
        check(v != null, "Voice not found.");
        return v;
    }

    private JsonObject details(Request r, String slug) {
        Voice v = voice(slug);
        JsonObject voice = voiceJson(v);
        if (!v.shouts.isEmpty()) { // never an empty list: the app reads an absent list as none
            JsonArray list = new JsonArray();
            v.shouts.forEach(s -> list.add(shoutJson(s)));
            voice.add("shouts", list);
        }
        if (!v.expressions.isEmpty()) {
            voice.add("expressions", expressionsJson(v));
        }
        User u = user(r);
        Integer felt = u == null ? null : v.expressions.get(u.id);
        if (felt != null) {
            voice.add("felt", idName(felt, Emotions.LIST.get(felt)));
        }
        return obj("voice", voice);
    }

    /** Newest first. */
    private List<Voice> latest() {
        List<Voice> list = new ArrayList<>(voices.values());
        Collections.reverse(list);
        return list;
    }

    /** Most listened first, ties newest first. */
    private List<Voice> featured() {
        List<Voice> list = latest();
        list.sort(Comparator.comparingInt((Voice v) -> v.listens).reversed()); // stable sort
        return list;
    }

    private JsonObject filter(String type, String search) {
        Predicate<Voice> match = switch (type) {
            case "user" -> v -> String.valueOf(v.user.id).equals(search);
            case "keyword" -> {
                check(List.of("question", "report", "topic").contains(search), "Unknown keyword filter.");
                yield v -> keywordKind(v.keyword1).equals(search);
            }
            case "location" -> v -> v.location.equals(search);
            default -> throw refuse("Unknown filter.");
        };
        List<Voice> list = latest();
        list.removeIf(match.negate());
        return voiceList(list);
    }

    private static String keywordKind(String keyword) {
        return keyword.startsWith("?") ? "question" : keyword.startsWith("!") ? "report" : "topic";
    }

    private JsonObject expression(Request r) {
        User u = needUser(r);
        String slug = need(r, "slug");
        int felt = number(r, "felt", true);
        Voice v = voice(slug);
        check(Emotions.LIST.containsKey(felt), "Unknown emotion.");
        v.expressions.put(u.id, felt);
        return obj("expressions", expressionsJson(v));
    }

    private JsonObject listen(Request r) {
        String device = device(r, 12);
        String slug = need(r, "slug");
        checkHash(need(r, "hash"), slug + device.substring(0, 12));
        voice(slug).listens++;
        return obj();
    }

    private JsonObject hark(Request r) {
        String device = device(r, 16);
        String slug = need(r, "slug");
        checkHash(need(r, "hash"), slug + device.substring(0, 16));
        Shout s = shouts.get(slug);
        check(s != null, "Shout not found.");
        s.harks++;
        return obj();
    }

    private JsonObject shout(Request r) {
        User u = needUser(r);
        byte[] file = r.fields().get("shout");
        int length = number(r, "length", true);
        String slug = need(r, "slug");
        String keyword = need(r, "keyword");
        Voice v = voice(slug);
        check(keyword.length() >= 2, "The keyword needs at least 2 characters.");
        Shout s = store(new Shout(), "shouts/", file, length, r, u);
        s.keyword = keyword;
        v.shouts.add(s);
        shouts.put(s.slug, s);
        return obj("shout", shoutJson(s));
    }

    // ---- JSON shapes ----

    /** A JSON object from name/value pairs; a null value is left out. */
    private static JsonObject obj(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = (String) namesAndValues[i];
            Object value = namesAndValues[i + 1];
            if (value instanceof JsonElement e) {
                o.add(name, e);
            } else if (value instanceof Number n) {
                o.addProperty(name, n);
            } else if (value instanceof Boolean b) {
                o.addProperty(name, b);
            } else if (value != null) {
                o.addProperty(name, value.toString());
            }
        }
        return o;
    }

    private static JsonObject idName(int id, String name) {
        return obj("id", id, "name", name);
    }

    private static JsonObject voiceList(List<Voice> list) {
        JsonArray array = new JsonArray();
        list.forEach(v -> array.add(voiceJson(v)));
        return obj("voices", array);
    }

    private static JsonObject voiceJson(Voice v) {
        return obj("slug", v.slug, "file", v.file, "length", v.length, "language", v.language,
                "keyword1", v.keyword1, "keyword2", v.keyword2, "location", v.location,
                "user", idName(v.user.id, v.user.name),
                "feeling", v.feeling == null ? null : idName(v.feeling, Feelings.LIST.get(v.feeling)),
                "count", obj("listens", v.listens, "shouts", v.shouts.size(),
                        "expressions", v.expressions.size()));
    }

    private static JsonObject shoutJson(Shout s) {
        return obj("slug", s.slug, "file", s.file, "length", s.length, "keyword", s.keyword,
                "location", s.location, "harks", s.harks, "user", idName(s.user.id, s.user.name));
    }

    /** [{"name", "count"}] per emotion, most first, ties by name. */
    private static JsonArray expressionsJson(Voice v) {
        Map<String, Integer> counts = new TreeMap<>();
        v.expressions.values().forEach(emotion -> counts.merge(Emotions.LIST.get(emotion), 1, Integer::sum));
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed()); // stable: names stay in order
        JsonArray array = new JsonArray();
        sorted.forEach(e -> array.add(obj("name", e.getKey(), "count", e.getValue())));
        return array;
    }
}
