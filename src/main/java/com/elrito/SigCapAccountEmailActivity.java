package com.elrito;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The account email screen. The first commit only sets its flow flag.
 */
public class SigCapAccountEmailActivity extends AppCompatActivity {

    /**
     * "reauth" marks the re-auth flow.
     */
    public static String optionType;
}
