/*
 * Shows when the last backup was made and its size, and offers buttons that open the backup or
 * restore screens. Views are found and given their font in onCreateView(), and their click
 * handlers are attached in onActivityCreated(). onResume() reloads the date and size from saved
 * preferences each time the screen comes back, so a backup made on another screen shows on return.
 * Backup goes ahead only when at least one card is stored, and restore first asks for
 * confirmation.
 */
package com.fenbetec.backup;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elrito.util.CBFont;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.salesforce.SharePrefsDataProvider;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BackupRestoreFragment extends Fragment {

    /**
     * Found in onCreateView() and refreshed in onResume().
     */
    TextView backupDate;
    TextView backupSize;
    Button settingsBackup, settingsRestore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_backup_restore, container, false);

        backupDate = (TextView) rootView.findViewById(R.id.backupDate);
        backupDate.setTypeface(CBFont.TYPEFACE.museoSans300());

        backupSize = (TextView) rootView.findViewById(R.id.backupSize);
        backupSize.setTypeface(CBFont.TYPEFACE.museoSans300());

        TextView title = (TextView) rootView.findViewById(R.id.backupTitle);
        title.setTypeface(CBFont.TYPEFACE.museoSans300());

        TextView description = (TextView) rootView.findViewById(R.id.description);
        description.setTypeface(CBFont.TYPEFACE.museoSans300());

        settingsBackup = (Button) rootView.findViewById(R.id.settingsBackup);
        settingsBackup.setTypeface(CBFont.TYPEFACE.museoSans300());

        settingsRestore = (Button) rootView.findViewById(R.id.settingsRestore);
        settingsRestore.setTypeface(CBFont.TYPEFACE.museoSans300());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here because the buttons are only available once onCreateView()
        // has run.
        settingsBackup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With zero cards there is nothing to back up, so a message dialog is shown
                    // instead of the backup screen.
                    if(ScanBizCardApplication.getInstance().getDataStore().getNumberOfCards() > 0) {
                        Intent i = new Intent(getActivity(), CreateBackupActivity.class);
                        startActivity(i);
                    }else{
                        showNoCardsDialog();
                    }
                }
            });

            settingsRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRestoreDialog();
                }
            });
    }

    @Override
    public void onResume() {
        super.onResume();
        long lastBackupDate = SharePrefsDataProvider.getInstance().getBackupDate();
        // A stored date of 0 or less means no backup yet and shows "Never". Otherwise the date is
        // formatted in US English as month abbreviation, day and year, then 12-hour time with AM
        // or PM.
        String backupdateString = lastBackupDate > 0 ? new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(lastBackupDate) : "Never";
        backupDate.setText(String.format(getString(R.string.backup_date), backupdateString));
        backupSize.setText(String.format(getString(R.string.backup_size), SharePrefsDataProvider.getInstance().getBackupSize()));
        // The size line is hidden when no backup has been made.
        backupSize.setVisibility(lastBackupDate > 0 ? View.VISIBLE : View.GONE);
    }

    void showNoCardsDialog(){
        new AlertDialog.Builder(getActivity()).setPositiveButton(CBFont.getMuseo300Font(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setMessage(CBFont.getMuseo300Font(R.string.no_card_message)).create().show();
    }

    void showRestoreDialog(){
        // Restore starts only after the user confirms; Cancel has no listener, so the dialog just
        // closes.
        new AlertDialog.Builder(getActivity()).setPositiveButton(CBFont.getMuseo300Font(R.string.restore), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(getActivity(), RestoreBackupActivity.class);
                startActivity(i);
            }
        }).setNegativeButton(CBFont.getMuseo300Font(R.string.cancel),null)
                .setTitle(CBFont.getMuseo700Font(R.string.restore))
                .setMessage(CBFont.getMuseo300Font(R.string.restore_message)).create().show();
    }
}
