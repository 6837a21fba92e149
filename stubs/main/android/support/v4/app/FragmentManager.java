package android.support.v4.app;

/**
 * Stand-in for the support-library FragmentManager, handing on to a platform
 * {@link android.app.FragmentManager}.
 */
public class FragmentManager {

    private final android.app.FragmentManager mPlatform;

    FragmentManager(android.app.FragmentManager platform) {
        mPlatform = platform;
    }

    /** Starts a platform transaction, wrapped. */
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mPlatform.beginTransaction());
    }
}
