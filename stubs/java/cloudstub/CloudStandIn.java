/*
 * Stand-in for the app's cloud service (a server that commands the devices; not rebuilt here).
 * A small HTTPS server on 127.0.0.1:443 with a self-signed certificate for localhost
 * (stubs/cloud/localhost.p12; the app trusts the matching src/main/assets/certs/localhost.crt, and
 * while it runs so does this machine's default trust, as a phone trusts its real server's).
 * It answers the paths the app calls with the envelope the app reads ({"code","msg","data"}),
 * from in-memory state that CloudState builds out of what the app sent. Start and stop it from a
 * test or the start command, in the same JVM.
 */
package cloudstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {

    public static final int PORT = 443;
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static HttpsServer server;
    private static CloudState state;

    /**
     * Starts the server once, with empty state; later calls keep the running one. Listening on
     * port 443 needs root (or the right to bind low ports).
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
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore, STORE_PASSWORD);
            // TLS of the first provider. Under Robolectric that is the JDK's when started before a
            // test and Conscrypt's during one. The JDK's later finds Conscrypt in front of it, which
            // its engine classes cannot set up with and whose X25519 keys it cannot use: so they are
            // loaded now, and it keeps to the NIST curves (a JVM-wide setting).
            if (System.getProperty("jdk.tls.namedGroups") == null) {
                System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1");
            }
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ssl.createSSLEngine();
            // Another JVM (a parallel test run) may hold the port for a while: wait for it.
            long giveUp = System.currentTimeMillis() + 120_000;
            while (server == null) {
                try {
                    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
                } catch (BindException busy) {
                    if (System.currentTimeMillis() > giveUp) {
                        throw busy;
                    }
                    Thread.sleep(500);
                }
            }
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            // The default trust store (of clients that bring no trust of their own): the system's
            // certificates and this one.
            KeyStore trust = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
            trust.setCertificateEntry("cloud-stand-in", keyStore.getCertificate("localhost"));
            File trustFile = File.createTempFile("cloud-trust", null);
            trustFile.deleteOnExit();
            try (OutputStream out = new FileOutputStream(trustFile)) {
                trust.store(out, STORE_PASSWORD);
            }
            System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(STORE_PASSWORD));
            state = new CloudState();
            server.createContext("/", CloudStandIn::handle);
            server.start();
            return state;
        } catch (Exception e) {
            server = null;
            throw new IllegalStateException("cloud stand-in could not start", e);
        }
    }

    /** Stops outside the lock: stop waits for a call in progress, which takes the lock to read the state. */
    public static void stop() {
        HttpsServer running;
        synchronized (CloudStandIn.class) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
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
        } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(new String(body, StandardCharsets.ISO_8859_1),
                    contentType.substring(contentType.indexOf("boundary=") + 9), params);
        }
        for (String name : new String[]{"token", "lang", "appPackage"}) {
            String header = exchange.getRequestHeaders().getFirst(name);
            if (header != null && !params.containsKey(name)) {
                params.put(name, header);
            }
        }
        JsonObject reply = new JsonObject();
        // Each service prefixes its own name; the call is named by what follows /api/.
        int api = path.indexOf("/api/");
        String call = api >= 0 ? path.substring(api + 4) : path;
        CloudState current;
        synchronized (CloudStandIn.class) {
            current = state;
        }
        byte[] file = null;
        try {
            Object data;
            synchronized (current) {
                data = current.answer(call, params);
            }
            file = data instanceof byte[] ? (byte[]) data : null;
            reply.addProperty("code", current.successCode(call));
            reply.addProperty("msg", current.message(call));
            reply.add("data", GSON.toJsonTree(data));
        } catch (CloudState.Refusal refusal) {
            reply.addProperty("code", refusal.code);
            reply.addProperty("msg", refusal.getMessage());
            reply.add("data", null);
        } catch (RuntimeException badRequest) {
            // A missing or malformed parameter.
            reply.addProperty("code", "400");
            reply.addProperty("msg", "bad request: " + badRequest);
            reply.add("data", null);
        }
        byte[] out = file != null ? file : GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", file != null ? "application/octet-stream" : "application/json;charset=UTF-8");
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

    /**
     * Each part of a multipart body becomes a parameter holding its bytes as ISO-8859-1 text; a
     * file part also gives "name.filename".
     */
    private static void parseMultipart(String body, String boundary, Map<String, String> into) {
        for (String part : body.split(Pattern.quote("--" + boundary.replace("\"", "")))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            into.put(name.group(1), part.substring(split + 4, part.length() - 2));
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, split));
            if (file.find()) {
                into.put(name.group(1) + ".filename", file.group(1));
            }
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
