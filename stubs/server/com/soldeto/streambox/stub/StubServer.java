// Stand-in for the app's content server, which can't be had here: serves API.md over HTTP and HTTPS from state seeded by seed.json.
package com.soldeto.streambox.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.json.JSONObject;

public final class StubServer {
    private static SSLContext tls;
    private final JSONObject state;
    private final Routes routes;
    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });

    private StubServer(int httpPort, int httpsPort) throws Exception {
        state = new JSONObject(seed());
        routes = new Routes(state);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer s : new HttpServer[]{http, https}) { s.createContext("/", this::serve); s.setExecutor(pool); s.start(); }
    }

    public static StubServer start() { return start(0, 0); }

    public static StubServer start(int httpPort, int httpsPort) {
        try { return new StubServer(httpPort, httpsPort); } catch (Exception e) { throw new IllegalStateException("stub server did not start", e); }
    }

    public String httpBase() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public String httpsBase() { return "https://localhost:" + https.getAddress().getPort(); }

    public JSONObject state() { return state; }

    public void stop() { http.stop(0); https.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws Exception {
        StubServer s = start(Integer.getInteger("stub.http.port", 8080), Integer.getInteger("stub.https.port", 8443));
        System.out.println("StreamBox stub server: " + s.httpBase() + " and " + s.httpsBase());
        Thread.currentThread().join();
    }

    private static String seed() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("seed.json");
        if (in == null) in = StubServer.class.getResourceAsStream("/seed.json");
        try (InputStream s = in != null ? in : Files.newInputStream(Path.of("stubs/server/seed.json"))) { return new String(s.readAllBytes(), StandardCharsets.UTF_8); }
    }

    private void serve(HttpExchange ex) throws IOException {
        Req r = new Req(ex);
        Routes.Out out;
        try {
            r.parse();
            Object res;
            synchronized (state) { res = routes.handle(r); }
            out = res instanceof Routes.Out o ? o : json(200, (JSONObject) res, r.base);
        } catch (Routes.Fail f) {
            out = json(f.status, f.body, r.base);
        } catch (Exception e) {
            out = json(500, Routes.o("ok", false, "message", String.valueOf(e)), r.base);
        }
        ex.getResponseHeaders().set("Content-Type", out.type());
        ex.sendResponseHeaders(out.status(), out.body().length == 0 ? -1 : out.body().length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out.body()); }
    }

    /** Paths in *_url and *_logo fields become absolute urls on the base the request came in on. */
    private static Routes.Out json(int status, JSONObject body, String base) {
        String s = body.toString().replaceAll("(_url|_logo)\":\"\\\\?/", "$1\":\"" + Matcher.quoteReplacement(base) + "/");
        return new Routes.Out(status, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    /** One self-signed localhost certificate per JVM (made with the JDK's keytool), trusted JVM-wide. */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            Path file = Files.createTempFile("stub-tls", ".p12");
            Files.delete(file);
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "stub",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "stubpass", "-keypass", "stubpass").redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IOException("keytool: " + log);
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) { store.load(in, "stubpass".toCharArray()); }
            Files.delete(file);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, "stubpass".toCharArray());
            X509Certificate cert = (X509Certificate) store.getCertificate("stub");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager sys = (X509TrustManager) tmf.getTrustManagers()[0];
            X509TrustManager trust = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) throws CertificateException { sys.checkClientTrusted(c, a); }
                public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException { if (!c[0].equals(cert)) sys.checkServerTrusted(c, a); }
                public X509Certificate[] getAcceptedIssuers() { return sys.getAcceptedIssuers(); }
            };
            tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), new TrustManager[]{trust}, null);
        }
        SSLContext.setDefault(tls);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals("localhost") || host.equals("127.0.0.1"));
        return tls;
    }
}
