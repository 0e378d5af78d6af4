/*
 * Stand-in for the remote services of the sig-cap part: the
 * sig-cap web service (https://svc.sigcap.example/v1_6/...), the portal-api domain lookup
 * (https://portal-api.sigcap.example/esc/lookup) and Google's people/me endpoint
 * (https://www.googleapis.com/plus/v1/people/me). One HTTP server on loopback, state in memory.
 * The app reaches it through the system property sigcap.server (CBUtil.getRequestQueue rewrites the
 * scheme and host of every URL to it), so requests are told apart by their path only.
 * Operator endpoints under /stub/ play what happens outside the app (a user signing up, a mailbox
 * being connected and scanned). Other stand-ins (e.g. the WebSync portal) plug in with register().
 */
package com.elrito.stub;

import com.elrito.CBConfig;
import com.elrito.bean.CBExternalPrincipal;
import com.elrito.bean.CBLoginBean;
import com.elrito.bean.CBTokenBean;
import com.elrito.core.CBExternalPrincipalsManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Start with {@link #start()} (a free port) or {@link #start(int)}, point the app at {@link #url()}
 * through System.setProperty("sigcap.server", url()), and {@link #stop()} when done. All state is
 * guarded by this object's lock.
 */
public class SigCapStubServer {

    public static final long TOKEN_LIFETIME_MS = 60L * 60L * 1000L;
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_SAVED = "saved";
    public static final String STATUS_IGNORED = "ignored";

    private static final String JSON_TYPE = "application/json; charset=utf-8";
    /** network name → {account key base, email-scan key base}; slot i adds i to both. */
    private static final Map<String, int[]> NETWORK_KEYS = new LinkedHashMap<>();
    /** network name → {account context prefix, email-scan context prefix}; slot i > 0 appends i. */
    private static final Map<String, String[]> NETWORK_CONTEXTS = new LinkedHashMap<>();

    private static final List<String> GOOGLE_DOMAINS = Arrays.asList("gmail.com", "googlemail.com", "google.com");
    private static final List<String> MICROSOFT_DOMAINS = Arrays.asList("outlook.com", "hotmail.com", "live.com", "msn.com");

    static {
        NETWORK_KEYS.put("gmail", new int[] {CBExternalPrincipalsManager.NETWORK_GMAIL, CBExternalPrincipalsManager.NETWORK_EMAILSCAN});
        NETWORK_KEYS.put("exchange", new int[] {CBExternalPrincipalsManager.NETWORK_EXCHANGE, CBExternalPrincipalsManager.NETWORK_EMAILSCAN_EXCHANGE});
        NETWORK_KEYS.put("microsoft", new int[] {CBExternalPrincipalsManager.NETWORK_MICROSOFT, CBExternalPrincipalsManager.NETWORK_EMAILSCAN_MICROSOFT});
        // The email-scan names are those of CBExternalPrincipalsManager.SCAN_CONTEXT.
        NETWORK_CONTEXTS.put("gmail", new String[] {"Gmail", "EmailScanGmail"});
        NETWORK_CONTEXTS.put("exchange", new String[] {"Exchange", "EmailScanExchange"});
        NETWORK_CONTEXTS.put("microsoft", new String[] {"MicrosoftGraph", "EmailScanMicrosoftGraph"});
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, HttpHandler> extraHandlers = new LinkedHashMap<>();

    // State, keyed by lower-cased e-mail where it belongs to a user.
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    private final Map<String, List<CBExternalPrincipal>> principals = new LinkedHashMap<>();
    private final Map<String, Staged> staged = new LinkedHashMap<>();
    private boolean usIpAddress = true;
    private long sequence;

    private static final class User {
        String userId, email, password, firstName, lastName, trackingId;
        JsonObject lastResume;
        /** Email-scan context → its scan operation, in the order the contexts appeared. */
        final Map<String, Scan> scans = new LinkedHashMap<>();
    }

    private static final class Scan {
        String mode = "Complete";
        long step;
    }

    private static final class Token {
        String value, userKey;
        long createdOn, expiresOn;
    }

    private static final class Staged {
        String syncStagingId, userKey, context, status = STATUS_PENDING, batchId;
        JsonObject contact;
    }

    /** One request, read in full before the state is touched. */
    private static final class Call {
        String method, path, rawPathAndQuery, body;
        Map<String, String> query;
        Headers headers;
    }

    private static final class Reply {
        final int status;
        final String body;
        Reply(int status, String body) { this.status = status; this.body = body; }
    }

    /** Answered with 400 and the message. */
    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;
        BadRequest(String message) { super(message); }
    }

    // ---------------------------------------------------------------- lifecycle

    public static SigCapStubServer start() {
        return start(0);
    }

    /** Port 0 takes a free port. */
    public static SigCapStubServer start(int port) {
        try {
            return new SigCapStubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private SigCapStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sigcap-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        WebSyncStub.attach(this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** For example "http://127.0.0.1:40123", the value for the sigcap.server property. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Hands every request whose path starts with pathPrefix (e.g. "/websync/") to handler, before
     * the built-in endpoints. The handler must send a response; the exchange is closed after it.
     * It may use {@link #userForAuthorization(String)} and {@link #sendJson} and should lock this
     * server object while it touches shared state.
     */
    public synchronized void register(String pathPrefix, HttpHandler handler) {
        extraHandlers.put(pathPrefix, handler);
    }

    /** java SigCapStubServer [port]: runs alone until killed, printing its URL. */
    public static void main(String[] args) {
        SigCapStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stub.url());
    }

    // ---------------------------------------------------------------- operator API (Java)

    /** Creates the user, or updates the password and names of an existing one. */
    public synchronized String createUser(String email, String password, String firstName, String lastName) {
        if (email == null || email.trim().isEmpty()) {
            throw new BadRequest("email is required");
        }
        User user = users.get(key(email));
        if (user == null) {
            user = new User();
            user.userId = "u" + (++sequence);
            user.trackingId = "trk-" + user.userId;
            user.email = email.trim();
            users.put(key(email), user);
        }
        user.password = password;
        if (firstName != null) user.firstName = firstName;
        if (lastName != null) user.lastName = lastName;
        return user.userId;
    }

    public synchronized void setUsIpAddress(boolean usIpAddress) {
        this.usIpAddress = usIpAddress;
    }

    /** Checks the password as GET /users/login does; null when it is wrong. */
    public synchronized CBLoginBean login(String email, String password) {
        User user = users.get(key(email));
        if (user == null || user.password == null || !user.password.equals(password)) {
            return null;
        }
        return loginBean(user, newToken(user, null, null));
    }

    /** Issues a token with the given times (epoch ms), for example an expired or half-used one. */
    public synchronized CBLoginBean issueToken(String email, long createdOn, long expiresOn) {
        User user = requireUser(email);
        return loginBean(user, newToken(user, createdOn, expiresOn));
    }

    /**
     * Creates (or replaces, keeping their ids) the pair of principals of a mailbox: network is
     * "gmail", "exchange" or "microsoft", slot 0 to 4. The account principal has key base+slot, the
     * email-scan one the scan key and the context of CBExternalPrincipalsManager.SCAN_CONTEXT, e.g.
     * gmail slot 1: 11 and 201, "EmailScanGmail1". Returns {account, scan}.
     */
    public synchronized List<CBExternalPrincipal> addPrincipals(String email, String network, int slot,
                                                                String accountEmail, String tokenType) {
        User user = requireUser(email);
        String net = network == null ? "gmail" : network.toLowerCase(Locale.ROOT);
        int[] keys = NETWORK_KEYS.get(net);
        if (keys == null || slot < 0 || slot > 4) {
            throw new BadRequest("network must be gmail, exchange or microsoft and slot 0-4");
        }
        String suffix = slot == 0 ? "" : String.valueOf(slot);
        String account = accountEmail != null ? accountEmail : user.email;
        String type = tokenType != null ? tokenType : "AccessToken";
        List<CBExternalPrincipal> list = principals.computeIfAbsent(key(email), k -> new ArrayList<>());
        List<CBExternalPrincipal> pair = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            int contextTypeValue = keys[i] + slot;
            CBExternalPrincipal p = null;
            for (CBExternalPrincipal old : list) {
                if (old.contextTypeValue == contextTypeValue) p = old;
            }
            if (p == null) {
                p = new CBExternalPrincipal();
                p.externalPrincipalId = "ep" + (++sequence);
                list.add(p);
            }
            p.contextTypeValue = contextTypeValue;
            p.contextType = NETWORK_CONTEXTS.get(net)[i] + suffix;
            p.oAuthUserId = account;
            p.tokenType = type;
            p.isEmailScan = i == 1;
            p.isEmailScanEnabled = true;
            p.hasPendingDelete = false;
            pair.add(p);
        }
        addContext(user, pair.get(1).contextType);
        return pair;
    }

    /**
     * The user's principal with that key (e.g. 200), null if none. It is the live object: change its
     * flags (tokenType, hasPendingDelete, …) inside synchronized (server) { … }.
     */
    public synchronized CBExternalPrincipal principal(String email, int contextTypeValue) {
        for (CBExternalPrincipal p : principals.getOrDefault(key(email), new ArrayList<>())) {
            if (p.contextTypeValue == contextTypeValue) return p;
        }
        return null;
    }

    /**
     * Delivers the signatures captured from the mailbox of context: contacts is a JSON array of
     * CBContactBean-shaped objects. Each becomes a pending staged contact with a new syncStagingId,
     * an external source {externalSourceId, sourceContext: context}, and context as the source of
     * every entry that names none. Returns the staging ids in order.
     */
    public synchronized List<String> deliverSignatures(String email, String context, JsonArray contacts) {
        User user = requireUser(email);
        if (context == null || context.isEmpty()) {
            throw new BadRequest("context is required");
        }
        for (JsonElement element : contacts) {
            if (!element.isJsonObject()) throw new BadRequest("each contact must be an object");
        }
        addContext(user, context);
        long now = System.currentTimeMillis();
        List<String> ids = new ArrayList<>();
        for (JsonElement element : contacts) {
            JsonObject contact = element.getAsJsonObject().deepCopy();
            Staged s = new Staged();
            s.syncStagingId = "ss" + (++sequence);
            s.userKey = key(email);
            s.context = context;
            if (!contact.has("contactId") || contact.get("contactId").isJsonNull()) {
                contact.addProperty("contactId", "c" + (++sequence));
            }
            contact.addProperty("syncStagingId", s.syncStagingId);
            contact.addProperty("userId", user.userId);
            if (!contact.has("createdOn")) contact.addProperty("createdOn", now);
            if (!contact.has("updatedOn")) contact.addProperty("updatedOn", now);
            JsonArray sources = contact.has("externalSources") && contact.get("externalSources").isJsonArray()
                    ? contact.getAsJsonArray("externalSources") : new JsonArray();
            JsonObject source = new JsonObject();
            source.addProperty("externalSourceId", context + ":" + s.syncStagingId);
            source.addProperty("sourceContext", context);
            sources.add(source);
            contact.add("externalSources", sources);
            for (String list : new String[] {"jobs", "emails", "phones", "addresses", "socialProfiles", "ims", "notes", "urls"}) {
                if (contact.has(list) && contact.get(list).isJsonArray()) {
                    for (JsonElement entry : contact.getAsJsonArray(list)) {
                        markSource(entry, context);
                    }
                }
            }
            markSource(contact.get("profile"), context);
            s.contact = contact;
            staged.put(s.syncStagingId, s);
            ids.add(s.syncStagingId);
        }
        return ids;
    }

    /** Sets the scan operation of a context, e.g. "Initializing" with step 2, or "Complete". */
    public synchronized void setScanMode(String email, String context, String mode, long step) {
        User user = requireUser(email);
        addContext(user, context);
        user.scans.get(context).mode = mode;
        user.scans.get(context).step = step;
    }

    /** "pending", "saved", "ignored", or null for an unknown id. */
    public synchronized String stagedStatus(String syncStagingId) {
        Staged s = staged.get(syncStagingId);
        return s == null ? null : s.status;
    }

    /** The staged contact as stored (after an edit-and-save, the edited one); null if unknown. */
    public synchronized JsonObject stagedContact(String syncStagingId) {
        Staged s = staged.get(syncStagingId);
        return s == null ? null : s.contact.deepCopy();
    }

    /** Everything the server holds for a user; null if unknown. */
    public synchronized JsonObject state(String email) {
        User user = users.get(key(email));
        if (user == null) return null;
        String userKey = key(email);
        JsonObject out = new JsonObject();
        out.add("user", userJson(user));
        out.add("lastResume", user.lastResume);
        JsonArray list = new JsonArray();
        tokens.values().stream().filter(t -> t.userKey.equals(userKey)).forEach(t -> list.add(gson.toJsonTree(tokenBean(t))));
        out.add("tokens", list);
        out.add("externalPrincipals", gson.toJsonTree(principalsOf(user)));
        out.add("operationsDetails", operations(user));
        JsonArray stagedList = new JsonArray();
        for (Staged st : staged.values()) {
            if (!st.userKey.equals(userKey)) continue;
            JsonObject o = gson.toJsonTree(st).getAsJsonObject();
            o.remove("userKey");
            stagedList.add(o);
        }
        out.add("staged", stagedList);
        return out;
    }

    /**
     * The user (lower-cased e-mail) that an Authorization header "CB-API <token>" signs in, or null
     * when the token is unknown or expired.
     */
    public synchronized String userForAuthorization(String authorization) {
        if (authorization == null || !authorization.startsWith("CB-API ")) return null;
        Token t = tokens.get(authorization.substring("CB-API ".length()).trim());
        if (t == null || t.expiresOn <= System.currentTimeMillis() || !users.containsKey(t.userKey)) return null;
        return t.userKey;
    }

    public static void sendJson(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0) exchange.getResponseHeaders().set("Content-Type", JSON_TYPE);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            HttpHandler extra = null;
            synchronized (this) {
                for (Map.Entry<String, HttpHandler> e : extraHandlers.entrySet()) {
                    if (path.startsWith(e.getKey())) {
                        extra = e.getValue();
                        break;
                    }
                }
            }
            if (extra != null) {
                extra.handle(exchange);
                return;
            }
            Call call = new Call();
            call.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            call.path = path;
            String rawQuery = exchange.getRequestURI().getRawQuery();
            call.rawPathAndQuery = exchange.getRequestURI().getRawPath() + (rawQuery != null ? "?" + rawQuery : "");
            call.query = parseForm(rawQuery);
            call.headers = exchange.getRequestHeaders();
            try (InputStream in = exchange.getRequestBody()) {
                call.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Reply reply;
            try {
                synchronized (this) {
                    reply = route(call);
                }
            } catch (BadRequest | IllegalStateException | NumberFormatException | UnsupportedOperationException e) {
                // BadRequest, or a JSON value of the wrong type (Gson's getAsLong and the like).
                reply = error(400, e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = error(500, String.valueOf(e));
            }
            sendJson(exchange, reply.status, reply.body);
        } finally {
            exchange.close();
        }
    }

    private Reply route(Call c) {
        String m = c.method, p = c.path;
        if (p.startsWith("/stub/")) return operator(c);
        // Open endpoints: sign-in, the HMAC-signed settings and the geo lookup.
        if (m.equals("GET") && p.equals("/v1_6/users/login")) return basicLogin(c);
        if (m.equals("GET") && p.equals("/v1_6/geoip")) return json("{\"isUsIpAddress\":" + usIpAddress + "}");
        if (m.equals("GET") && p.equals("/v1_6/settings/oauth")) {
            if (!hmacValid(c)) return error(401, "bad signature");
            return json("{\"googleClientId\":\"stub-google-client-id.apps.googleusercontent.com\","
                    + "\"microsoftClientId\":\"stub-microsoft-client-id\"}");
        }
        if (m.equals("POST") && (p.equals("/v1_6/users/sso/oauth") || p.equals("/v1_6/users/sso/basicauth"))) return ssoLogin(c);
        if (m.equals("GET") && p.equals("/plus/v1/people/me")) {
            String auth = c.headers.getFirst("Authorization");
            // Any bearer token that is not empty is accepted without being checked, unlike
            // Google's people/me endpoint, which rejects an unknown or expired access token with
            // 401.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) return error(401, "no bearer token");
            String token = auth.substring("Bearer ".length()).trim();
            JsonObject me = new JsonObject();
            // The id is taken from the token string's hash and the display name is fixed, so two
            // tokens for the same account get different ids, unlike Google, which returns the id
            // and name of the account the token was issued for.
            me.addProperty("id", "g" + Integer.toHexString(token.hashCode()));
            me.addProperty("displayName", "Stub Google User");
            return json(me.toString());
        }
        if (!p.startsWith("/v1_6/") && !p.startsWith("/esc/")) return error(404, "no endpoint " + m + " " + p);
        // Everything else needs a valid CB-API token.
        String userKey = userForAuthorization(c.headers.getFirst("Authorization"));
        if (userKey == null) return error(401, "unknown or expired token");
        User user = users.get(userKey);
        String token = c.headers.getFirst("Authorization").substring("CB-API ".length()).trim();
        switch (m + " " + p) {
            case "POST /v1_6/users/token": {
                tokens.remove(token);
                return json(gson.toJson(loginBean(user, newToken(user, null, null))));
            }
            case "DELETE /v1_6/users/token":
                tokens.remove(token);
                return new Reply(204, "");
            case "DELETE /v1_6/users":
                deleteUser(userKey);
                return new Reply(204, "");
            case "POST /v1_6/users/resume":
                user.lastResume = bodyObject(c);
                return json("{}");
            case "GET /v1_6/userprofiles":
                return json(userJson(user).toString());
            case "GET /esc/lookup":
                return json(domainLookup(c.query.get("domain")).toString());
            case "GET /v1_6/externalprincipals": {
                JsonObject out = new JsonObject();
                out.add("externalPrincipals", gson.toJsonTree(principalsOf(user)));
                return json(out.toString());
            }
            case "POST /v1_6/externalprincipals/oauth":
                return connectPrincipals(user, bodyObject(c), "gmail");
            case "POST /v1_6/externalprincipals/basicauth":
                return connectPrincipals(user, bodyObject(c), "exchange");
            case "GET /v1_6/emailscan/operations": {
                JsonObject out = new JsonObject();
                out.add("operationsDetails", operations(user));
                return json(out.toString());
            }
            case "POST /v1_6/syncstaging/batch": {
                String context = string(bodyObject(c), "contextType");
                if (context == null) throw new BadRequest("contextType is required");
                return json("{\"batchId\":\"" + newBatch(userKey, context) + "\"}");
            }
            case "POST /v1_6/syncstaging/multibatch": {
                String contexts = parseForm(c.body).get("contextTypes");
                if (contexts == null || contexts.trim().isEmpty()) throw new BadRequest("contextTypes is required");
                JsonArray out = new JsonArray();
                for (String context : contexts.split("\\s*,\\s*")) {
                    if (context.isEmpty()) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("contextType", context);
                    o.addProperty("batchId", newBatch(userKey, context));
                    out.add(o);
                }
                return json(out.toString());
            }
            case "GET /v1_6/syncstaging":
                return json(pendingList(userKey).toString());
            case "PUT /v1_6/syncstaging":
                return statuses(userKey, stagingIds(bodyObject(c)), STATUS_SAVED, null);
            case "POST /v1_6/syncstaging/delete":
                return statuses(userKey, stagingIds(bodyObject(c)), STATUS_IGNORED, null);
            default:
                break;
        }
        if (m.equals("DELETE") && p.startsWith("/v1_6/externalprincipals/")) {
            String id = decode(p.substring("/v1_6/externalprincipals/".length()));
            List<CBExternalPrincipal> list = principals.getOrDefault(userKey, new ArrayList<>());
            return list.removeIf(pr -> id.equals(pr.externalPrincipalId)) ? new Reply(204, "") : error(404, "no principal " + id);
        }
        if (m.equals("PUT") && p.startsWith("/v1_6/syncstaging/")) {
            // Edit and save: the edited contact replaces the staged one.
            String id = decode(p.substring("/v1_6/syncstaging/".length()));
            JsonObject body = bodyObject(c);
            JsonObject contact = body.has("contact") && body.get("contact").isJsonObject() ? body.getAsJsonObject("contact") : null;
            List<String> ids = new ArrayList<>();
            ids.add(id);
            return statuses(userKey, ids, STATUS_SAVED, contact);
        }
        return error(404, "no endpoint " + m + " " + p);
    }

    private Reply operator(Call c) {
        if (!c.method.equals("POST")) return error(404, "no endpoint " + c.method + " " + c.path);
        JsonObject body = bodyObject(c);
        String email = string(body, "email");
        switch (c.path) {
            case "/stub/user":
                createUser(email, string(body, "password"), string(body, "firstName"), string(body, "lastName"));
                return json(userJson(users.get(key(email))).toString());
            case "/stub/principals": {
                JsonObject out = new JsonObject();
                out.add("externalPrincipals", gson.toJsonTree(addPrincipals(email, string(body, "network"),
                        body.has("slot") ? body.get("slot").getAsInt() : 0, string(body, "accountEmail"), string(body, "tokenType"))));
                return json(out.toString());
            }
            case "/stub/signatures": {
                if (!body.has("contacts") || !body.get("contacts").isJsonArray()) throw new BadRequest("contacts must be an array");
                JsonObject out = new JsonObject();
                out.add("syncStagingIds", gson.toJsonTree(deliverSignatures(email, string(body, "context"), body.getAsJsonArray("contacts"))));
                return json(out.toString());
            }
            case "/stub/scanmode": {
                String context = string(body, "context");
                if (context == null) throw new BadRequest("context is required");
                String mode = string(body, "mode");
                setScanMode(email, context, mode != null ? mode : "Complete", body.has("step") ? body.get("step").getAsLong() : 0);
                return json(operation(context, users.get(key(email))).toString());
            }
            default:
                return error(404, "no endpoint " + c.method + " " + c.path);
        }
    }

    // ---------------------------------------------------------------- endpoint work

    private Reply basicLogin(Call c) {
        String auth = c.headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return error(401, "no credentials");
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(auth.substring("Basic ".length()).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return error(401, "bad credentials");
        }
        int colon = credentials.indexOf(':');
        if (colon < 0) return error(401, "bad credentials");
        CBLoginBean bean = login(credentials.substring(0, colon), credentials.substring(colon + 1));
        return bean == null ? error(401, "wrong user name or password") : json(gson.toJson(bean));
    }

    /** A plain sign-in stand-in: whoever the parameters name is signed in, created if needed. */
    private Reply ssoLogin(Call c) {
        JsonObject params = bodyObject(c);
        String email = firstString(params, "email", "oAuthUserId");
        if (email == null) {
            String signedIn = userForAuthorization(c.headers.getFirst("Authorization"));
            email = signedIn != null ? signedIn : "sso.user@sigcap.example";
        }
        User user = users.get(key(email));
        if (user == null) {
            createUser(email, null, string(params, "firstName"), string(params, "lastName"));
            user = users.get(key(email));
        }
        return json(gson.toJson(loginBean(user, newToken(user, null, null))));
    }

    /**
     * A plain stand-in for connecting a mailbox: the network is "network" of the parameters, or the
     * one their "contextType" names (e.g. "EmailScanExchange"), else the default; the slot is
     * "slot", else the first free one; the mailbox is "oAuthUserId" (or "email"), else the user.
     */
    private Reply connectPrincipals(User user, JsonObject params, String defaultNetwork) {
        String network = string(params, "network");
        String contextType = string(params, "contextType");
        if (network == null && contextType != null) {
            String lower = contextType.toLowerCase(Locale.ROOT);
            for (String name : NETWORK_KEYS.keySet()) {
                if (lower.contains(name)) network = name;
            }
        }
        network = network == null ? defaultNetwork : network.toLowerCase(Locale.ROOT);
        if (!NETWORK_KEYS.containsKey(network)) throw new BadRequest("unknown network " + network);
        Integer slot = params.has("slot") ? params.get("slot").getAsInt() : null;
        for (int i = 0; i < 5 && slot == null; i++) {
            if (principal(user.email, NETWORK_KEYS.get(network)[0] + i) == null) slot = i;
        }
        if (slot == null) return error(409, "all five " + network + " slots are taken");
        String account = firstString(params, "oAuthUserId", "email");
        JsonObject out = new JsonObject();
        out.add("externalPrincipals", gson.toJsonTree(addPrincipals(user.email, network, slot, account, null)));
        return json(out.toString());
    }

    private static JsonObject domainLookup(String domain) {
        String d = domain == null ? "" : domain.trim().toLowerCase(Locale.ROOT);
        JsonObject out = new JsonObject();
        out.addProperty("domain", domain);
        out.addProperty("type", GOOGLE_DOMAINS.contains(d) ? "Google" : MICROSOFT_DOMAINS.contains(d) ? "Microsoft" : "Exchange");
        return out;
    }

    private JsonObject pendingList(String userKey) {
        JsonArray list = new JsonArray();
        for (Staged s : staged.values()) {
            if (!s.userKey.equals(userKey) || !STATUS_PENDING.equals(s.status)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("syncStagingId", s.syncStagingId);
            o.addProperty("contextType", s.context);
            o.add("contact", s.contact);
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("syncStagingList", list);
        return out;
    }

    /**
     * Moves each pending staged contact of the user out of the pending list with the new status
     * and answers one status per id; an unknown id, or one no longer pending, gets success false.
     */
    private Reply statuses(String userKey, List<String> ids, String newStatus, JsonObject editedContact) {
        JsonArray list = new JsonArray();
        for (String id : ids) {
            Staged s = staged.get(id);
            boolean success = s != null && s.userKey.equals(userKey) && STATUS_PENDING.equals(s.status);
            if (success) {
                s.status = newStatus;
                if (editedContact != null) {
                    s.contact = editedContact.deepCopy();
                    s.contact.addProperty("syncStagingId", s.syncStagingId);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("syncStagingId", id);
            o.addProperty("success", success);
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("syncStagingStatusList", list);
        return json(out.toString());
    }

    /** The ids of a save or ignore body: {"syncStagingIds":["ss1",…]}. */
    private static List<String> stagingIds(JsonObject body) {
        if (!body.has("syncStagingIds") || !body.get("syncStagingIds").isJsonArray()) throw new BadRequest("syncStagingIds is required");
        List<String> ids = new ArrayList<>();
        for (JsonElement e : body.getAsJsonArray("syncStagingIds")) ids.add(e.getAsString());
        return ids;
    }

    private JsonArray operations(User user) {
        JsonArray list = new JsonArray();
        for (String context : user.scans.keySet()) list.add(operation(context, user));
        return list;
    }

    private static JsonObject operation(String context, User user) {
        JsonObject mode = new JsonObject();
        mode.addProperty("mode", user.scans.get(context).mode);
        mode.addProperty("step", user.scans.get(context).step);
        JsonObject o = new JsonObject();
        o.addProperty("contextType", context);
        o.add("operationMode", mode);
        return o;
    }

    private boolean hmacValid(Call c) {
        String timestamp = c.headers.getFirst(CBConfig.HMAC_TIMESTAMP_HEADER);
        String signature = c.headers.getFirst(CBConfig.HMAC_SIGNATURE_HEADER);
        if (timestamp == null || signature == null) return false;
        try {
            Mac mac = Mac.getInstance(CBConfig.HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(CBConfig.HMAC_KEY.getBytes(StandardCharsets.UTF_8), CBConfig.HMAC_ALGORITHM));
            // The raw path and query as they came, which the client signed before its host was rewritten.
            String text = c.method + "\n" + c.rawPathAndQuery + "\n" + timestamp;
            byte[] expected = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(signature.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- state helpers

    private User requireUser(String email) {
        User user = email == null ? null : users.get(key(email));
        if (user == null) throw new BadRequest("no user " + email);
        return user;
    }

    private Token newToken(User user, Long createdOn, Long expiresOn) {
        Token t = new Token();
        t.value = UUID.randomUUID().toString().replace("-", "");
        t.userKey = key(user.email);
        t.createdOn = createdOn != null ? createdOn : System.currentTimeMillis();
        t.expiresOn = expiresOn != null ? expiresOn : t.createdOn + TOKEN_LIFETIME_MS;
        tokens.put(t.value, t);
        return t;
    }

    private static CBTokenBean tokenBean(Token t) {
        CBTokenBean bean = new CBTokenBean();
        bean.value = t.value;
        bean.createdOn = t.createdOn;
        bean.expiresOn = t.expiresOn;
        return bean;
    }

    private static CBLoginBean loginBean(User user, Token t) {
        CBLoginBean bean = new CBLoginBean();
        bean.token = tokenBean(t);
        bean.trackingId = user.trackingId;
        return bean;
    }

    /** Opens a batch for the context: the user's contacts of it still pending join it. */
    private String newBatch(String userKey, String context) {
        String batchId = "b" + (++sequence);
        for (Staged s : staged.values()) {
            if (s.userKey.equals(userKey) && s.context.equals(context) && STATUS_PENDING.equals(s.status)) s.batchId = batchId;
        }
        return batchId;
    }

    private void deleteUser(String userKey) {
        users.remove(userKey);
        principals.remove(userKey);
        tokens.values().removeIf(t -> t.userKey.equals(userKey));
        staged.values().removeIf(s -> s.userKey.equals(userKey));
    }

    private List<CBExternalPrincipal> principalsOf(User user) {
        List<CBExternalPrincipal> list = principals.getOrDefault(key(user.email), new ArrayList<>());
        for (CBExternalPrincipal p : list) {
            // totalContacts: signatures delivered for the pair's email-scan context, whose name is
            // the account principal's with "EmailScan" in front (Gmail1 → EmailScanGmail1).
            String scanContext = p.isEmailScan ? p.contextType : "EmailScan" + p.contextType;
            p.totalContacts = (int) staged.values().stream()
                    .filter(s -> s.userKey.equals(key(user.email)) && s.context.equals(scanContext)).count();
        }
        return list;
    }

    private static void addContext(User user, String context) {
        user.scans.putIfAbsent(context, new Scan());
    }

    private static void markSource(JsonElement entry, String context) {
        if (entry == null || !entry.isJsonObject()) return;
        JsonObject o = entry.getAsJsonObject();
        if (!o.has("sourceContexts") || !o.get("sourceContexts").isJsonArray()) {
            JsonArray sources = new JsonArray();
            sources.add(context);
            o.add("sourceContexts", sources);
        }
    }

    private static JsonObject userJson(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", user.userId);
        o.addProperty("email", user.email);
        o.addProperty("firstName", user.firstName);
        o.addProperty("lastName", user.lastName);
        return o;
    }

    // ---------------------------------------------------------------- parsing helpers

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static JsonObject bodyObject(Call c) {
        if (c.body == null || c.body.trim().isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(c.body);
            if (!e.isJsonObject()) throw new BadRequest("body must be a JSON object");
            return e.getAsJsonObject();
        } catch (RuntimeException e) {
            throw e instanceof BadRequest ? e : new BadRequest("body is not JSON: " + e.getMessage());
        }
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static String firstString(JsonObject o, String... names) {
        for (String name : names) {
            String value = string(o, name);
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return null;
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static Reply json(String body) {
        return new Reply(200, body);
    }

    private static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return new Reply(status, o.toString());
    }
}
