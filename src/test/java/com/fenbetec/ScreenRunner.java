/*
 * Runs one activity chosen by system properties and records what it shows. It may first start the
 * server and feed it captured signatures, whose first contact then becomes the intent extras. It
 * then parses the extras string into an Intent, runs the activity through setup, and idles the
 * main looper. Last, it prints the visible texts and draws the decor view into a PNG. Qualifiers
 * must be set and extras settled before the activity is built, because both go into its creation.
 */
package com.fenbetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrito.SigCapEditActivity;
import com.elrito.SigCapTestSupport;
import com.elrito.data.CBSigCapData;
import com.elrito.stub.SigCapStubServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Starts one of the app's screens in Robolectric, its host here, for a person to look at; it is
 * not a test and asserts nothing. It prints the texts the screen shows and writes
 * target/screens/&lt;SimpleName&gt;.png. Run it as the README says:
 * mvn -B test -Dtest=ScreenRunner -Dscreen=&lt;activity class&gt; [-Dextras=KEY=value,KEY:int=1]
 * [-Dsigcap.server=stub [-Dsignatures=stubs/server/signatures.json]]. With sigcap.server=stub it
 * first starts the stand-in server; with signatures too, the app signs in, fetches the captured
 * contacts of that file and, unless extras are given, opens the screen on the first one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenRunner {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // Stays null unless the stub mode is asked for; both the signature step and the final stop
        // check it.
        SigCapStubServer server = null;
        if ("stub".equals(System.getProperty("sigcap.server"))) {
            server = SigCapTestSupport.startServer();
            System.out.println("stand-in server: " + server.url());
        }
        String extras = System.getProperty("extras", "");
        // The signatures property is ignored when no server runs, since the contacts are fetched
        // from it.
        if (server != null && System.getProperty("signatures") != null) {
            String first = fetchSignatures(server, System.getProperty("signatures"));
            // Extras given on the command line win over the ones derived from the first fetched
            // contact.
            if (extras.isEmpty()) {
                extras = first;
            }
        }
        if (System.getProperty("qualifiers") != null) {
            // The leading "+" adds the given qualifiers to Robolectric's current configuration
            // instead of replacing it.
            RuntimeEnvironment.setQualifiers("+" + System.getProperty("qualifiers"));
        }
        // The screen property is required and must name an Activity subclass; the cast is
        // unchecked, so a non-activity class fails only when it is started.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(System.getProperty("screen"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // Entries are split on commas, and each on its first "=" only, so values may contain "="
        // but not ",". An entry without "=" fails at pair[1]. For example, "id:int=7" loses its
        // 4-character ":int" suffix and is put as the int 7 under "id"; "name=a=b" is put as the
        // string "a=b".
        for (String extra : extras.isEmpty() ? new String[0] : extras.split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair[0].endsWith(":int")) {
                intent.putExtra(pair[0].substring(0, pair[0].length() - 4), Integer.parseInt(pair[1]));
            } else {
                intent.putExtra(pair[0], pair[1]);
            }
        }
        // setup() runs create, start and resume; idling the main looper then runs work those
        // posted, so texts and layout are final before capture.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if either
        // side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", screen.getSimpleName() + ".png");
        // Creates target/screens on the first run.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Plays a mailbox whose captured signatures (the JSON that /stub/signatures takes) reach the
     * server, and lets the app fetch them as it does; returns the first contact's edit-screen extras.
     */
    private static String fetchSignatures(SigCapStubServer server, String file) throws Exception {
        // Reads the whole file as UTF-8 JSON; it must hold "email", "context" and a "contacts"
        // array.
        JsonObject body = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
        List<String> stagingIds = SigCapTestSupport.fetchCapturedContacts(server, body.get("email").getAsString(),
                body.get("context").getAsString(), body.getAsJsonArray("contacts"));
        // For each staging id, looks up the local row the app stored for it and prints that
        // contact's name next to both ids.
        for (String stagingId : stagingIds) {
            String rowId = CBSigCapData.getInstance().getContactID(stagingId);
            System.out.println("contact: " + CBSigCapData.getContact(Integer.parseInt(rowId)).getName().trim()
                    + ", CONTACT_ID " + rowId + ", CONTACT_SYNC_STAGING_ID " + stagingId);
        }
        // Produces the same "KEY:int=value,KEY=value" format that run() parses: the first
        // contact's row id as an int extra and its staging id as a string.
        return SigCapEditActivity.KEY_CONTACT_ID + ":int=" + CBSigCapData.getInstance().getContactID(stagingIds.get(0))
                + "," + SigCapEditActivity.KEY_CONTACT_SYNC_STAGING_ID + "=" + stagingIds.get(0);
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE (INVISIBLE or GONE) is skipped along
     * with all its children, and only TextViews, Buttons included, with non-empty text are
     * printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
