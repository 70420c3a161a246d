/*
 * Stand-in for the app's cloud service (a server that commands the devices; not rebuilt here).
 * A small HTTPS server on 127.0.0.1:443 with a self-signed certificate for localhost
 * (stubs/cloud/localhost.p12; the app trusts the matching src/main/assets/certs/localhost.crt).
 * It answers the paths the app calls with the envelope the app reads ({"code","msg","data"}),
 * from in-memory state that CloudState builds out of what the app sent. Start and stop it from a
 * test or the start command, in the same JVM.
 */
package cloudstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {

    public static final int PORT = 443;
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static HttpsServer server;
    private static CloudState state;

    /**
     * Starts the server once, with empty state; later calls keep the running one.
     */
    public static synchronized CloudState start() {
        if (server != null) {
            return state;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStoreFile())) {
                keyStore.load(in, STORE_PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, STORE_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            state = new CloudState();
            server.createContext("/", CloudStandIn::handle);
            server.start();
            return state;
        } catch (Exception e) {
            server = null;
            throw new IllegalStateException("cloud stand-in could not start", e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            state = null;
        }
    }

    private static File keyStoreFile() {
        File file = new File("stubs/cloud/localhost.p12");
        return file.exists() ? file : new File(System.getProperty("cloud.keystore", file.getPath()));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        } else if (contentType != null && contentType.startsWith("application/json") && body.length > 0) {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                }
            }
        }
        String header = exchange.getRequestHeaders().getFirst("token");
        if (header != null && !params.containsKey("token")) {
            params.put("token", header);
        }
        JsonObject reply = new JsonObject();
        // Each service prefixes its own name; the call is named by what follows /api/.
        int api = path.indexOf("/api/");
        String call = api >= 0 ? path.substring(api + 4) : path;
        CloudState current;
        synchronized (CloudStandIn.class) {
            current = state;
        }
        try {
            Object data;
            synchronized (current) {
                data = current.answer(call, params);
            }
            reply.addProperty("code", "0");
            reply.addProperty("msg", "success");
            reply.add("data", GSON.toJsonTree(data));
        } catch (CloudState.Refusal refusal) {
            reply.addProperty("code", refusal.code);
            reply.addProperty("msg", refusal.getMessage());
            reply.add("data", null);
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parseForm(String raw, Map<String, String> into) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
