// Stand-in for the app's update server (lumenor.example): a small HTTPS server on this machine,
// bound to the address lumenor.example resolves to (stubs/update-server/hosts), port 443. Used by
// the tests. It serves update.json (404 until something is published) and the
// APKs given to payload(); everything it serves is built from its callers' inputs.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class UpdateServer implements AutoCloseable {
    private static final String HOST = "lumenor.example";
    private static final String DIR = "/downloads/android/workspace/launcher/";
    private static final String KEYS = "stubs/update-server/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final PrivateKey signingKey;
    private final Map<String, byte[]> apks = new ConcurrentHashMap<>();
    private volatile byte[] manifest; // update.json body; null while nothing is published

    private UpdateServer(HttpsServer server, PrivateKey signingKey) {
        this.server = server;
        this.signingKey = signingKey;
    }

    public static UpdateServer start() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load("server.p12"), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        PrivateKey key = (PrivateKey) load("signing.p12").getKey("signing", PASSWORD);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        UpdateServer updates = new UpdateServer(https, key);
        https.createContext("/", updates::handle);
        https.start();
        return updates;
    }

    private static KeyStore load(String file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS + file)) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    /** Stores the APK to be served and returns a fresh payload describing it. */
    public JSONObject payload(int versionCode, byte[] apk) {
        try {
            return describe(versionCode, apk);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject describe(int versionCode, byte[] apk) throws Exception {
        String path = DIR + "workspace-" + versionCode + ".apk";
        apks.put(path, apk.clone());
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        JSONObject payload = new JSONObject();
        payload.put("channel", "direct");
        payload.put("expiresAtMs", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
        payload.put("versionCode", versionCode);
        payload.put("bytes", (long) apk.length);
        payload.put("sha256", hex.toString());
        payload.put("url", "https://" + HOST + path);
        payload.put("packageName", "ink.ident.workspace");
        payload.put("minSdk", 26);
        return payload;
    }

    /** Standard base64 SHA256withECDSA signature of the UTF-8 bytes, with the key in signing.p12. */
    public String sign(String payloadText) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(signingKey);
            signature.update(payloadText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void publish(JSONObject payload) {
        String text = payload.toString();
        publish(text, sign(text));
    }

    /** Publishes the payload text as given with the given signature, which need not be valid. */
    public void publish(String payloadText, String signature) {
        try {
            JSONObject body = new JSONObject();
            body.put("payload", Base64.getEncoder().encodeToString(payloadText.getBytes(StandardCharsets.UTF_8)));
            body.put("signature", signature);
            manifest = body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            String type = "application/vnd.android.package-archive";
            if ("GET".equals(exchange.getRequestMethod())) {
                if ((DIR + "update.json").equals(path)) {
                    body = manifest;
                    type = "application/json";
                } else {
                    body = apks.get(path);
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
