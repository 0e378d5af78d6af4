package com.fenbetec.preference;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The manual transcription settings.
 */
public class SettingsTranscriptionActivity extends AppCompatActivity {
}
