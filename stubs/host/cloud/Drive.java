/*
 * Stand-in for Google Drive v3 (www.googleapis.com) as CloudBackups and GoogleConnections use it:
 * about, multipart upload, the filtered appDataFolder list newest first, download and delete.
 * Files are kept in memory, one file space per Google account (per access token when the token
 * was not handed out through accessToken).
 */
package host.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Drive {
    /** Access token → the Google account's email. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** File space → its files in upload order: {id, name, createdTime, size, appProperties}. */
    private static final Map<String, List<JSONObject>> SPACES = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> BYTES = new ConcurrentHashMap<>();
    private static final Pattern HAS = Pattern.compile("appProperties has \\{ *key *= *'([^']*)' *and *value *= *'([^']*)' *\\}");

    private Drive() {}

    /** An access token with the drive.appdata scope for the Google account with this email. */
    public static String accessToken(String email) {
        String token = "drive-" + UUID.randomUUID();
        TOKENS.put(token, email);
        return token;
    }

    private static List<JSONObject> space(HttpExchange exchange) throws Exception {
        String token = CloudServers.bearer(exchange);
        if (token.isEmpty()) throw CloudServers.google(401, "Invalid Credentials");
        return SPACES.computeIfAbsent(TOKENS.getOrDefault(token, token), key -> new CopyOnWriteArrayList<>());
    }

    /** GET /drive/v3/about, GET /drive/v3/files (list), GET /drive/v3/files/{id}?alt=media (download), DELETE /drive/v3/files/{id}. */
    static Object files(HttpExchange exchange, byte[] body) throws Exception {
        List<JSONObject> files = space(exchange);
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = CloudServers.form(exchange.getRequestURI().getRawQuery());
        if (path.equals("/drive/v3/about")) {
            String email = TOKENS.get(CloudServers.bearer(exchange));
            if (email == null) throw CloudServers.google(401, "Invalid Credentials");
            return new JSONObject().put("user", new JSONObject().put("emailAddress", email));
        }
        if (path.equals("/drive/v3/files")) {
            List<JSONObject> listed = new ArrayList<>();
            Matcher has = HAS.matcher(query.getOrDefault("q", ""));
            List<String[]> wanted = new ArrayList<>();
            while (has.find()) wanted.add(new String[]{has.group(1), has.group(2)});
            for (int index = files.size() - 1; index >= 0 && listed.size() < Integer.parseInt(query.getOrDefault("pageSize", "100")); index--) {
                JSONObject file = files.get(index);
                boolean match = true;
                for (String[] pair : wanted) match &= pair[1].equals(file.getJSONObject("appProperties").optString(pair[0], null));
                if (match) listed.add(file);
            }
            return new JSONObject().put("files", new JSONArray(listed));
        }
        String id = path.substring("/drive/v3/files/".length());
        JSONObject found = null;
        for (JSONObject file : files) if (file.getString("id").equals(id)) found = file;
        if (!path.startsWith("/drive/v3/files/") || found == null) throw CloudServers.google(404, "File not found: " + id);
        if (exchange.getRequestMethod().equals("DELETE")) {
            files.remove(found);
            BYTES.remove(id);
            return "";
        }
        return BYTES.get(id);
    }

    /** POST /upload/drive/v3/files?uploadType=multipart: a JSON metadata part, then the content part. */
    static Object upload(HttpExchange exchange, byte[] body) throws Exception {
        List<JSONObject> files = space(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) throw CloudServers.google(400, "Multipart body required");
        // ISO-8859-1 maps every byte to one char, so the content part keeps its exact bytes.
        String[] parts = new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)));
        if (parts.length < 4) throw CloudServers.google(400, "Multipart body required");
        JSONObject metadata = new JSONObject(new String(content(parts[1]), StandardCharsets.UTF_8));
        byte[] bytes = content(parts[2]);
        JSONObject file = new JSONObject().put("id", UUID.randomUUID().toString().replace("-", ""))
                .put("name", metadata.optString("name", "Untitled"))
                .put("createdTime", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString())
                .put("size", String.valueOf(bytes.length))
                .put("appProperties", metadata.optJSONObject("appProperties") == null ? new JSONObject() : metadata.getJSONObject("appProperties"));
        BYTES.put(file.getString("id"), bytes);
        files.add(file);
        return new JSONObject().put("id", file.getString("id"));
    }

    /** The body of one multipart part: after its blank line, before the CRLF that ends it. */
    private static byte[] content(String part) {
        return part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
    }
}
