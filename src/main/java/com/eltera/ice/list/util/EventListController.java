/*
 * Event-list controller built on BaseListController: it binds one event row's views into the
 * inherited listHolder and gives accessors that cast entries of thumbnailList to EventThumbnail.
 * Each getter and setter catches any exception, such as a bad position or an entry of another
 * type, prints the stack trace and then returns an empty string or does nothing. Callers therefore
 * cannot tell a failed lookup from a field that is really empty.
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

public class EventListController extends BaseListController {
    private static final String TAG = "EventListController";

    public EventListController(Context context, ListView list, BaseAdapter adapter,
                               List<? extends BaseThumbnail> datas, ICEManager iceMgr) {
        super(context, list, adapter, datas, iceMgr);
    }

    /**
     * String codes for event types, kept as compile-time constants so they can be used without an
     * EventListController instance.
     */
    public class EventState {
        public static final String EVENT_AUDIO_DETECT = "AD";
        public static final String EVENT_AUDIO = "35";
        public static final String EVENT_MOTION_DETECT = "MD";
        public static final String EVENT_MOTION = "19";
        public static final String EVENT_MERGE = "motion-sound";
    }

    /**
     * The seven views are passed in the order this ListHolder constructor expects; a missing ID
     * gives a null view, and a view of another type throws ClassCastException on the cast.
     */
    @Override
    public void createListHolder(View convertView) {
        listHolder = new ListHolder(
                (ImageView) convertView.findViewById(R.id.event_list_preview_image),
                (TextView) convertView.findViewById(R.id.event_date),
                (TextView) convertView.findViewById(R.id.event_time),
                (TextView) convertView.findViewById(R.id.event_city),
                (TextView) convertView.findViewById(R.id.event_sound),
                (TextView) convertView.findViewById(R.id.event_motion),
                (TextView) convertView.findViewById(R.id.event_no_cvr));
    }

    @Override
    public String getName(int position) {
        String name = "";
        try {
            // If the entry exists but its name is null, null is returned rather than the empty
            // default.
            name = ((EventThumbnail)thumbnailList.get(position)).getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    public String getDate(int position) {
        String date = "";
        try {
            date = ((EventThumbnail)thumbnailList.get(position)).getDate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * On a bad position or a non-EventThumbnail entry the date is not stored and nothing signals
     * the failure.
     */
    public void setDate(int position, String date) {
        try {
            ((EventThumbnail)thumbnailList.get(position)).setDate(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getTime(int position) {
        String time = "";
        try {
            time = ((EventThumbnail)thumbnailList.get(position)).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    public void setTime(int position, String time) {
        try {
            ((EventThumbnail)thumbnailList.get(position)).setTime(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getType(int position) {
        String type = "";
        try {
            type = ((EventThumbnail)thumbnailList.get(position)).getType();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }

    public void setType(int position, String type) {
        try {
            ((EventThumbnail)thumbnailList.get(position)).setType(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored UTC time as-is, with "" when the lookup fails; nothing here converts it
     * using getTimezone.
     */
    public String getUtcTime(int position) {
        String utcTime = "";
        try {
            utcTime = ((EventThumbnail)thumbnailList.get(position)).getUtcTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return utcTime;
    }

    public String getTimezone(int position) {
        String zone = "";
        try {
            zone = ((EventThumbnail)thumbnailList.get(position)).getTimeZone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zone;
    }

    public String getCity(int position) {
        String city = "";
        try {
            city = ((EventThumbnail)thumbnailList.get(position)).getCity();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return city;
    }


}
