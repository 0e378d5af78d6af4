/*
 * Shared setup for the SigCap Robolectric tests. startServer clears the app's static state and
 * points CBUtil.SERVER_PROPERTY at a new SigCapStubServer. signIn, fetchAccounts and
 * fetchCapturedContacts drive the app's own sign-in, account fetch and contact fetch against that
 * server. await runs the main looper, where Volley delivers its answers, until a condition holds.
 * startServer must come first in a test, since the other helpers rely on the property and the
 * cleared state.
 */
package com.elrito;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrito.bean.CBLoginBean;
import com.elrito.core.CBAccountManager;
import com.elrito.core.CBExternalPrincipalsManager;
import com.elrito.core.CBSigCapManager;
import com.elrito.data.CBSigCapData;
import com.elrito.stub.SigCapStubServer;
import com.elrito.util.CBUtil;
import com.google.gson.JsonArray;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a stand-in server for the test with sigcap.server pointing at it, the app's
 * process-wide state made fresh for each test's application, and waiting for Volley's answers,
 * which arrive on the main looper.
 */
public final class SigCapTestSupport {

    private SigCapTestSupport() {
    }

    /**
     * Starts a server and forgets what an earlier test's application left in static fields.
     */
    public static SigCapStubServer startServer() {
        // The reset comes before the new server starts, so a timer or singleton left by an earlier
        // test cannot act on this one.
        resetStatics();
        SigCapStubServer server = SigCapStubServer.start();
        // Requests the app builds after this point go to this server's url.
        System.setProperty(CBUtil.SERVER_PROPERTY, server.url());
        return server;
    }

    public static void resetStatics() {
        // Clearing these private statics through reflection lets each test begin with no
        // CBSigCapData instance, no sign-in and no tracking id.
        setStatic(CBSigCapData.class, "_instance", null);
        setStatic(CBAccountManager.class, "isLogin", false);
        setStatic(CBAccountManager.class, "trackingID", null);
        CBAccountManager.tokenBean = null;
        CBAccountManager.email = null;
        // A flashback poll left running by an earlier test would poll into this one.
        Timer timer = (Timer) getStatic(CBSigCapManager.class, "timer");
        if (timer != null) {
            timer.cancel();
        }
        setStatic(CBSigCapManager.class, "timer", null);
        setStatic(CBSigCapManager.class, "flashbackStep", 0L);
    }

    /**
     * Runs the main looper until condition holds, failing after ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        // Each round runs the main looper and then sleeps 10 ms, giving background network threads
        // time to post their results. Once 10000 ms have passed, the wait fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs anything posted in the round that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the user on the server and signs the app in as that user, as a login screen would.
     */
    public static void signIn(SigCapStubServer server, String email, String password) {
        server.createUser(email, password, "Test", "User");
        CBLoginBean login = server.login(email, password);
        // Uses the same loginSuccess call the app uses, so tokens, email and password are stored
        // the same way.
        CBAccountManager.loginSuccess(login.token, email, password, login.trackingId);
    }

    /**
     * Signs in, connects the user's first Gmail mailbox, delivers the captured contacts to context
     * and lets the app fetch its accounts and then the contacts, as it does; returns their staging
     * ids once all of them are in contactsaver.db.
     */
    public static List<String> fetchCapturedContacts(SigCapStubServer server, String email, String context, JsonArray contacts) {
        signIn(server, email, "secret");
        // Gives the user gmail principal 0; the fetch that follows stores it as the EmailScanGmail
        // account the delivered contacts are tied to.
        server.addPrincipals(email, "gmail", 0, null, null);
        fetchAccounts();
        List<String> stagingIds = server.deliverSignatures(email, context, contacts);
        CBSigCapManager.fetchUpdatesFromServer();
        // The wait ends only when every staging id maps to a non-empty local contact id.
        await(() -> stagingIds.stream().noneMatch(id -> CBSigCapData.getInstance().getContactID(id).isEmpty()));
        return stagingIds;
    }

    public static Object getStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            // setAccessible allows reading private fields; a reflection failure becomes an
            // AssertionError, so the test fails instead of going on with stale state.
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Fetches the signed-in user's accounts as the app does and returns "fetched" or "error" once
     * the listener is called.
     */
    public static String fetchAccounts() {
        // A one-element array, because the anonymous listener can only write into an effectively
        // final variable; null means neither callback has run yet.
        String[] outcome = {null};
        CBExternalPrincipalsManager.getInstance().fetchExternalSources(true, new CBExternalPrincipalsManager.ResponseListener() {
            @Override
            public void fetched() {
                outcome[0] = "fetched";
            }

            @Override
            public void error() {
                outcome[0] = "error";
            }
        });
        await(() -> outcome[0] != null);
        return outcome[0];
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
