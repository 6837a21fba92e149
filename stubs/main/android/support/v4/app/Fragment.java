package android.support.v4.app;

/**
 * Stand-in for the support-library Fragment (the real one ships only as an AAR). It is the
 * platform {@link android.app.Fragment}, so a platform FragmentManager can host it and all the
 * lifecycle work (onCreateView, getActivity, getResources, startActivity...) is the platform's.
 */
public class Fragment extends android.app.Fragment {

    public Fragment() {
        super();
    }
}
