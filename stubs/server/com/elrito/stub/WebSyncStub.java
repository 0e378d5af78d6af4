/*
 * Stand-in for the WebSync portal's manual transcription service:
 * https://websync.vendor.example/websync/api/cards/<webId> gives one card sent for
 * transcription, https://websync.vendor.example/websync/api/credits adds transcription credits for
 * a WebSync email. It keeps the cards (by web id, with their status and items) and the credits per
 * email in memory and runs on the main stand-in server, which registers it under /websync/.
 * Operator endpoints under /stub/websync/ play the people of the portal: a card arriving for
 * transcription and its transcription being finished.
 */
package com.elrito.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The portal API: GET /websync/api/cards/{webId} answers {"webId", "status" ("pending" or
 * "transcribed"), "items": [{"type": ScanItem type code, "data"}]}, 404 for an unknown card;
 * POST /websync/api/credits with {"email", "credits"} adds the credits and answers {"email",
 * "balance"}. Operator: POST /stub/websync/card {"webId"} and POST /stub/websync/transcription
 * {"webId", "items"}. All state is guarded by this object's lock.
 */
public class WebSyncStub implements HttpHandler {

    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_TRANSCRIBED = "transcribed";

    private static final Map<SigCapStubServer, WebSyncStub> STUBS = Collections.synchronizedMap(new WeakHashMap<SigCapStubServer, WebSyncStub>());

    private final Map<Long, JsonObject> cards = new LinkedHashMap<>();
    /** Keyed by lower-cased email. */
    private final Map<String, Integer> credits = new LinkedHashMap<>();

    /**
     * Puts a new, empty portal on the server: its API under /websync/, its operator endpoints under
     * /stub/websync/.
     */
    public static void attach(SigCapStubServer server) {
        WebSyncStub stub = new WebSyncStub();
        server.register("/websync/", stub);
        server.register("/stub/websync/", stub);
        STUBS.put(server, stub);
    }

    /** The portal attached to that server. */
    public static WebSyncStub of(SigCapStubServer server) {
        return STUBS.get(server);
    }

    /** A card arrives for transcription (status pending, no items); an existing one starts over. */
    public synchronized JsonObject createCard(long webId) {
        JsonObject card = new JsonObject();
        card.addProperty("webId", webId);
        card.addProperty("status", STATUS_PENDING);
        card.add("items", new JsonArray());
        cards.put(webId, card);
        return card.deepCopy();
    }

    /** Finishes the card's transcription with these items ({"type", "data"} objects). */
    public synchronized JsonObject finishTranscription(long webId, JsonArray items) {
        JsonObject card = cards.get(webId);
        if (card == null) {
            throw new IllegalArgumentException("no card " + webId);
        }
        card.addProperty("status", STATUS_TRANSCRIBED);
        card.add("items", items.deepCopy());
        return card.deepCopy();
    }

    /** Adds the credits to the email's balance and returns the new balance. */
    public synchronized int addCredits(String email, int added) {
        if (email == null || email.trim().isEmpty()) {
            throw new IllegalArgumentException("email is required");
        }
        int balance = credits(email) + added;
        credits.put(email.trim().toLowerCase(Locale.ROOT), balance);
        return balance;
    }

    /** The email's balance, 0 for an email never given credits. */
    public synchronized int credits(String email) {
        Integer balance = credits.get(email == null ? "" : email.trim().toLowerCase(Locale.ROOT));
        return balance == null ? 0 : balance;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int status = 200;
        String reply;
        try {
            JsonObject json = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            if (method.equals("GET") && path.startsWith("/websync/api/cards/")) {
                JsonObject card;
                synchronized (this) {
                    card = cards.get(Long.parseLong(path.substring("/websync/api/cards/".length())));
                }
                status = card == null ? 404 : 200;
                reply = card == null ? error("no card") : card.toString();
            } else if (method.equals("POST") && path.equals("/websync/api/credits")) {
                String email = json.get("email").getAsString();
                JsonObject out = new JsonObject();
                out.addProperty("email", email);
                out.addProperty("balance", addCredits(email, json.get("credits").getAsInt()));
                reply = out.toString();
            } else if (method.equals("POST") && path.equals("/stub/websync/card")) {
                reply = createCard(json.get("webId").getAsLong()).toString();
            } else if (method.equals("POST") && path.equals("/stub/websync/transcription")) {
                JsonElement items = json.get("items");
                reply = finishTranscription(json.get("webId").getAsLong(), items == null ? new JsonArray() : items.getAsJsonArray()).toString();
            } else {
                status = 404;
                reply = error("no endpoint " + method + " " + path);
            }
        } catch (RuntimeException e) {
            // A missing or mistyped value, a body that is not a JSON object, an unknown card.
            status = 400;
            reply = error(String.valueOf(e.getMessage()));
        }
        SigCapStubServer.sendJson(exchange, status, reply);
    }

    private static String error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o.toString();
    }
}
