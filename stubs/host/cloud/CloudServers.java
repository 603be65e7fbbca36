/*
 * Host piece, not part of the app: runs the stand-ins for the app's online services (Identity,
 * Drive, Backend) in this JVM, on loopback, in daemon threads that end with the JVM.
 * The app keeps its fixed https hosts. This host run points them at this machine through two JVM
 * settings: the default ProxySelector sends connections to those hosts to a tunnelling proxy on a
 * free loopback port, which passes them to one local HTTPS server; the default HttpsURLConnection
 * socket factory trusts that server's certificate (made at run time with the JDK's keytool) only.
 * No port 443, no hosts file: several JVMs can run at once, each with its own ports.
 */
package host.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public final class CloudServers {
    /** The app's fixed hosts and the service_url host of cloud-config.json. */
    static final List<String> HOSTS = List.of("identitytoolkit.googleapis.com", "securetoken.googleapis.com",
            "www.googleapis.com", "wellefen.localhost");
    private static SSLContext tls;
    private static InetSocketAddress proxy;

    private CloudServers() {}

    /** One answer of a service: a JSON object, or raw bytes; a Refusal carries an error status. */
    interface Service { Object answer(HttpExchange exchange, byte[] body) throws Exception; }

    static final class Refusal extends Exception {
        final int code; final JSONObject body;
        Refusal(int code, JSONObject body) { super(body.toString()); this.code = code; this.body = body; }
    }

    /** The Google error shape {"error":{"code":…,"message":…}}. */
    static Refusal google(int code, String message) throws Exception {
        return new Refusal(code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }

    /** Starts the servers once in this class loader and points the JVM's https traffic at them. */
    public static synchronized void start() {
        try {
            if (tls == null) {
                File store = File.createTempFile("cloud-host", ".p12");
                store.delete();
                store.deleteOnExit();
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "host-pass", "-alias", "host",
                        "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=wellefen.localhost", "-validity", "2",
                        "-ext", "SAN=dns:" + String.join(",dns:", HOSTS))
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                if (keytool.waitFor() != 0) throw new IOException("keytool failed");
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) { keys.load(in, "host-pass".toCharArray()); }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                keyManagers.init(keys, "host-pass".toCharArray());
                // The first TLS provider: Robolectric puts Conscrypt first, and the JDK's own TLS
                // cannot start beside it; without Conscrypt this is the JDK's.
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), new TrustManager[]{new Trust((X509Certificate) keys.getCertificate("host"))}, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(context));
                server.setExecutor(Executors.newCachedThreadPool(CloudServers::daemon));
                server.createContext("/v1/accounts:", serve(Identity::accounts));
                server.createContext("/v1/token", serve(Identity::token));
                server.createContext("/drive/v3/", serve(Drive::files));
                server.createContext("/upload/drive/v3/files", serve(Drive::upload));
                server.createContext("/", serve(Backend::answer));
                // Started from a daemon thread, so the server's dispatcher thread is a daemon too.
                Thread starter = daemon(server::start);
                starter.start();
                starter.join();
                ServerSocket tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                daemon(() -> accept(tunnels, server.getAddress())).start();
                proxy = new InetSocketAddress(InetAddress.getLoopbackAddress(), tunnels.getLocalPort());
                tls = context;
            }
            // Set on every call: the last class loader that installed the host serves its tests.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            ProxySelector.setDefault(new Selector(proxy, ProxySelector.getDefault()));
        } catch (Exception e) {
            throw new IllegalStateException("Cloud stand-ins could not start", e);
        }
    }

    /** Sends the service hosts to the tunnel; every other address goes where it went before. */
    private static final class Selector extends ProxySelector {
        final Proxy tunnel; final ProxySelector before;
        Selector(InetSocketAddress address, ProxySelector before) {
            tunnel = new Proxy(Proxy.Type.HTTP, address);
            this.before = before instanceof Selector ? ((Selector) before).before : before;
        }
        @Override public List<Proxy> select(URI uri) {
            return HOSTS.contains(uri.getHost()) ? List.of(tunnel) : before.select(uri);
        }
        @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
    }

    /** Trusts exactly the host certificate. */
    private static final class Trust implements X509TrustManager {
        final X509Certificate certificate;
        Trust(X509Certificate certificate) { this.certificate = certificate; }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain.length == 0 || !chain[0].equals(certificate)) throw new CertificateException("Not this host's certificate");
        }
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("No client certificates");
        }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[]{certificate}; }
    }

    static Thread daemon(Runnable work) {
        Thread thread = new Thread(work, "cloud-host");
        thread.setDaemon(true);
        return thread;
    }

    private static void accept(ServerSocket tunnels, InetSocketAddress server) {
        while (true) {
            try {
                Socket client = tunnels.accept();
                daemon(() -> tunnel(client, server)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one CONNECT request, then copies bytes both ways until either side closes. */
    private static void tunnel(Socket client, InetSocketAddress server) {
        try (client; Socket target = new Socket(Proxy.NO_PROXY)) {
            InputStream in = client.getInputStream();
            for (int matched = 0; matched < 4; ) {
                int b = in.read();
                if (b < 0) return;
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            target.connect(server);
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            daemon(() -> {
                try (client; target) { target.getInputStream().transferTo(client.getOutputStream()); } catch (IOException ignored) {}
            }).start();
            in.transferTo(target.getOutputStream());
        } catch (IOException ignored) {
        }
    }

    private static HttpHandler serve(Service service) {
        return exchange -> {
            Object answer;
            int code = 200;
            try {
                answer = service.answer(exchange, exchange.getRequestBody().readAllBytes());
            } catch (Refusal refusal) {
                code = refusal.code;
                answer = refusal.body;
            } catch (Exception e) {
                code = 500;
                answer = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
            }
            byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    /** Name-value pairs of a query string or a form body. */
    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null) for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static JSONObject json(byte[] body) throws Exception {
        return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    /** The bearer token of a request, "" when there is none. */
    static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }
}
