package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the replacement servers on loopback: the app maker's server (MakerServer), VK's web, mobile and API hosts
 * (VkServer), and, in this file, the HTTPS host standing in for VK's audio and image servers (the MP3 and PNG files
 * of stubs/data/server). All of them work on one Catalogue; reset() puts it back as the data file has it.
 */
public final class Servers {
    public static final int MAKER_PORT = 18181, VK_PORT = 18182, FILES_PORT = 18443;
    public static final String MAKER = "http://127.0.0.1:" + MAKER_PORT + "/";
    public static final String VK = "http://127.0.0.1:" + VK_PORT + "/";
    public static final String FILES = "https://127.0.0.1:" + FILES_PORT + "/";
    /** The file host's key and, for the test JVM, the trust store (javax.net.ssl.trustStore). */
    public static final File DATA = new File("stubs/data/server");
    public static final String KEYSTORE_PASSWORD = "frogoplayer";

    static Catalogue catalogue;
    /** Whether the file host sends the MP3 files without a length (chunked), as a streaming server does. */
    static boolean streamed;

    private Servers() {
    }

    /** Starts the three servers once (daemon threads); later calls do nothing. */
    public static synchronized void start() {
        if (catalogue != null) return;
        catalogue = load();
        Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), MAKER_PORT), 0), new MakerServer());
                serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), VK_PORT), 0), new VkServer());
                HttpsServer files = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), FILES_PORT), 0);
                files.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                serve(files, Servers::file);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        // Threads inherit the daemon flag: the servers' dispatcher threads, made here, do not hold the JVM open.
        thread.setDaemon(true);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            failure[0] = e;
        }
        if (failure[0] != null) {
            catalogue = null;
            throw new IllegalStateException("the replacement servers did not start", failure[0]);
        }
    }

    /** Forgets every change, login and session: the catalogue is read again from the data file. */
    public static synchronized void reset() {
        start();
        catalogue = load();
        streamed = false;
    }

    /** From now on the file host sends the MP3 files as streams of unknown length (no Content-Length). */
    public static synchronized void streamAudio() {
        start();
        streamed = true;
    }

    /** The track's ("<owner>_<id>") file is gone from the file host, which answers 404 for it. */
    public static synchronized void loseFile(String ref) throws JSONException {
        start();
        catalogue.track(ref).put("file", "gone.mp3");
    }

    /** Ends every web session (the remixsid cookies), as when they run out; logins and access tokens stay. */
    public static synchronized void expireSessions() {
        start();
        catalogue.sessions.clear();
    }

    /** VK's web pages (al_audio.php, the playlists page) answer with this HTTP status, 0 dropping the connection unanswered. */
    public static synchronized void webStatus(int status) {
        start();
        catalogue.webStatus = status;
    }

    /** The live config getJson answers with (a test may change a block). */
    public static synchronized JSONObject config() throws JSONException {
        start();
        return catalogue.data.getJSONObject("config");
    }

    /**
     * Logs the catalogue's first user in, as the login page does: {the redirect URL with access_token, expires_in
     * and user_id, the cookies set (a Cookie header value)}.
     */
    public static synchronized String[] signIn() throws JSONException {
        start();
        return catalogue.grant(catalogue.data.getJSONArray("users").getJSONObject(0).getLong("id"));
    }

    private static Catalogue load() {
        try {
            return new Catalogue(new String(Files.readAllBytes(new File(DATA, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A server's work: answers one request (whose parameters are given); an exception closes the connection. */
    interface Handler {
        void handle(HttpExchange ex, Map<String, String> params) throws Exception;
    }

    private static void serve(HttpServer server, Handler handler) {
        server.createContext("/", exchange -> {
            try {
                synchronized (Servers.class) {
                    handler.handle(exchange, params(exchange));
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DATA, "server.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The file host: /audio/<owner>_<id>.mp3 gives that track's MP3 file, /img/<name> an image. */
    private static void file(HttpExchange ex, Map<String, String> params) throws Exception {
        String path = ex.getRequestURI().getPath();
        File file = null;
        if (path.startsWith("/audio/") && path.endsWith(".mp3")) {
            JSONObject track = catalogue.track(path.substring(7, path.length() - 4));
            if (track != null) file = new File(DATA, "audio/" + track.getString("file"));
        } else if (path.startsWith("/img/") && path.indexOf('/', 5) < 0) {
            file = new File(DATA, "img/" + path.substring(5));
        }
        if (file == null || !file.isFile()) {
            reply(ex, 404, "text/plain", "Not found");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "image/png");
        ex.sendResponseHeaders(200, streamed && path.endsWith(".mp3") ? 0 : bytes.length);
        if (!"HEAD".equals(ex.getRequestMethod())) ex.getResponseBody().write(bytes);
    }

    // Helpers of the three servers.

    /** The query's and the form body's parameters together. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return params;
    }

    static String cookie(HttpExchange ex, String name) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) for (String header : headers) {
            for (String cookie : header.split(";")) {
                cookie = cookie.trim();
                if (cookie.startsWith(name + "=")) return cookie.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** Sends the whole answer; headers are name, value pairs. */
    static void reply(HttpExchange ex, int code, String type, String body, String... headers) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < headers.length; i += 2) ex.getResponseHeaders().add(headers[i], headers[i + 1]);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static void json(HttpExchange ex, int code, Object json) throws IOException {
        reply(ex, code, "application/json", json.toString());
    }
}
