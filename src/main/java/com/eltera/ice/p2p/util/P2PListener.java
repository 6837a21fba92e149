/*
 * Callback for a peer-to-peer component to request a UI refresh or camera list.
 */
package com.eltera.ice.p2p.util;

public interface P2PListener {
    public void refreshUI(String uid);
    public void getCameraList();
}
