/*
 * Saved task state that rebuilds a live WebApiTask through inflate.
 */
package com.elvefen.huzza.webapi;

public interface WebApiSavedEntity {
    public WebApiTask inflate();
}
