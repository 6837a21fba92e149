/*
 * Loads, shows, cycles and frees thumbnail bitmaps for the rows of a ListView. Each row's data is
 * a BaseThumbnail in thumbnailList, and each row view is found by the id position + BASE_INDEX,
 * with a ListHolder in its tag. Background ApiThread instances fill bitmap slots on the items,
 * then post positions to ShowImgHandler, which sets the slot-0 bitmap on the row and refreshes the
 * adapter, and to RunApiThreadHandler, which counts loads. If the first item is a MainThumbnail,
 * one slot per camera is loaded; otherwise three slots per event row are loaded, and
 * changeImgRunnable rotates them every second. The UI thread and the loader threads share
 * thumbnailList and the flags isApiInterrupt, isPause and isUserClickloading. Call
 * setThumbnailList for the first load and loadPicturefromPosition on scrolling; recycleImg() is
 * the last call, since it empties the list and drops the handlers.
 */
package com.eltera.ice.list.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltera.ice.R;
import com.eltera.ice.playback360.dataprocess.DataProcess;
import com.eltera.ice.util.ICEManager;
import com.eltera.ice.util.Utility;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Subclasses supply only createListHolder; all loading, display and freeing logic lives here and
 * works on whatever row views the subclass builds, as long as each carries a ListHolder tag and
 * the id position + BASE_INDEX.
 */
public abstract class BaseListController {

    private static final String TAG = "BaseListController";

    private ListView listView;
    private BaseAdapter adapter;
    private ICEManager iceManager;


    /**
     * Offset added to a list position to get the row view id, so row 4 is looked up with
     * findViewById(10004) by both handlers and changeImg.
     */
    public static final int BASE_INDEX = 10000;
    /**
     * Number of bitmap slots fetched per event item by the event loop in ApiThread (slots 0, 1 and
     * 2), and also the offset added to a row index in the message setThumbnailList sends when an
     * item is already full.
     */
    public static final int VISIBLE_ITEM_COUNT = 3;


    /**
     * Read by ShowImgHandler: while true, no row bitmap is set and the adapter is not refreshed.
     * Set through setPauseState, which also stops the image cycle.
     */
    private boolean isPause = false;

    private Context context;

    /**
     * Shared by the UI thread and every ApiThread, and the very List object passed to the
     * constructor. The type of its first element decides main-list or event-list handling.
     */
    public List<? extends BaseThumbnail> thumbnailList;


    /**
     * Both handlers hold the controller only weakly. They are created in the constructor and set
     * to null by recycleImg(), after which loader threads skip sending messages.
     */
    private ShowImgHandler showImgHandler;
    private RunApiThreadHandler runApiThreadHandler;

    /**
     * Width of the event-row window: loads and image cycling cover three rows from the start
     * position, e.g. start 6 covers rows 6, 7 and 8.
     */
    private static final int CHANGE_LIMIT = 3;

    /**
     * Holder of the row most recently looked up by ShowImgHandler or set through setListHolder; it
     * is overwritten on each lookup.
     */
    public ListHolder listHolder;


    /**
     * Delay in milliseconds between two steps of the event-image cycle.
     */
    private static final int CHANGE_IMG_DURATION = 1000;


    /**
     * Window of rows to load, [startPosition, endPosition). It is reset to 0..3 by
     * setThumbnailList and moved by loadPicturefromPosition.
     */
    private int startPosition = 0;
    private int endPosition;
    /**
     * A Handler built with no Looper argument binds to the constructing thread's Looper, so the
     * cycle runnable runs on that thread; the controller therefore has to be built on a thread
     * that has a Looper, such as the main thread.
     */
    private Handler changeImgHandler = new Handler();
    /**
     * Indices of the three bitmap slots an item can hold; main-list items use only slot 0.
     */
    private static final int INITIAL_INDEX = 0;

    private static final int SECOND_INDEX = 1;
    private static final int THIRD_INDEX = 2;
    /**
     * Rows rotated by changeImg, [changeStartPosition, changeEndPosition). The constructor sets
     * 0..3, and setChangePosition moves the window.
     */
    private int changeStartPosition = 0;
    private int changeEndPosition = 0;
    /**
     * Placeholder bitmaps are static, so every controller shares them. Each is decoded once, on
     * first need, with the context of the controller that needs it first.
     */
    private static Bitmap noCVRDummy = null;
    private static Bitmap cameraOffDummy = null;

    private static Bitmap cameraDisconnectDummy = null;
    /**
     * Checked by ApiThread before and between downloads and by RunApiThreadHandler. Setting it
     * stops further downloads, but a download already in progress runs to its end.
     */
    private boolean isApiInterrupt = false;
    /**
     * 10 after a main-list load has started and 12 for an event list. It picks which slots the
     * scroll recycle drops and the offset RunApiThreadHandler uses; the initial 0 is treated like
     * the event case.
     */
    private int mode = 0;
    /**
     * Reset to 0 on each scroll recycle and raised by one per accepted RunApiThreadHandler
     * message, up to LOADING_LIMMIT_FOR_GET_MAINTHUMB.
     */
    private int loadingcount = 0;
    private static Bitmap transferDummy = null;
    /**
     * While true, loadPicturefromPosition downloads nothing and changeImg and the cycle stop.
     * setThumbnailList clears it.
     */
    private boolean isUserClickloading = false;
    private static final int LOADING_LIMMIT_FOR_GET_MAINTHUMB = 10;
    private static final int LOADING_LIMMIT_FOR_GET_EVENT_THUMB = 1;
    /**
     * Fractions of the list size that bound the kept window around the current position during a
     * scroll recycle: 25% below and 75% above.
     */
    private static final double RECYCLE_LIMIT_DOWN = 0.25;
    private static final double RECYCLE_LIMIT_UP = 0.75;
    private static Bitmap firmwareUpgradingDummy = null;
    private static Bitmap firmwareUpgradingDummyMini = null;

