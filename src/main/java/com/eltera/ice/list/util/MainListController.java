/*
 * Main camera-list controller built on BaseListController: it binds a row's ten views into the
 * inherited listHolder and gives per-position accessors that cast entries of thumbnailList to
 * MainThumbnail. Each accessor catches any exception, such as a bad position or an entry of
 * another type, prints the stack trace and returns a default. The default differs by field: null
 * for most strings, "latest" for firmware state, "disabled" for the YouTube status, "" for the
 * YouTube id, and false or 0 for flags and numbers. A default is returned only when the lookup
 * throws; a null stored in the entry comes back as null.
 */
package com.eltera.ice.list.util;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.ice.R;
import com.eltera.ice.util.ICEManager;

import java.util.List;

public class MainListController extends BaseListController {

    public MainListController(Context context, ListView list, BaseAdapter adapter,
                              List<? extends BaseThumbnail> datas, ICEManager iceMgr) {
        super(context, list, adapter, datas, iceMgr);
    }


    /**
     * This ListHolder overload takes six ImageViews and four TextViews in a fixed order; swapping
     * two views of the same type still compiles but binds the wrong widgets.
     */
    @Override
    public void createListHolder(View convertView) {
        listHolder = new ListHolder(
                (ImageView) convertView.findViewById(R.id.preview_image),
                (ImageView) convertView.findViewById(R.id.play_image),
                (TextView) convertView.findViewById(R.id.camera_name),
                (TextView) convertView.findViewById(R.id.camera_status),
                (ImageView)convertView.findViewById(R.id.youtube),
                (ImageView)convertView.findViewById(R.id.events),
                (ImageView)convertView.findViewById(R.id.settings),
                (ImageView)convertView.findViewById(R.id.update_image),
                (ImageView)convertView.findViewById(R.id.notification),
                (TextView)convertView.findViewById(R.id.notify_text));
    }


    /**
     * Unlike the event controller, a failed lookup here returns null, not "", so callers must
     * check for null.
     */
    public String getStatus(int position) {
        String status = null;
        try {
            status = ((MainThumbnail)thumbnailList.get(position)).getStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return status;
    }

    public void setStatus(int position, String status) {
        try {
            ((MainThumbnail)thumbnailList.get(position)).setStatus(status);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDeviceType(int position) {
        String deviceType = null;
        try {
            deviceType = ((MainThumbnail)thumbnailList.get(position)).getDeviceType();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceType;
    }
    
    /**
     * 0 on failure, which looks the same as an entry whose stored value is 0.
     */
    public long getFwStatusUpd(int position) {
        long fwStatusUpd = 0L;
        try {
        	fwStatusUpd = ((MainThumbnail)thumbnailList.get(position)).getFwStatusUpd();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fwStatusUpd;
    }
    
    public String getTimeZone(int position) {
    	String timezone = null;
    	try {
    		timezone = ((MainThumbnail)thumbnailList.get(position)).getTimeZone();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return timezone;
    }

    public String getCity(int position) {
        String city = null;
        try {
            city = ((MainThumbnail)thumbnailList.get(position)).getCity();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return city;
    }

    /**
     * Returns the entry's hasNewEvent flag, which is false unless setNewEvent has been called on
     * it.
     */
    public boolean getEventState(int position) {
    	boolean isHaveMotionEvent = false;
        try {
        	isHaveMotionEvent = ((MainThumbnail)thumbnailList.get(position)).hasNewEvent();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isHaveMotionEvent;
    }

    /**
     * "latest" is only the failure value; a MainThumbnail built with a null firmware state returns
     * null here.
     */
    public String getFwState(int position) {
    	String fw_state = "latest";
        try {
            fw_state = ((MainThumbnail)thumbnailList.get(position)).getFwState();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fw_state;
    }

    /**
     * Reads the connection type field, which is separate from the value getDeviceType returns.
     */
    public String getDevConntType(int position) {
    	String deviceType = null;
        try {
            deviceType = ((MainThumbnail)thumbnailList.get(position)).getDevConntType();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceType;
    }

    /**
     * "disabled" is returned only when the lookup throws, so a stored null still reaches the
     * caller.
     */
    public String getYoutubeStatus(int position) {
    	String youtubeStatus = "disabled";
    	try {
    		youtubeStatus = ((MainThumbnail)thumbnailList.get(position)).getYoutubeStatus();
    	} catch (Exception e) {
            e.printStackTrace();
        }

        return youtubeStatus;
    }

    public String getYoutubeId(int position) {
    	String youtubeId = "";
    	try {
    		youtubeId = ((MainThumbnail)thumbnailList.get(position)).getYoutubeId();
    	} catch (Exception e) {
            e.printStackTrace();
        }

        return youtubeId;
    }
    
    /**
     * The click flag starts false in every MainThumbnail and changes only through setClickState or
     * setClick.
     */
    public boolean getClickState(int position) {
    	boolean hasClick = false;
        try {
        	hasClick = ((MainThumbnail)thumbnailList.get(position)).hasClick();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasClick;
    }
    
    public void setClickState(int position, boolean hasClick) {
        try {
            ((MainThumbnail)thumbnailList.get(position)).setClick(hasClick);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the notification flag, false on failure.
     */
    public boolean getEnableNotification(int position) {
        boolean enableNotification = false;
        try {
            enableNotification = ((MainThumbnail)thumbnailList.get(position)).isEnableNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return enableNotification;
    }

    /**
     * On a bad position the flag is left unchanged and only a stack trace is printed.
     */
    public void setEnableNotification(int position, boolean enableNotification) {
        try {
            ((MainThumbnail)thumbnailList.get(position)).setEnableNotification(enableNotification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
