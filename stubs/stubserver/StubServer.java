/*
 * A small stand-in for the ticketing server's REST API (apirest.php, plus the gappessentials
 * plugin's API under /plugins/gappessentials/apirest.php and /marketplace/gappessentials/apirest.php),
 * used for running and testing the app here, where no real server can be had. It keeps all data in
 * memory, loaded fresh from stubserver/data.json at each start, listens on 127.0.0.1 only, and
 * computes every answer from the data it holds. It serves only the calls the app makes.
 * Run: java -cp <classes>:<gson.jar>:<nanohttpd.jar>:stubs stubserver.StubServer [port]
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import fi.iki.elonen.NanoHTTPD;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    /** Name of the cookie the web root sets (read by the app's cookie fetch for document downloads). */
    static final String COOKIE = "desk_session";
    private static final Pattern PLUGIN = Pattern.compile("(?i)(.*)/(plugins|marketplace)/([^/]+)$");
    private static final Pattern BRACKETS = Pattern.compile("\\[([^\\]]*)\\]");

    /** An HTTP answer: status, JSON body or raw bytes, extra headers. */
    static final class Resp {
        final int code;
        final JsonElement json;
        byte[] bytes;
        String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Resp(int code, JsonElement json) {
            this.code = code;
            this.json = json;
        }
    }

    /** A parsed request: path segments after apirest.php, nested query, body, the API URL links point at. */
    private static final class Req {
        String method, path, apiUrl;
        boolean plugin, web;
        final List<String> seg = new ArrayList<>();
        JsonObject q;
        Map<String, String> h;
        byte[] body;
        JsonObject json;
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String name, filename, type;
        byte[] data;
    }

    private final Object lock = new Object();
    private final NanoHTTPD http;
    private volatile Store store;

    private StubServer(int port) throws IOException {
        store = new Store(loadData());
        // NanoHTTPD takes a request path beginning with "//", as web servers do (the app sends such paths).
        http = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return handle(session);
            }

            @Override
            protected boolean useGzipWhenAccepted(Response r) { // answers go uncompressed
                return false;
            }
        };
        http.start(30_000, false);
    }

    /** Starts a server on 127.0.0.1 with fresh seed data; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getListeningPort();
    }

    /** The API URL, e.g. http://127.0.0.1:8080/apirest.php (the app's server address is 127.0.0.1:port). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/apirest.php";
    }

    public void stop() {
        http.stop();
    }

    /** Reloads the seed data and drops every session. */
    public void reset() {
        synchronized (lock) {
            try {
                store = new Store(loadData());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Makes every session token invalid, as when the server's sessions expire. */
    public void expireSessions() {
        synchronized (lock) {
            store.sessions.clear();
        }
    }

    /** Makes one session token invalid. */
    public void expireSession(String token) {
        synchronized (lock) {
            store.sessions.remove(token);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in ticketing server listening: " + s.baseUrl());
        System.out.println("Users (login/password): normal/normal (self-service), tech/tech (technician), demo/demo");
    }

    /** Seed data: -Dstubserver.data=<file>, else the classpath resource /stubserver/data.json, else stubs/stubserver/data.json. */
    static JsonObject loadData() throws IOException {
        String prop = System.getProperty("stubserver.data");
        if (prop != null) return JsonParser.parseString(Files.readString(Path.of(prop))).getAsJsonObject();
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/data.json")) {
            if (in != null) return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (String p : new String[] {"stubs/stubserver/data.json", "stubserver/data.json"})
            if (Files.exists(Path.of(p))) return JsonParser.parseString(Files.readString(Path.of(p))).getAsJsonObject();
        throw new FileNotFoundException("stubserver/data.json is neither on the classpath nor under stubs/stubserver/");
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession ex) {
        Resp r;
        try {
            Req req = parse(ex);
            synchronized (lock) {
                r = route(req);
            }
        } catch (Store.ApiError e) {
            r = error(e.status, e.code, e.getMessage());
        } catch (IOException | RuntimeException e) {
            r = error(500, "ERROR", e.toString());
        }
        byte[] b = r.bytes != null ? r.bytes : Store.GSON.toJson(r.json).getBytes(StandardCharsets.UTF_8);
        boolean head = ex.getMethod() == NanoHTTPD.Method.HEAD;
        NanoHTTPD.Response resp = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.lookup(r.code),
                r.type != null ? r.type : "application/json; charset=UTF-8", new ByteArrayInputStream(b), head ? 0 : b.length);
        r.headers.forEach(resp::addHeader);
        return resp;
    }

    static Resp error(int status, String code, String message) {
        JsonArray a = new JsonArray();
        a.add(code);
        a.add(message);
        return new Resp(status, a);
    }

    private static Resp ok(JsonElement body) {
        return new Resp(200, body);
    }

    private static String decode(String v) {
        try {
            return URLDecoder.decode(v, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return v;
        }
    }

    /** Query string into nested objects: criteria[0][field]=12 -> {"criteria":{"0":{"field":"12"}}}; raw or encoded brackets. */
    static JsonObject parseQuery(String raw) {
        JsonObject root = new JsonObject();
        if (raw == null) return root;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = decode(eq < 0 ? part : part.substring(0, eq)), v = eq < 0 ? "" : decode(part.substring(eq + 1));
            List<String> keys = new ArrayList<>();
            int b = k.indexOf('[');
            keys.add(b < 0 ? k : k.substring(0, b));
            if (b >= 0) for (Matcher m = BRACKETS.matcher(k.substring(b)); m.find(); ) keys.add(m.group(1));
            JsonObject cur = root;
            for (int n = 0; n < keys.size(); n++) {
                String key = keys.get(n).isEmpty() ? String.valueOf(cur.size()) : keys.get(n);
                if (n == keys.size() - 1) {
                    cur.addProperty(key, v);
                } else {
                    if (!cur.has(key) || !cur.get(key).isJsonObject()) cur.add(key, new JsonObject());
                    cur = cur.getAsJsonObject(key);
                }
            }
        }
        return root;
    }

    private Req parse(NanoHTTPD.IHTTPSession ex) throws IOException {
        Req r = new Req();
        // The path comes decoded; repeated slashes are collapsed. Header names come in lower case.
        r.path = ex.getUri().replaceAll("/{2,}", "/");
        r.method = ex.getMethod().name();
        r.h = ex.getHeaders();
        // A request without a query keeps the query string of the one before it on the connection: read none then.
        r.q = parseQuery(ex.getParameters().isEmpty() ? null : ex.getQueryParameterString());
        if (!r.q.has("range") && r.h.get("range") != null) r.q.addProperty("range", r.h.get("range"));
        String length = r.h.get("content-length");
        r.body = length == null ? new byte[0] : ex.getInputStream().readNBytes(Integer.parseInt(length.trim()));
        int at = r.path.toLowerCase().indexOf("/apirest.php");
        if (at < 0) {
            r.web = true;
            return r;
        }
        String before = r.path.substring(0, at);
        Matcher m = PLUGIN.matcher(before);
        if (m.matches()) {
            // Only the gappessentials plugin API is served here, and any other plugin name is
            // answered with a 400 error, whereas the real server routes a request under
            // /plugins/<name>/ or /marketplace/<name>/ to that installed plugin's own API.
            if (!m.group(3).equalsIgnoreCase("gappessentials"))
                throw Store.err(400, "ERROR_RESOURCE_NOT_FOUND_NOR_COMMONDBTM", "Plugin " + m.group(3) + " is not served here");
            r.plugin = true;
            before = m.group(1);
        }
        String host = r.h.get("host") == null ? "127.0.0.1:" + port() : r.h.get("host");
        r.apiUrl = "http://" + host + before + "/apirest.php";
        for (String s : r.path.substring(at + "/apirest.php".length()).split("/")) if (!s.isEmpty()) r.seg.add(s);
        return r;
    }

    /** Bodies as the app writes them: unescaped backslashes and control characters inside strings are made valid. */
    static String lenient(String t) {
        StringBuilder b = new StringBuilder(t.length() + 16);
        boolean str = false;
        for (int n = 0; n < t.length(); n++) {
            char c = t.charAt(n);
            if (!str) {
                str = c == '"';
                b.append(c);
            } else if (c == '"') {
                str = false;
                b.append(c);
            } else if (c == '\\') {
                char d = n + 1 < t.length() ? t.charAt(n + 1) : ' ';
                if ("\"\\/bfnrt".indexOf(d) >= 0 || (d == 'u' && n + 5 < t.length() && t.substring(n + 2, n + 6).matches("[0-9a-fA-F]{4}"))) {
                    b.append(c).append(d);
                    n++;
                } else {
                    b.append("\\\\");
                }
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static JsonObject parseJson(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(lenient(text));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (JsonParseException e) {
            // answered below
        }
        throw Store.err(400, "ERROR_JSON_PAYLOAD_INVALID", "JSON payload seems not valid");
    }

    private static JsonObject body(Req r) {
        if (r.json == null) r.json = parseJson(r.body);
        return r.json;
    }

    /** The "input" of a write: one object or an array of objects. */
    private static List<JsonObject> input(Req r) {
        JsonElement in = body(r).get("input");
        List<JsonObject> out = new ArrayList<>();
        if (in != null && in.isJsonObject()) out.add(in.getAsJsonObject());
        if (in != null && in.isJsonArray()) for (JsonElement e : in.getAsJsonArray()) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        if (out.isEmpty()) throw Store.err(400, "ERROR_BAD_ARRAY", "input parameter must be an array of objects");
        return out;
    }

    /** A parameter from the JSON body, else from the query ("true"/"false" read as booleans). */
    private static JsonElement param(Req r, String key) {
        if (!r.method.equals("GET") && body(r).has(key)) return body(r).get(key);
        String v = Store.s(r.q, key);
        if (v == null) return null;
        return v.equals("true") || v.equals("false") ? new JsonPrimitive(Boolean.parseBoolean(v)) : new JsonPrimitive(v);
    }

    private static String token(Req r) {
        String t = r.h.get("session-token");
        return Store.blank(t) ? Store.s(r.q, "session_token") : t;
    }

    private static void allow(Req r, String... methods) {
        for (String m : methods) if (m.equals(r.method)) return;
        throw Store.err(405, "ERROR_METHOD_NOT_ALLOWED", "Method " + r.method + " is not allowed here");
    }

    private static int id(String v) {
        int id = Store.parseInt(v, -1);
        if (id < 0) throw Store.notFound();
        return id;
    }

    // ---------------------------------------------------------------- routing

    private Resp route(Req r) {
        if (r.web) return web(r);
        if (r.plugin) return plugin(r);
        String first = r.seg.isEmpty() ? "" : r.seg.get(0).toLowerCase();
        if (first.equals("initsession")) return initSession(r);
        boolean file = String.valueOf(r.h.get("accept")).contains("application/octet-stream");
        if (first.equals("document") && r.seg.size() == 2 && r.method.equals("GET") && (file || Store.blank(token(r)))) return download(r);
        Store.Session s = store.session(token(r));
        switch (first) {
            case "killsession":
                allow(r, "GET", "POST");
                store.sessions.remove(s.token);
                return ok(new JsonPrimitive(true));
            case "getfullsession":
                allow(r, "GET");
                return ok(store.fullSession(s));
            case "getglpiconfig":
                allow(r, "GET");
                return ok(store.serverConfig());
            case "getmyprofiles": {
                allow(r, "GET", "POST");
                JsonObject o = new JsonObject();
                o.add("myprofiles", store.myProfiles(s));
                return ok(o);
            }
            case "getactiveprofile":
                allow(r, "GET");
                return ok(store.activeProfile(s));
            case "changeactiveprofile":
                allow(r, "POST");
                store.changeProfile(s, param(r, "profiles_id"));
                return ok(new JsonPrimitive(true));
            case "getmyentities":
                allow(r, "GET", "POST");
                return ok(store.entities(s, Store.truthy(param(r, "is_recursive"))));
            case "getactiveentities":
                allow(r, "GET");
                return ok(store.activeEntitiesInfo(s));
            case "changeactiveentities":
                allow(r, "POST");
                store.changeEntities(s, param(r, "entities_id"), param(r, "is_recursive"));
                return ok(new JsonPrimitive(true));
            case "search":
                allow(r, "GET");
                return store.search(s, store.canonical(r.seg.size() > 1 ? r.seg.get(1) : null), r.q);
            case "getmultipleitems":
                allow(r, "GET");
                return multiple(s, r);
            default:
                return items(s, r);
        }
    }

    private Resp initSession(Req r) {
        allow(r, "GET", "POST");
        String auth = r.h.get("authorization"), login = Store.s(r.q, "login"), password = Store.s(r.q, "password");
        String userToken = Store.s(r.q, "user_token");
        if (auth != null && auth.trim().regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(auth.trim().substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw Store.err(400, "ERROR_LOGIN_PARAMETERS_MISSING", "parameter(s) login, password or user_token are missing");
            }
            int c = pair.indexOf(':');
            login = c < 0 ? pair : pair.substring(0, c);
            password = c < 0 ? null : pair.substring(c + 1);
        } else if (auth != null && auth.trim().regionMatches(true, 0, "user_token", 0, 10)) {
            userToken = auth.trim().substring(10).trim();
        } else if (r.method.equals("POST") && login == null && userToken == null) {
            login = Store.s(body(r), "login");
            password = Store.s(body(r), "password");
            userToken = Store.s(body(r), "user_token");
        }
        Store.Session s = store.login(Store.blank(login) ? null : login, password, Store.blank(userToken) ? null : userToken);
        JsonObject o = Store.obj("session_token", s.token);
        if (Store.truthy(r.q.get("get_full_session"))) o.add("session", store.fullSession(s).get("session"));
        return ok(o);
    }

    private Resp items(Store.Session s, Req r) {
        String type = store.canonical(r.seg.isEmpty() ? null : r.seg.get(0));
        if (type == null) throw Store.err(400, "ERROR_RESOURCE_NOT_FOUND_NOR_COMMONDBTM", "resource not found or not an instance of CommonDBTM");
        int n = r.seg.size();
        switch (r.method) {
            case "GET": {
                if (n == 1) return store.list(s, type, store.tables.get(type), r.q, r.apiUrl);
                int id = id(r.seg.get(1));
                if (n == 2) return ok(store.item(s, type, id, r.q, r.apiUrl));
                String sub = store.canonical(r.seg.get(2));
                if (sub == null) throw Store.err(400, "ERROR_RESOURCE_NOT_FOUND_NOR_COMMONDBTM", "resource not found or not an instance of CommonDBTM");
                JsonObject parent = store.find(type, id);
                if (parent == null) throw Store.notFound();
                if (!store.visible(s, type, parent)) throw Store.rightMissing();
                if (n == 3) return store.list(s, sub, store.children(type, id, sub), r.q, r.apiUrl);
                return ok(store.item(s, sub, id(r.seg.get(3)), r.q, r.apiUrl));
            }
            case "POST": {
                if (type.equals("Document")) return upload(s, r);
                List<JsonObject> in = input(r);
                if (n >= 3) {
                    String sub = store.canonical(r.seg.get(2));
                    if (sub == null) throw Store.err(400, "ERROR_RESOURCE_NOT_FOUND_NOR_COMMONDBTM", "resource not found or not an instance of CommonDBTM");
                    for (JsonObject o : in) {
                        if (store.schema.get(sub).has(Store.prefix(type) + "_id")) o.addProperty(Store.prefix(type) + "_id", id(r.seg.get(1)));
                        else {
                            o.addProperty("itemtype", type);
                            o.addProperty("items_id", id(r.seg.get(1)));
                        }
                    }
                    type = sub;
                }
                JsonArray results = new JsonArray();
                for (JsonObject o : in) results.add(Store.obj("id", Store.i(store.create(s, type, o), "id"), "message", ""));
                Resp resp = new Resp(201, body(r).get("input").isJsonArray() ? results : results.get(0));
                if (!body(r).get("input").isJsonArray()) resp.headers.put("Location", r.apiUrl + "/" + type + "/" + results.get(0).getAsJsonObject().get("id"));
                return resp;
            }
            case "PUT": case "PATCH": {
                List<JsonObject> in = input(r);
                JsonArray results = new JsonArray();
                for (JsonObject o : in) {
                    int id = n >= 2 && in.size() == 1 ? id(r.seg.get(1)) : Store.i(o, "id");
                    if (id <= 0) throw Store.err(400, "ERROR_BAD_ARRAY", "id is missing in the input");
                    store.update(s, type, id, o);
                    results.add(Store.obj(String.valueOf(id), true, "message", ""));
                }
                return ok(results);
            }
            // DELETE falls through to this 405 answer in this stub, unlike the real API, which
            // deletes or purges items on a DELETE request.
            default:
                throw Store.err(405, "ERROR_METHOD_NOT_ALLOWED", "Method " + r.method + " is not allowed here");
        }
    }

    private Resp multiple(Store.Session s, Req r) {
        JsonArray out = new JsonArray();
        for (JsonElement e : Store.ordered(r.q.get("items"))) {
            try {
                JsonObject it = e.getAsJsonObject();
                String type = store.canonical(Store.s(it, "itemtype"));
                if (type == null) throw Store.err(400, "ERROR_RESOURCE_NOT_FOUND_NOR_COMMONDBTM", "resource not found or not an instance of CommonDBTM");
                out.add(store.item(s, type, id(Store.s(it, "items_id")), r.q, r.apiUrl));
            } catch (Store.ApiError x) {
                out.add(error(x.status, x.code, x.getMessage()).json);
            }
        }
        return ok(out);
    }

    private Resp upload(Store.Session s, Req r) {
        String ct = r.h.get("content-type");
        if (ct == null || !ct.toLowerCase().startsWith("multipart/")) {
            return new Resp(201, Store.obj("id", store.createDocument(s, input(r).get(0), null, null, null).get("id"), "message", ""));
        }
        JsonObject manifest = null;
        Part file = null;
        for (Part p : multipart(r.body, ct)) {
            if ("uploadManifest".equals(p.name)) manifest = parseJson(p.data);
            else if (p.filename != null && file == null) file = p;
        }
        JsonElement in = manifest == null ? null : manifest.get("input");
        if (in != null && in.isJsonArray() && in.getAsJsonArray().size() > 0) in = in.getAsJsonArray().get(0);
        if (in == null || !in.isJsonObject()) throw Store.err(400, "ERROR_BAD_ARRAY", "uploadManifest with an input object is missing");
        JsonObject doc = store.createDocument(s, in.getAsJsonObject(), file == null ? null : file.filename,
                file == null ? null : file.type, file == null ? null : file.data);
        JsonArray files = new JsonArray();
        if (file != null) files.add(Store.obj("name", doc.get("filename"), "size", file.data.length, "type", doc.get("mime")));
        Resp resp = new Resp(201, Store.obj("id", doc.get("id"), "message", file == null ? "" : "Document move succeeded.",
                "upload_result", Store.obj("filename", files)));
        resp.headers.put("Location", r.apiUrl + "/Document/" + doc.get("id"));
        return resp;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int n = Math.max(0, from); n <= hay.length - needle.length; n++) {
            for (int k = 0; k < needle.length; k++) if (hay[n + k] != needle[k]) continue outer;
            return n;
        }
        return -1;
    }

    private static List<Part> multipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) throw Store.err(400, "ERROR_BAD_ARRAY", "multipart boundary is missing");
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1), sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, sep, start), next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            Matcher m = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(head);
            p.name = m.find() ? m.group(1) : "";
            m = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            p.filename = m.find() ? m.group(1) : null;
            m = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(head);
            p.type = m.find() ? m.group(1).trim() : null;
            int end = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            p.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            parts.add(p);
            pos = next;
        }
        return parts;
    }

    /** GET Document/{id} with Accept: application/octet-stream, or without a session (previews): the file bytes. */
    private Resp download(Req r) {
        Store.Session s = null;
        if (!Store.blank(token(r))) {
            s = store.session(token(r));
        } else if (r.h.get("cookie") != null) {
            for (String c : r.h.get("cookie").split(";")) {
                String v = c.contains("=") ? c.substring(c.indexOf('=') + 1).trim() : "";
                if (store.sessions.containsKey(v)) s = store.sessions.get(v);
            }
        }
        return fileOf(store.document(s, id(r.seg.get(1))));
    }

    private static Resp fileOf(JsonObject doc) {
        if (Store.s(doc, "_content") == null) throw Store.err(404, "ERROR_ITEM_NOT_FOUND", "The document has no file");
        Resp resp = new Resp(200, null);
        resp.bytes = Store.bytes(doc);
        resp.type = Store.blank(Store.s(doc, "mime")) ? "application/octet-stream" : Store.s(doc, "mime");
        resp.headers.put("Content-Disposition", "attachment; filename=\"" + Store.s(doc, "filename") + "\"");
        return resp;
    }

    private Resp plugin(Req r) {
        allow(r, "GET");
        Store.Session s = store.session(token(r));
        String first = r.seg.isEmpty() ? "" : r.seg.get(0).toLowerCase();
        String core = r.apiUrl;
        switch (first) {
            case "basicinfo":
                return ok(store.basicInfo(s));
            case "pluginlist":
                return ok(store.plugins.deepCopy());
            case "itilcategory":
                return ok(store.itilCategories(s, r.q, core));
            case "documentsticket":
                return ok(store.ticketDocuments(s, id(r.seg.size() > 1 ? r.seg.get(1) : ""), r.q, core));
            case "historyticket":
                return ok(store.history(s, id(r.seg.size() > 1 ? r.seg.get(1) : "")));
            default:
                throw Store.err(400, "ERROR_RESOURCE_NOT_FOUND_NOR_COMMONDBTM", "resource not found");
        }
    }

    /** Pages outside the API: the web root (sets the session cookie) and document.send.php (files and user pictures). */
    private Resp web(Req r) {
        if (r.path.toLowerCase().endsWith("/front/document.send.php")) {
            String file = Store.s(r.q, "file");
            // A document is sent by docid with no session or rights check, so a request without a
            // login gets the file; the real server's document.send.php refuses such a request.
            if (Store.s(r.q, "docid") != null) {
                JsonObject d = store.find("Document", Store.parseInt(Store.s(r.q, "docid"), -1));
                if (d != null) return fileOf(d);
            } else if (file != null && file.startsWith("_pictures/") && store.pictures.has(file.substring(10))) {
                Resp resp = new Resp(200, null);
                resp.bytes = Base64.getDecoder().decode(Store.s(store.pictures, file.substring(10)));
                String mime = URLConnection.guessContentTypeFromName(file);
                resp.type = mime == null ? "application/octet-stream" : mime;
                return resp;
            }
            Resp resp = new Resp(404, null);
            resp.bytes = "File not found".getBytes(StandardCharsets.UTF_8);
            resp.type = "text/plain; charset=UTF-8";
            return resp;
        }
        // The cookie value is a fresh random hex string that is never put into the sessions map,
        // so download() cannot find a session from it; only a cookie whose value is a session
        // token matches there. On the real server, the web root's session cookie identifies a
        // server-side login session.
        byte[] b = new byte[12];
        new SecureRandom().nextBytes(b);
        StringBuilder v = new StringBuilder();
        for (byte x : b) v.append(String.format("%02x", x));
        Resp resp = new Resp(200, null);
        resp.bytes = "<!DOCTYPE html><html><head><title>Ticket desk</title></head><body>Stand-in ticketing server</body></html>"
                .getBytes(StandardCharsets.UTF_8);
        resp.type = "text/html; charset=UTF-8";
        resp.headers.put("Set-Cookie", COOKIE + "=" + v + "; path=/; HttpOnly");
        return resp;
    }
}