    /**
     * Read only through hasCVRPlan in setThumbnailList, where it gates the whole first event-list
     * load.
     */
    private boolean enableCVRPlan = false;

    /**
     * View holder kept as a row view's tag. Each constructor fills the fields of one row layout,
     * and the fields the other layout uses stay null.
     */
    public class ListHolder {

        public ImageView thumbnail;
        public ImageView play;
        public TextView name;
        public TextView status;
        public ImageView youtube;
        public ImageView event;
        public ImageView setting;
        public ImageView fw;
        public ImageView notification;
        public TextView notifyText;
        //For Camera Event List view
        public TextView date;
        public TextView time;
        public TextView city;
        public TextView sound;
        public TextView motion;
        public TextView noCVR;

        /**
         * Main-list row: camera thumbnail, controls and status texts. The event-row text fields
         * stay null.
         */
        public ListHolder(ImageView thumbnail, ImageView play, TextView name, TextView status, ImageView youtube, ImageView event, ImageView setting, ImageView fw, ImageView notification, TextView notifyText) {
            this.thumbnail = thumbnail;
            this.play = play;
            this.name = name;
            this.status = status;
            this.youtube = youtube;
            this.event = event;
            this.setting = setting;
            this.fw = fw;
            this.notification = notification;
            this.notifyText = notifyText;
        }

        /**
         * Event-list row. The second parameter is stored in date, and the main-list fields stay
         * null.
         */
        public ListHolder(ImageView thumbnail, TextView data, TextView time, TextView city, TextView sound, TextView motion, TextView noCVR) {
            this.thumbnail = thumbnail;
            this.date = data;
            this.time = time;
            this.city = city;
            this.sound = sound;
            this.motion = motion;
            this.noCVR = noCVR;
        }

    }

    /**
     * Stores the collaborators and builds both handlers on the calling thread's Looper, because
     * Handler's no-argument constructor uses the current thread's Looper. It also sets the cycle
     * window to rows 0..2. No loading starts until setThumbnailList or loadPicturefromPosition is
     * called.
     */
    public BaseListController(Context context, ListView lv, BaseAdapter adapter, List<? extends BaseThumbnail> bt, ICEManager im) {
        this.context = context;
        this.listView = lv;
        this.adapter = adapter;
        this.thumbnailList = bt;
        this.iceManager = im;

        showImgHandler = new ShowImgHandler(this);
        runApiThreadHandler = new RunApiThreadHandler(this);
        setChangePosition(INITIAL_INDEX);
    }

    //for first loading
    public void setThumbnailList() {
        // First load. It resets the load window to rows 0..2 and clears the user-click flag. In
        // main mode, one source-10 thread is started if item 0 has no slot-0 bitmap. In event
        // mode, when a CVR plan is enabled, the cycle timer starts and each row in 0..2 gets
        // either a loader thread or a "full" message, depending on item 0.
        if (adapter != null) {
            Log.d(TAG, "adapter.getCount() === " + adapter.getCount());
        }
        startPosition = 0;
        endPosition = 3;
        isUserClickloading = false;
        // An empty list fails this test and goes to the event branch, where every row is then
        // skipped because no row index is below the adapter count.
        if (thumbnailList.size() > 0 && thumbnailList.get(0) instanceof MainThumbnail) {
            Log.d(TAG, "setThumbnailList MainList Mode");

            // Only item 0 is checked; the single thread started here walks the whole list itself.
            if (((startPosition < thumbnailList.size()) && thumbnailList.get(startPosition).getThumbnailfromPosition(INITIAL_INDEX) == null)) {
                ApiThread apiThread = new ApiThread(10, thumbnailList.get(startPosition), startPosition, 0);
                apiThread.start();
                this.mode = 10;
            } else {
                Log.d(TAG, "setThumbnailList Loading sucess or index out of bound");
            }
        } else {
            Log.d(TAG, "setThumbnailList EventList Mode");
            if (hasCVRPlan()) {
                endPosition = startPosition + CHANGE_LIMIT;
                // Removing before posting keeps at most one pending cycle step, however often the
                // first load is called.
                changeImgHandler.removeCallbacks(changeImgRunnable);
                changeImgHandler.postDelayed(changeImgRunnable, CHANGE_IMG_DURATION);
                for (int i = startPosition; i < endPosition; i++) {
                    if (adapter != null && i < adapter.getCount()) {
                        // The fullness test reads item startPosition (0) on every pass, so either
                        // all rows get threads or none do. It sends a download only if some slot
                        // of item 0 is still empty.
                        if ((startPosition < thumbnailList.size()) && (thumbnailList.get(startPosition).getThumbnailfromPosition(INITIAL_INDEX) == null || thumbnailList.get(startPosition).getThumbnailfromPosition(SECOND_INDEX) == null || thumbnailList.get(startPosition).getThumbnailfromPosition(THIRD_INDEX) == null)) {
                            if (i < thumbnailList.size()) {
                                // threadmode is the row index modulo 3, so row 0 uses the
                                // position-0 loader, row 1 the position-1 loader and row 2 the
                                // position-2 loader.
                                ApiThread apiThread = new ApiThread(12, thumbnailList.get(i), i, i % 3);
                                apiThread.start();
                            }
                        } else {
                            Log.d(TAG, "thumbnailList is full ,don't download");
                            if (runApiThreadHandler != null) {
                                // The message carries i + VISIBLE_ITEM_COUNT, e.g. 3 for row 0,
                                // which RunApiThreadHandler treats as a list position.
                                runApiThreadHandler.sendMessage(runApiThreadHandler.obtainMessage(i + VISIBLE_ITEM_COUNT));
                            }
                        }
                    }
                    mode = 12;
                }
            }
        }
    }

