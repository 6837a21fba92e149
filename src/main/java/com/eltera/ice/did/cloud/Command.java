/*
 * Static helpers that build cloud-agent command payloads with CloudAgentCommand.builder and send
 * them to the gid through the given Huzza instance. proxyBind also records the bound device gids
 * in a static list, so that state is shared by every caller in the process.
 */
package com.eltera.ice.did.cloud;

import android.util.Log;

import com.elvefen.huzza.Huzza;
import com.elvefen.huzza.plugin.CloudAgentCommand;

import java.util.ArrayList;
import java.util.List;

public class Command {

    public static final String TAG = "DID-Command";

    /**
     * proxyBind clears and refills this list on every call, so it holds only the gids from the
     * latest call.
     */
    private static List<String> mDIDDevices = new ArrayList<String>();

    public static void enableProxyBind(String gid, Huzza huzza) {

        // The timer value is sent as the JSON string "180", not as a number.
        byte[] data = CloudAgentCommand.builder(1, 3, "enable_proxy_bind", "{\"timer\":\"180\"}", gid, null, null, null, null, -1);
        Log.d(TAG, "enableProxyBind  :" + gid);
        huzza.sendData(gid, data);

    }

    public static void getNeighbor(String gid, Huzza huzza) {

        byte[] data = CloudAgentCommand.builder(51, 3, "get_neighbor", null, gid, null, null, null, null, -1);
        Log.d(TAG, "getNeighbor  :" + gid);
        huzza.sendData(gid, data);

    }

    /**
     * Example: uid "u" with devices whose gids are "a" and "b" gives the payload {"user":"u",
     * "device":["a","b"]}; with a null or empty list the device field is left out.
     */
    public static void proxyBind(String gid, List<Device> devices, String uid, Huzza huzza) {

        mDIDDevices.clear();

        String deviceStr = "";
        String userStr = "\"user\":\"" + uid + "\", ";
        if (devices != null && devices.size() > 0) {
            deviceStr += "\"device\":[";
            for (Device device : devices) {
                mDIDDevices.add(device.getGid());
                // Gids are inserted without escaping, so a gid containing a quote would break the
                // JSON text.
                deviceStr += "\"" + device.getGid() + "\"";
                deviceStr += ",";
            }
            // drop the trailing comma
            deviceStr = deviceStr.substring(0, deviceStr.length() - 1);
            deviceStr += "]";
        }

        Log.d(TAG, "proxy_bind: {" + userStr + deviceStr + "}");

        byte[] data = CloudAgentCommand.builder(1, 3, "proxy_bind", "{" + userStr + deviceStr + "}", gid, null, null, null, null, -1);
        Log.d(TAG, "proxy_bind  :" + gid);
        huzza.sendData(gid, data);

    }

}
