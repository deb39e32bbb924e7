/*
 * Stand-in for the academy's server, which can't be had here: a small HTTPS server on this machine.
 * It records and prints every duty location POST (any path ending in /duty/location, so that an API
 * base with a path reaches it too) with its bearer token, and serves one given file
 * by GET (the update package that AppUpdate downloads). Runs and tests reach it under the academy's
 * host names through stubs/hosts and trust its certificate (target/stub.p12, made by the build)
 * through JVM settings in the pom.
 *
 * Start beside the app: java stubs/academy/AcademyServer.java [port] [file to serve]
 */
package academy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AcademyServer implements AutoCloseable {

    /** One location POST as it arrived. */
    public record Posted(String token, String body) { }

    private final HttpsServer server;
    private final BlockingQueue<Posted> posted = new LinkedBlockingQueue<>();
    private final Path served;

    public AcademyServer(int port, Path served) throws Exception {
        this.served = served;
        char[] password = "stubstub".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stub.p12")) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("/duty/location")) location(ex); else file(ex);
        });
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /** The next location POST, or null when none arrives within the time. */
    public Posted nextLocation(long timeoutMs) throws InterruptedException {
        return posted.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    private void location(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { answer(ex, 405, new byte[0]); return; }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("location from " + token + ": " + body);
        posted.add(new Posted(token, body));
        answer(ex, token == null ? 401 : 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex) throws IOException {
        boolean match = served != null && "GET".equals(ex.getRequestMethod())
                && ex.getRequestURI().getPath().equals("/" + served.getFileName());
        answer(ex, match ? 200 : 404, match ? Files.readAllBytes(served) : new byte[0]);
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    @Override
    public void close() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Path file = args.length > 1 ? Path.of(args[1]) : null;
        new AcademyServer(port, file);
        System.out.println("Academy stand-in on https://127.0.0.1:" + port
                + (file == null ? "" : ", serving /" + file.getFileName()));
    }
}
