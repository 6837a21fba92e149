/*
 * Entries are built with a camera id and name, and the constructor then fills the bitmap slot list
 * with nulls, so all three slots exist from the start. Callers address bitmaps and paths by slot
 * position through separate accessors, so keeping the two lists in step is up to them. A single
 * path, a display name and an integer index are held beside the lists, and no method here reads
 * them.
 */
package com.eltera.ice.list.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-camera list entry holding a fixed set of event bitmaps plus a parallel list of their paths;
 * removeAllThumb frees the bitmaps and keeps the paths, so a listed entry can load its images again.
 */
public class BaseThumbnail {
    private static final String TAG = "BaseThumbnail";
    private String cameraID;
    private String name;

    private String path;

    /**
     * Grows on demand in setPathList: an index below the size replaces an entry, an index equal to
     * the size appends, and a larger index makes ArrayList.add throw IndexOutOfBoundsException.
     */
    private List<String> pathList = new ArrayList<String>();

    private List<Bitmap> eventImgList;

    /**
     * Fixes the size of eventImgList; setThumbnailListforPosition cannot add slots past this
     * count.
     */
    private static final int COVERT_IMG_NUMBER = 3;

    private int index = 0;

    public BaseThumbnail(String cameraID, String name, Bitmap thumbnail, Boolean isUpdated) {
        this.cameraID = cameraID;
        this.name = name;
        initialImgList();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPathList(int index, String path) {
        if (pathList != null) {
            if (index < pathList.size()) {
                pathList.set(index, path);
            } else {
                pathList.add(index, path);
            }
        }
    }

    public List<String> getPathList() {
        return pathList;
    }

    /**
     * An index at or past the size gives null, but a negative index still throws from
     * ArrayList.get.
     */
    public String getPathList(int innerIndex) {
        if (pathList != null && innerIndex < pathList.size())
            return pathList.get(innerIndex);
        else
            return null;
    }

    /**
     * A position of 3 or more is ignored without notice, and any bitmap already in the slot is
     * overwritten without being recycled.
     */
    public void setThumbnailListforPosition(int position, Bitmap thumb) {
        if (eventImgList != null) {
            if (position < eventImgList.size()) {
                eventImgList.set(position, thumb);
            }
        }
    }

    public Bitmap getThumbnailfromPosition(int position) {
        if (eventImgList != null) {
            if (position < eventImgList.size()) {
                return eventImgList.get(position);
            }
        }
        return null;
    }

    /**
     * The slot is nulled before recycle, so later getThumbnailfromPosition calls return null
     * instead of a recycled bitmap.
     */
    public void removeThumb(int index) {
        if (eventImgList != null) {
            if (eventImgList.size() > index && eventImgList.get(index) != null) {
                Log.d(TAG, "Remove index " + index);
                Bitmap recycleThumb = eventImgList.get(index);
                eventImgList.set(index, null);
                recycleThumb.recycle();
            } else {
                Log.d(TAG, index + " Bitmap is null or size index out of bound");
            }
        }
    }

    public void removeAllThumb() {
        if (eventImgList != null) {
            for (int i = 0; i < eventImgList.size(); i++) {
                // The isRecycled check stops a second recycle call on a bitmap freed elsewhere;
                // each slot is nulled either way, so the list keeps its three entries.
                if (eventImgList.get(i) != null && !eventImgList.get(i).isRecycled()) {
                    eventImgList.get(i).recycle();
                }
                eventImgList.set(i, null);
            }
        }
    }


    public String getCameraID() {
        return cameraID;
    }

    public void setCameraID(String cameraID) {
        this.cameraID = cameraID;
    }
    
	/**
	 * Swaps in a new list of three nulls; bitmaps in the old list are dropped without being
	 * recycled.
	 */
	public void initialImgList() {       
        eventImgList = new ArrayList<Bitmap>();
        for (int i = 0; i < COVERT_IMG_NUMBER; i++) {
            eventImgList.add(null);
        }
    }
    
	public void setIndex(int i) {
		this.index = i;
	}
	
	public int getIndex() {
		return this.index;
	}
}
