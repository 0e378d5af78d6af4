/*
 * Tests CBReAuthDialog shown over SigCapAccountEmailActivity, with a stub server holding one
 * connected Gmail account and one whose token the service rejects. A test shows the dialog for a
 * given account, or for null to let the dialog pick one, then checks the description text. It
 * clicks close or reconnect and reads the activity started for result and the static
 * SigCapAccountEmailActivity.optionType.
 */
package com.elrito.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.elrito.ManageNetworkDetailActivity;
import com.elrito.SigCapAccountEmailActivity;
import com.elrito.SigCapTestSupport;
import com.elrito.stub.SigCapStubServer;
import com.fenbetec.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CBReAuthDialogTest {

    private static final String EMAIL = "ann@sigcap.example";

    private SigCapStubServer server;
    private SigCapAccountEmailActivity activity;

    /** Two Gmail accounts: slot 0 connected, slot 1 with a token the service no longer accepts. */
    @Before
    public void setUp() {
        server = SigCapTestSupport.startServer();
        SigCapTestSupport.signIn(server, EMAIL, "secret");
        server.addPrincipals(EMAIL, "gmail", 0, "ann@gmail.com", null);
        server.addPrincipals(EMAIL, "gmail", 1, "ann.work@gmail.com", "InvalidToken");
        SigCapTestSupport.fetchAccounts();
        // optionType is static and asserted on, so it is cleared before the activity is built to
        // keep a value from an earlier test out of it.
        SigCapAccountEmailActivity.optionType = null;
        activity = Robolectric.setupActivity(SigCapAccountEmailActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void reconnectOpensTheAccountDetailOfTheFirstAccountNeedingReAuth() {
        // With null, the dialog names the first account needing re-authentication, here the slot 1
        // Gmail address.
        CBReAuthDialog.show(activity, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dashboard_emsig_reauth, "ann.work@gmail.com"),
                ((TextView) dialog.findViewById(R.id.description)).getText().toString());

        dialog.findViewById(R.id.reconnect_button).performClick();
        // The click's work is posted to the main looper. Idling it runs that work before the
        // started activity and optionType are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("reauth", SigCapAccountEmailActivity.optionType);
        // Reconnect starts the account detail screen for a result with request code 100. Its
        // extras carry the Gmail1 api, the account's address, index and principal id, the SigCap
        // principal id and the rejected token.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        Intent intent = started.intent;
        assertEquals(ManageNetworkDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Gmail1", intent.getStringExtra("api"));
        assertEquals("ann.work@gmail.com", intent.getStringExtra("user"));
        assertEquals(11, intent.getIntExtra("index", 0));
        assertEquals(server.principal(EMAIL, 11).externalPrincipalId, intent.getStringExtra("apid"));
        assertTrue(intent.getBooleanExtra("sigCapStatus", false));
        assertEquals(server.principal(EMAIL, 201).externalPrincipalId, intent.getStringExtra("sigCapApid"));
        assertEquals("InvalidToken", intent.getStringExtra("accessToken"));
    }

    @Test
    public void closeDismissesAndAnAccountNotNeedingReAuthOpensNothing() {
        // The dialog also shows an account that needs no re-authentication, naming it in the same
        // text.
        CBReAuthDialog.show(activity, "ann@gmail.com");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dashboard_emsig_reauth, "ann@gmail.com"),
                ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        dialog.findViewById(R.id.dialog_close).performClick();
        assertFalse(dialog.isShowing());

        CBReAuthDialog.show(activity, "ann@gmail.com");
        // For that account, reconnect only dismisses the dialog. It starts no activity and leaves
        // optionType null.
        ShadowDialog.getLatestDialog().findViewById(R.id.reconnect_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(SigCapAccountEmailActivity.optionType);
    }
}
