/*
 * Common part of the sign-in stand-ins (GoogleSignIn, FacebookLogin, AppleId, MicrosoftLogin): a
 * provider's sign-in service, which can't be had, as a small HTTPS server on this machine's
 * loopback with the build's key (javax.net.ssl.keyStore / keyStorePassword, as MakerService).
 * The account signed in at the provider (in the browser or web view) is the one it is made with;
 * with none, every sign-in is refused as a user would refuse it. Tokens it hands back have the
 * form "<provider>:<e-mail>:<random>", which the maker's-service stand-in accepts for the e-mail.
 * A browser or web view (the tests play it) fetches the provider's page on this host by its path.
 */
package stubs.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.webservice.MakerService;

import static java.nio.charset.StandardCharsets.UTF_8;

public abstract class SignInService implements HttpHandler {

    /** What a page answers: a status with a JSON body, or a redirect (302 to location). */
    public static class Reply {
        public final int status;
        public final String body;
        public final String location;

        public Reply(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }
    }

    public final String provider;
    /** The e-mail of the account signed in at the provider, or null. */
    public final String account;
    public final SecureRandom random = new SecureRandom();
    public HttpsServer server;

    public SignInService(String provider, String account) {
        this.provider = provider;
        this.account = account;
    }

    /** Answers a request: method, path and the query and form fields, %-decoded. */
    public abstract Reply answer(String method, String path, Map<String, String> fields) throws Exception;

    /** Serves on the loopback (port 0: a free one). */
    public SignInService start(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String form = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            Map<String, String> fields = MakerService.parseQuery(exchange.getRequestURI().getRawQuery());
            fields.putAll(MakerService.parseQuery(form.replace('+', ' ').replace(" ", "%20")));
            reply = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), fields);
        } catch (Exception e) {
            reply = json(500, "error", String.valueOf(e));
        }
        byte[] data = reply.body.getBytes(UTF_8);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public static Reply json(int status, Object... pairs) {
        return new Reply(status, MakerService.object(pairs), null);
    }

    public static Reply redirect(String location) {
        return new Reply(302, "", location);
    }

    public String newId() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** A new token of an account. */
    public String token(String email) {
        return provider + ":" + email + ":" + newId();
    }

    /** The e-mail a token of this provider names, or null. */
    public String owner(String token) {
        return MakerService.providerUser(provider, token);
    }

    /** "a=b&c=d" with the values %-encoded. */
    public static String parameters(String... pairs) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            text.append(i > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], UTF_8).replace("+", "%20"));
        }
        return text.toString();
    }
}
