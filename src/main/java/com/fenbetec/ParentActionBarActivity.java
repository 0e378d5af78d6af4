/*
 * Base activity for the settings screens: subclasses set a styled action bar title and turn on the
 * up arrow, and tapping that arrow finishes the screen.
 */
package com.fenbetec;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.elrito.util.CBFont;

/**
 * Base of the settings screens: an action bar with a title and an up icon that closes the screen.
 */
public class ParentActionBarActivity extends AppCompatActivity {

    public void setActionTitle(String title) {
        getSupportActionBar().setTitle(CBFont.getMuseo500Font(title));
    }

    public void setIcon() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home id is handled here; every other item goes on to the normal menu handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
