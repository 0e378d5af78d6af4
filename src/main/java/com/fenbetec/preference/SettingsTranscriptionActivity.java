package com.fenbetec.preference;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The manual transcription settings. The first commit says nothing more of it.
 */
public class SettingsTranscriptionActivity extends AppCompatActivity {
}
