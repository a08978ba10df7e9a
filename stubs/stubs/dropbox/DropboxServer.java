/*
 * Stand-in for Dropbox's file servers (api.dropboxapi.com, content.dropboxapi.com), which can't be
 * had: a small HTTPS server on this machine's loopback that keeps the Dropbox files as files in a
 * folder and answers the API v2 calls DropboxManager makes through the Dropbox SDK, in the form the
 * SDK reads: RPC calls (JSON in the body) files/list_folder, get_metadata, delete_v2, copy, move,
 * copy_v2, move_v2, auth/token/revoke, users/get_current_account; content calls (argument in the
 * Dropbox-API-Arg header) files/download (with Range), files/upload and upload_session/start,
 * append_v2, finish. Each file keeps an id and a revision, a file's time is the server time of its
 * last upload. Signing in is a plain stand-in: POST /oauth2/token hands back a new token for any
 * code; calls with a token it did not hand out (or revoked) get 401 invalid_access_token.
 * The app reaches it through the preference pref_dropbox_host ("localhost:<port>").
 */
package stubs.dropbox;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DropboxServer implements HttpHandler {

    public final File folder;
    public final File root;
    /** id.<lower path> = id, rev.<id> = revision, token.<token> = account */
    public final Properties state;
    public final Map<String, ByteArrayOutputStream> sessions = new HashMap<>();
    public final SecureRandom random = new SecureRandom();
    public HttpsServer server;

    /** java stubs.dropbox.DropboxServer FOLDER PORT (key store: javax.net.ssl.keyStore / keyStorePassword) */
    public static void main(String[] args) throws Exception {
        DropboxServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Dropbox stand-in: https://localhost:" + server.getPort() + "/, files in " + server.root);
    }

    public static DropboxServer start(File folder, int port) throws Exception {
        DropboxServer service = new DropboxServer(folder);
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

    public DropboxServer(File folder) throws IOException {
        this.folder = folder;
        this.root = new File(folder, "files");
        root.mkdirs();
        state = new Properties();
        File file = new File(folder, "state.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                state.load(in);
            }
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void save() throws IOException {
        try (OutputStream out = new FileOutputStream(new File(folder, "state.properties"))) {
            state.store(out, "Dropbox stand-in");
        }
    }

    /** An error the SDK reads as its route's error (HTTP 409), or as an auth error (401). */
    public static class ApiError extends Exception {
        public final int status;
        public final String body;

        public ApiError(int status, String summary, String error) {
            super(summary);
            this.status = status;
            this.body = "{\"error_summary\": \"" + summary + "\", \"error\": " + error + "}";
        }
    }

    public static ApiError notFound(String tag) {
        return new ApiError(409, tag + "/not_found/", "{\".tag\": \"" + tag + "\", \"" + tag + "\": {\".tag\": \"not_found\"}}");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/oauth2/token")) {
                reply(exchange, 200, "application/json", signIn().getBytes(UTF_8), null);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            synchronized (this) {
                if (state.getProperty("token." + token) == null) {
                    throw new ApiError(401, "invalid_access_token/", "{\".tag\": \"invalid_access_token\"}");
                }
                String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
                if (arg != null) {
                    content(exchange, path, JsonParser.parseString(arg), body);
                } else {
                    String text = new String(body, UTF_8).trim();
                    JsonElement json = text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text);
                    reply(exchange, 200, "application/json", rpc(path, json, token).getBytes(UTF_8), null);
                }
            }
        } catch (ApiError e) {
            reply(exchange, e.status, "application/json", e.body.getBytes(UTF_8), null);
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF_8), null);
        }
    }

    public static void reply(HttpExchange exchange, int status, String type, byte[] data, Map<String, String> headers) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** The sign-in stand-in: a new token for whatever code the app brings. */
    public synchronized String signIn() throws IOException {
        String token = newId(32);
        state.setProperty("token." + token, "dbid:" + newId(20));
        save();
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", 14400);
        // Every sign-in gets the same uid, 12345, where Dropbox gives each account its own.
        answer.addProperty("uid", "12345");
        answer.addProperty("account_id", state.getProperty("token." + token));
        return answer.toString();
    }

    public String rpc(String route, JsonElement arg, String token) throws Exception {
        switch (route) {
            case "/2/files/list_folder": {
                JsonObject args = arg.getAsJsonObject();
                File dir = resolve(args.get("path").getAsString());
                // A path naming a file gets path/not_found here, where Dropbox answers
                // path/not_folder.
                if (dir == null || !dir.isDirectory()) throw notFound("path");
                List<JsonObject> entries = new ArrayList<>();
                list(dir, args.has("recursive") && args.get("recursive").getAsBoolean(), entries);
                JsonObject result = new JsonObject();
                result.add("entries", new Gson().toJsonTree(entries));
                // The whole folder comes in one answer with has_more false. The cursor is random
                // and there is no list_folder/continue route here, so it cannot be followed,
                // whereas Dropbox pages long folders and resumes from its cursor.
                result.addProperty("cursor", newId(16));
                result.addProperty("has_more", false);
                return result.toString();
            }
            case "/2/files/get_metadata": {
                // The root ("" or "/") resolves to the files folder and gets metadata with an
                // empty path_display, where Dropbox gives no metadata for the root.
                File file = resolve(arg.getAsJsonObject().get("path").getAsString());
                if (file == null) throw notFound("path");
                return metadata(file, true).toString();
            }
            case "/2/files/delete_v2": {
                File file = resolve(arg.getAsJsonObject().get("path").getAsString());
                if (file == null) throw notFound("path_lookup");
                JsonObject result = new JsonObject();
                result.add("metadata", metadata(file, true));
                deleteTree(file);
                save();
                return result.toString();
            }
            case "/2/files/copy":
            case "/2/files/move":
            case "/2/files/copy_v2":
            case "/2/files/move_v2": {
                JsonObject args = arg.getAsJsonObject();
                File from = resolve(args.get("from_path").getAsString());
                if (from == null) throw notFound("from_lookup");
                String toPath = args.get("to_path").getAsString();
                if (resolve(toPath) != null) {
                    // An existing folder at to_path is reported as a file conflict too, where
                    // Dropbox tags that conflict as folder.
                    throw new ApiError(409, "to/conflict/file/", "{\".tag\": \"to\", \"to\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \"file\"}}}");
                }
                File to = new File(root, toPath.substring(1));
                to.getParentFile().mkdirs();
                if (route.contains("copy")) {
                    copyTree(from, to);
                } else {
                    moveIds(from, to);
                    if (!from.renameTo(to)) throw new IOException("cannot move " + from);
                }
                save();
                JsonObject metadata = metadata(to, true);
                if (!route.endsWith("_v2")) return metadata.toString();
                JsonObject result = new JsonObject();
                result.add("metadata", metadata);
                return result.toString();
            }
            case "/2/auth/token/revoke":
                state.remove("token." + token);
                save();
                return "null";
            case "/2/users/get_current_account":
                return account(token);
            default:
                throw new ApiError(400, "unknown route " + route, "null");
        }
    }

    public void content(HttpExchange exchange, String route, JsonElement arg, byte[] body) throws Exception {
        JsonObject args = arg.isJsonObject() ? arg.getAsJsonObject() : new JsonObject();
        switch (route) {
            case "/2/files/download": {
                File file = resolve(args.get("path").getAsString());
                if (file == null || !file.isFile()) throw notFound("path");
                byte[] data = Files.readAllBytes(file.toPath());
                int status = 200;
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range != null && range.startsWith("bytes=")) {
                    String[] bounds = range.substring(6).split("-", -1);
                    // A start past the end gives an empty 206 answer, where an HTTP server would
                    // answer 416.
                    int start = Integer.parseInt(bounds[0]);
                    int end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
                    byte[] part = new byte[Math.max(0, end - start + 1)];
                    System.arraycopy(data, Math.min(start, data.length), part, 0, part.length);
                    data = part;
                    status = 206;
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("Dropbox-API-Result", ascii(metadata(file, false).toString()));
                reply(exchange, status, "application/octet-stream", data, headers);
                return;
            }
            case "/2/files/upload":
                reply(exchange, 200, "application/json", commit(args, body, null).toString().getBytes(UTF_8), null);
                return;
            case "/2/files/upload_session/start": {
                String session = newId(24);
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                data.write(body);
                sessions.put(session, data);
                reply(exchange, 200, "application/json", ("{\"session_id\": \"" + session + "\"}").getBytes(UTF_8), null);
                return;
            }
            case "/2/files/upload_session/append_v2": {
                // The close flag of start and append_v2 is not kept, so a session still takes
                // appends after it, where Dropbox answers closed.
                ByteArrayOutputStream data = session(args.getAsJsonObject("cursor"), false);
                data.write(body);
                reply(exchange, 200, "application/json", "null".getBytes(UTF_8), null);
                return;
            }
            case "/2/files/upload_session/finish": {
                ByteArrayOutputStream data = session(args.getAsJsonObject("cursor"), true);
                data.write(body);
                JsonObject result = commit(args.getAsJsonObject("commit"), data.toByteArray(), "path");
                sessions.remove(args.getAsJsonObject("cursor").get("session_id").getAsString());
                reply(exchange, 200, "application/json", result.toString().getBytes(UTF_8), null);
                return;
            }
            default:
                throw new ApiError(400, "unknown route " + route, "null");
        }
    }

    /** The session a cursor names, checked against the bytes it holds. */
    public ByteArrayOutputStream session(JsonObject cursor, boolean finish) throws ApiError {
        ByteArrayOutputStream data = sessions.get(cursor.get("session_id").getAsString());
        String lookup = finish ? "{\".tag\": \"lookup_failed\", \"lookup_failed\": " : "";
        String end = finish ? "}" : "";
        if (data == null) {
            throw new ApiError(409, "not_found/", lookup + "{\".tag\": \"not_found\"}" + end);
        }
        long offset = cursor.get("offset").getAsLong();
        if (offset != data.size()) {
            throw new ApiError(409, "incorrect_offset/", lookup + "{\".tag\": \"incorrect_offset\", \"correct_offset\": " + data.size() + "}" + end);
        }
        return data;
    }

    /**
     * Writes an upload at its path under its write mode: "add" refuses an existing file,
     * "update" one whose revision moved on; both are path conflicts, as autorename is off.
     */
    public JsonObject commit(JsonObject args, byte[] data, String errorTag) throws Exception {
        String path = args.get("path").getAsString();
        File existing = resolve(path);
        JsonElement mode = args.get("mode");
        String tag = mode == null ? "add" : mode.isJsonPrimitive() ? mode.getAsString() : mode.getAsJsonObject().get(".tag").getAsString();
        // The autorename, client_modified and mute arguments are not read. A conflict always
        // fails, and the file gets the upload's server time as both times, where Dropbox would
        // rename on autorename and report the client_modified it was given.
        boolean conflict = existing != null && (existing.isDirectory() || tag.equals("add")
                || tag.equals("update") && !mode.getAsJsonObject().get("update").getAsString().equals(state.getProperty("rev." + id(existing))));
        if (conflict) {
            String error = errorTag == null
                    ? "{\".tag\": \"path\", \"reason\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \"file\"}}, \"upload_session_id\": \"" + newId(24) + "\"}"
                    : "{\".tag\": \"path\", \"path\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \"file\"}}}";
            throw new ApiError(409, "path/conflict/file/", error);
        }
        File file = existing != null ? existing : new File(root, path.substring(1));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        file.setLastModified(System.currentTimeMillis() / 1000 * 1000);
        state.setProperty("rev." + id(file), newRev());
        save();
        return metadata(file, false);
    }

    /** A Dropbox path ("" or "/" the root, "/A/b.swrd", or "id:...") as a file, ignoring case; null if none. */
    public File resolve(String path) {
        if (path.startsWith("id:")) {
            for (String key : state.stringPropertyNames()) {
                if (key.startsWith("id.") && state.getProperty(key).equals(path)) {
                    return resolve(key.substring(3));
                }
            }
            return null;
        }
        File file = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            File found = null;
            for (File child : listFiles(file)) {
                if (child.getName().equalsIgnoreCase(name)) found = child;
            }
            if (found == null) return null;
            file = found;
        }
        return file;
    }

    public static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    public String display(File file) {
        return file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    /** The file's id, made on first sight and kept under its lower-case path. */
    public String id(File file) {
        String key = "id." + display(file).toLowerCase();
        String id = state.getProperty(key);
        if (id == null) {
            id = "id:" + newId(22);
            state.setProperty(key, id);
        }
        return id;
    }

    public void moveIds(File from, File to) {
        String fromKey = "id." + display(from).toLowerCase();
        String toKey = "id." + display(to).toLowerCase();
        for (String key : state.stringPropertyNames()) {
            if (key.equals(fromKey) || key.startsWith(fromKey + "/")) {
                state.setProperty(toKey + key.substring(fromKey.length()), (String) state.remove(key));
            }
        }
    }

    public void deleteTree(File file) {
        for (File child : listFiles(file)) {
            deleteTree(child);
        }
        state.remove("id." + display(file).toLowerCase());
        file.delete();
    }

    public void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : listFiles(from)) {
                copyTree(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
            to.setLastModified(System.currentTimeMillis() / 1000 * 1000);
            state.setProperty("rev." + id(to), newRev());
        }
    }

    public void list(File dir, boolean recursive, List<JsonObject> entries) {
        for (File child : listFiles(dir)) {
            entries.add(metadata(child, true));
            if (recursive && child.isDirectory()) list(child, true, entries);
        }
    }

    /**
     * File entries carry no content_hash, which Dropbox includes in a file's metadata.
     */
    public JsonObject metadata(File file, boolean tagged) {
        JsonObject meta = new JsonObject();
        if (tagged) meta.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        meta.addProperty("name", file.getName());
        meta.addProperty("path_lower", display(file).toLowerCase());
        meta.addProperty("path_display", display(file));
        meta.addProperty("id", id(file));
        if (file.isFile()) {
            String time = time(file.lastModified());
            meta.addProperty("client_modified", time);
            meta.addProperty("server_modified", time);
            String rev = state.getProperty("rev." + id(file));
            if (rev == null) {
                rev = newRev();
                state.setProperty("rev." + id(file), rev);
            }
            meta.addProperty("rev", rev);
            meta.addProperty("size", file.length());
        }
        return meta;
    }

    public String account(String token) {
        JsonObject name = new JsonObject();
        name.addProperty("given_name", "Test");
        name.addProperty("surname", "User");
        name.addProperty("familiar_name", "Test");
        name.addProperty("display_name", "Test User");
        name.addProperty("abbreviated_name", "TU");
        JsonObject rootInfo = new JsonObject();
        rootInfo.addProperty(".tag", "user");
        rootInfo.addProperty("root_namespace_id", "1");
        rootInfo.addProperty("home_namespace_id", "1");
        JsonObject type = new JsonObject();
        type.addProperty(".tag", "basic");
        JsonObject account = new JsonObject();
        String id = state.getProperty("token." + token);
        // Name, e-mail, locale and namespaces are the same fixed values for every token, where
        // Dropbox answers each account's own. The id is the token's account padded with zeros to
        // the 40 characters the SDK requires: dbid: plus 20 hex digits is 25 characters, so 15
        // zeros are added.
        account.addProperty("account_id", (id + "0000000000000000000000000000000000000000").substring(0, 40));
        account.add("name", name);
        account.addProperty("email", "user@dropbox.localhost");
        account.addProperty("email_verified", true);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", "https://localhost/referral");
        account.addProperty("is_paired", false);
        account.add("account_type", type);
        account.add("root_info", rootInfo);
        return account.toString();
    }

    public static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Header values are ASCII; other characters go as JSON escapes, as Dropbox sends them. */
    public static String ascii(String json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toCharArray()) {
            out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }

    public String newId(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes).substring(0, length);
    }

    public String newRev() {
        return newId(12);
    }
}
