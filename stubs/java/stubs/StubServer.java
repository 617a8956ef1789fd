package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Stand-in for the servers the app talks to, on 127.0.0.1:443 (a hosts file points their names
 * here), answering by the request's Host. Its data folder holds release.json (the release
 * metadata), place.json (the place the geolocation services report: country_code, city, latitude,
 * longitude) and codes.json (access code to profile folder). Every host is a provider for
 * POST /activate. The key and certificate are made by the build into target/.
 */
public final class StubServer {
    private static final char[] PASSWORD = "stub-server".toCharArray();
    private static HttpsServer server;
    private static Path data;
    private static int unknownCodes;
    private static long lockedUntil;

    /** Starts the server, or points the running one at this data folder and forgets past codes. */
    public static synchronized void start(Path folder) throws Exception {
        data = folder;
        unknownCodes = 0;
        lockedUntil = 0;
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/stub-server.p12")) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // The phone trusts the stand-in's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"))
                    .replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();
            boolean get = exchange.getRequestMethod().equals("GET");
            if (path.equals("/activate") && exchange.getRequestMethod().equals("POST")) {
                activate(exchange);
            } else if (get && host.equals("updates.example") && path.equals("/version.json")) {
                send(exchange, 200, "application/json", Files.readAllBytes(data.resolve("release.json")));
            } else if (get && host.equals("ipinfo.io") && path.equals("/json")) {
                JSONObject place = read("place.json");
                // The real ipinfo.io /json answer also carries fields such as ip, region, postal
                // and timezone, but this stub returns only country, city and loc, built from
                // place.json.
                send(exchange, 200, "application/json", new JSONObject()
                        .put("country", place.getString("country_code")).put("city", place.getString("city"))
                        .put("loc", place.getDouble("latitude") + "," + place.getDouble("longitude"))
                        .toString().getBytes(StandardCharsets.UTF_8));
            } else if (get && host.equals("ipwho.is") && path.equals("/")) {
                send(exchange, 200, "application/json", read("place.json").put("success", true)
                        .toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception failure) {
            throw new IOException(failure);
        }
    }

    private static JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8));
    }

    /** A listed code gets its profiles as a ZIP; five unknown codes in a row lock it for 60 s. */
    private static void activate(HttpExchange exchange) throws Exception {
        String code = "";
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : form.split("&")) {
            if (field.startsWith("code=")) code = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
        }
        String folder;
        synchronized (StubServer.class) {
            if (System.currentTimeMillis() < lockedUntil) {
                send(exchange, 429, "text/plain", "Too many attempts".getBytes(StandardCharsets.UTF_8));
                return;
            }
            folder = read("codes.json").optString(code, "");
            if (folder.isEmpty()) {
                if (++unknownCodes >= 5) {
                    unknownCodes = 0;
                    lockedUntil = System.currentTimeMillis() + 60_000;
                }
                send(exchange, 401, "text/plain", "Unknown code".getBytes(StandardCharsets.UTF_8));
                return;
            }
            unknownCodes = 0;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : data.resolve(folder).toFile().listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
