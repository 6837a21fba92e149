/*
 * Supplies cover-flow cells that show each name from the string list, highlighting either the
 * single selected position or every flagged item, depending on the multi-select mode. The
 * constructors build one flag per item with the first flagged; setItemClick toggles flags and
 * updateSelectedPosition moves the single selection. getCoverFlowItem inflates a cell once, caches
 * its child views in a ViewHolder tag, then restyles it on every call, choosing icons by name
 * prefix only in IR mode.
 */
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltera.ice.R;
import com.eltera.ice.did.cloud.Device;

import java.util.ArrayList;
import java.util.List;

public class FancyCoverFlowSampleAdapter extends FancyCoverFlowAdapter {
    private static final String TAG = "FancyCoverFlowSampleAdapter";
    private Context mContext;
    private List<String> mList;
    private List<Device> mDevicesList;
    private LayoutInflater mInflater;
    /**
     * One flag per list entry, indexed like mList and sized once in the constructor, so it matches
     * the list only while the list size stays the same.
     */
    private ArrayList<Boolean> mSelect = new ArrayList<>();
    private int mSelectedPosition = 0;
    private boolean mIsMultiSelect = false;
    private boolean mIsIR;
    /**
     * Cell size in density-independent pixels, converted to pixels when a cell is first inflated.
     */
    private final static int COVERFLOW_WIDTH = 90;
    private final static int COVERFLOW_HEIGHT = 142;

    public FancyCoverFlowSampleAdapter(Context context, List<String> listData) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mList = listData;
        for(int i=0; i<mList.size(); i++){
            mSelect.add(false);
        }
        // Guards an empty list; otherwise the first item starts flagged as selected.
        if (mSelect.size() > 0){
            mSelect.set(0, true);
        }
    }
    /**
     * Same setup as the other constructor, but also keeps the device list.
     */
    public FancyCoverFlowSampleAdapter(Context context, List<String> listData, List<Device> buzziDevice) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mList = listData;
        this.mDevicesList = buzziDevice;
        for(int i=0; i<mList.size(); i++){
            mSelect.add(false);
        }
        if (mSelect.size() > 0){
            mSelect.set(0, true);
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public String getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        // A null view means no recycled cell is available, so the view tree, holder and pixel size
        // are set up here once; recycled cells get them back through the tag.
        if (reuseableView == null) {
            reuseableView = mInflater.inflate(R.layout.cell_of_did_device_list, null);
            viewHolder = new ViewHolder();
            viewHolder.background =  reuseableView.findViewById(R.id.ice_image_bg);
            viewHolder.deviceImageView =(ImageView) reuseableView.findViewById(R.id.ice_image);
            viewHolder.nameTextView = (TextView) reuseableView.findViewById(R.id.ice_name);

            viewHolder.deviceImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            Resources r = mContext.getResources();
            // applyDimension scales dp by display density, so at density 2.0, 90 dp gives 180 px
            // and 142 dp gives 284 px; the int cast drops any fraction.
            int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, COVERFLOW_WIDTH, r.getDisplayMetrics());
            int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, COVERFLOW_HEIGHT, r.getDisplayMetrics());
            Log.d(TAG, "widthPx" + widthPx+ "heightPx" + heightPx);
            reuseableView.setLayoutParams(new FancyCoverFlow.LayoutParams(widthPx, heightPx));

            reuseableView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) reuseableView.getTag();
        }
        // The background is set in both branches on every call, because a recycled cell may still
        // carry the highlight of the item it showed before.
        if (mIsMultiSelect){
            if (mSelect.get(i)) {
                viewHolder.background.setBackgroundResource(R.drawable.btn_device_item_focus_p);
            } else {
                viewHolder.background.setBackgroundResource(R.drawable.btn_device_item_focus_n);
            }
        }else{
            if (i == mSelectedPosition) {
                viewHolder.background.setBackgroundResource(R.drawable.btn_device_item_focus_p);
            } else {
                viewHolder.background.setBackgroundResource(R.drawable.btn_device_item_focus_n);
            }
        }

        viewHolder.nameTextView.setText(mList.get(i));
        // When IR mode is off the icon is left untouched, so a recycled cell keeps the image it
        // already had.
        if (mIsIR) {
            if (mList.get(i).startsWith("BUZZI")) {
                viewHolder.deviceImageView.setImageResource(R.drawable.icon_buzzi);
            } else if (mList.get(i).startsWith("NETTI")) {
                viewHolder.deviceImageView.setImageResource(R.drawable.icon_netti);
            } else {
                viewHolder.deviceImageView.setImageResource(R.drawable.icon_ice);
            }
        }

        return reuseableView;
    }

    public class ViewHolder {
        View background;
        ImageView deviceImageView;
        TextView nameTextView;
    }

    public void updateSelectedPosition(int position) {
        this.mSelectedPosition = position;
    }

    public int getSelectedPosition() {
        return this.mSelectedPosition;
    }

    public boolean isIR() {
        return mIsIR;
    }

    public void setIR(boolean isIR) {
        this.mIsIR = isIR;
    }

    public void setIsMultiSelect(boolean isMultiSelect){
        this.mIsMultiSelect = isMultiSelect;
    }
    public boolean getIsMultiSelect(){
        return this.mIsMultiSelect;
    }
    /**
     * Flips the flag at position, which must be below the list size at construction or ArrayList
     * throws IndexOutOfBoundsException.
     */
    public void setItemClick(final int position){
        mSelect.set(position, !mSelect.get(position));
    }
}
