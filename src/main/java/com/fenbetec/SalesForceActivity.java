package com.fenbetec;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The Salesforce export of one card (extras card_id, export_esc, hide_success_model).
 */
public class SalesForceActivity extends AppCompatActivity {
}
