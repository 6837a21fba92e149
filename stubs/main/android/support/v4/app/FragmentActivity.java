package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support-library FragmentActivity: a plain {@link Activity} whose
 * {@link #getSupportFragmentManager()} hands on to the platform {@link #getFragmentManager()}.
 */
public class FragmentActivity extends Activity {

    private FragmentManager mSupportFragmentManager;

    public FragmentActivity() {
        super();
    }

    /** Wraps this activity's platform fragment manager; the same wrapper is returned each time. */
    public FragmentManager getSupportFragmentManager() {
        if (mSupportFragmentManager == null) {
            mSupportFragmentManager = new FragmentManager(getFragmentManager());
        }
        return mSupportFragmentManager;
    }
}
