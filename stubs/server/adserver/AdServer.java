/*
 * Stand-in for the ad server, which commands the devices and is not rebuilt here: an HTTPS server
 * on this machine that answers the app's two calls from a content file that the user gives, and
 * serves the files that the content names. Its certificate is made at run time with keytool and
 * trusted by this JVM; the API's host reaches it through the hosts file of jdk.net.hosts.file.
 *
 * The content file, read anew on every request:
 * {"groups": {"G": [{"name": "s", "image": ["a.png"], "video": "v.mp4", "duration": [5, 5]}]},
 *  "apk": {"file": "app.apk", "hash": "h"}}
 * File names are relative to the content file's folder.
 */
package adserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final File content;
    private final String host;
    private HttpsServer server;

    public AdServer(File content, String host) {
        this.content = content;
        this.host = host;
    }

    public void start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/api/device_connect", exchange -> handle(exchange, this::deviceConnect));
        server.createContext("/api/get_apk", exchange -> handle(exchange, this::getApk));
        server.createContext("/files/", exchange -> handle(exchange, this::file));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        try {
            handler.handle(exchange);
        } catch (Exception e) {
            System.out.println("ad server: " + exchange.getRequestURI() + " failed: " + e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private void deviceConnect(HttpExchange exchange) throws Exception {
        Map<String, String> form = form(exchange);
        String groupId = form.get("group_id");
        System.out.println("ad server: device " + form.get("deviceID") + " group " + groupId + " status "
                + form.get("status") + " battery " + form.get("batteryLife") + " app " + form.get("app_version"));
        JsonObject root = content();
        JsonElement group = root.getAsJsonObject("groups").get(groupId);
        if (group == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String hash = hash(group.getAsJsonArray());
        if (hash.equals(form.get("time_hash"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        JsonArray data = new JsonArray();
        for (JsonElement element : group.getAsJsonArray()) {
            JsonObject slide = element.getAsJsonObject().deepCopy();
            JsonArray images = new JsonArray();
            if (slide.has("image")) {
                for (JsonElement image : slide.getAsJsonArray("image")) {
                    images.add(url(image.getAsString()));
                }
            }
            slide.add("image", images);
            if (slide.has("video") && !slide.get("video").getAsString().isEmpty()) {
                slide.addProperty("video", url(slide.get("video").getAsString()));
            }
            data.add(slide);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("time_hash", hash);
        reply.add("data", data);
        send(exchange, 200, reply);
    }

    private void getApk(HttpExchange exchange) throws Exception {
        Map<String, String> form = form(exchange);
        JsonObject apk = content().getAsJsonObject("apk");
        JsonObject reply = new JsonObject();
        if (apk == null) {
            reply.addProperty("message", "No APK");
            reply.addProperty("update", false);
        } else {
            String hash = apk.get("hash").getAsString();
            boolean update = !hash.equals(form.get("hash"));
            reply.addProperty("url", url(apk.get("file").getAsString()));
            reply.addProperty("hash", hash);
            reply.addProperty("message", update ? "Update required" : "Up to date");
            reply.addProperty("update", update);
        }
        System.out.println("ad server: group " + form.get("group_id") + " apk " + reply);
        send(exchange, 200, reply);
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(content.getParentFile(), exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private String url(String name) {
        return "https://" + host + "/files/" + name;
    }

    private JsonObject content() throws IOException {
        return new Gson().fromJson(new String(Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8), JsonObject.class);
    }

    /**
     * The group's time hash: a digest of its slides and of the bytes of every file they name.
     */
    private String hash(JsonArray group) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(group.toString().getBytes(StandardCharsets.UTF_8));
        for (JsonElement element : group) {
            JsonObject slide = element.getAsJsonObject();
            JsonArray files = slide.has("image") ? slide.getAsJsonArray("image").deepCopy() : new JsonArray();
            if (slide.has("video")) {
                files.add(slide.get("video"));
            }
            for (JsonElement name : files) {
                File file = new File(content.getParentFile(), name.getAsString());
                if (file.isFile()) {
                    digest.update(Files.readAllBytes(file.toPath()));
                }
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, JsonObject reply) throws IOException {
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * A key pair for the host, made once per process with keytool; its certificate becomes this
     * JVM's trust store.
     */
    private SSLContext sslContext() throws Exception {
        File store = new File(System.getProperty("java.io.tmpdir"), "adserver-" + ProcessHandle.current().pid() + ".p12");
        if (!store.isFile()) {
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "adserver", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "30", "-dname", "CN=" + host, "-ext", "san=dns:" + host,
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                    .inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            store.deleteOnExit();
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
