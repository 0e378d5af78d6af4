/*
 * Starts BackupRestoreActivity under Robolectric after SigCapTestSupport.resetStatics. The tests
 * check the initial backup label, the dialogs from backup with no cards and from restore, and that
 * recreating the activity does not add a second fragment to its container.
 */
package com.fenbetec.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrito.SigCapTestSupport;
import com.fenbetec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {

    @Before
    public void setUp() {
        SigCapTestSupport.resetStatics();
    }

    @Test
    public void startsWithNoBackupRecorded() {
        BackupRestoreActivity activity = Robolectric.setupActivity(BackupRestoreActivity.class);

        assertEquals("Last backup: Never", ((TextView) activity.findViewById(R.id.backupDate)).getText().toString());
        // The size line stays hidden while no backup is recorded.
        assertEquals(View.GONE, activity.findViewById(R.id.backupSize).getVisibility());
    }

    @Test
    public void backupNeedsCardsAndRestoreAsksFirst() {
        BackupRestoreActivity activity = Robolectric.setupActivity(BackupRestoreActivity.class);

        // With no cards in the store, backup stops at a dialog showing no_card_message.
        activity.findViewById(R.id.settingsBackup).performClick();
        assertEquals(activity.getString(R.string.no_card_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        activity.findViewById(R.id.settingsRestore).performClick();
        AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.restore_message), shadowOf(restore).getMessage().toString());
        // Declining the restore prompt, then idling, must not start any activity.
        restore.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rotationKeepsOneFragment() {
        // recreate() destroys and rebuilds the activity as a configuration change would. One child
        // in the container means the fragment was not added a second time.
        BackupRestoreActivity activity = Robolectric.buildActivity(BackupRestoreActivity.class).setup().recreate().get();

        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.container)).getChildCount());
    }
}
