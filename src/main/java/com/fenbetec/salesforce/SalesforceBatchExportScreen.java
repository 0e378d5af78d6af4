package com.fenbetec.salesforce;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The Salesforce export of several cards (extras cardIds, export_esc, hide_success_model).
 */
public class SalesforceBatchExportScreen extends AppCompatActivity {
}