    /**
     * Returns 0 once recycleImg() has set the list to null.
     */
    public int getCount() {
        if (thumbnailList != null) {
            return thumbnailList.size();
        }
        return 0;
    }

    /**
     * Returns null for a position at or past the end of the list or when the list is gone.
     */
    public Object getItem(int position) {
        if (thumbnailList != null && position < thumbnailList.size()) {
            return thumbnailList.get(position);
        } else {
            return null;
        }
    }

    /**
     * Returns the empty string when the position is out of range or the list is gone.
     */
    public String getName(int position) {
        if (thumbnailList != null && position < thumbnailList.size()) {
            return thumbnailList.get(position).getName();
        } else {
            return "";
        }
    }

    /**
     * The name is written straight into the shared item, so the change is visible to every holder
     * of that list.
     */
    public void setName(int position, String name) {
        if (thumbnailList != null && position < thumbnailList.size()) {
            thumbnailList.get(position).setName(name);
        } else if (position < thumbnailList.size()) {
            thumbnailList.get(position).setName("");
        }
    }

    public String getPath(int position) {
        if (thumbnailList != null && position < thumbnailList.size()) {
            return thumbnailList.get(position).getPath();
        } else {
            return "";
        }
    }

    public void setPath(int position, String name) {
        if (thumbnailList != null && position < thumbnailList.size()) {
            thumbnailList.get(position).setPath(name);
        } else if (position < thumbnailList.size()) {
            thumbnailList.get(position).setPath("");
        }
    }

    public Bitmap getThumbnail(int position) {
        if (thumbnailList != null && position < thumbnailList.size()) {
            return thumbnailList.get(position).getThumbnailfromPosition(INITIAL_INDEX);
        } else {
            return null;
        }
    }

    /**
     * Precondition: the item is a MainThumbnail. An event item makes the cast throw
     * ClassCastException.
     */
    public String getDeviceType(int position) {
        if (thumbnailList != null && position < thumbnailList.size()) {
            return ((MainThumbnail) thumbnailList.get(position)).getDeviceType();
        } else {
            return "";
        }
    }

    /**
     * Decodes the no-CVR placeholder on first use and caches it statically for all controllers.
     */
    public Bitmap getNoCVRThumbnail() {
        if (noCVRDummy == null) {
            noCVRDummy = Utility.resizeFromResourceId(context, R.drawable.dummy_no_cvr);
        }
        return noCVRDummy;
    }

    /**
     * Same lazy static caching as getNoCVRThumbnail, for the transparent image.
     */
    public Bitmap getTransparentDummy() {
        if (transferDummy == null) {
            transferDummy = Utility.resizeFromResourceId(context, R.drawable.transparent);
        }
        return transferDummy;
    }

    /**
     * Subclasses implement this for a row view. The handlers and changeImg later read a ListHolder
     * back from the tag of the row view found by id.
     */
    public abstract void createListHolder(View convertView);

    /**
     * Returns a placeholder for a row and sets nothing itself. All five placeholders are decoded
     * first if missing. For main items, firmware state "upgrading" wins, then camera status:
     * "camOff" gives camera-off; "disconn", "waitOn", "p2pWaitOn", "waitOff" and "p2pWaitOff" give
     * disconnect; any other status, e.g. "camOn", gives camera-off. Event items get no-CVR, and a
     * position past the end gives no-CVR.
     */
    public Bitmap setDummyImage(int pos) {
        Bitmap dummyImage = null;

        if (cameraOffDummy == null) {
            cameraOffDummy = Utility.resizeFromResourceId(context, R.drawable.dummy_camera_off);
        }
        if (cameraDisconnectDummy == null) {
            cameraDisconnectDummy = Utility.resizeFromResourceId(context, R.drawable.dummy_camera_disconnect);
        }
        if (noCVRDummy == null) {
            noCVRDummy = Utility.resizeFromResourceId(context, R.drawable.dummy_no_cvr);
        }
        if (firmwareUpgradingDummy == null) {
            firmwareUpgradingDummy = Utility.resizeFromResourceId(context, R.drawable.dummy_firmware_upgrade);
        }
        if (firmwareUpgradingDummyMini == null) {
            firmwareUpgradingDummyMini = Utility.resizeFromResourceId(context, R.drawable.dummy_firmware_upgrade_mini);
        }

        if (thumbnailList != null && thumbnailList.size() > 0 && pos < thumbnailList.size()) {
            if (thumbnailList.get(pos) instanceof MainThumbnail) {
                String state = ((MainThumbnail) thumbnailList.get(pos)).getStatus();
                String fwState = ((MainThumbnail) thumbnailList.get(pos)).getFwState();
                String deviceType = ((MainThumbnail) thumbnailList.get(pos)).getDeviceType();

                if (fwState.equals("upgrading")) {
                    // The constant comes first in equals, so a null device type picks the
                    // full-size upgrade image.
                    dummyImage = "ice-mini".equals(deviceType) ? firmwareUpgradingDummyMini : firmwareUpgradingDummy;

                } else if (state.equals("camOff")) {
                    dummyImage = cameraOffDummy;

                } else if (state.equals("disconn")) {
                    dummyImage = cameraDisconnectDummy;

                } else if (state.equals("waitOn") || state.equals("p2pWaitOn")) {
                    dummyImage = cameraDisconnectDummy;

                } else if (state.equals("waitOff") || state.equals("p2pWaitOff")) {
                    dummyImage = cameraDisconnectDummy;

                } else {
                    dummyImage = cameraOffDummy;
                }

            } else { // event list
                dummyImage = noCVRDummy;
            }

        } else if (pos < thumbnailList.size()) {
            String fwState = ((MainThumbnail) thumbnailList.get(pos)).getFwState();
            String deviceType = ((MainThumbnail) thumbnailList.get(pos)).getDeviceType();
            if (fwState.equals("upgrading")) {
                dummyImage = "ice-mini".equals(deviceType) ? firmwareUpgradingDummyMini : firmwareUpgradingDummy;
            } else {
                dummyImage = thumbnailList.get(pos) instanceof MainThumbnail ? cameraOffDummy : noCVRDummy;
            }

        } else {
            dummyImage = noCVRDummy;
        }

        return dummyImage;
    }


