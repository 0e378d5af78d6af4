package com.elrito;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The account email screen.
 */
public class SigCapAccountEmailActivity extends AppCompatActivity {

    /**
     * "reauth" marks the re-auth flow.
     */
    public static String optionType;
}
