/*
 * Hosts the backup and restore screen: it sets the settings layout, title and icon, then adds a
 * BackupRestoreFragment to the container under the tag "current_frag".
 */
package com.fenbetec.backup;

import android.os.Bundle;

import com.fenbetec.ParentActionBarActivity;
import com.fenbetec.R;

public class BackupRestoreActivity extends ParentActionBarActivity {

    private static final String TAG = "current_frag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setActionTitle("Backup/Restore");
        setIcon();
        // A recreated activity already has the fragment back from its saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new BackupRestoreFragment(), TAG).commit();
        }
    }
}
