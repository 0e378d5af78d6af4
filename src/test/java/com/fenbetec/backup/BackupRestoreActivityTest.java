package com.fenbetec.backup;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.fenbetec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {

    @Test
    public void startsWithNoBackupRecorded() {
        BackupRestoreActivity activity = Robolectric.setupActivity(BackupRestoreActivity.class);

        assertEquals("Last backup: Never", ((TextView) activity.findViewById(R.id.backupDate)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.backupSize).getVisibility());
    }
}
