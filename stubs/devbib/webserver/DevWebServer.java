/*
 * Stand-in for the app's own web server: the form-POST endpoint that the prefs "_dev_url_" /
 * "_web_url_" name (opt = dwndevdata, fetchblogs, fetchblogtags, blogread) and the REST
 * backup service under "_rest_url_" (infavs, innotes, inbkms, inhgls, indevs). Runs on
 * 127.0.0.1 with the JDK's com.sun.net.httpserver: plain HTTP on the given port and HTTPS on a
 * second, free port, because the blog screens cast the connection to HttpsURLConnection. The
 * HTTPS key and self-signed certificate (subject alternative name IP 127.0.0.1) are made at
 * start; installClientTrust() makes HttpsURLConnection trust it. Answers come from
 * devotionals.json and blogs.json in the data dir (each a JSON array, each optional); what the
 * app sends is kept in memory and readable through the accessors.
 */
package devbib.webserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DevWebServer {

    private static final List<String> REST_PATHS = Arrays.asList("infavs", "innotes", "inbkms", "inhgls", "indevs");

    /** Blogs per "fetchblogs" page. */
    public int blogsPerPage = 10;

    private final HttpServer http;
    private final HttpsServer https;
    private final SSLContext sslContext;
    private final JsonArray devotionals;
    private final JsonArray blogs;
    private final Map<String, String> backups = new ConcurrentHashMap<>();
    private final Map<Long, Integer> readCounts = new ConcurrentHashMap<>();

    private DevWebServer(int port, File dataDir) throws Exception {
        devotionals = readArray(dataDir, "devotionals.json");
        blogs = readArray(dataDir, "blogs.json");
        sslContext = makeSslContext();
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        http.createContext("/", this::handle);
        https.createContext("/", this::handle);
        http.start();
        https.start();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); dataDir may be null. */
    public static DevWebServer start(int port, File dataDir) throws Exception {
        return new DevWebServer(port, dataDir);
    }

    /** "http://127.0.0.1:port/" */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** "https://127.0.0.1:port/" */
    public String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    /** Makes new HttpsURLConnections of this process trust (only) this server's certificate. */
    public void installClientTrust() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** Last payload of a REST backup: kind is favs, notes, bkms, hgls or devs. */
    public String backup(String kind, String userId) {
        return backups.get(kind + "/" + userId);
    }

    public int readCount(long blogId) {
        return readCounts.getOrDefault(blogId, 0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String path = ex.getRequestURI().getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            if (REST_PATHS.contains(last)) {
                String kind = last.substring(2);
                String payload = p.get(kind);
                if (p.get("id") == null || payload == null) {
                    send(ex, 400, "text/plain", "missing id or " + kind);
                    return;
                }
                backups.put(kind + "/" + p.get("id"), payload);
                send(ex, 200, "text/plain", "1");
                return;
            }
            String opt = p.getOrDefault("opt", "");
            switch (opt) {
                case "dwndevdata": {
                    JsonObject o = new JsonObject();
                    o.add("dev_study", devotionals);
                    send(ex, 200, "application/json", o.toString());
                    return;
                }
                case "fetchblogs": {
                    int page = p.containsKey("page") ? Integer.parseInt(p.get("page")) : 1;
                    int from = Math.min((page - 1) * blogsPerPage, blogs.size());
                    int to = Math.min(from + blogsPerPage, blogs.size());
                    JsonArray data = new JsonArray();
                    for (int i = from; i < to; i++) data.add(blogs.get(i));
                    JsonObject o = new JsonObject();
                    String base = (ex instanceof HttpsExchange ? httpsUrl() : url()) + path.substring(1);
                    o.add("next_page_url", to < blogs.size() ? new JsonPrimitive(base + "?page=" + (page + 1)) : JsonNull.INSTANCE);
                    o.addProperty("total", blogs.size());
                    o.add("data", data);
                    send(ex, 200, "application/json", o.toString());
                    return;
                }
                case "fetchblogtags": {
                    Set<String> tags = tagSet(p.getOrDefault("tags", ""));
                    JsonArray list = new JsonArray();
                    for (JsonElement e : blogs) {
                        JsonObject b = e.getAsJsonObject();
                        if (b.get("id").getAsString().equals(p.get("blogid"))) continue;
                        Set<String> bt = tagSet(b.has("tags") ? b.get("tags").getAsString() : "");
                        bt.retainAll(tags);
                        if (!bt.isEmpty()) list.add(b);
                    }
                    JsonObject o = new JsonObject();
                    o.add("bloglist", list);
                    send(ex, 200, "application/json", o.toString());
                    return;
                }
                case "blogread": {
                    long id = Long.parseLong(p.get("blog"));
                    readCounts.merge(id, 1, Integer::sum);
                    send(ex, 200, "text/plain", "1");
                    return;
                }
                default:
                    send(ex, 404, "text/plain", "unknown opt: " + opt);
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e));
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static Set<String> tagSet(String tags) {
        Set<String> s = new HashSet<>();
        for (String t : tags.split(",")) {
            if (!t.trim().isEmpty()) s.add(t.trim().toLowerCase());
        }
        return s;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static JsonArray readArray(File dir, String name) throws IOException {
        File f = dir == null ? null : new File(dir, name);
        if (f == null || !f.isFile()) return new JsonArray();
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonArray();
        }
    }

    // ---- self-signed certificate for 127.0.0.1, DER-encoded by hand (plain JDK has no builder) ----

    private static SSLContext makeSslContext() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        byte[] sha256Rsa = der(0x30, der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 0x0B}), new byte[]{5, 0});
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, new byte[]{0x55, 4, 3}),
                der(0x0C, "127.0.0.1".getBytes(StandardCharsets.UTF_8)))));
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 86400000L)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 3650L * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
        byte[] san = der(0x30, der(0x06, new byte[]{0x55, 0x1D, 0x11}),
                der(0x04, der(0x30, der(0x87, new byte[]{127, 0, 0, 1}))));
        byte[] tbs = der(0x30, der(0xA0, der(0x02, new byte[]{2})), der(0x02, BigInteger.valueOf(now).toByteArray()),
                sha256Rsa, name, validity, name, kp.getPublic().getEncoded(), der(0xA3, der(0x30, san)));
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(kp.getPrivate());
        sig.update(tbs);
        byte[] s = sig.sign();
        byte[] bits = new byte[s.length + 1];
        System.arraycopy(s, 0, bits, 1, s.length);
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der(0x30, tbs, sha256Rsa, der(0x03, bits))));

        char[] pw = "devweb".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", kp.getPrivate(), pw, new Certificate[]{cert});
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("server", cert);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) body.writeBytes(part);
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n < 0x80) {
            out.write(n);
        } else {
            byte[] len = BigInteger.valueOf(n).toByteArray();
            int off = len[0] == 0 ? 1 : 0;
            out.write(0x80 | (len.length - off));
            out.write(len, off, len.length - off);
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
