package com.eltera.ice;

import android.support.v4.app.FragmentActivity;

/**
 * Common base of the screens that host fragments.
 */
public class BasicFragment extends FragmentActivity {
}
