package android.support.v4.app;

/**
 * Stand-in for the support-library FragmentTransaction, handing on to a platform
 * {@link android.app.FragmentTransaction}.
 */
public class FragmentTransaction {

    private final android.app.FragmentTransaction mPlatform;

    FragmentTransaction(android.app.FragmentTransaction platform) {
        mPlatform = platform;
    }

    /** Adds the fragment to the container view with the given id. */
    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        mPlatform.add(containerViewId, fragment);
        return this;
    }

    /** Schedules the transaction, as the platform does; returns the back-stack id (or -1). */
    public int commit() {
        return mPlatform.commit();
    }
}
