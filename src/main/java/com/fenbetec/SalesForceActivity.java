package com.fenbetec;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The Salesforce export of one card (extras card_id, export_esc, hide_success_model). The first
 * commit says nothing more of it.
 */
public class SalesForceActivity extends AppCompatActivity {
}
