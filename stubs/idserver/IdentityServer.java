// Stand-in for the tenant identity service the app enrolls with (see the class comment).
package idserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the tenant identity service the app enrolls with (the real one can't be had here).
 * Serves the same services over HTTP and over HTTPS, with a self-signed certificate made at start,
 * on 127.0.0.1. Started from the command line (arguments: HTTP port, HTTPS port) or in-process by
 * tests with {@link #start(int, int)} (port 0: any free port).
 */
public class IdentityServer {
    private static final char[] KEY_PASSWORD = "stand-in".toCharArray();

    private HttpServer http;
    private final Map<String, HttpHandler> contexts = new HashMap<>();
    private final HttpsServer https;
    private final X509Certificate certificate;

    /** A service under one path prefix; path holds the segments after the prefix. */
    public interface Service {
        Reply handle(HttpExchange exchange, String[] path, String body) throws Exception;
    }

    /** One answer: status, content type and body. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** The error body the app parses: errors[] with code, message and originalError. */
        public static Reply error(int status, String code, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("message", message);
            error.addProperty("originalError", message);
            JsonObject body = new JsonObject();
            body.add("errors", JsonParser.parseString("[" + error + "]"));
            return json(status, body);
        }
    }

    private IdentityServer(int httpPort, int httpsPort) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=127.0.0.1, O=Identity server stand-in");
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60000L), new Date(now + 365L * 86400000L), name, keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
        certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keyPair.getPrivate(), KEY_PASSWORD, new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        new OamService(this, new MfaService(this));
        http.start();
        https.start();
    }

    public static IdentityServer start(int httpPort, int httpsPort) throws Exception {
        return new IdentityServer(httpPort, httpsPort);
    }

    public static void main(String[] args) throws Exception {
        IdentityServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8480,
                args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("Identity server stand-in on " + server.httpUrl() + " and " + server.httpsUrl());
        System.out.println("Admin calls: " + server.httpUrl() + "admin/ (see README)");
    }

    /** Base URL over HTTP, ending in "/". */
    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Base URL over HTTPS, ending in "/". */
    public String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    /** Stops answering on the HTTP port (connections are refused) until {@link #resume()}; what it holds stays. */
    public void pause() {
        http.stop(0);
    }

    /** Answers again on the same HTTP port. */
    public void resume() throws IOException {
        http = HttpServer.create(http.getAddress(), 0);
        contexts.forEach(http::createContext);
        http.start();
    }

    /** Serves a service under a path prefix (starting and ending in "/") on both ports. */
    public void addContext(String prefix, Service service) {
        HttpHandler handler = exchange -> {
            Reply reply;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String rest = exchange.getRequestURI().getPath().substring(prefix.length());
                synchronized (this) {
                    reply = service.handle(exchange, rest.isEmpty() ? new String[0] : rest.split("/"), body);
                }
            } catch (RuntimeException e) {
                reply = Reply.error(400, "BAD-REQUEST", String.valueOf(e));
            } catch (Exception e) {
                reply = Reply.error(500, "SERVER-ERROR", String.valueOf(e));
            }
            send(exchange, reply);
        };
        contexts.put(prefix, handler);
        http.createContext(prefix, handler);
        https.createContext(prefix, handler);
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }
}
