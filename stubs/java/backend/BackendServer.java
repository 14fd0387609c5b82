// Stands in for the SDK's backend, a server that can't be had here. It does the real work behind
// each endpoint the SDK calls: it verifies signatures, opens sealed uploads and keeps what it is given.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.libsodium.jni.NaCl;
import org.libsodium.jni.Sodium;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP server on 127.0.0.1 answering the SDK's /v1 endpoints, plus GET /admin/rows for runs.
 * Start it with: {@code BackendServer <port> [config.json]}.
 */
public class BackendServer {

    /** A registered client: what it signed up with and the key its signatures are checked with. */
    private static class RegisteredClient {
        final String customerId;
        final String customerUserId;
        final byte[] signPubKey;

        RegisteredClient(String customerId, String customerUserId, byte[] signPubKey) {
            this.customerId = customerId;
            this.customerUserId = customerUserId;
            this.signPubKey = signPubKey;
        }
    }

    /** Thrown by a handler to answer with a status and a short error text. */
    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private interface Handler {
        Object handle(HttpExchange exchange, Map<String, String> query) throws HttpError, IOException;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;

    private final int signBytes;
    private final int signPublicKeyBytes;
    private final int sealBytes;
    private final byte[] boxPublicKey;
    private final byte[] boxSecretKey;

    private final Map<String, RegisteredClient> clients = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();    // token -> clientId
    private final Map<String, Map<String, Object>> scores = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> rows = new HashMap<>();       // clientId/sensor -> rows
    private final Map<String, String[]> headers = new HashMap<>();          // clientId/sensor -> header
    private volatile String configJson;
    private volatile boolean registrationOpen = true;

    /** Starts listening on 127.0.0.1; port 0 takes a free one. */
    public BackendServer(int port) {
        NaCl.sodium();
        signBytes = Sodium.crypto_sign_bytes();
        signPublicKeyBytes = Sodium.crypto_sign_publickeybytes();
        sealBytes = Sodium.crypto_box_sealbytes();
        boxPublicKey = new byte[Sodium.crypto_box_publickeybytes()];
        boxSecretKey = new byte[Sodium.crypto_box_secretkeybytes()];
        if (Sodium.crypto_box_keypair(boxPublicKey, boxSecretKey) != 0) {
            throw new IllegalStateException("crypto_box_keypair failed");
        }

        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        route("GET", "/v1/publickey", (ex, q) -> publicKey());
        route("POST", "/v1/clients", (ex, q) -> registerClient(readJson(ex)));
        route("POST", "/v1/token", (ex, q) -> token(readJson(ex)));
        route("GET", "/v1/config", (ex, q) -> config());
        route("GET", "/v1/scores/clients/latest", (ex, q) -> score(q.get("clientId")));
        route("POST", "/v1/upload", (ex, q) -> upload(ex.getRequestHeaders().getFirst("Authorization"),
                q.get("sensor"), readBody(ex)));
        route("GET", "/admin/rows", (ex, q) -> adminRows(q.get("clientId"), q.get("sensor")));
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The ClientConfig JSON answered on /v1/config; null makes it answer 404. */
    public void setConfigJson(String json) {
        configJson = json;
    }

    public void setScore(String clientId, String timestamp, Double probability, Double confidence) {
        Map<String, Object> score = new LinkedHashMap<>();
        score.put("clientId", clientId);
        score.put("timestamp", timestamp);
        score.put("probability", probability);
        score.put("confidence", confidence);
        scores.put(clientId, score);
    }

    /** When closed, registrations are refused with 403. */
    public void setRegistrationOpen(boolean open) {
        registrationOpen = open;
    }

    /** The CSV data lines (no header) uploaded for that client and sensor, oldest first. */
    public List<String[]> getRows(String clientId, String sensorName) {
        synchronized (rows) {
            List<String[]> kept = rows.get(clientId + "/" + sensorName);
            return kept == null ? new ArrayList<>() : new ArrayList<>(kept);
        }
    }

    private Object publicKey() {
        return Map.of("publicKey", Base64.getEncoder().encodeToString(boxPublicKey));
    }

    private Object registerClient(JsonObject body) throws HttpError {
        if (!registrationOpen) {
            throw new HttpError(403, "registrations are closed");
        }
        String customerUserId = string(body, "customer_user_id");
        String customerId = string(body, "customer_id");
        long timestamp = number(body, "timestamp");
        if (number(body, "sign_key_type") != 1) {
            throw new HttpError(400, "unknown sign_key_type");
        }
        byte[] signPubKey = base64(body, "sign_pub_key");
        byte[] signature = base64(body, "client_signature");
        if (signPubKey.length != signPublicKeyBytes) {
            throw new HttpError(400, "bad sign_pub_key");
        }

        // The bytes SodiumWrapper.getClientSignature signs: labelled fields with no separators,
        // the raw key among them. Its signature is the detached one (first 64 bytes of crypto_sign).
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.writeBytes(utf8("customerUserId:" + customerUserId));
        signed.writeBytes(utf8("customerId:" + customerId));
        signed.writeBytes(utf8("signKeyType:ED25519"));
        signed.writeBytes(utf8("signPubKey:"));
        signed.writeBytes(signPubKey);
        signed.writeBytes(utf8("timestamp:" + timestamp));
        if (!verifyDetached(signature, signed.toByteArray(), signPubKey)) {
            throw new HttpError(401, "bad client_signature");
        }

        String clientId = UUID.randomUUID().toString();
        clients.put(clientId, new RegisteredClient(customerId, customerUserId, signPubKey));
        return Map.of("clientId", clientId);
    }

    private Object token(JsonObject body) throws HttpError {
        String clientId = string(body, "clientId");
        String customerId = string(body, "customerId");
        String customerUserId = string(body, "customerUserId");
        long timestamp = number(body, "timestamp");
        byte[] signature = base64(body, "clientSignature");
        RegisteredClient client = clientId == null ? null : clients.get(clientId);
        if (client == null) {
            throw new HttpError(401, "unknown client");
        }
        if (!String.valueOf(customerId).equals(String.valueOf(client.customerId))
                || !String.valueOf(customerUserId).equals(String.valueOf(client.customerUserId))) {
            throw new HttpError(401, "client does not match its registration");
        }
        // BackendClient.postToken's text, timestamp in seconds.
        byte[] message = utf8("clientId:" + clientId
                + "customerUserId:" + customerUserId
                + "customerId:" + customerId
                + "timestamp:" + timestamp);
        if (!verifyDetached(signature, message, client.signPubKey)) {
            throw new HttpError(401, "bad clientSignature");
        }

        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, clientId);
        return Map.of("token", token);
    }

    private Object config() throws HttpError {
        String json = configJson;
        if (json == null) {
            throw new HttpError(404, "no client config");
        }
        return json;
    }

    private Object score(String clientId) throws HttpError {
        Map<String, Object> score = clientId == null ? null : scores.get(clientId);
        if (score == null) {
            throw new HttpError(404, "no score");
        }
        return score;
    }

    private Object upload(String token, String sensor, byte[] body) throws HttpError {
        String clientId = token == null ? null : tokens.get(token);
        if (clientId == null) {
            throw new HttpError(401, "unknown token");
        }
        if (sensor == null || sensor.isEmpty()) {
            throw new HttpError(400, "no sensor");
        }
        if (body.length < sealBytes + signBytes) {
            throw new HttpError(400, "payload too short");
        }
        // Encrypted: a sealed box to our key holding the client-signed (combined mode) CSV.
        byte[] signedCsv = new byte[body.length - sealBytes];
        if (Sodium.crypto_box_seal_open(signedCsv, body, body.length, boxPublicKey, boxSecretKey) != 0) {
            throw new HttpError(400, "cannot open the sealed box");
        }
        byte[] csv = new byte[signedCsv.length - signBytes];
        int[] csvLength = {0};
        if (Sodium.crypto_sign_open(csv, csvLength, signedCsv, signedCsv.length,
                clients.get(clientId).signPubKey) != 0 || csvLength[0] != csv.length) {
            throw new HttpError(400, "bad signature on the payload");
        }

        List<String[]> records = parseCsv(new String(csv, StandardCharsets.UTF_8));
        if (records.isEmpty()) {
            throw new HttpError(400, "no CSV header");
        }
        List<String[]> data = records.subList(1, records.size());
        String key = clientId + "/" + sensor;
        synchronized (rows) {
            headers.put(key, records.get(0));
            rows.computeIfAbsent(key, k -> new ArrayList<>()).addAll(data);
        }
        return Map.of("rows", data.size());
    }

    private Object adminRows(String clientId, String sensor) {
        Map<String, Object> answer = new LinkedHashMap<>();
        synchronized (rows) {
            answer.put("header", headers.get(clientId + "/" + sensor));
        }
        answer.put("rows", getRows(clientId, sensor));
        return answer;
    }

    /**
     * Records of the CSV text, as Csv writes them: comma-separated fields, a field holding a
     * comma, quote or newline wrapped in quotes with its quotes doubled. Empty lines are skipped.
     */
    static List<String[]> parseCsv(String text) {
        List<String[]> records = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                endRecord(records, fields, field);
            } else if (c != '\r') {
                field.append(c);
            }
        }
        endRecord(records, fields, field);
        return records;
    }

    private static void endRecord(List<String[]> records, List<String> fields, StringBuilder field) {
        if (!fields.isEmpty() || field.length() > 0) {
            fields.add(field.toString());
            records.add(fields.toArray(new String[0]));
        }
        fields.clear();
        field.setLength(0);
    }

    private boolean verifyDetached(byte[] signature, byte[] message, byte[] publicKey) {
        return signature.length == signBytes
                && Sodium.crypto_sign_verify_detached(signature, message, message.length, publicKey) == 0;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** The field's text, or null when absent (the client then signed "null", as Java joins it). */
    private static String string(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long number(JsonObject body, String name) throws HttpError {
        try {
            return body.get(name).getAsLong();
        } catch (RuntimeException e) {
            throw new HttpError(400, "bad or missing " + name);
        }
    }

    private static byte[] base64(JsonObject body, String name) throws HttpError {
        try {
            // Android's Base64.DEFAULT breaks lines; the MIME decoder skips them.
            return Base64.getMimeDecoder().decode(body.get(name).getAsString());
        } catch (RuntimeException e) {
            throw new HttpError(400, "bad or missing " + name);
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException, HttpError {
        try {
            return JsonParser.parseString(new String(readBody(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "body is not a JSON object");
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private void route(String method, String path, Handler handler) {
        server.createContext(path, exchange -> {
            int status = 200;
            Object answer;
            try {
                if (!exchange.getRequestURI().getPath().equals(path)) {
                    throw new HttpError(404, "not found");
                }
                if (!exchange.getRequestMethod().equals(method)) {
                    throw new HttpError(405, "use " + method);
                }
                answer = handler.handle(exchange, query(exchange.getRequestURI().getRawQuery()));
            } catch (HttpError e) {
                status = e.status;
                answer = Map.of("error", e.getMessage());
            } catch (RuntimeException e) {
                status = 500;
                answer = Map.of("error", String.valueOf(e));
            }
            // A String is JSON text already (the operator's config); anything else goes through Gson.
            byte[] bytes = utf8(answer instanceof String ? (String) answer : gson.toJson(answer));
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** Arguments: port [config.json]. Runs until killed. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: BackendServer <port> [config.json]");
            System.exit(2);
        }
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]));
        if (args.length == 2) {
            backend.setConfigJson(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        }
        System.out.println("Backend stand-in listening on " + backend.getUrl());
    }
}
