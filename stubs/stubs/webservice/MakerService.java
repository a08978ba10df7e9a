/*
 * Stand-in for the app maker's web service ("https://" + AppUtils.getServerHost()), which can't be
 * had: a small HTTPS server on this machine's loopback answering the calls the app makes under
 * /api/vanauth/v2, /api/vanfax/v2, /api/vanfileconvert/v1 and /api/vanad/v1. Every answer is
 * computed from the state it keeps in a folder: accounts, sign-in tokens, token balances,
 * conversions (uploads and their page images) and faxes. A fax is only accepted, kept and charged
 * (nothing is sent); page images come from PDFBox, page text from Debian's tesseract. The calls and
 * the state folder are described in README.md beside this file.
 */
package stubs.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class MakerService implements HttpHandler {

    public static final String UNAUTHORIZED = "Wrong user name or password.";
    public static final String NO_SUBSCRIPTION = "The document conversion service needs a subscription.";

    public final File folder;
    public final Properties settings;
    public final SecureRandom random = new SecureRandom();
    public HttpsServer server;

    /** java stubs.webservice.MakerService FOLDER PORT (key store: javax.net.ssl.keyStore / keyStorePassword) */
    public static void main(String[] args) throws Exception {
        MakerService service = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("maker's service stand-in: https://localhost:" + service.getPort() + "/, state in " + args[0]);
    }

    /**
     * Starts the service on the loopback (port 0: a free port) with the key of the key store that
     * javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword name (made by the build).
     */
    public static MakerService start(File folder, int port) throws Exception {
        MakerService service = new MakerService(folder);
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        service.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        service.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        service.server.createContext("/", service);
        service.server.start();
        return service;
    }

    public MakerService(File folder) throws IOException {
        this.folder = folder;
        File file = new File(folder, "settings.properties");
        if (!file.exists()) {
            Properties defaults = new Properties();
            defaults.setProperty("ad.network", "AdMob");
            defaults.setProperty("fax.price", "1");
            defaults.setProperty("token.hours", "24");
            save(defaults, file);
        }
        settings = load(file);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A purchase: only a test's own call sets one. */
    public synchronized void setSubscription(String username, boolean subscribed) throws IOException {
        Properties account = account(username);
        account.setProperty("subscription", String.valueOf(subscribed));
        save(account, accountFile(username));
    }

    /** A purchase of fax tokens: only a test's own call makes one. */
    public synchronized void addTokens(String username, int tokens) throws IOException {
        Properties account = account(username);
        account.setProperty("tokens", String.valueOf(balance(account) + tokens));
        save(account, accountFile(username));
    }

    /** An answer: status, content type and bytes. */
    public static class Answer {
        public final int status;
        public final String type;
        public final byte[] data;

        public Answer(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            // A vanauth call's body is a form whose fields count as the query's (credentials are POSTed so).
            if (exchange.getRequestURI().getPath().startsWith("/api/vanauth/")) {
                query.putAll(parseQuery(new String(body, UTF_8)));
            }
            answer = answer(exchange.getRequestURI().getPath().replaceAll("/+$", ""), query, credentials(exchange, query), body);
        } catch (Exception e) {
            answer = json(500, "resultcode", 500, "message", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.data.length == 0 ? -1 : answer.data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.data);
        }
    }

    public Answer answer(String path, Map<String, String> q, String[] credentials, byte[] body) throws Exception {
        switch (path) {
            case "/api/vanauth/v2/register": return register(credentials, q.get("confirm"));
            case "/api/vanauth/v2/signin": return signIn(credentials);
            case "/api/vanauth/v2/checkuser": return checkUser(credentials);
            case "/api/vanauth/v2/requestdelete": return requestDelete(credentials);
            case "/api/vanauth/v2/registeroauthuser": return registerOAuthUser(q.get("provider"), q.get("token"));
            case "/api/vanauth/v2/exchangetoken": return exchangeToken(q.get("provider"), q.get("token"));
            case "/api/vanauth/v2/upgradetoken": return upgradeToken(q.get("token"));
            case "/api/vanauth/v2/subscription": return subscription(q.get("username"));
            case "/api/vanfileconvert/v1/getocrlangs": return ocrLanguages(q.getOrDefault("lang", "en"));
            case "/api/vanad/v1/getadnetwork": return json(200, "resultcode", 0, "adNetwork", settings.getProperty("ad.network"));
        }
        if (!path.startsWith("/api/vanfax/v2/") && !path.startsWith("/api/vanfileconvert/v1/")) {
            return json(404, "resultcode", 404, "message", "No such call: " + path);
        }
        String user = authenticate(credentials, path.startsWith("/api/vanfileconvert/"));
        if (user == null) {
            return json(401, "resultcode", 1, "message", UNAUTHORIZED);
        }
        Properties account = account(user);
        switch (path) {
            case "/api/vanfax/v2/test": return json(200, "resultcode", 0, "message", "");
            case "/api/vanfax/v2/gettokens": return json(200, "resultcode", 0, "tokens", balance(account));
            case "/api/vanfax/v2/getprice": return price(q.getOrDefault("telno", ""), q.get("pages"));
            case "/api/vanfax/v2/confirmationtext": return confirmFax(user, q.getOrDefault("telno", ""), q.get("pages"));
            case "/api/vanfax/v2/fax": return fax(user, q.getOrDefault("telno", ""), q.getOrDefault("transactionid", ""), body);
            case "/api/vanfileconvert/v1/checksubscription":
                return subscribed(account) ? json(200, "resultcode", 0, "message", "") : json(200, "resultcode", 1, "message", NO_SUBSCRIPTION);
            case "/api/vanfileconvert/v1/convert": return convert(user, q, body);
            case "/api/vanfileconvert/v1/getjpeg": return page(user, q.getOrDefault("transactionid", ""), q.getOrDefault("filename", ""), "yes".equals(q.get("ocrtext")));
        }
        return json(404, "resultcode", 404, "message", "No such call: " + path);
    }

    // ---- accounts and sign-in ----

    public Answer register(String[] credentials, String confirm) throws IOException {
        String message = null;
        if (credentials == null || credentials[0].isEmpty() || credentials[1].isEmpty()) {
            message = "Enter a user name and a password.";
        } else if (credentials[0].equals("evvonix_auth") || credentials[0].equals("google_auth")) {
            message = "This user name can't be used.";
        } else if (confirm != null && !confirm.equals(credentials[1])) {
            message = "The passwords do not match.";
        } else if (account(credentials[0]) != null) {
            message = "An account with this user name already exists.";
        }
        if (message != null) {
            return json(200, "resultcode", 1, "message", message);
        }
        Properties account = newAccount();
        account.setProperty("salt", newId());
        account.setProperty("password", hash(account.getProperty("salt"), credentials[1]));
        save(account, accountFile(credentials[0]));
        return json(200, "resultcode", 0, "message", "The account " + credentials[0] + " is registered.",
                "username", credentials[0], "name", "", "surname", "");
    }

    public Answer signIn(String[] credentials) throws IOException {
        String user = authenticate(credentials, false);
        if (user == null) {
            return json(401, "resultcode", 1, "message", UNAUTHORIZED);
        }
        Properties account = account(user);
        return json(200, "resultcode", 0, "message", "", "username", credentials[0], "realname", user,
                "name", account.getProperty("name"), "surname", account.getProperty("surname"),
                "activated", Boolean.parseBoolean(account.getProperty("activated")));
    }

    public Answer checkUser(String[] credentials) throws IOException {
        String user = authenticate(credentials, false);
        if (user == null && credentials != null && !credentials[0].equals("evvonix_auth")
                && !credentials[0].equals("google_auth") && account(credentials[0]) != null) {
            return json(401, "resultcode", 1, "message", UNAUTHORIZED);
        }
        Properties account = user == null ? null : account(user);
        return json(200, "resultcode", 0, "userExists", account != null,
                "userActivated", account != null && Boolean.parseBoolean(account.getProperty("activated")),
                "deleting", account != null && Boolean.parseBoolean(account.getProperty("deleting")));
    }

    /** Starts the deletion: the account is marked as being deleted. */
    public Answer requestDelete(String[] credentials) throws IOException {
        String user = authenticate(credentials, false);
        if (user == null) {
            return json(401, "resultcode", 1, "message", UNAUTHORIZED);
        }
        Properties account = account(user);
        account.setProperty("deleting", "true");
        save(account, accountFile(user));
        return json(200, "resultcode", 0, "message", "The deletion of " + user + " has started.", "deleting", true);
    }

    public Answer registerOAuthUser(String provider, String token) throws IOException {
        String user = providerUser(provider, token);
        if (user == null) {
            return json(401, "resultcode", 1, "message", "The sign-in token is not valid.");
        }
        linkProviderAccount(user, provider);
        return json(200, "resultcode", 0, "message", "", "username", user);
    }

    /** A provider's token for this service's own access and refresh tokens (user "evvonix_auth"). */
    public Answer exchangeToken(String provider, String token) throws IOException {
        String user = providerUser(provider, token);
        if (user == null) {
            return json(401, "resultcode", 1, "message", "The sign-in token is not valid.");
        }
        linkProviderAccount(user, provider);
        return json(200, "resultcode", 0, "message", "", "accessToken", issueToken(user, "access"),
                "refreshToken", issueToken(user, "refresh"), "provider", provider);
    }

    /** A token this service issued (an access token, even an expired one, or a refresh token) for a new access token. */
    public Answer upgradeToken(String token) throws IOException {
        String user = tokenOwner(token, true);
        if (user == null) {
            return json(401, "resultcode", 1, "message", "The sign-in has ended. Sign in again.");
        }
        Properties tokens = load(new File(folder, "tokens.properties"));
        if (tokens.getProperty(token).startsWith("access ")) {
            tokens.remove(token);
            save(tokens, new File(folder, "tokens.properties"));
        }
        return json(200, "resultcode", 0, "message", "", "accessToken", issueToken(user, "access"));
    }

    public Answer subscription(String username) throws IOException {
        Properties account = username == null ? null : account(username);
        if (account == null) {
            return json(200, "resultcode", 1, "message", "No such account.", "subscribed", false);
        }
        return json(200, "resultcode", 0, "message", "", "subscribed", subscribed(account));
    }

    /**
     * The account that credentials name, or null. User "evvonix_auth" signs in with an access
     * token this service issued, "google_auth" with a Google token registered through
     * registeroauthuser, anyone else with the account's password; on the conversion calls the
     * password half is the app's pin (AbxNativeCPPWrapper.getP), not the user's password.
     */
    public String authenticate(String[] credentials, boolean appPin) throws IOException {
        if (credentials == null) {
            return null;
        }
        if (credentials[0].equals("evvonix_auth")) {
            return tokenOwner(credentials[1], false);
        }
        if (credentials[0].equals("google_auth")) {
            String user = providerUser("google", credentials[1]);
            Properties account = user == null ? null : account(user);
            return account != null && account.getProperty("provider.google") != null ? user : null;
        }
        Properties account = account(credentials[0]);
        if (account == null) {
            return null;
        }
        if (appPin && !credentials[1].isEmpty()) {
            return credentials[0];
        }
        return hash(account.getProperty("salt", ""), credentials[1]).equals(account.getProperty("password")) ? credentials[0] : null;
    }

    /** A sign-in stand-in's token is "provider:e-mail" (optionally ":anything" after it); null if it is not one of the provider's. */
    public static String providerUser(String provider, String token) {
        String[] parts = token == null ? new String[0] : token.split(":", 3);
        return parts.length >= 2 && parts[0].equals(provider) && !parts[1].isEmpty() ? parts[1] : null;
    }

    public void linkProviderAccount(String user, String provider) throws IOException {
        Properties account = account(user);
        if (account == null) {
            account = newAccount();
        }
        account.setProperty("provider." + provider, "true");
        save(account, accountFile(user));
    }

    public String issueToken(String user, String kind) throws IOException {
        File file = new File(folder, "tokens.properties");
        Properties tokens = load(file);
        String token = newId() + newId();
        tokens.setProperty(token, kind + " " + System.currentTimeMillis() + " " + user);
        save(tokens, file);
        return token;
    }

    /** The owner of a token this service issued: an access token still valid, or with renew any token of it. */
    public String tokenOwner(String token, boolean renew) throws IOException {
        String entry = load(new File(folder, "tokens.properties")).getProperty(token);
        if (entry == null) {
            return null;
        }
        String[] parts = entry.split(" ", 3);
        long age = System.currentTimeMillis() - Long.parseLong(parts[1]);
        boolean valid = renew || parts[0].equals("access") && age < Long.parseLong(settings.getProperty("token.hours")) * 3600000L;
        return valid && account(parts[2]) != null ? parts[2] : null;
    }

    public Properties newAccount() {
        Properties account = new Properties();
        account.setProperty("name", "");
        account.setProperty("surname", "");
        // No e-mail can be sent from here, so a new account is active at once.
        account.setProperty("activated", "true");
        account.setProperty("deleting", "false");
        account.setProperty("tokens", "0");
        account.setProperty("subscription", "false");
        return account;
    }

    public File accountFile(String user) {
        return new File(folder, "accounts/" + URLEncoder.encode(user, UTF_8) + ".properties");
    }

    public Properties account(String user) throws IOException {
        File file = accountFile(user);
        return file.exists() ? load(file) : null;
    }

    public static boolean subscribed(Properties account) {
        return Boolean.parseBoolean(account.getProperty("subscription"));
    }

    public static int balance(Properties account) {
        return Integer.parseInt(account.getProperty("tokens", "0"));
    }

    // ---- fax ----

    /** The price in tokens: the page count times the price a page of the longest matching fax.price.<prefix> (else fax.price). */
    public int faxPrice(String telno, int pages) {
        String perPage = settings.getProperty("fax.price");
        for (int n = telno.length(); n > 0; n--) {
            if (settings.getProperty("fax.price." + telno.substring(0, n)) != null) {
                perPage = settings.getProperty("fax.price." + telno.substring(0, n));
                break;
            }
        }
        return Integer.parseInt(perPage.trim()) * pages;
    }

    public Answer price(String telno, String pages) {
        if (pages == null || !pages.matches("\\d+")) {
            return json(200, "resultcode", 1, "tokens", -1, "text", "The page count is missing.");
        }
        return json(200, "resultcode", 0, "tokens", faxPrice(telno, Integer.parseInt(pages)));
    }

    /** A non-zero transactionid allows the fax; 0 comes with the reason in text. */
    public Answer confirmFax(String user, String telno, String pages) throws IOException {
        int balance = balance(account(user));
        String refusal = null;
        if (!telno.matches("\\+?\\d{6,15}")) {
            refusal = "The fax number " + telno + " is not valid.";
        } else if (pages == null || !pages.matches("\\d+")) {
            refusal = "The page count is missing.";
        } else if (faxPrice(telno, Integer.parseInt(pages)) > balance) {
            refusal = "Not enough tokens: this fax costs " + faxPrice(telno, Integer.parseInt(pages)) + " tokens and you have " + balance + ".";
        }
        if (refusal != null) {
            return json(200, "resultcode", 1, "transactionid", 0, "text", refusal);
        }
        int price = faxPrice(telno, Integer.parseInt(pages));
        File[] faxes = new File(folder, "faxes").listFiles();
        int id = (faxes == null ? 0 : faxes.length) + 1;
        Properties fax = new Properties();
        fax.setProperty("user", user);
        fax.setProperty("telno", telno);
        fax.setProperty("state", "confirmed");
        save(fax, new File(folder, "faxes/" + id + "/fax.properties"));
        return json(200, "resultcode", 0, "transactionid", id,
                "text", "Send " + pages + " page(s) to " + telno + " for " + price + " tokens? You have " + balance + " tokens.");
    }

    /** Accepts and keeps a confirmed fax and charges its price for the pages of the PDF it got. */
    public Answer fax(String user, String telno, String transactionId, byte[] pdf) throws IOException {
        File dir = new File(folder, "faxes/" + (transactionId.matches("\\d+") ? transactionId : "none"));
        Properties fax = load(new File(dir, "fax.properties"));
        if (!user.equals(fax.getProperty("user")) || !telno.equals(fax.getProperty("telno")) || !"confirmed".equals(fax.getProperty("state"))) {
            return json(200, "resultcode", 1, "text", "This fax was not confirmed.");
        }
        int pages;
        try (PDDocument document = Loader.loadPDF(pdf)) {
            pages = document.getNumberOfPages();
        } catch (IOException e) {
            return json(200, "resultcode", 1, "text", "The fax document is not a PDF.");
        }
        Properties account = account(user);
        int price = faxPrice(telno, pages);
        if (price > balance(account)) {
            return json(200, "resultcode", 1, "text", "Not enough tokens: this fax costs " + price + " tokens and you have " + balance(account) + ".");
        }
        account.setProperty("tokens", String.valueOf(balance(account) - price));
        save(account, accountFile(user));
        Files.write(new File(dir, "fax.pdf").toPath(), pdf);
        fax.setProperty("state", "accepted");
        fax.setProperty("pages", String.valueOf(pages));
        fax.setProperty("price", String.valueOf(price));
        save(fax, new File(dir, "fax.properties"));
        return json(200, "resultcode", 0, "text", "The fax of " + pages + " page(s) to " + telno + " was accepted for "
                + price + " tokens. You have " + balance(account) + " tokens left.");
    }

    // ---- document conversion and OCR ----

    /** A document (PDF or image, uploaded or fetched from url) into JPEG page images; content lists their names. */
    public Answer convert(String user, Map<String, String> q, byte[] body) throws Exception {
        String format = q.getOrDefault("fileformat", "").toLowerCase(Locale.ROOT);
        String language = "yes".equals(q.get("ReturnOCRText")) ? q.getOrDefault("ocrlang", "eng") : "eng";
        String refusal = null;
        List<BufferedImage> images = new ArrayList<>();
        byte[] data = body;
        if (!subscribed(account(user))) {
            refusal = NO_SUBSCRIPTION;
        } else if (!ocrLanguageCodes().containsAll(List.of(language.split("\\+")))) {
            refusal = "The OCR language " + language + " is not available.";
        } else {
            try {
                if (body.length == 0 && q.getOrDefault("url", "").matches("(?i)https?://.+")) {
                    data = new URL(q.get("url")).openStream().readAllBytes();
                }
                images = render(data, format, Integer.parseInt(q.getOrDefault("dpi", "200")));
            } catch (IOException | RuntimeException e) {
                images.clear();
            }
            if (images.isEmpty()) {
                refusal = "The " + format + " document could not be converted.";
            }
        }
        if (refusal != null) {
            return json(200, "resultcode", 2, "content", refusal, "transactionid", "", "message", refusal);
        }
        String id = newId();
        File dir = new File(folder, "conversions/" + id);
        dir.mkdirs();
        Files.write(new File(dir, "source." + format.replaceAll("[^a-z0-9]", "")).toPath(), data);
        List<String> names = new ArrayList<>();
        for (BufferedImage image : images) {
            names.add("page" + (names.size() + 1) + ".jpg");
            ImageIO.write(image, "jpg", new File(dir, names.get(names.size() - 1)));
        }
        Properties conversion = new Properties();
        conversion.setProperty("user", user);
        conversion.setProperty("ocrlang", language);
        conversion.setProperty("pages", String.join(";", names));
        save(conversion, new File(dir, "conversion.properties"));
        return json(200, "resultcode", 0, "content", String.join(";", names), "transactionid", id, "message", "");
    }

    public static List<BufferedImage> render(byte[] data, String format, int dpi) throws IOException {
        List<BufferedImage> images = new ArrayList<>();
        if (format.equals("pdf")) {
            try (PDDocument document = Loader.loadPDF(data)) {
                PDFRenderer renderer = new PDFRenderer(document);
                for (int i = 0; i < document.getNumberOfPages(); i++) {
                    images.add(renderer.renderImageWithDPI(i, dpi, ImageType.RGB));
                }
            }
        } else {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image != null) {
                BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                rgb.createGraphics().drawImage(image, 0, 0, java.awt.Color.WHITE, null);
                images.add(rgb);
            }
        }
        return images;
    }

    /** A page image of a conversion, or with ocrtext=yes its text through tesseract. */
    public Answer page(String user, String transactionId, String filename, boolean ocrText) throws Exception {
        File dir = new File(folder, "conversions/" + (transactionId.matches("[0-9a-f]+") ? transactionId : "none"));
        Properties conversion = load(new File(dir, "conversion.properties"));
        if (!user.equals(conversion.getProperty("user")) || !List.of(conversion.getProperty("pages", "").split(";")).contains(filename)) {
            return new Answer(404, "text/plain; charset=utf-8", "No such page.".getBytes(UTF_8));
        }
        File image = new File(dir, filename);
        if (ocrText) {
            String text = run("tesseract", image.getPath(), "stdout", "-l", conversion.getProperty("ocrlang"));
            return new Answer(200, "text/plain; charset=utf-8", text.getBytes(UTF_8));
        }
        return new Answer(200, "image/jpeg", Files.readAllBytes(image.toPath()));
    }

    /** The languages tesseract has (osd, its orientation data, is none). */
    public static List<String> ocrLanguageCodes() throws Exception {
        List<String> codes = new ArrayList<>();
        for (String line : run("tesseract", "--list-langs").split("\n")) {
            if (line.matches("[a-z_]+") && !line.equals("osd")) {
                codes.add(line);
            }
        }
        return codes;
    }

    /** A JSON array of {Name, Code}: each language's name in the asker's language, or its code. */
    public Answer ocrLanguages(String lang) throws Exception {
        StringBuilder list = new StringBuilder("[");
        for (String code : ocrLanguageCodes()) {
            String name = code;
            for (String iso : Locale.getISOLanguages()) {
                if (new Locale(iso).getISO3Language().equals(code)) {
                    name = new Locale(iso).getDisplayLanguage(new Locale(lang));
                }
            }
            list.append(list.length() > 1 ? "," : "").append(object("Name", name, "Code", code));
        }
        return new Answer(200, "application/json; charset=utf-8", list.append("]").toString().getBytes(UTF_8));
    }

    public static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String out = new String(process.getInputStream().readAllBytes(), UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(command[0] + " failed");
        }
        return out;
    }

    // ---- requests, replies, files ----

    /**
     * The request's credentials as {user, password}: from the query or a vanauth call's form
     * (username and password, or evvonix_token for user "evvonix_auth"), else from the header
     * Authorization: Basic.
     */
    public static String[] credentials(HttpExchange exchange, Map<String, String> q) {
        if (q.containsKey("evvonix_token")) {
            return new String[] {"evvonix_auth", q.get("evvonix_token")};
        }
        if (q.containsKey("username") && q.containsKey("password")) {
            return new String[] {q.get("username"), q.get("password")};
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8).split(":", 2);
        return credentials.length == 2 ? credentials : null;
    }

    /** Query fields, %-decoded; a bare '+' stays a '+' (the app sends fax numbers and OCR language lists with one). */
    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String part : raw == null ? new String[0] : raw.split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                query.put(decode(part.substring(0, equals)), decode(part.substring(equals + 1)));
            }
        }
        return query;
    }

    public static String decode(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public static Answer json(int status, Object... pairs) {
        return new Answer(status, "application/json; charset=utf-8", object(pairs).getBytes(UTF_8));
    }

    public static String object(Object... pairs) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(i > 0 ? "," : "").append(quote((String) pairs[i])).append(':')
                .append(pairs[i + 1] instanceof String ? quote((String) pairs[i + 1]) : String.valueOf(pairs[i + 1]));
        }
        return json.append('}').toString();
    }

    public static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    public String newId() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    public static String hash(String salt, String password) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        if (file.exists()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), UTF_8)) {
                properties.load(in);
            }
        }
        return properties;
    }

    public static void save(Properties properties, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), UTF_8)) {
            properties.store(out, null);
        }
    }
}
