package com.fenbetec;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The card list of a folder (extras folder, folderId, specialType). The first commit says nothing
 * more of it.
 */
public class ListCardsActivity extends AppCompatActivity {
}
