/*
 * A runnable web API job that reports completion and serializes itself.
 */
package com.elvefen.huzza.webapi;

public interface WebApiTask {
    
    public void execute();
    public boolean canBeSaved();
    public String toSavedJsonString();
    public void setCallback(WebApiTaskCallback callback);

}
