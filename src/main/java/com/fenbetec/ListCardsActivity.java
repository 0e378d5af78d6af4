package com.fenbetec;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The card list of a folder (extras folder, folderId, specialType).
 */
public class ListCardsActivity extends AppCompatActivity {
}
