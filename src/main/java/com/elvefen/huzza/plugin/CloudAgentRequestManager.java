package com.elvefen.huzza.plugin;

import com.elvefen.huzza.plugin.callback.SendCommandCallback;
import com.elvefen.huzza.utility.Log;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is used to manage pending cloud agent requests.
 * 
 */
public class CloudAgentRequestManager {
    private static final String TAG = "CloudAgentRequestManager";

    /**
     * Serial suffixes cycle through 0000..9999.
     */
    private static final int MAX_SERIAL_NUMBER = 9999;

    /**
     * Starting at the maximum makes the first increment wrap, so the first serial issued ends in
     * 0000.
     */
    private static int SERIAL_NUMBER = MAX_SERIAL_NUMBER;

    /**
     * Generate a new serial number
     * 
     * @param timeStamp
     *            The serial number has a time stamp in part as prefix. So need to pass a time stamp when generating
     *            serial number.
     */
    private synchronized static String SERIAL(long timeStamp) {
        SERIAL_NUMBER++;

        if (SERIAL_NUMBER >= MAX_SERIAL_NUMBER + 1) {
            SERIAL_NUMBER %= MAX_SERIAL_NUMBER + 1;
        }

        return String.format(timeStamp + "-%04d", SERIAL_NUMBER);
    }

    /**
     * Copy-on-write lets clearTimeoutRequest remove items while iterating and lets other threads
     * add without locking.
     */
    List<Request> mRequestList = new CopyOnWriteArrayList<Request>();

    /**
     * Add request ( you might want to add a request when you send a command )
     * 
     * @param peerId
     *            The UUID of the remote peer that send to
     * @param cloudAgentCommand
     *            The requested command
     * @param sendCloudAgentCommandCallback
     *            The callback that will be called when receive response
     */
    public void add(String peerId, CloudAgentCommand cloudAgentCommand,
            SendCommandCallback sendCloudAgentCommandCallback) {
        mRequestList.add(new Request(peerId, cloudAgentCommand, sendCloudAgentCommandCallback));
    }

    /**
     * When received a response, use this to get back the originally requested command
     * 
     * @param serial
     *            The serial number in Cloud Agent Command
     * @return request
     */
    public Request popRequsetBySerial(String serial) {
        Iterator<Request> iterator = mRequestList.iterator();
        while (iterator.hasNext()) {
            Request req = iterator.next();
            if (req.isEqualSerial(serial)) {
                mRequestList.remove(req);
                return req;
            }
        }

        return null;
    }

    /**
     * Check and remove requests that exceeded the time out
     * 
     * @param timeOut
     *            Timeout in milliseconds
     */
    public void clearTimeoutRequest(long timeOut) {
        int i = 0;
        for (Request req : mRequestList) {
            try {
                if (req.isTimeout(timeOut)) {
                    req.callback.onError(req.peerId, req.command, -1);
                    mRequestList.remove(req);
                }
            } catch (Exception e) {
                Log.e(TAG, "============================================================");
                Log.e(TAG, "CloudAgentRequestManager Occur Exception!!");
                e.printStackTrace();
                Log.e(TAG, "clearTimeoutRequest, i = " + Integer.toString(i));
                Log.e(TAG, "mRequestList(%d):" + Integer.toString(mRequestList.size()));
                int j = 0;
                for (Request r : mRequestList) {
                    if (r != null) {
                        Log.e(TAG, Integer.toString(j) + ". peerId = " + r.peerId);
                        r.command.showInfo();
                    } else {
                        Log.e(TAG, Integer.toString(j) + ". req is null");
                    }
                    j++;
                }
                Log.e(TAG, "============================================================");
            }
            i++;
        }
    }

    /**
     * Check if any request occur
     * 
     * @return true if no request, else false
     */
    public boolean isEmpty() {
        return mRequestList.isEmpty();
    }

    /**
     * Show all of requests to log
     */
    public void show() {
        if (mRequestList.size() == 0) {
            Log.i(TAG, "Request List is Empty.");
        } else {
            int idx = 1;
            for (Request req : mRequestList) {
                Log.i(TAG, Integer.toString(idx) + ". peerId = " + req.peerId + ", serial = " + req.command.serial
                        + ", cmd = " + req.command.cmd);
                idx++;
            }
        }
    }

    /**
     * Request model
     */
    public class Request {
        public final String peerId;

        public final CloudAgentCommand command;

        public final SendCommandCallback callback;

        /**
         * Sets time on the command passed in, and sets serial if it has none, so the caller's
         * object is changed and must be registered before it is encoded and sent.
         */
        Request(String peerId, CloudAgentCommand cmd, SendCommandCallback callback) {
            if (peerId == null || peerId.equals("")) {
                throw new IllegalArgumentException("peerId should not be null or empty");
            }

            if (cmd == null) {
                throw new IllegalArgumentException("Cloud Agent Command should not be null");
            }

            long timeStamp = System.currentTimeMillis();

            // The time stamp is written as a decimal millisecond string because isTimeout parses
            // it back with Long.parseLong.
            cmd.time = String.valueOf(timeStamp);

            if (cmd.serial == null) {
                cmd.serial = CloudAgentRequestManager.SERIAL(timeStamp);
            }

            this.peerId = peerId;
            this.command = cmd;
            // A null callback is replaced with the default, so timeout handling can call it
            // without a null check.
            this.callback = (callback == null) ? SendCommandCallback.DEFAULT : callback;
        }

        /**
         * Check if time out
         * 
         * @param timeOut
         *            Timeout in milliseconds
         * @return if time out or not
         */
        public boolean isTimeout(long timeOut) {
            // Throws if command.time was changed to text that is not a number; clearTimeoutRequest
            // catches that.
            return (System.currentTimeMillis() - Long.parseLong(command.time)) >= timeOut ? true : false;
        }

        public boolean isEqualSerial(String serial) {
            // Serial is always set in the constructor, so a null argument just returns false.
            return command.serial.equals(serial);
        }
    }
}
