package com.eltera.ice;

import android.app.Activity;

/**
 * Common base of the app's screens.
 */
public class BasicActivity extends Activity {
}