    //shows a loaded first thumbnail in its list row
    static class ShowImgHandler extends Handler {
        /**
         * The weak reference keeps queued messages from holding the controller alive; a message
         * arriving after collection is dropped.
         */
        WeakReference<BaseListController> mActivity;

        ShowImgHandler(BaseListController activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what is a list position. If the item's slot-0 bitmap is still null, only the
            // holder is fetched; if it is present and not recycled, it is set on that row's image.
            // In both cases the adapter is refreshed unless the controller is paused.
            BaseListController activity = mActivity.get();
            if (msg != null && activity != null) {
                Log.d(TAG, "showImgHandler === msg.what === " + msg.what + " isPause === " + activity.isPause);
                if (!activity.isPause) {
                    if (activity.thumbnailList != null && msg.what < activity.thumbnailList.size()) {

                        if (activity.thumbnailList.get(msg.what).getThumbnailfromPosition(INITIAL_INDEX) == null) {
                            Log.d(TAG, "thumbnailList ==null");

                            // Rows scrolled off screen have no view with that id, so nothing is
                            // drawn for them until a later refresh.
                            if (activity.listView.findViewById(msg.what + BASE_INDEX) != null) {
                                activity.listHolder = (ListHolder) activity.listView.findViewById(msg.what + BASE_INDEX).getTag();
                            } else {
                                Log.d(TAG, "thumbnailListList.get(msg.what) == null findView is null");
                            }
                        } else {
                            Log.d(TAG, "thumbnailList !=null");
                            if (activity.listView.findViewById(msg.what + BASE_INDEX) != null) {
                                activity.listHolder = (ListHolder) activity.listView.findViewById(msg.what + BASE_INDEX).getTag();

                                Log.d(TAG, "++++++++++++++++++++++++++++++++++++++++++++++++++");
                                Bitmap bitmap = activity.thumbnailList.get(msg.what).getThumbnailfromPosition(INITIAL_INDEX);
                                // Drawing a recycled Bitmap throws on Android, so recycled bitmaps
                                // are skipped.
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    if (activity.listHolder != null) {
                                        activity.listHolder.thumbnail.setImageBitmap(activity.thumbnailList.get(msg.what).getThumbnailfromPosition(INITIAL_INDEX));
                                    }
                                } else {
                                    Log.d(TAG, "bitmap == null && bitmap.isRecycled()");
                                }
                            } else {
                                Log.d(TAG, "thumbnailListList.get(msg.what) != null findView is null");
                            }
                        }
                    }

                    // The cast fails with ClassCastException when the context is not an Activity;
                    // the catch prints it, and then the adapter is not refreshed either.
                    try {
                        ((Activity) activity.context).setVisible(false);
                        if (activity.adapter != null) {
                            activity.adapter.notifyDataSetChanged();
                        }
                        ((Activity) activity.context).setVisible(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Raises the interrupt flag and cancels the pending cycle step. Threads already downloading
     * finish their current call, then stop at their next flag check.
     */
    public void interruptApiThread() {
        interruptApiThread(true);
        if (changeImgHandler != null) {
            changeImgHandler.removeCallbacks(changeImgRunnable);
        }
    }


    /**
     * Only clears the flag. No thread or cycle restarts, so a load call is needed afterwards.
     */
    public void wakeupApiThread() {
        interruptApiThread(false);
    }

    /**
     * Loader thread working directly on the controller's fields. Source 10 walks the whole main
     * list; any other source fills the three slots of the single item at position, using the
     * loader chosen by threadmode.
     */
    public class ApiThread extends Thread {

        private int source = 0;
        private BaseThumbnail baseThumbnail;
        private int position = 0;
        private int threadmode = 0;

        public ApiThread(int source, BaseThumbnail bt, int position, int threadmode) {
            this.source = source;
            this.baseThumbnail = bt;
            this.position = position;
            this.threadmode = threadmode;
        }

        @Override
        public void run() {
            Log.d(TAG, "position === " + position);
            try {
                // Locks this thread object, so it excludes only code synchronizing on the same
                // ApiThread, not other ApiThreads or the UI thread.
                synchronized (this) {
                    baseThumbnail.getCameraID();
                    if (!isApiInterrupt) {
                        // The main-list pass ignores position and threadmode and visits every item
                        // from index 0.
                        if (source == 10) {
                            Log.d(TAG, "Thread ConstantValue.Api.GET_THUMBNAIL");
                            if (thumbnailList != null) {
                                for (int i = 0; i < thumbnailList.size(); i++) {
                                    ((MainThumbnail) thumbnailList.get(i)).getCameraID();
                                    String cameraStatus = ((MainThumbnail) thumbnailList.get(i)).getStatus();

                                    String fwState = ((MainThumbnail) thumbnailList.get(i)).getFwState();
                                    String youtubeStatus = ((MainThumbnail) thumbnailList.get(i)).getYoutubeStatus();
                                    String youtubeId = ((MainThumbnail) thumbnailList.get(i)).getYoutubeId();
                                    Log.d(TAG, "The cameraStatus is " + cameraStatus);

                                    // A camera that is upgrading gets no download and no messages,
                                    // so its row keeps whatever image it has.
                                    if (fwState.equals("upgrading")) {
                                        Log.d(TAG, "The firmware is upgrading now ");

                                    } else if (cameraStatus.equals("camOn")
                                            || cameraStatus.equals("waitOn")
                                            || cameraStatus.equals("waitOff")
                                            || cameraStatus.equals("p2pOn")
                                            || cameraStatus.equals("p2pWaitOn")
                                            || cameraStatus.equals("p2pWaitOff")
                                            || cameraStatus.equals("p2pConnecting")) {

                                        if (!isApiInterrupt) {
                                            if (thumbnailList.size() > 0) {
                                                // For a live stream, the thumbnail path is fetched
                                                // only when path slot 0 is empty. If a path is
                                                // already stored, nothing is loaded, even when the
                                                // bitmap is null.
                                                if (youtubeStatus.equals("live")) {
                                                    if (thumbnailList.get(i).getPathList(0) == null) {
                                                        Log.d(TAG, "No path,download this ....");
                                                        String youtubeVideoPath = iceManager.getYoutubeVideoThumbnailPath(youtubeId);
                                                        Log.d(TAG, "The path is  ...." + youtubeVideoPath + " i === " + i);
                                                        // The size is checked again after the network call,
                                                        // because recycleImg() on the UI thread can clear
                                                        // the list meanwhile.
                                                        if (thumbnailList.size() > i && youtubeVideoPath != null) {
                                                            thumbnailList.get(i).setPathList(0, youtubeVideoPath);
                                                            Log.d(TAG, "No Bitmap index 0 in get Camra List,download this ....");
                                                            thumbnailList.get(i).setThumbnailListforPosition(0, Utility.getBitmapPosition0FromURL(thumbnailList.get(i).getPathList(0), context, DataProcess.getReverse(context, thumbnailList.get(i).getCameraID()), false));
                                                        }
                                                    }

                                                } else {
                                                    // For a camera that is not live, slot 0 is filled
                                                    // from a file keyed by camera ID, and only when the
                                                    // slot is empty.
                                                    if (thumbnailList.get(i).getThumbnailfromPosition(INITIAL_INDEX) == null) {
                                                        Log.d(TAG, "Get thumbnail.");
                                                        thumbnailList.get(i).setThumbnailListforPosition(0, Utility.getBitmapFromFile(thumbnailList.get(i).getCameraID(), context, DataProcess.getReverse(context, thumbnailList.get(i).getCameraID())));
                                                    }
                                                }
                                            }
                                            // Both messages go out for every eligible camera, even
                                            // when no new bitmap was stored, so the row is
                                            // refreshed anyway.
                                            if (showImgHandler != null) {
                                                showImgHandler.sendMessage(showImgHandler.obtainMessage(i));
                                            }
                                            if (runApiThreadHandler != null) {
                                                runApiThreadHandler.sendMessage(runApiThreadHandler.obtainMessage(i));
                                            }

                                        } else {
                                            Log.d(TAG, "isApiInterrupt Interrupt ");
                                        }


                                    } else {
                                        Log.d(TAG, "Camera is off or disconnect... " + i);
                                    }
                                }
                            }
                        } else { // event
                            Log.d(TAG, "Thread EVENT GET_THUMBNAIL mPosition " + position);
                            // Each pass handles one slot of the same item. Every empty slot is
                            // downloaded with the same loader, chosen by threadmode. After slot 0,
                            // whether it was fetched now or already present, the row is asked to
                            // show it.
                            for (int i = 0; i < VISIBLE_ITEM_COUNT; i++) {
                                if (!isApiInterrupt) {
                                    if (thumbnailList != null && position < thumbnailList.size()) {
                                        if (thumbnailList.get(position).getThumbnailfromPosition(i) == null) {
                                            Log.d(TAG, "No Bitmap,download this ....");
                                            if (!isApiInterrupt) {
                                                // Values 0, 1 and 2 pick the loader; any other
                                                // threadmode leaves the slot empty.
                                                switch (threadmode) {
                                                    case 0:
                                                        Log.d(TAG, "Thread 0 index" + i + "go");
                                                        thumbnailList.get(position).setThumbnailListforPosition(i, Utility.getBitmapPosition0FromURL(thumbnailList.get(position).getPathList(i), context, DataProcess.getReverse(context, thumbnailList.get(position).getCameraID()), false));
                                                        break;
                                                    case 1:
                                                        Log.d(TAG, "Thread 1 index" + i + "go");
                                                        thumbnailList.get(position).setThumbnailListforPosition(i, Utility.getBitmapPosition1FromURL(thumbnailList.get(position).getPathList(i), context, DataProcess.getReverse(context, thumbnailList.get(position).getCameraID())));
                                                        break;
                                                    case 2:
                                                        Log.d(TAG, "Thread 2 index" + i + "go");
                                                        thumbnailList.get(position).setThumbnailListforPosition(i, Utility.getBitmapPosition2FromURL(thumbnailList.get(position).getPathList(i), context, DataProcess.getReverse(context, thumbnailList.get(position).getCameraID())));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            } else {
                                                Log.d(TAG, "isApiInterrupt Interrupt");
                                            }

                                        }
                                        if (i == 0) {
                                            Log.d(TAG, "Load index 0 pic ,show position" + position);
                                            if (showImgHandler != null) {
                                                showImgHandler.sendMessage(showImgHandler.obtainMessage(position));
                                            }
                                        }
                                    } else {
                                        Log.d(TAG, "thumbnailList is null or position incorrect ");
                                    }
                                } else {
                                    Log.d(TAG, "isApiInterrupt Interrupt ");
                                }
                            }
                            Log.d(TAG, "Thread" + threadmode + "finish");
                            Log.d(TAG, "url finish is position " + position);
                            // One completion message per item, sent after all three slots even
                            // when the interrupt flag stopped the downloads.
                            if (runApiThreadHandler != null) {
                                runApiThreadHandler.sendMessage(runApiThreadHandler.obtainMessage(position));
                            }

                        }
                    } else {
                        Log.d(TAG, "Interrupt ");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Pausing cancels the pending cycle step. Resuming only clears the flag: the cycle restarts on
     * the next load call, and running threads are not affected.
     */
    public void setPauseState(boolean state) {
        isPause = state;
        if (isPause) {
            changeImgHandler.removeCallbacks(changeImgRunnable);
        }
    }


    /**
     * Precondition: the view's tag is a ListHolder, otherwise the cast throws ClassCastException.
     */
    public void setListHolder(View convertView) {
        listHolder = (ListHolder) convertView.getTag();
    }

    public ListHolder getListHolder() {
        return listHolder;
    }

    /**
     * True blocks downloads in loadPicturefromPosition and stops the cycle after its current step.
     */
    public void setUserClickloading(boolean userClickloading) {
        this.isUserClickloading = userClickloading;
    }

    /**
     * Returns the empty string for an out-of-range position or a released list.
     */
    public String getCameraID(int position) {
        if (thumbnailList != null && position < thumbnailList.size()) {
            return thumbnailList.get(position).getCameraID();
        } else {
            return "";
        }
    }


    /**
     * Scroll or visible-range load. It does nothing while user-click loading. Otherwise it first
     * frees bitmaps far from curpos (when the scroll flag is set), then starts loaders for the new
     * window. Unlike setThumbnailList, it does not check the CVR plan or whether item 0 is full.
     */
    public void loadPicturefromPosition(int curpos, boolean isUserScrollloading) {
        if (!isUserClickloading) {
            recycleImg(curpos, isUserScrollloading);
            startPosition = curpos;
            if (thumbnailList != null && thumbnailList.size() > 0) {
                // As in setThumbnailList, the element type of item 0 picks the mode for the whole
                // list.
                if (thumbnailList.get(0) instanceof com.eltera.ice.list.util.MainThumbnail) {
                    Log.d(TAG, "loadPicturefromPosition MainList Mode");
                    // Only the item at curpos is tested; the one source-10 thread started then
                    // covers every camera.
                    if ((startPosition < thumbnailList.size()) && thumbnailList.get(startPosition).getThumbnailfromPosition(INITIAL_INDEX) == null) {
                        ApiThread apiThread = new ApiThread(10, thumbnailList.get(startPosition), startPosition, 0);
                        apiThread.start();
                        mode = 10;
                    } else {
                        Log.d(TAG, "Loading sucess or index out of bound");
                    }
                } else {
                    // The cycle restarts for the window set by setChangePosition, which this
                    // method does not move.
                    mode = 12;
                    changeImgHandler.removeCallbacks(changeImgRunnable);
                    changeImgHandler.postDelayed(changeImgRunnable, CHANGE_IMG_DURATION);
                    Log.d(TAG, "loadPicturefromPosition EventList Mode");
                    // The end is clamped to the list size. Example: curpos 8 and size 10 give end
                    // min(11, 10) = 10, so rows 8 and 9 start threads with threadmode 2 and 0.
                    endPosition = startPosition + CHANGE_LIMIT;
                    if (endPosition > thumbnailList.size()) {
                        endPosition = thumbnailList.size();
                    }
                    for (int i = startPosition; i < endPosition; i++) {
                        if (adapter != null && i < adapter.getCount()) {
                            Log.d(TAG, "position" + i);
                            if (i < thumbnailList.size()) {
                                ApiThread apiThread = new ApiThread(12, thumbnailList.get(i), i, i % 3);
                                apiThread.start();
                            }
                        }
                    }
                }


            } else {
                Log.d(TAG, "Thumbnail is null or error ~~~~~~~~~~~~~~~~ ");
            }
        } else {
            Log.d(TAG, "!!!!!!!!!!!!!!!!Don't download!!!!!!!!!!!!!!!!!!");
        }
    }


    /**
     * Frees bitmaps only when called for a user scroll; with false it returns without change. It
     * keeps the items from curpos - 25% to curpos + 75% of the list size. Main mode drops slot 0
     * outside that range; event mode drops all three slots.
     */
    private void recycleImg(int curpos, boolean isUserScrollloading) {

        if (isUserScrollloading) {
            Log.d(TAG, "isUserScrollloading");
            int boundendposition = 0;
            int boundstartposition = 0;
            loadingcount = 0;
            // Both bounds are truncated toward zero. Example: size 40 and curpos 20 give 20 - 10 =
            // 10 and 20 + 30 = 50, so items 0..9 are freed and nothing above, since 50 is past the
            // end.
            boundendposition = (int) (curpos - Math.abs(thumbnailList.size() * RECYCLE_LIMIT_DOWN));
            boundstartposition = (int) (curpos + Math.abs(thumbnailList.size() * RECYCLE_LIMIT_UP));
            if (mode == 10) {
                Log.d(TAG, "Recycle Api.GET_THUMBNAIL");
                // With size 10 and curpos 3, the lower bound is (int) 0.5 = 0, so this loop is
                // skipped and nothing below curpos is freed.
                if (boundendposition > 0) {
                    for (int i = 0; i < boundendposition; i++) {
                        if (thumbnailList != null && i < thumbnailList.size()) {
                            if (thumbnailList.get(i).getThumbnailfromPosition(INITIAL_INDEX) != null) {
                                Log.d(TAG, "Recycle position" + i);
                                thumbnailList.get(i).removeThumb(INITIAL_INDEX);
                            } else {
                                Log.d(TAG, "Is recycle");
                            }
                        } else {
                            Log.d(TAG, "Thumbnail is null or error");
                        }
                    }
                }
                if (boundstartposition < thumbnailList.size()) {
                    for (int i = boundstartposition; i < thumbnailList.size(); i++) {
                        if (thumbnailList != null && i < thumbnailList.size()) {

                            if (thumbnailList.get(i).getThumbnailfromPosition(INITIAL_INDEX) != null) {
                                Log.d(TAG, "Recycle position" + i);
                                thumbnailList.get(i).removeThumb(INITIAL_INDEX);
                            } else {
                                Log.d(TAG, "Is recycle");
                            }
                        } else {
                            Log.d(TAG, "Thumbnail is null or error");
                        }
                    }
                }


            } else {
                Log.d(TAG, "Recycle GET_EVENT_THUMBNAIL");
                if (boundendposition > 0) {
                    for (int i = 0; i < boundendposition; i++) {
                        if (thumbnailList != null && i < thumbnailList.size()) {
                            if (thumbnailList.get(i).getThumbnailfromPosition(INITIAL_INDEX) != null) {
                                Log.d(TAG, "Recycle position" + i);
                                thumbnailList.get(i).removeThumb(INITIAL_INDEX);
                            }
                            if (thumbnailList.get(i).getThumbnailfromPosition(SECOND_INDEX) != null) {
                                Log.d(TAG, "Recycle position" + i);
                                thumbnailList.get(i).removeThumb(SECOND_INDEX);
                            }
                            if (thumbnailList.get(i).getThumbnailfromPosition(THIRD_INDEX) != null) {
                                Log.d(TAG, "Recycle position" + i);
                                thumbnailList.get(i).removeThumb(THIRD_INDEX);
                            }
                        } else {
                            Log.d(TAG, "Thumbnail is null or error");
                        }
                    }
                }
                if (boundstartposition < thumbnailList.size()) {
                    for (int i = boundstartposition; i < thumbnailList.size(); i++) {
                        if (thumbnailList != null && i < thumbnailList.size()) {
                            if (thumbnailList.get(i).getThumbnailfromPosition(INITIAL_INDEX) != null) {
                                Log.d(TAG, "Recycle position" + i);
                                thumbnailList.get(i).removeThumb(INITIAL_INDEX);
                            }
                            if (thumbnailList.get(i).getThumbnailfromPosition(SECOND_INDEX) != null) {
                                Log.d(TAG, "Recycle position" + i);
                                thumbnailList.get(i).removeThumb(SECOND_INDEX);
                            }
                            if (thumbnailList.get(i).getThumbnailfromPosition(THIRD_INDEX) != null) {
                                Log.d(TAG, "Recycle position" + i);
                                thumbnailList.get(i).removeThumb(THIRD_INDEX);
                            }
                        } else {
                            Log.d(TAG, "Thumbnail is null or error");
                        }
                    }
                }


            }
        }

    }

    /**
     * Final teardown. Every item's bitmaps are removed, the very list passed to the constructor is
     * cleared (so its other holders see it empty), and the handlers, adapter, runnable and holder
     * are dropped. Loader threads that later find the handlers null send no messages, and getCount
     * then returns 0.
     */
    public void recycleImg() {
        if (thumbnailList != null) {
            for (int i = 0; i < thumbnailList.size(); i++) {
                thumbnailList.get(i).removeAllThumb();
            }
            thumbnailList.clear();
            thumbnailList = null;
        }
        if (showImgHandler != null) {
            showImgHandler = null;
        }
        if (runApiThreadHandler != null) {
            runApiThreadHandler = null;
        }
        if (adapter != null) {
            adapter = null;
        }
        // The pending cycle step is cancelled before the runnable and handler are dropped, so no
        // step runs after teardown.
        if (changeImgHandler != null) {
            if (changeImgRunnable != null) {
                changeImgHandler.removeCallbacks(changeImgRunnable);
                changeImgRunnable = null;
            }

            changeImgHandler = null;
        }
        if (listHolder != null) {
            listHolder = null;
        }
    }

    public void interruptApiThread(boolean state) {
        Log.d(TAG, "interruptApiThread" + state);
        // Written here and read by loader threads and RunApiThreadHandler; the flag alone starts
        // or stops nothing.
        isApiInterrupt = state;
    }

    /**
     * Holds the controller weakly, like ShowImgHandler. Each accepted message raises loadingcount
     * and calls the private recycleImg with false, which changes nothing, so its visible effect is
     * the count.
     */
    static class RunApiThreadHandler extends Handler {
        WeakReference<BaseListController> mActivity;

        RunApiThreadHandler(BaseListController activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseListController activity = mActivity.get();
            if (msg != null && activity != null) {
                Log.d(TAG, "runApiThreadHandler load position" + msg.what);
                Log.d(TAG, "mode" + activity.mode);
                // A message is accepted only when not interrupted, the position is before the last
                // item and fewer than 10 loads have been counted. Example: with 5 items, position
                // 4 fails because 4 < 4 is false.
                if ((!activity.isApiInterrupt) && activity.thumbnailList != null && (msg.what < activity.thumbnailList.size() - 1) && activity.loadingcount < LOADING_LIMMIT_FOR_GET_MAINTHUMB) {
                    activity.loadingcount++;

                    if (activity.mode == 10) {
                        Log.d(TAG, "loadingcount for mainthumb" + activity.loadingcount);
                        // Main mode passes the next position, and event mode passes the position
                        // plus 3.
                        activity.recycleImg(msg.what + 1, false);
                    } else {
                        Log.d(TAG, "loadingcount for eventthumb" + activity.loadingcount);
                        activity.recycleImg(msg.what + CHANGE_LIMIT, false);
                    }
                } else {
                    Log.d(TAG, "runApiThreadHandler error");
                }
            }
        }
    }

    /**
     * Sets the rotated rows to [position, position + 3), e.g. 6 gives rows 6, 7 and 8.
     */
    public void setChangePosition(int position) {
        changeStartPosition = position;
        changeEndPosition = position + CHANGE_LIMIT;
    }

    /**
     * Runs one rotation, then re-posts itself every second unless user-click loading is on.
     * Pausing, interrupting and teardown cancel it, and it runs on the thread that built the
     * controller.
     */
    private Runnable changeImgRunnable = new Runnable() {

        @Override
        public void run() {
            changeImg();
            if (!isUserClickloading) {
                changeImgHandler.postDelayed(this, CHANGE_IMG_DURATION);
            }
        }

    };

    /**
     * For each row in the cycle window, it advances the item's shown index and sets the bitmap for
     * the new index on the row. If that slot is empty, the index still advances but the row keeps
     * its old image. The user-click flag is checked twice per row, so the cycle can stop
     * mid-window.
     */
    private void changeImg() {
        Log.d(TAG, "changeStartPosition === " + changeStartPosition + " changeEndPosition === " + changeEndPosition);
        Log.d(TAG, "isUserClickloading === " + isUserClickloading);
        BaseThumbnail baseThumb;
        for (int i = changeStartPosition; i < changeEndPosition; i++) {
            if (isUserClickloading) {
                Log.d(TAG, "isUserClickloading is true, need to break i === " + i);
                break;
            } else {
                if (i < thumbnailList.size()) {
                    baseThumb = thumbnailList.get(i);
                    int index = baseThumb.getIndex();
                    // The index wraps to 0 after slot 2 or after the last stored path. Example: an
                    // item with two paths goes 0, 1, 0; one with three or more goes 0, 1, 2, 0.
                    if (index == 2 || index == baseThumb.getPathList().size() - 1) {
                        index = 0;
                    } else {
                        index++;
                    }
                    baseThumb.setIndex(index);
                    // Rows off screen have no view with this id, so their index advances with
                    // nothing drawn.
                    View targetView = listView.findViewById(i + BASE_INDEX);
                    Bitmap bm = baseThumb.getThumbnailfromPosition(index);
                    if (isUserClickloading) {
                        Log.d(TAG, "isUserClickloading is true in change, need to break i === " + i);
                        break;
                    } else {
                        if (bm != null) {
                            if (targetView != null) {
                                ListHolder listHolder = (ListHolder) targetView.getTag();
                                // Precondition: the row view found by id carries a ListHolder tag.
                                listHolder.thumbnail.setImageBitmap(bm);

                            } else {
                                Log.d(TAG, "changeImg() thumbnailListList.get(msg.what) != null findView is null");
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "changeImg() the position is over to list size");
                }
            }
        }

    }

    /**
     * Only the first event-list load in setThumbnailList reads this flag, through hasCVRPlan.
     */
    public void enableCVRPlan(boolean b) {
        enableCVRPlan = b;
    }

    public boolean hasCVRPlan() {
        return enableCVRPlan;
    }

}
