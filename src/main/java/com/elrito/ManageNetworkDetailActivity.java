package com.elrito;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The account detail screen that the re-auth dialog opens (extras api, user, index, apid,
 * sigCapStatus, sigCapApid, accessToken).
 */
public class ManageNetworkDetailActivity extends AppCompatActivity {
}
