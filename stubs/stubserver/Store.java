/*
 * Held data of the stand-in ticketing server (see StubServer) and the rules that read and
 * change it: sessions, rights, entity visibility, expanded dropdowns, links, the search engine and
 * every write. All rows are kept as JSON objects whose columns follow the table's schema in data.json.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] STATUS = {"", "New", "Processing (assigned)", "Processing (planned)", "Pending", "Solved", "Closed"};
    /** Ticket right bits of a profile. */
    static final int READMY = 1, UPDATE = 2, CREATE = 4, READALL = 1024, READASSIGN = 4096, ASSIGN = 8192, OWN = 32768,
            READNEWTICKET = 262144;
    /** Ticket columns whose changes are logged, with their search option number. */
    private static final Map<String, Integer> FIELD_OPT = Map.of("name", 1, "content", 21, "priority", 3, "urgency", 10,
            "impact", 11, "itilcategories_id", 7, "type", 14, "locations_id", 83, "requesttypes_id", 9, "time_to_resolve", 18);
    private static final Map<Integer, String> OPT_LABEL = Map.of(1, "Title", 3, "Priority", 7, "Category", 9, "Request source",
            10, "Urgency", 11, "Impact", 12, "Status", 14, "Type", 21, "Description", 83, "Location");
    private static final Map<String, String> TYPE_LABEL = Map.of("ITILFollowup", "Followup", "TicketTask", "Task",
            "ITILSolution", "Solution", "Document", "Document", "User", "User", "Group", "Group", "Supplier", "Supplier");
    private static final Map<String, Set<String>> STATUS_SETS = Map.of("notold", Set.of("1", "2", "3", "4"),
            "old", Set.of("5", "6"), "notclosed", Set.of("1", "2", "3", "4", "5"), "process", Set.of("2", "3"),
            "all", Set.of("1", "2", "3", "4", "5", "6"));
    private static final Pattern FK = Pattern.compile("^([a-z]+)_id(_[a-z0-9_]+)?$");

    /** An error answered as {@code ["CODE","message"]} with an HTTP status. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A logged-in session: user, active profile and active entity. */
    static final class Session {
        final String token;
        final int userId;
        int profileId, entityId;
        boolean recursive;

        Session(String token, int userId) {
            this.token = token;
            this.userId = userId;
        }
    }

    /** A search option: its uid column key, the value shown and the value compared. */
    private static final class Opt {
        final String uid, tree;
        final Function<JsonObject, JsonElement> show;
        final Function<JsonObject, Object> raw;

        Opt(String uid, Function<JsonObject, JsonElement> show, Function<JsonObject, Object> raw, String tree) {
            this.uid = uid;
            this.show = show;
            this.raw = raw;
            this.tree = tree;
        }
    }

    final JsonObject config, pictures;
    final JsonArray plugins;
    final Map<String, JsonObject> schema = new LinkedHashMap<>();
    final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> fkPrefix = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Store(JsonObject data) {
        config = data.getAsJsonObject("config");
        plugins = data.getAsJsonArray("plugins");
        pictures = data.has("pictures") ? data.getAsJsonObject("pictures") : new JsonObject();
        JsonObject sch = data.getAsJsonObject("schema");
        for (String t : sch.keySet()) {
            schema.put(t, sch.getAsJsonObject(t));
            tables.put(t, new ArrayList<>());
            fkPrefix.put(prefix(t), t);
        }
        JsonObject tabs = data.getAsJsonObject("tables");
        for (String t : tabs.keySet()) for (JsonElement e : tabs.getAsJsonArray(t)) insert(t, e.getAsJsonObject());
        for (String t : tables.keySet()) completeNames(t);
    }

    // ---------------------------------------------------------------- small helpers

    /** A JSON object from key, value pairs (values that are not JSON are converted). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int n = 0; n + 1 < kv.length; n += 2)
            o.add((String) kv[n], kv[n + 1] instanceof JsonElement ? (JsonElement) kv[n + 1] : GSON.toJsonTree(kv[n + 1]));
        return o;
    }

    static ApiError err(int status, String code, String message) {
        return new ApiError(status, code, message);
    }

    static ApiError rightMissing() {
        return err(401, "ERROR_RIGHT_MISSING", "You don't have permission to perform this action.");
    }

    static ApiError notFound() {
        return err(404, "ERROR_ITEM_NOT_FOUND", "Item not found");
    }

    static String now() {
        return LocalDateTime.now().format(FMT);
    }

    /** Column prefix of foreign keys to a type: ITILCategory -> itilcategories, Entity -> entities. */
    static String prefix(String type) {
        String l = type.toLowerCase();
        return l.endsWith("y") ? l.substring(0, l.length() - 1) + "ies" : l + "s";
    }

    static int i(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || !e.isJsonPrimitive()) return 0;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean() ? 1 : 0;
        try {
            return (int) Double.parseDouble(p.getAsString().trim());
        } catch (NumberFormatException x) {
            return 0;
        }
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static boolean blank(String v) {
        return v == null || v.trim().isEmpty();
    }

    static boolean truthy(JsonElement e) {
        if (e == null || !e.isJsonPrimitive()) return false;
        String v = e.getAsString().trim();
        try {
            return v.equalsIgnoreCase("true") || Double.parseDouble(v) != 0;
        } catch (NumberFormatException x) {
            return false;
        }
    }

    static int parseInt(String v, int def) {
        try {
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException x) {
            return def;
        }
    }

    /** Compares numerically when both sides are numbers, else as text. */
    static int cmp(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException x) {
            return a.compareToIgnoreCase(b);
        }
    }

    /** A "contains" test: case-insensitive, with ^ and $ anchors. */
    static boolean like(String text, String v) {
        if (blank(v)) return true;
        String t = text == null ? "" : text.toLowerCase(), w = v.toLowerCase();
        boolean start = w.startsWith("^"), end = w.endsWith("$");
        w = w.substring(start ? 1 : 0, Math.max(start ? 1 : 0, w.length() - (end ? 1 : 0)));
        return start && end ? t.equals(w) : start ? t.startsWith(w) : end ? t.endsWith(w) : t.contains(w);
    }

    /** The values of a {"0":…, "1":…} query object in index order. */
    static List<JsonElement> ordered(JsonElement e) {
        List<JsonElement> out = new ArrayList<>();
        if (e == null) return out;
        if (e.isJsonArray()) {
            e.getAsJsonArray().forEach(out::add);
            return out;
        }
        if (!e.isJsonObject()) return out;
        List<String> keys = new ArrayList<>(e.getAsJsonObject().keySet());
        keys.sort(Comparator.comparingInt((String k) -> parseInt(k, Integer.MAX_VALUE)));
        for (String k : keys) out.add(e.getAsJsonObject().get(k));
        return out;
    }

    JsonObject find(String type, int id) {
        List<JsonObject> rows = type == null ? null : tables.get(type);
        if (rows != null) for (JsonObject r : rows) if (i(r, "id") == id) return r;
        return null;
    }

    /** Case-insensitive item type name as held, or null; TicketFollowup is the old name of ITILFollowup. */
    String canonical(String name) {
        if (name == null) return null;
        if (name.equalsIgnoreCase("TicketFollowup")) return "ITILFollowup";
        for (String t : tables.keySet()) if (t.equalsIgnoreCase(name)) return t;
        return null;
    }

    private static JsonElement coerce(JsonElement def, JsonElement v) {
        if (v == null || v.isJsonNull()) return JsonNull.INSTANCE;
        if (def != null && def.isJsonPrimitive() && def.getAsJsonPrimitive().isNumber() && v.isJsonPrimitive()) {
            JsonPrimitive p = v.getAsJsonPrimitive();
            if (p.isBoolean()) return new JsonPrimitive(p.getAsBoolean() ? 1 : 0);
            String t = p.getAsString().trim();
            try {
                double d = Double.parseDouble(t);
                return d == Math.rint(d) && Math.abs(d) < 1e15 ? new JsonPrimitive((long) d) : new JsonPrimitive(d);
            } catch (NumberFormatException x) {
                return v;
            }
        }
        return v;
    }

    /** Adds a row: schema columns in order, given values over the defaults, a new id unless given. */
    JsonObject insert(String type, JsonObject in) {
        JsonObject row = schema.get(type).deepCopy();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (row.has(e.getKey())) row.add(e.getKey(), coerce(row.get(e.getKey()), e.getValue()));
            else if (e.getKey().startsWith("_")) row.add(e.getKey(), e.getValue());
        }
        if (row.has("date_creation") && row.get("date_creation").isJsonNull() && row.has("date_mod")) row.add("date_creation", row.get("date_mod"));
        if (!in.has("id")) {
            int max = 0;
            for (JsonObject r : tables.get(type)) max = Math.max(max, i(r, "id"));
            row.addProperty("id", max + 1);
        }
        tables.get(type).add(row);
        return row;
    }

    /** The writable schema columns of a client input (no id, no hidden keys). */
    private JsonObject pick(String type, JsonObject in) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet())
            if (schema.get(type).has(e.getKey()) && !e.getKey().equals("id")) out.add(e.getKey(), e.getValue());
        return out;
    }

    private void completeNames(String type) {
        if (!schema.get(type).has("completename")) return;
        String pk = prefix(type) + "_id";
        for (JsonObject r : tables.get(type)) {
            List<String> parts = new ArrayList<>();
            JsonObject cur = r;
            while (cur != null && parts.size() < 20) {
                parts.add(0, s(cur, "name"));
                int p = i(cur, pk);
                cur = p < 0 || p == i(cur, "id") || (p == 0 && !type.equals("Entity")) ? null : find(type, p);
            }
            r.addProperty("completename", String.join(" > ", parts));
            r.addProperty("level", parts.size());
        }
    }

    /** The id and its descendants in a tree table. */
    Set<Integer> subtree(String type, int id) {
        Set<Integer> out = new LinkedHashSet<>();
        out.add(id);
        String pk = prefix(type) + "_id";
        for (boolean grew = true; grew; ) {
            grew = false;
            for (JsonObject r : tables.getOrDefault(type, List.of()))
                if (out.contains(i(r, pk)) && i(r, "id") != i(r, pk) && out.add(i(r, "id"))) grew = true;
        }
        return out;
    }

    private Set<Integer> ancestors(int entityId) {
        Set<Integer> out = new LinkedHashSet<>();
        for (JsonObject e = find("Entity", entityId); e != null && out.add(i(e, "id")); )
            e = i(e, "entities_id") < 0 ? null : find("Entity", i(e, "entities_id"));
        return out;
    }

    String userName(int id) {
        JsonObject u = find("User", id);
        if (u == null) return "";
        String n = ((s(u, "realname") == null ? "" : s(u, "realname")) + " "
                + (s(u, "firstname") == null ? "" : s(u, "firstname"))).trim();
        return n.isEmpty() ? s(u, "name") : n;
    }

    /** The name an expanded dropdown shows: complete name for trees, else the name (a user's login). */
    String displayName(String type, int id) {
        JsonObject r = find(type, id);
        if (r == null) return "";
        String n = s(r, "completename");
        return blank(n) ? (s(r, "name") == null ? "" : s(r, "name")) : n;
    }

    /** Target type of a foreign-key column (users_id_tech -> User), or null. */
    String fkTarget(String col) {
        Matcher m = FK.matcher(col);
        return m.matches() ? fkPrefix.get(m.group(1)) : null;
    }

    static JsonObject link(String rel, int id, String api) {
        return obj("rel", rel, "href", api + "/" + rel + "/" + id);
    }

    /** A row as the API shows it: hidden columns dropped, dropdowns expanded on request, links in column order. */
    JsonObject out(String type, JsonObject row, boolean expand, boolean hateoas, String api) {
        JsonObject o = new JsonObject();
        JsonArray links = new JsonArray();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue();
            if (k.startsWith("_") || k.equals("password") || k.equals("api_token")) continue;
            String target = k.equals("items_id") && row.has("itemtype") ? canonicalOr(s(row, "itemtype")) : fkTarget(k);
            int id = i(row, k);
            if (target != null && v.isJsonPrimitive() && (id > 0 || (id == 0 && k.equals("entities_id")))) {
                links.add(link(target, id, api));
                if (expand) v = new JsonPrimitive(displayName(target, id));
            }
            o.add(k, v);
        }
        if (type.equals("Document")) o.addProperty("filesize", bytes(row).length);
        if (hateoas) o.add("links", links);
        return o;
    }

    private String canonicalOr(String t) {
        String c = canonical(t);
        return c == null ? t : c;
    }

    static byte[] bytes(JsonObject doc) {
        String b = s(doc, "_content");
        return b == null ? new byte[0] : Base64.getDecoder().decode(b);
    }

    // ---------------------------------------------------------------- sessions, rights, visibility

    Session session(String token) {
        if (blank(token)) throw err(400, "ERROR_SESSION_TOKEN_MISSING", "parameter session_token is missing or empty");
        Session s = sessions.get(token.trim());
        if (s == null) throw err(401, "ERROR_SESSION_TOKEN_INVALID", "session_token seems invalid");
        return s;
    }

    /** initSession: login and password, or a remote-access token. */
    Session login(String login, String password, String userToken) {
        JsonObject user = null;
        if (userToken != null) {
            for (JsonObject u : tables.get("User"))
                if (!blank(s(u, "api_token")) && userToken.trim().equals(s(u, "api_token")) && i(u, "is_active") == 1) user = u;
            if (user == null) throw err(401, "ERROR_GLPI_LOGIN_USER_TOKEN", "parameter user_token seems invalid");
        } else if (login != null && password != null) {
            for (JsonObject u : tables.get("User"))
                if (login.equals(s(u, "name")) && password.equals(s(u, "password")) && i(u, "is_active") == 1) user = u;
            if (user == null) throw err(401, "ERROR_GLPI_LOGIN", "Incorrect username or password");
        } else {
            throw err(400, "ERROR_LOGIN_PARAMETERS_MISSING", "parameter(s) login, password or user_token are missing");
        }
        List<JsonObject> pu = assignments(i(user, "id"), 0);
        if (pu.isEmpty()) throw err(401, "ERROR_GLPI_LOGIN", "You don't have access to this application because your account was deactivated or removed");
        JsonObject pick = pu.get(0);
        for (JsonObject a : pu) if (i(a, "is_default") == 1 && (i(a, "profiles_id") == i(user, "profiles_id") || i(pick, "is_default") == 0)) pick = a;
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        Session s = new Session(token.toString(), i(user, "id"));
        useAssignment(s, pick);
        user.addProperty("last_login", now());
        sessions.put(s.token, s);
        return s;
    }

    private void useAssignment(Session s, JsonObject a) {
        s.profileId = i(a, "profiles_id");
        s.entityId = i(a, "entities_id");
        s.recursive = i(a, "is_recursive") == 1;
    }

    /** Profile assignments of a user (all profiles when profileId is 0). */
    List<JsonObject> assignments(int userId, int profileId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : tables.get("Profile_User"))
            if (i(a, "users_id") == userId && (profileId == 0 || i(a, "profiles_id") == profileId)) out.add(a);
        return out;
    }

    JsonObject profile(Session s) {
        return find("Profile", s.profileId);
    }

    int rights(Session s) {
        return i(profile(s), "ticket");
    }

    boolean central(Session s) {
        return "central".equals(s(profile(s), "interface"));
    }

    Set<Integer> activeEntities(Session s) {
        return s.recursive ? subtree("Entity", s.entityId) : Set.of(s.entityId);
    }

    /** Entities reachable with a profile: each assignment, plus its sub-entities when recursive (and wanted). */
    Set<Integer> profileEntities(Session s, int profileId, boolean withChildren) {
        Set<Integer> out = new LinkedHashSet<>();
        for (JsonObject a : assignments(s.userId, profileId)) {
            if (withChildren && i(a, "is_recursive") == 1) out.addAll(subtree("Entity", i(a, "entities_id")));
            else out.add(i(a, "entities_id"));
        }
        return out;
    }

    boolean entityVisible(Session s, JsonObject r) {
        Set<Integer> act = activeEntities(s);
        if (act.contains(i(r, "entities_id"))) return true;
        if (i(r, "is_recursive") == 1) for (int a : act) if (ancestors(a).contains(i(r, "entities_id"))) return true;
        return false;
    }

    boolean hasActor(int ticketId, int type, int userId) {
        return actorIds(ticketId, type).contains(String.valueOf(userId));
    }

    List<String> actorIds(int ticketId, int type) {
        List<String> out = new ArrayList<>();
        for (JsonObject a : tables.get("Ticket_User"))
            if (i(a, "tickets_id") == ticketId && i(a, "type") == type && i(a, "users_id") > 0) out.add(s(a, "users_id"));
        return out;
    }

    /** Requester or creator: may approve or refuse a solution and answer the survey. */
    boolean approver(Session s, JsonObject t) {
        return i(t, "users_id_recipient") == s.userId || hasActor(i(t, "id"), 1, s.userId);
    }

    boolean ticketVisible(Session s, JsonObject t) {
        if (!activeEntities(s).contains(i(t, "entities_id"))) return false;
        int r = rights(s), id = i(t, "id");
        // Only the bits above are weighed, so visibility comes from the whole entity, the user's
        // own role on the ticket or the ticket being new; the real server also lets a profile read
        // tickets of the groups the user belongs to, and a profile holding only that right sees no
        // ticket here.
        return (r & READALL) != 0
                || ((r & READMY) != 0 && (approver(s, t) || hasActor(id, 3, s.userId)))
                || ((r & READASSIGN) != 0 && hasActor(id, 2, s.userId))
                || ((r & READNEWTICKET) != 0 && i(t, "status") == 1);
    }

    /** The ticket a row hangs on (tickets_id, or itemtype Ticket + items_id), or 0. */
    static int ticketIdOf(JsonObject r) {
        if (r.has("tickets_id")) return i(r, "tickets_id");
        return "Ticket".equalsIgnoreCase(s(r, "itemtype")) ? i(r, "items_id") : 0;
    }

    boolean visible(Session s, String type, JsonObject r) {
        switch (type) {
            case "Ticket":
                return ticketVisible(s, r);
            case "Ticket_Ticket":
                return visibleId(s, i(r, "tickets_id_1")) || visibleId(s, i(r, "tickets_id_2"));
            case "User": case "Entity": case "Profile": case "Log":
                return !type.equals("Log") || visibleId(s, ticketIdOf(r));
            case "Document":
                if (i(r, "users_id") == s.userId || (central(s) && entityVisible(s, r))) return true;
                for (JsonObject di : tables.get("Document_Item"))
                    if (i(di, "documents_id") == i(r, "id") && visibleId(s, ticketIdOf(di))) return true;
                return false;
            default:
                if ((type.equals("ITILFollowup") || type.equals("TicketTask")) && i(r, "is_private") == 1
                        && !central(s) && i(r, "users_id") != s.userId) return false;
                int tid = ticketIdOf(r);
                if (tid > 0 || type.equals("Document_Item")) return visibleId(s, tid);
                return !r.has("entities_id") || entityVisible(s, r);
        }
    }

    private boolean visibleId(Session s, int ticketId) {
        JsonObject t = find("Ticket", ticketId);
        return t != null && ticketVisible(s, t);
    }

    /** The ticket, or 404 when missing and 401 when the session may not see it. */
    JsonObject visibleTicket(Session s, int id) {
        JsonObject t = find("Ticket", id);
        if (t == null) throw notFound();
        if (!ticketVisible(s, t)) throw rightMissing();
        return t;
    }

    // ---------------------------------------------------------------- session endpoints

    JsonObject fullSession(Session s) {
        JsonObject u = find("User", s.userId), e = find("Entity", s.entityId), ents = new JsonObject();
        for (int id : activeEntities(s)) ents.addProperty(String.valueOf(id), id);
        // glpi_use_mode is always 0 and glpiauthtype always 1 here, whatever the user's settings
        // or the way they logged in; the real session reports the user's current mode and the
        // actual authentication method.
        JsonObject o = obj("valid_id", s.token, "glpi_currenttime", now(), "glpi_use_mode", 0, "glpiID", s.userId,
                "glpiname", s(u, "name"), "glpirealname", u.get("realname"), "glpifirstname", u.get("firstname"),
                "glpidefault_entity", i(u, "entities_id"), "glpilanguage", s(u, "language"), "glpiauthtype", 1,
                "glpiactiveentities", ents, "glpiactive_entity", s.entityId, "glpiactive_entity_recursive", s.recursive,
                "glpiactive_entity_name", s(e, "completename") + (s.recursive ? " (tree structure)" : ""),
                "glpiactive_entity_shortname", s(e, "name"));
        JsonObject prof = out("Profile", profile(s), false, false, "");
        prof.add("entities", myEntities(s, s.profileId));
        o.add("glpiactiveprofile", prof);
        JsonObject profiles = new JsonObject();
        for (JsonElement p : myProfiles(s))
            profiles.add(s(p.getAsJsonObject(), "id"), obj("name", p.getAsJsonObject().get("name"), "entities", p.getAsJsonObject().get("entities")));
        o.add("glpiprofiles", profiles);
        for (int n = 1; n <= 6; n++) o.add("glpipriority_" + n, config.get("priority_" + n));
        // Always an empty list here; the real session lists the groups the user belongs to.
        o.add("glpigroups", new JsonArray());
        return obj("session", o);
    }

    private JsonArray myEntities(Session s, int profileId) {
        JsonArray out = new JsonArray();
        for (JsonObject a : assignments(s.userId, profileId))
            out.add(obj("id", i(a, "entities_id"), "name", displayName("Entity", i(a, "entities_id")), "is_recursive", i(a, "is_recursive")));
        return out;
    }

    JsonArray myProfiles(Session s) {
        JsonArray out = new JsonArray();
        Set<Integer> seen = new LinkedHashSet<>();
        for (JsonObject a : assignments(s.userId, 0)) {
            if (!seen.add(i(a, "profiles_id")) || find("Profile", i(a, "profiles_id")) == null) continue;
            JsonObject p = out("Profile", find("Profile", i(a, "profiles_id")), false, false, "");
            p.add("entities", myEntities(s, i(a, "profiles_id")));
            out.add(p);
        }
        return out;
    }

    JsonObject activeProfile(Session s) {
        JsonObject p = out("Profile", profile(s), false, false, "");
        p.add("entities", myEntities(s, s.profileId));
        return obj("active_profile", p);
    }

    void changeProfile(Session s, JsonElement profileId) {
        if (profileId == null || !profileId.isJsonPrimitive()) throw err(400, "ERROR_BAD_ARRAY", "missing parameter profiles_id");
        List<JsonObject> a = assignments(s.userId, parseInt(profileId.getAsString(), -1));
        if (a.isEmpty()) throw err(404, "ERROR_ITEM_NOT_FOUND", "Item not found");
        JsonObject pick = a.get(0);
        for (JsonObject x : a) if (i(x, "is_default") == 1) pick = x;
        useAssignment(s, pick);
    }

    JsonObject entities(Session s, boolean recursive) {
        JsonArray list = new JsonArray();
        for (int id : profileEntities(s, s.profileId, recursive)) list.add(obj("id", id, "name", displayName("Entity", id)));
        return obj("myentities", list);
    }

    JsonObject activeEntitiesInfo(Session s) {
        JsonArray list = new JsonArray();
        for (int id : activeEntities(s)) list.add(obj("id", id));
        return obj("active_entity", obj("id", s.entityId, "active_entity_recursive", s.recursive, "active_entities", list));
    }

    void changeEntities(Session s, JsonElement entity, JsonElement recursive) {
        if (recursive != null && !(recursive.isJsonPrimitive() && recursive.getAsJsonPrimitive().isBoolean()))
            throw err(400, "ERROR_BAD_ARRAY", "parameter is_recursive must be a boolean");
        boolean rec = recursive != null && recursive.getAsBoolean();
        Set<Integer> allowed = profileEntities(s, s.profileId, true);
        String v = entity == null || !entity.isJsonPrimitive() ? "" : entity.getAsString().trim();
        // Here "all" takes only the first entity of the allowed set, made recursive, and an absent
        // or non-numeric entity parses to -1 and gives 401; the real changeActiveEntities treats a
        // missing entities_id as "all" and makes every entity the profile reaches active.
        int id = v.equalsIgnoreCase("all") ? allowed.iterator().next() : parseInt(v, -1);
        if (v.equalsIgnoreCase("all")) rec = true;
        if (!allowed.contains(id)) throw rightMissing();
        s.entityId = id;
        s.recursive = rec;
    }

    JsonObject serverConfig() {
        JsonObject c = new JsonObject();
        for (Map.Entry<String, JsonElement> e : config.entrySet()) if (!e.getKey().startsWith("_")) c.add(e.getKey(), e.getValue());
        return obj("cfg_glpi", c);
    }

    // ---------------------------------------------------------------- search engine

    private Opt col(String type, String c) {
        return new Opt(type + "." + c, r -> r.get(c), r -> s(r, c), null);
    }

    private Opt fk(String uid, String c, String target) {
        return new Opt(uid, r -> i(r, c) == 0 && !target.equals("Entity") ? JsonNull.INSTANCE
                : new JsonPrimitive(displayName(target, i(r, c))), r -> s(r, c), target);
    }

    private Opt actors(String uid, int kind) {
        return new Opt(uid, r -> {
            List<String> names = new ArrayList<>();
            for (String id : actorIds(i(r, "id"), kind)) names.add(userName(Integer.parseInt(id)));
            return names.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(String.join("$$##$$", names));
        }, r -> actorIds(i(r, "id"), kind), "User");
    }

    /** Search options (field numbers) of the searchable types. */
    private Map<Integer, Opt> options(String type) {
        Map<Integer, Opt> m = new LinkedHashMap<>();
        if (type.equals("Ticket")) {
            String[][] cols = {{"1", "name"}, {"2", "id"}, {"3", "priority"}, {"10", "urgency"}, {"11", "impact"},
                    {"12", "status"}, {"14", "type"}, {"15", "date"}, {"16", "closedate"}, {"17", "solvedate"},
                    {"18", "time_to_resolve"}, {"19", "date_mod"}, {"21", "content"}};
            for (String[] c : cols) m.put(Integer.parseInt(c[0]), col("Ticket", c[1]));
            m.put(4, actors("Ticket._users_id_requester", 1));
            m.put(5, actors("Ticket._users_id_assign", 2));
            m.put(66, actors("Ticket._users_id_observer", 3));
            m.put(7, fk("Ticket.ITILCategory.completename", "itilcategories_id", "ITILCategory"));
            m.put(30, fk("Ticket.SLA.name", "slas_id_ttr", "SLA"));
            m.put(83, fk("Ticket.Location.completename", "locations_id", "Location"));
        } else if (type.equals("ITILCategory") || type.equals("Location")) {
            m.put(1, new Opt(type + ".completename", r -> r.get("completename"), r -> s(r, "completename"), null));
            m.put(2, col(type, "id"));
            m.put(14, col(type, "name"));
            if (type.equals("ITILCategory")) {
                m.put(3, col(type, "is_helpdeskvisible"));
                m.put(74, col(type, "is_incident"));
                m.put(75, col(type, "is_request"));
            }
        } else {
            // Only Ticket, ITILCategory and Location have search options here, each with a fixed
            // short list of field numbers, so search on any other type ends in
            // ERROR_ITEMTYPE_NOT_FOUND_NOR_COMMONDBTM; the real search engine serves every item
            // type with its full option list.
            return null;
        }
        m.put(80, fk(type + ".Entity.completename", "entities_id", "Entity"));
        return m;
    }

    @SuppressWarnings("unchecked")
    private boolean test(Opt o, JsonObject row, String st, String value, Session s) {
        Object raw = o.raw.apply(row);
        List<String> vals = raw instanceof List ? (List<String>) raw : raw == null ? List.of() : List.of(raw.toString());
        String v = value == null ? "" : value;
        switch (st) {
            case "equals": case "notequals": {
                boolean eq;
                if (o.uid.endsWith(".status") && STATUS_SETS.containsKey(v.toLowerCase())) {
                    eq = !vals.isEmpty() && STATUS_SETS.get(v.toLowerCase()).contains(vals.get(0));
                } else {
                    String want = v.equalsIgnoreCase("myself") ? String.valueOf(s.userId) : v;
                    eq = vals.stream().anyMatch(x -> cmp(x, want) == 0);
                }
                return st.equals("equals") == eq;
            }
            case "contains": case "notcontains": {
                JsonElement shown = o.show.apply(row);
                boolean c = like(shown == null || shown.isJsonNull() ? null : shown.getAsString(), v);
                return st.equals("contains") == c;
            }
            case "lessthan":
                return vals.stream().anyMatch(x -> cmp(x, v) < 0);
            case "morethan":
                return vals.stream().anyMatch(x -> cmp(x, v) > 0);
            case "under": case "notunder": {
                Set<Integer> ids = o.tree == null ? Set.of() : subtree(o.tree, parseInt(v, -1));
                boolean u = vals.stream().anyMatch(x -> ids.contains(parseInt(x, -2)));
                return st.equals("under") == u;
            }
            default:
                return true;
        }
    }

    /** Criteria joined by their links; AND binds tighter than OR, as in the server's SQL. */
    private boolean matches(JsonElement criteria, Map<Integer, Opt> opts, JsonObject row, Session s) {
        boolean result = false, group = true, first = true;
        for (JsonElement ce : ordered(criteria)) {
            if (!ce.isJsonObject()) continue;
            JsonObject c = ce.getAsJsonObject();
            String link = blank(s(c, "link")) ? "AND" : s(c, "link").trim().toUpperCase();
            boolean v;
            if (c.has("criteria")) {
                v = matches(c.get("criteria"), opts, row, s);
            } else {
                Opt o = opts.get(parseInt(s(c, "field"), -1));
                v = o == null || test(o, row, blank(s(c, "searchtype")) ? "contains" : s(c, "searchtype").toLowerCase(), s(c, "value"), s);
            }
            if (link.endsWith("NOT")) v = !v;
            if (!first && link.startsWith("OR")) {
                result |= group;
                group = v;
            } else {
                group &= v;
            }
            first = false;
        }
        return result || group;
    }

    /** GET search/{type}: criteria, forced columns, sort, order and range over the visible rows. */
    StubServer.Resp search(Session s, String type, JsonObject q) {
        Map<Integer, Opt> opts = type == null ? null : options(type);
        if (opts == null) throw err(400, "ERROR_ITEMTYPE_NOT_FOUND_NOR_COMMONDBTM", "Itemtype not found or not searchable");
        boolean deleted = truthy(q.get("is_deleted"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject r : tables.get(type))
            if (visible(s, type, r) && (!r.has("is_deleted") || (i(r, "is_deleted") == 1) == deleted)
                    && matches(q.get("criteria"), opts, r, s)) rows.add(r);
        int defSort = type.equals("Ticket") ? 19 : 1;
        int sort = parseInt(s(q, "sort"), -1);
        String order = blank(s(q, "order")) ? (opts.containsKey(sort) ? "ASC" : defSort == 19 ? "DESC" : "ASC")
                : s(q, "order").trim().toUpperCase();
        if (!opts.containsKey(sort)) sort = defSort;
        Opt so = opts.get(sort);
        Comparator<JsonObject> c = (a, b) -> cmp(sortKey(so, a), sortKey(so, b));
        rows.sort(order.equals("DESC") ? c.reversed() : c);
        Set<Integer> cols = new LinkedHashSet<>(type.equals("Ticket") ? List.of(1, 2, 80) : List.of(1, 80));
        for (JsonElement f : ordered(q.get("forcedisplay"))) if (opts.containsKey(parseInt(f.getAsString(), -1))) cols.add(f.getAsInt());
        boolean uid = truthy(q.get("uid_cols"));
        int[] rg = range(q, rows.size(), 20);
        JsonArray data = new JsonArray();
        for (int n = rg[0]; n <= rg[1]; n++) {
            JsonObject d = new JsonObject();
            for (int id : cols) d.add(uid ? opts.get(id).uid : String.valueOf(id), opts.get(id).show.apply(rows.get(n)));
            data.add(d);
        }
        JsonObject o = obj("totalcount", rows.size(), "count", data.size(), "sort", sort, "order", order, "data", data,
                "content-range", rg[0] + "-" + Math.max(rg[0], rg[1]) + "/" + rows.size());
        return paged(o, rg, rows.size(), type);
    }

    @SuppressWarnings("unchecked")
    private static String sortKey(Opt o, JsonObject r) {
        Object raw = o.raw.apply(r);
        if (raw instanceof List) return ((List<String>) raw).isEmpty() ? null : ((List<String>) raw).get(0);
        return raw == null ? null : raw.toString();
    }

    /** The inclusive range a-b asked by the range parameter or the Range header, cut to the rows there are. */
    static int[] range(JsonObject q, int total, int defEnd) {
        String spec = s(q, "range");
        int start = 0, end = defEnd;
        if (!blank(spec) && spec.contains("-")) {
            start = parseInt(spec.substring(spec.lastIndexOf('=') + 1, spec.indexOf('-', spec.lastIndexOf('=') + 1)), 0);
            end = parseInt(spec.substring(spec.indexOf('-', spec.lastIndexOf('=') + 1) + 1), defEnd);
        }
        if (start < 0 || end < start) throw err(400, "ERROR_RANGE_EXCEED_TOTAL", "Provided range is not valid");
        if (total > 0 && start >= total) throw err(400, "ERROR_RANGE_EXCEED_TOTAL", "Provided range exceed total count of data: " + total);
        return new int[] {start, Math.min(end, total - 1)};
    }

    private static StubServer.Resp paged(JsonElement body, int[] rg, int total, String type) {
        int count = Math.max(0, rg[1] - rg[0] + 1);
        StubServer.Resp r = new StubServer.Resp(count < total ? 206 : 200, body);
        r.headers.put("Content-Range", rg[0] + "-" + Math.max(rg[0], rg[1]) + "/" + total);
        r.headers.put("Accept-Range", type + " 1000");
        return r;
    }

    // ---------------------------------------------------------------- reads

    /** GET {type} or GET {parent}/{id}/{type}: visible rows, searchText filters, sort, order, range. */
    StubServer.Resp list(Session s, String type, List<JsonObject> source, JsonObject q, String api) {
        JsonObject st = q.has("searchText") && q.get("searchText").isJsonObject() ? q.getAsJsonObject("searchText") : new JsonObject();
        boolean deleted = truthy(q.get("is_deleted"));
        List<JsonObject> rows = new ArrayList<>();
        next:
        for (JsonObject r : source) {
            if (!visible(s, type, r) || (r.has("is_deleted") && (i(r, "is_deleted") == 1) != deleted)) continue;
            for (String k : st.keySet()) {
                if (!r.has(k) || !schema.get(type).has(k)) continue;
                boolean num = schema.get(type).get(k).isJsonPrimitive() && schema.get(type).get(k).getAsJsonPrimitive().isNumber();
                if (num ? cmp(s(r, k), s(st, k)) != 0 : !like(s(r, k), s(st, k))) continue next;
            }
            rows.add(r);
        }
        String sort = blank(s(q, "sort")) || !schema.get(type).has(s(q, "sort")) ? "id" : s(q, "sort");
        Comparator<JsonObject> c = (a, b) -> cmp(s(a, sort), s(b, sort));
        rows.sort("DESC".equalsIgnoreCase(s(q, "order")) ? c.reversed() : c);
        int[] rg = range(q, rows.size(), 50);
        boolean expand = truthy(q.get("expand_dropdowns")), links = !q.has("get_hateoas") || truthy(q.get("get_hateoas"));
        JsonArray data = new JsonArray();
        for (int n = rg[0]; n <= rg[1]; n++) data.add(out(type, rows.get(n), expand, links, api));
        return paged(data, rg, rows.size(), type);
    }

    /** Rows of a type hanging on a parent item (tickets_id, tickets_id_1/2, or itemtype + items_id). */
    List<JsonObject> children(String parent, int pid, String type) {
        String pk = prefix(parent) + "_id";
        JsonObject sc = schema.get(type);
        if (!sc.has(pk) && !sc.has(pk + "_1") && !sc.has("items_id"))
            throw err(400, "ERROR_RESOURCE_NOT_FOUND_NOR_COMMONDBTM", type + " is not a sub-item of " + parent);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : tables.get(type)) {
            boolean hit = sc.has(pk) ? i(r, pk) == pid
                    : sc.has(pk + "_1") ? i(r, pk + "_1") == pid || i(r, pk + "_2") == pid
                    : parent.equalsIgnoreCase(s(r, "itemtype")) && i(r, "items_id") == pid;
            if (hit) out.add(r);
        }
        return out;
    }

    JsonObject item(Session s, String type, int id, JsonObject q, String api) {
        JsonObject r = find(type, id);
        if (r == null) throw notFound();
        if (!visible(s, type, r)) throw rightMissing();
        JsonObject o = out(type, r, truthy(q.get("expand_dropdowns")), !q.has("get_hateoas") || truthy(q.get("get_hateoas")), api);
        if (type.equals("Ticket") && truthy(q.get("with_documents"))) {
            JsonArray docs = new JsonArray();
            for (JsonObject di : children("Ticket", id, "Document_Item"))
                if (find("Document", i(di, "documents_id")) != null) docs.add(out("Document", find("Document", i(di, "documents_id")), false, false, api));
            o.add("_documents", docs);
        }
        return o;
    }

    /** A document's row for its bytes; without a session only the row is looked up (image previews). */
    JsonObject document(Session s, int id) {
        JsonObject d = find("Document", id);
        if (d == null) throw notFound();
        if (s != null && !visible(s, "Document", d)) throw rightMissing();
        return d;
    }

    // ---------------------------------------------------------------- writes

    JsonObject create(Session s, String type, JsonObject in) {
        switch (type) {
            case "Ticket": return createTicket(s, in);
            case "ITILFollowup": return createFollowup(s, in);
            case "TicketTask": return createTask(s, in);
            case "ITILSolution": return createSolution(s, in);
            case "Ticket_User": return createActor(s, in);
            // Only these five types can be added here and every other POST gets 405; the real API
            // adds any item type the profile has rights for.
            default: throw err(405, "ERROR_METHOD_NOT_ALLOWED", "Adding a " + type + " is not served here");
        }
    }

    void update(Session s, String type, int id, JsonObject in) {
        switch (type) {
            case "Ticket": updateTicket(s, id, in); break;
            case "TicketTask": updateTask(s, id, in); break;
            case "ITILSolution": updateSolution(s, id, in); break;
            case "TicketSatisfaction": updateSatisfaction(s, id, in); break;
            // Likewise only these four types can be updated here; the real API updates any item
            // type the rights allow.
            default: throw err(405, "ERROR_METHOD_NOT_ALLOWED", "Updating a " + type + " is not served here");
        }
    }

    private void log(Session s, int ticketId, String link, int action, int opt, String oldValue, String newValue) {
        insert("Log", obj("itemtype", "Ticket", "items_id", ticketId, "itemtype_link", link, "linked_action", action,
                "user_name", userName(s.userId) + " (" + s.userId + ")", "date_mod", now(), "id_search_option", opt,
                "old_value", oldValue == null ? "" : oldValue, "new_value", newValue == null ? "" : newValue));
    }

    private void touch(Session s, JsonObject t) {
        t.addProperty("date_mod", now());
        t.addProperty("users_id_lastupdater", s.userId);
    }

    private void setStatus(Session s, JsonObject t, int st) {
        int old = i(t, "status");
        if (old == st) return;
        t.addProperty("status", st);
        if (st == 5) t.addProperty("solvedate", now());
        if (st == 6) {
            t.addProperty("closedate", now());
            if (s(t, "solvedate") == null) t.addProperty("solvedate", now());
        }
        if (st < 5) {
            t.add("solvedate", JsonNull.INSTANCE);
            t.add("closedate", JsonNull.INSTANCE);
        }
        if (st == 4) t.addProperty("begin_waiting_date", now());
        else t.add("begin_waiting_date", JsonNull.INSTANCE);
        log(s, i(t, "id"), "", 0, 12, STATUS[old], STATUS[st]);
        touch(s, t);
    }

    private void addActor(int ticketId, int userId, int type) {
        if (userId > 0 && find("User", userId) != null && !hasActor(ticketId, type, userId))
            insert("Ticket_User", obj("tickets_id", ticketId, "users_id", userId, "type", type));
    }

    private static List<Integer> ids(JsonElement e) {
        List<Integer> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) out.addAll(ids(x));
        else if (e != null && e.isJsonPrimitive() && parseInt(e.getAsString(), 0) > 0) out.add(parseInt(e.getAsString(), 0));
        return out;
    }

    private JsonObject createTicket(Session s, JsonObject in) {
        if ((rights(s) & CREATE) == 0) throw rightMissing();
        if (blank(s(in, "name")) && blank(s(in, "content")))
            throw err(400, "ERROR_GLPI_ADD", "Mandatory fields are not filled. Please correct: Title, Description");
        JsonObject row = pick("Ticket", in);
        for (String k : new String[] {"status", "solvedate", "closedate", "is_deleted", "actiontime"}) row.remove(k);
        int entity = in.has("entities_id") && activeEntities(s).contains(i(in, "entities_id")) ? i(in, "entities_id") : s.entityId;
        row.addProperty("entities_id", entity);
        String now = now();
        for (String k : new String[] {"date", "date_mod", "date_creation"}) if (!k.equals("date") || blank(s(in, "date"))) row.addProperty(k, now);
        row.addProperty("users_id_recipient", s.userId);
        row.addProperty("users_id_lastupdater", s.userId);
        if (blank(s(in, "name"))) {
            String text = s(in, "content").replaceAll("&lt;[^&]*&gt;|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            row.addProperty("name", text.length() > 70 ? text.substring(0, 70) : text);
        }
        int urgency = in.has("urgency") ? i(in, "urgency") : 3, impact = in.has("impact") ? i(in, "impact") : 3;
        if (!in.has("priority")) {
            JsonObject m = config.getAsJsonObject("priority_matrix").getAsJsonObject(String.valueOf(urgency));
            row.addProperty("priority", m == null || !m.has(String.valueOf(impact)) ? 3 : i(m, String.valueOf(impact)));
        }
        JsonObject t = insert("Ticket", row);
        int id = i(t, "id");
        List<Integer> requesters = ids(in.get("_users_id_requester"));
        for (int u : requesters.isEmpty() ? List.of(s.userId) : requesters) addActor(id, u, 1);
        for (int u : ids(in.get("_users_id_observer"))) addActor(id, u, 3);
        for (int u : ids(in.get("_users_id_assign"))) addActor(id, u, 2);
        if (!actorIds(id, 2).isEmpty()) t.addProperty("status", 2);
        log(s, id, "", 20, 0, "", "");
        return t;
    }

    private void updateTicket(Session s, int id, JsonObject in) {
        JsonObject t = visibleTicket(s, id);
        boolean full = (rights(s) & UPDATE) != 0;
        if (!full && !approver(s, t)) throw rightMissing();
        for (Map.Entry<String, JsonElement> e : pick("Ticket", in).entrySet()) {
            String k = e.getKey();
            if (!full || k.equals("status") || k.equals("entities_id") || k.startsWith("date") || k.startsWith("users_id")) continue;
            JsonElement v = coerce(schema.get("Ticket").get(k), e.getValue());
            if (v.equals(t.get(k))) continue;
            String target = fkTarget(k);
            if (FIELD_OPT.containsKey(k))
                log(s, id, "", 0, FIELD_OPT.get(k), target == null ? s(t, k) : displayName(target, i(t, k)),
                        target == null ? (v.isJsonNull() ? null : v.getAsString()) : displayName(target, parseInt(v.getAsString(), 0)));
            t.add(k, v);
            if ((k.equals("urgency") || k.equals("impact")) && !in.has("priority")) {
                JsonObject m = config.getAsJsonObject("priority_matrix").getAsJsonObject(s(t, "urgency"));
                if (m != null && m.has(s(t, "impact"))) t.addProperty("priority", i(m, s(t, "impact")));
            }
        }
        if (in.has("status")) {
            int from = i(t, "status"), to = i(in, "status");
            if (to < 1 || to > 6) throw err(400, "ERROR_GLPI_UPDATE", "Unknown status " + s(in, "status"));
            JsonElement matrix = profile(s).get("ticket_status");
            JsonObject row = matrix != null && matrix.isJsonObject() && matrix.getAsJsonObject().get(String.valueOf(from)) != null
                    && matrix.getAsJsonObject().get(String.valueOf(from)).isJsonObject()
                    ? matrix.getAsJsonObject().getAsJsonObject(String.valueOf(from)) : null;
            if (from != to && row != null && row.has(String.valueOf(to)) && i(row, String.valueOf(to)) == 0)
                throw err(400, "ERROR_GLPI_UPDATE", "You are not allowed to change the status from " + STATUS[from] + " to " + STATUS[to]);
            setStatus(s, t, to);
        }
        touch(s, t);
    }

    private JsonObject ticketOfInput(Session s, JsonObject in) {
        int id = in.has("tickets_id") ? i(in, "tickets_id") : (blank(s(in, "itemtype")) || "Ticket".equalsIgnoreCase(s(in, "itemtype"))) ? i(in, "items_id") : -1;
        if (id < 0) throw err(400, "ERROR_GLPI_ADD", "Only tickets are served here");
        return visibleTicket(s, id);
    }

    private JsonObject createFollowup(Session s, JsonObject in) {
        // Only the ticket's visibility is checked before the followup is added; the real server
        // also asks the profile for a followup right, such as adding to one's own tickets or to
        // all tickets.
        JsonObject t = ticketOfInput(s, in);
        int tid = i(t, "id");
        JsonObject row = pick("ITILFollowup", in);
        row.addProperty("itemtype", "Ticket");
        row.addProperty("items_id", tid);
        String now = now();
        for (String k : new String[] {"date", "date_mod", "date_creation"}) row.addProperty(k, now);
        row.addProperty("users_id", s.userId);
        if (i(in, "requesttypes_id") <= 0)
            for (JsonObject rt : tables.get("RequestType")) if (i(rt, "is_followup_default") == 1) row.addProperty("requesttypes_id", i(rt, "id"));
        if (!in.has("is_private")) row.addProperty("is_private", i(config, "followup_private"));
        JsonObject f = insert("ITILFollowup", row);
        log(s, tid, "ITILFollowup", 17, 0, "", "Followup (" + i(f, "id") + ")");
        int st = i(t, "status");
        if (truthy(in.get("add_close")) && st == 5 && approver(s, t)) approve(s, t, null, true);
        else if (truthy(in.get("add_reopen")) && st == 5 && approver(s, t)) approve(s, t, null, false);
        else if (truthy(in.get("add_reopen")) && st == 4) setStatus(s, t, actorIds(tid, 2).isEmpty() ? 1 : 2);
        touch(s, t);
        return f;
    }

    /** Accepts (closes the ticket, opens the survey) or refuses (reopens) the waiting solution. */
    private void approve(Session s, JsonObject t, JsonObject solution, boolean accept) {
        int tid = i(t, "id");
        if (solution == null)
            for (JsonObject x : children("Ticket", tid, "ITILSolution")) if (i(x, "status") == 2) solution = x;
        if (solution != null) {
            solution.addProperty("status", accept ? 3 : 4);
            solution.addProperty("users_id_approval", s.userId);
            solution.addProperty("date_approval", now());
            solution.addProperty("date_mod", now());
        }
        if (!accept) {
            setStatus(s, t, actorIds(tid, 2).isEmpty() ? 1 : 2);
            return;
        }
        setStatus(s, t, 6);
        // Here any rate above zero opens a survey at once when the ticket closes; the real server
        // creates surveys from a scheduled task, after the configured delay, and only for that
        // percentage of closed tickets.
        if (i(config, "inquest_rate") > 0 && children("Ticket", tid, "TicketSatisfaction").isEmpty())
            insert("TicketSatisfaction", obj("tickets_id", tid, "date_begin", now()));
    }

    private JsonObject createTask(Session s, JsonObject in) {
        JsonObject t = ticketOfInput(s, in);
        if (!central(s) || (rights(s) & UPDATE) == 0) throw rightMissing();
        JsonObject row = pick("TicketTask", in);
        row.addProperty("tickets_id", i(t, "id"));
        String now = now();
        if (blank(s(in, "date"))) row.addProperty("date", now);
        row.addProperty("date_mod", now);
        row.addProperty("date_creation", now);
        row.addProperty("users_id", s.userId);
        if (!in.has("users_id_tech")) row.addProperty("users_id_tech", s.userId);
        if (!in.has("is_private")) row.addProperty("is_private", i(config, "task_private"));
        JsonObject task = insert("TicketTask", row);
        t.addProperty("actiontime", i(t, "actiontime") + i(task, "actiontime"));
        log(s, i(t, "id"), "TicketTask", 17, 0, "", "Task (" + i(task, "id") + ")");
        touch(s, t);
        return task;
    }

    private void updateTask(Session s, int id, JsonObject in) {
        JsonObject task = find("TicketTask", id);
        if (task == null) throw notFound();
        JsonObject t = visibleTicket(s, i(task, "tickets_id"));
        if (!central(s) || (rights(s) & UPDATE) == 0) throw rightMissing();
        int before = i(task, "actiontime");
        for (Map.Entry<String, JsonElement> e : pick("TicketTask", in).entrySet())
            if (!e.getKey().equals("tickets_id")) task.add(e.getKey(), coerce(schema.get("TicketTask").get(e.getKey()), e.getValue()));
        task.addProperty("users_id_editor", s.userId);
        task.addProperty("date_mod", now());
        t.addProperty("actiontime", i(t, "actiontime") - before + i(task, "actiontime"));
        log(s, i(t, "id"), "TicketTask", 18, 0, "", "Task (" + id + ")");
        touch(s, t);
    }

    private JsonObject createSolution(Session s, JsonObject in) {
        JsonObject t = ticketOfInput(s, in);
        if (!central(s) || (rights(s) & UPDATE) == 0) throw rightMissing();
        if (i(t, "status") >= 5) throw err(400, "ERROR_GLPI_ADD", "The item is already solved, did anyone pushed a solution before you?");
        JsonObject row = pick("ITILSolution", in);
        row.addProperty("itemtype", "Ticket");
        row.addProperty("items_id", i(t, "id"));
        row.addProperty("users_id", s.userId);
        row.addProperty("date_creation", now());
        row.addProperty("date_mod", now());
        row.addProperty("status", 2);
        for (String k : new String[] {"date_approval", "users_id_approval"}) row.remove(k);
        JsonObject sol = insert("ITILSolution", row);
        log(s, i(t, "id"), "ITILSolution", 17, 0, "", "Solution (" + i(sol, "id") + ")");
        setStatus(s, t, 5);
        return sol;
    }

    private void updateSolution(Session s, int id, JsonObject in) {
        JsonObject sol = find("ITILSolution", id);
        if (sol == null) throw notFound();
        JsonObject t = visibleTicket(s, ticketIdOf(sol));
        if (in.has("status") && i(in, "status") != i(sol, "status")) {
            int st = i(in, "status");
            if ((st != 3 && st != 4) || i(sol, "status") != 2 || i(t, "status") != 5 || !approver(s, t)) throw rightMissing();
            approve(s, t, sol, st == 3);
        }
        JsonObject rest = pick("ITILSolution", in);
        for (String k : new String[] {"status", "itemtype", "items_id", "users_id_approval", "date_approval"}) rest.remove(k);
        if (rest.size() > 0 && !central(s)) throw rightMissing();
        for (Map.Entry<String, JsonElement> e : rest.entrySet()) sol.add(e.getKey(), coerce(schema.get("ITILSolution").get(e.getKey()), e.getValue()));
        if (rest.size() > 0) sol.addProperty("date_mod", now());
    }

    private JsonObject createActor(Session s, JsonObject in) {
        JsonObject t = visibleTicket(s, i(in, "tickets_id"));
        int uid = i(in, "users_id"), type = in.has("type") ? i(in, "type") : 1, r = rights(s);
        if (uid > 0 && find("User", uid) == null) throw err(400, "ERROR_GLPI_ADD", "User " + uid + " does not exist");
        boolean may = type == 2 ? (r & ASSIGN) != 0 || ((r & OWN) != 0 && uid == s.userId) : central(s) || uid == s.userId;
        if (!may || type < 1 || type > 3) throw rightMissing();
        if (uid > 0 && hasActor(i(t, "id"), type, uid)) throw err(400, "ERROR_GLPI_ADD", "Duplicate entry: the user is already an actor of this kind");
        JsonObject a = insert("Ticket_User", pick("Ticket_User", in));
        log(s, i(t, "id"), "User", 15, 0, "", userName(uid) + " (" + uid + ")");
        if (type == 2 && i(t, "status") == 1) setStatus(s, t, 2);
        touch(s, t);
        return a;
    }

    private void updateSatisfaction(Session s, int ticketId, JsonObject in) {
        List<JsonObject> rows = children("Ticket", ticketId, "TicketSatisfaction");
        if (rows.isEmpty()) throw notFound();
        JsonObject t = visibleTicket(s, ticketId), sat = rows.get(0);
        if (!approver(s, t)) throw rightMissing();
        if (in.has("satisfaction")) {
            long v;
            try {
                v = Math.round(Double.parseDouble(s(in, "satisfaction")));
            } catch (RuntimeException x) {
                throw err(400, "ERROR_GLPI_UPDATE", "satisfaction must be a number from 0 to 5");
            }
            if (v < 0 || v > 5) throw err(400, "ERROR_GLPI_UPDATE", "satisfaction must be a number from 0 to 5");
            sat.addProperty("satisfaction", v);
        }
        if (in.has("comment")) sat.add("comment", in.get("comment"));
        sat.addProperty("date_answered", now());
    }

    /** POST Document: a file with its manifest, linked to the ticket the manifest names. */
    JsonObject createDocument(Session s, JsonObject in, String fileName, String mime, byte[] data) {
        JsonObject t = in.has("tickets_id") || in.has("items_id") ? ticketOfInput(s, in) : null;
        if (t == null && (rights(s) & CREATE) == 0) throw rightMissing();
        JsonElement fn = in.get("_filename");
        if (fileName == null && fn != null) fileName = fn.isJsonArray() && fn.getAsJsonArray().size() > 0 ? fn.getAsJsonArray().get(0).getAsString() : s(in, "_filename");
        JsonObject row = pick("Document", in);
        if (data != null) {
            String ext = fileName == null || !fileName.contains(".") ? "" : fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
            JsonObject dt = null;
            for (JsonObject x : tables.get("DocumentType")) if (ext.equals(s(x, "ext")) && i(x, "is_uploadable") == 1) dt = x;
            if (dt == null) throw err(400, "ERROR_GLPI_ADD", "The file type ." + ext + " is not allowed");
            if (data.length > i(config, "document_max_size") * 1048576L)
                throw err(400, "ERROR_UPLOAD_FILE_TOO_BIG_POST_MAX_SIZE", "The file seems too big");
            String sha1;
            try {
                StringBuilder h = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) h.append(String.format("%02x", b));
                sha1 = h.toString();
            } catch (Exception x) {
                throw new IllegalStateException(x);
            }
            row.addProperty("filename", fileName);
            row.addProperty("filepath", ext.toUpperCase() + "/" + sha1.substring(0, 2) + "/" + sha1.substring(2) + "." + ext);
            row.addProperty("mime", blank(mime) || mime.startsWith("application/octet-stream") ? s(dt, "mime") : mime);
            row.addProperty("sha1sum", sha1);
            // The file's bytes are kept as Base64 in the row, in memory, and read back through
            // bytes; the real server writes the file to its document folder at filepath and keeps
            // only the path and checksum in the row.
            row.addProperty("_content", Base64.getEncoder().encodeToString(data));
        }
        if (blank(s(row, "name"))) row.addProperty("name", fileName == null ? "Document" : fileName);
        row.addProperty("entities_id", t == null ? s.entityId : i(t, "entities_id"));
        row.addProperty("users_id", s.userId);
        row.addProperty("tickets_id", t == null ? 0 : i(t, "id"));
        row.addProperty("date_mod", now());
        row.addProperty("date_creation", now());
        JsonObject doc = insert("Document", row);
        if (t != null) {
            insert("Document_Item", obj("documents_id", i(doc, "id"), "items_id", i(t, "id"), "itemtype", "Ticket",
                    "entities_id", i(t, "entities_id"), "users_id", s.userId, "date_mod", now(), "date_creation", now()));
            log(s, i(t, "id"), "Document", 15, 0, "", s(doc, "name") + " (" + i(doc, "id") + ")");
            touch(s, t);
        }
        return doc;
    }

    // ---------------------------------------------------------------- plugin endpoints

    /** The plugin hands back the session user's remote-access token, for the next login without a password. */
    JsonObject basicInfo(Session s) {
        JsonArray types = new JsonArray();
        for (JsonObject d : tables.get("DocumentType")) if (i(d, "is_uploadable") == 1) types.add(obj("ext", d.get("ext")));
        JsonObject o = obj("max_size", i(config, "document_max_size") * 1048576L, "documenttype", types);
        String token = s(find("User", s.userId), "api_token");
        if (!blank(token)) o.addProperty("token", token);
        return o;
    }

    JsonArray itilCategories(Session s, JsonObject q, String api) {
        JsonArray out = new JsonArray();
        for (JsonObject c : tables.get("ITILCategory")) {
            if (!visible(s, "ITILCategory", c) || (truthy(q.get("is_incident")) && i(c, "is_incident") != 1)
                    || (truthy(q.get("is_request")) && i(c, "is_request") != 1) || (!central(s) && i(c, "is_helpdeskvisible") != 1)) continue;
            out.add(out("ITILCategory", c, truthy(q.get("expand_dropdowns")), true, api));
        }
        return out;
    }

    JsonArray ticketDocuments(Session s, int ticketId, JsonObject q, String api) {
        visibleTicket(s, ticketId);
        JsonArray out = new JsonArray();
        for (JsonObject di : children("Ticket", ticketId, "Document_Item")) {
            JsonObject d = find("Document", i(di, "documents_id"));
            if (d != null) out.add(out("Document", d, truthy(q.get("expand_dropdowns")), true, api));
        }
        return out;
    }

    /** The ticket's history as the app's history list reads it (minute dates, field label, change text). */
    JsonArray history(Session s, int ticketId) {
        visibleTicket(s, ticketId);
        JsonArray out = new JsonArray();
        for (JsonObject l : children("Ticket", ticketId, "Log")) {
            int action = i(l, "linked_action");
            String link = s(l, "itemtype_link"), oldV = s(l, "old_value"), newV = s(l, "new_value");
            String field = action == 0 ? OPT_LABEL.getOrDefault(i(l, "id_search_option"), "") : TYPE_LABEL.getOrDefault(link, link == null ? "" : link);
            String change;
            switch (action) {
                case 0: change = "Change " + oldV + " to " + newV; break;
                case 15: change = "Add a link with an item: " + newV; break;
                case 16: change = "Delete a link with an item: " + oldV; break;
                case 17: change = "Add the item: " + newV; break;
                case 18: change = "Update the item: " + newV; break;
                case 20: change = "Add the item"; break;
                default: change = blank(newV) ? oldV : newV;
            }
            out.add(obj("id", i(l, "id"), "date_mod", s(l, "date_mod").substring(0, 16), "user_name", l.get("user_name"),
                    "field", field, "change", change));
        }
        return out;
    }
}
