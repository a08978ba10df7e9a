/*
 * Stand-in for Google Drive's file server (www.googleapis.com/drive/v3, /upload/drive/v3), which
 * can't be had: a small HTTPS server on this machine's loopback keeping the Drive files (content
 * and metadata: name, parents, MIME type, modified time, trashed) in a folder, answering the
 * Drive v3 calls GDriveManager makes through google-api-services-drive, in the form that client
 * reads: files.list (the queries "'<id>' in parents", "name = '<name>'", "trashed = false"), get
 * (metadata, or alt=media with Range, also under /download), create and update (metadata, or resumable media uploads),
 * copy, delete; errors as Google's JSON error objects. The folder "root" is the Drive root.
 * Google's sign-in is stubs.signin.GoogleSignIn's: the access tokens it hands back
 * ("google:<e-mail>:...") are accepted, other tokens get 401.
 * The app reaches it through the preference pref_gdrive_root_url ("https://localhost:<port>/").
 */
package stubs.drive;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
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
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DriveServer implements HttpHandler {

    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    public final File folder;
    public final File contentFolder;
    /** The state: "files", the metadata of each file by its id. */
    public JsonObject state;
    public final Map<String, JsonObject> uploads = new HashMap<>();
    public final SecureRandom random = new SecureRandom();
    public long lastModified = 0;
    public HttpsServer server;

    /** java stubs.drive.DriveServer FOLDER PORT (key store: javax.net.ssl.keyStore / keyStorePassword) */
    public static void main(String[] args) throws Exception {
        DriveServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Google Drive stand-in: https://localhost:" + server.getPort() + "/, files in " + args[0]);
    }

    public static DriveServer start(File folder, int port) throws Exception {
        DriveServer service = new DriveServer(folder);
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

    public DriveServer(File folder) throws IOException {
        this.folder = folder;
        this.contentFolder = new File(folder, "content");
        contentFolder.mkdirs();
        File file = new File(folder, "state.json");
        if (file.exists()) {
            state = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), UTF_8)).getAsJsonObject();
        } else {
            state = new JsonObject();
            state.add("files", new JsonObject());
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void save() throws IOException {
        Files.write(new File(folder, "state.json").toPath(), state.toString().getBytes(UTF_8));
    }

    public JsonObject files() {
        return state.getAsJsonObject("files");
    }

    /** An answer Google's client reads as a GoogleJsonResponseException. */
    public static class ApiError extends Exception {
        public final int status;

        public ApiError(int status, String reason, String message) {
            super("{\"error\": {\"code\": " + status + ", \"message\": \"" + message + "\", \"errors\": [{\"domain\": \"global\", \"reason\": \""
                    + reason + "\", \"message\": \"" + message + "\"}]}}");
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override;
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            synchronized (this) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                // Any bearer token that begins with google: is let through and nothing after that
                // prefix is checked, whereas Drive verifies each token it is sent.
                if (!query.containsKey("upload_id") && (auth == null || !auth.startsWith("Bearer google:"))) {
                    throw new ApiError(401, "authError", "Invalid Credentials");
                }
                if (path.startsWith("/upload/drive/v3/files")) {
                    upload(exchange, method, path.substring("/upload/drive/v3/files".length()), query, body);
                } else if (path.startsWith("/drive/v3/files") || path.startsWith("/download/drive/v3/files")) {
                    files(exchange, method, path.substring(path.indexOf("/files") + "/files".length()), query, body);
                } else {
                    throw new ApiError(404, "notFound", "Not Found");
                }
            }
        } catch (ApiError e) {
            reply(exchange, e.status, "application/json", e.getMessage().getBytes(UTF_8), null);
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

    public static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null || query.isEmpty()) return values;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), UTF_8);
            values.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), UTF_8));
        }
        return values;
    }

    public void files(HttpExchange exchange, String method, String rest, Map<String, String> query, byte[] body) throws Exception {
        if (rest.isEmpty() || rest.equals("/")) {
            if (method.equals("GET")) {
                json(exchange, list(query.get("q")));
            } else {
                json(exchange, create(JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject(), null));
            }
            return;
        }
        String id = rest.substring(1);
        if (id.endsWith("/copy")) {
            JsonObject source = file(id.substring(0, id.length() - "/copy".length()));
            JsonObject meta = JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
            if (!meta.has("name")) meta.addProperty("name", source.get("name").getAsString());
            if (!meta.has("parents")) meta.add("parents", source.get("parents"));
            meta.addProperty("mimeType", source.get("mimeType").getAsString());
            json(exchange, create(meta, Files.readAllBytes(content(source.get("id").getAsString()).toPath())));
            return;
        }
        JsonObject file = file(id);
        switch (method) {
            case "GET":
                if ("media".equals(query.get("alt"))) {
                    media(exchange, file);
                } else {
                    json(exchange, file);
                }
                return;
            case "PATCH":
                // Of the metadata a PATCH brings, update applies only name and trashed, plus
                // parents through the query; other fields such as mimeType or description are
                // dropped, where Drive would change them.
                json(exchange, update(file, body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject(), query, null));
                return;
            case "DELETE":
                delete(id);
                save();
                reply(exchange, 204, "application/json", new byte[0], null);
                return;
            default:
                throw new ApiError(405, "badRequest", "Method not allowed");
        }
    }

    /**
     * Resumable media uploads: the first request (POST to create, PATCH to update) brings the
     * metadata and gets a session address; PUT sends the bytes, the last part finishes the file.
     */
    public void upload(HttpExchange exchange, String method, String rest, Map<String, String> query, byte[] body) throws Exception {
        String uploadId = query.get("upload_id");
        if (uploadId == null) {
            // Drive's simple (uploadType=media) and multipart uploads are refused here with 400;
            // only the resumable protocol below is served.
            if (!"resumable".equals(query.get("uploadType"))) throw new ApiError(400, "badRequest", "Only resumable uploads");
            JsonObject session = new JsonObject();
            session.add("meta", body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, UTF_8)));
            session.addProperty("id", rest.isEmpty() ? null : rest.substring(1));
            if (rest.length() > 1) file(rest.substring(1));
            session.addProperty("addParents", query.get("addParents"));
            session.addProperty("removeParents", query.get("removeParents"));
            session.addProperty("bytes", "");
            uploadId = newId(24);
            uploads.put(uploadId, session);
            Map<String, String> headers = new HashMap<>();
            String host = exchange.getRequestHeaders().getFirst("Host");
            headers.put("Location", "https://" + host + "/upload/drive/v3/files" + rest + "?uploadType=resumable&upload_id=" + uploadId);
            reply(exchange, 200, "application/json", new byte[0], headers);
            return;
        }
        JsonObject session = uploads.get(uploadId);
        if (session == null) throw new ApiError(404, "notFound", "Upload session not found");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(HexFormat.of().parseHex(session.get("bytes").getAsString()));
        bytes.write(body);
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        // The number after the slash in Content-Range is the full size. With a total of 10 and 4
        // bytes so far, the answer is 308 with Range bytes=0-3, and the bytes wait in the session
        // as hex. A total of *, or no header at all, ends the upload with what has arrived, where
        // Drive would wait for more.
        Matcher total = Pattern.compile("/(\\d+)$").matcher(range == null ? "" : range);
        if (total.find() && bytes.size() < Long.parseLong(total.group(1))) {
            session.addProperty("bytes", HexFormat.of().formatHex(bytes.toByteArray()));
            Map<String, String> headers = new HashMap<>();
            headers.put("Range", "bytes=0-" + (bytes.size() - 1));
            reply(exchange, 308, "application/json", new byte[0], headers);
            return;
        }
        uploads.remove(uploadId);
        JsonObject meta = session.getAsJsonObject("meta");
        if (session.get("id").isJsonNull()) {
            json(exchange, create(meta, bytes.toByteArray()));
        } else {
            Map<String, String> parents = new HashMap<>();
            if (!session.get("addParents").isJsonNull()) parents.put("addParents", session.get("addParents").getAsString());
            if (!session.get("removeParents").isJsonNull()) parents.put("removeParents", session.get("removeParents").getAsString());
            json(exchange, update(file(session.get("id").getAsString()), meta, parents, bytes.toByteArray()));
        }
    }

    public void json(HttpExchange exchange, JsonObject json) throws IOException {
        save();
        reply(exchange, 200, "application/json; charset=UTF-8", json.toString().getBytes(UTF_8), null);
    }

    public void media(HttpExchange exchange, JsonObject file) throws Exception {
        byte[] data = Files.readAllBytes(content(file.get("id").getAsString()).toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            reply(exchange, 200, "application/octet-stream", data, null);
            return;
        }
        // A start past the end is clamped to the length, giving an empty 206 answer, where an HTTP
        // server would answer 416 Range Not Satisfiable.
        String[] bounds = range.substring(6).split("-", -1);
        int start = Math.min(Integer.parseInt(bounds[0]), data.length);
        int end = bounds[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(bounds[1]), data.length - 1);
        byte[] part = new byte[Math.max(0, end - start + 1)];
        System.arraycopy(data, start, part, 0, part.length);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        reply(exchange, 206, "application/octet-stream", part, headers);
    }

    public JsonObject file(String id) throws ApiError {
        JsonElement file = files().get(id);
        if (file == null) throw new ApiError(404, "notFound", "File not found: " + id);
        return file.getAsJsonObject();
    }

    public File content(String id) {
        return new File(contentFolder, id);
    }

    public JsonObject list(String q) {
        // Only these three conditions are read and any other part of q is ignored, so more files
        // can match than Drive would return; the answer is always one page with no nextPageToken.
        Matcher parent = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)' in parents").matcher(q == null ? "" : q);
        Matcher name = Pattern.compile("name = '((?:[^'\\\\]|\\\\.)*)'").matcher(q == null ? "" : q);
        String parentId = parent.find() ? unescape(parent.group(1)) : null;
        String wanted = name.find() ? unescape(name.group(1)) : null;
        boolean untrashed = q != null && q.contains("trashed = false");
        JsonArray found = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : files().entrySet()) {
            JsonObject file = entry.getValue().getAsJsonObject();
            if (parentId != null && !file.getAsJsonArray("parents").contains(new Gson().toJsonTree(parentId))) continue;
            if (wanted != null && !file.get("name").getAsString().equals(wanted)) continue;
            if (untrashed && file.get("trashed").getAsBoolean()) continue;
            found.add(file);
        }
        JsonObject result = new JsonObject();
        result.add("files", found);
        return result;
    }

    public static String unescape(String quoted) {
        return quoted.replaceAll("\\\\(.)", "$1");
    }

    public JsonObject create(JsonObject meta, byte[] data) throws IOException {
        JsonObject file = new JsonObject();
        String id = newId(28);
        file.addProperty("id", id);
        file.addProperty("name", meta.has("name") ? meta.get("name").getAsString() : "Untitled");
        file.addProperty("mimeType", meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream");
        JsonArray parents = new JsonArray();
        if (meta.has("parents")) {
            parents = meta.getAsJsonArray("parents");
        } else {
            parents.add("root");
        }
        file.add("parents", parents);
        file.addProperty("trashed", false);
        file.addProperty("modifiedTime", now());
        Files.write(content(id).toPath(), data == null ? new byte[0] : data);
        files().add(id, file);
        return file;
    }

    public JsonObject update(JsonObject file, JsonObject meta, Map<String, String> query, byte[] data) throws IOException {
        if (meta.has("name")) file.addProperty("name", meta.get("name").getAsString());
        if (meta.has("trashed")) file.addProperty("trashed", meta.get("trashed").getAsBoolean());
        JsonArray parents = file.getAsJsonArray("parents");
        if (query.get("removeParents") != null) {
            for (String id : query.get("removeParents").split(",")) {
                parents.remove(new Gson().toJsonTree(id));
            }
        }
        if (query.get("addParents") != null) {
            for (String id : query.get("addParents").split(",")) {
                parents.add(id);
            }
        }
        if (data != null) {
            Files.write(content(file.get("id").getAsString()).toPath(), data);
            file.addProperty("modifiedTime", now());
        }
        return file;
    }

    public void delete(String id) {
        List<String> children = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : files().entrySet()) {
            if (entry.getValue().getAsJsonObject().getAsJsonArray("parents").contains(new Gson().toJsonTree(id))) {
                children.add(entry.getKey());
            }
        }
        for (String child : children) {
            delete(child);
        }
        files().remove(id);
        content(id).delete();
    }

    /** The server time, later than any it gave before, so each change shows as one. */
    public String now() {
        lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(lastModified));
    }

    public String newId(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes).substring(0, length);
    }
}
