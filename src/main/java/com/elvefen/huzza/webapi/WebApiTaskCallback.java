/*
 * Called once for each finished task, with its outcome and detail text.
 */
package com.elvefen.huzza.webapi;

public interface WebApiTaskCallback {
    
    public void onTaskFinished(WebApiTask task, boolean success, String detail);
    
}
