package com.zentanix.player.activities;

import android.app.Activity;
import android.os.Bundle;

import com.zentanix.player.R;

/**
 * Base of the app's screens; applies the app's theme before the content is made.
 */
public abstract class BaseThemedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before super.onCreate and any view inflation, or the screen keeps the
        // default theme.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }
}
