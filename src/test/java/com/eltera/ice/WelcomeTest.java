/*
 * Launches the app's launcher with nobody signed in. Welcome first shows its welcome panel with
 * the login panel hidden, then swaps to the login panel with its sign-in and create-account
 * buttons.
 */
package com.eltera.ice;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void launcherShowsWelcomeThenLoginPanelWithoutSignedInUser() throws Exception {
        Activity activity = AppDriver.launch();

        assertEquals(Welcome.class, activity.getClass());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcome_layout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_layout).getVisibility());

        // A real sleep comes first and then polling, because the swap does not happen at once.
        Thread.sleep(2500);
        AppDriver.waitFor("login panel", () -> activity.findViewById(R.id.login_layout).isShown());

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.welcome_layout).getVisibility());
        assertEquals("Sign in", label(activity, R.id.iconbtn_signin));
        assertEquals("Create account", label(activity, R.id.iconbtn_add_account));
    }

    private static String label(Activity activity, int buttonId) {
        // Each button is a ViewGroup whose first child must be the TextView holding its label.
        return ((TextView) ((ViewGroup) activity.findViewById(buttonId)).getChildAt(0)).getText().toString();
    }
}
