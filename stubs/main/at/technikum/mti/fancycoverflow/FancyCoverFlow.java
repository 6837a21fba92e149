package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Stand-in for the FancyCoverFlow widget: a plain {@link Gallery} (a horizontally scrolling strip
 * with a centred selected item) without the scaling, rotation and fading effects, so the
 * FancyCoverFlow style attributes are not read. Items come from a {@link FancyCoverFlowAdapter};
 * their size is given with {@code FancyCoverFlow.LayoutParams} (Gallery's).
 */
@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {

    public FancyCoverFlow(Context context) {
        super(context);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
