package at.technikum.mti.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Stand-in for the FancyCoverFlow adapter: subclasses build each item in
 * {@link #getCoverFlowItem}, which {@link #getView} hands on to unchanged.
 */
public abstract class FancyCoverFlowAdapter extends BaseAdapter {

    @Override
    public final View getView(int position, View reusableView, ViewGroup parent) {
        return getCoverFlowItem(position, reusableView, parent);
    }

    /**
     * The item view for position; reusableView is an earlier result to rebind, or null.
     * Give it {@code FancyCoverFlow.LayoutParams} to set its size in the strip.
     */
    public abstract View getCoverFlowItem(int position, View reusableView, ViewGroup parent);
}
