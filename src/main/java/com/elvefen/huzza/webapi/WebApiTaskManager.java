/*
 * Queues web API tasks, runs them, and tracks each one as pending or executing; the manager is the
 * callback that every queued task reports to. executeAllPendingTasks moves tasks from pending to
 * executing. onTaskFinished then drops a finished task, or moves it back to pending when failed
 * tasks are kept. After enableSavePendingTasks, saved tasks are reloaded into pending. Adding
 * tasks, removing them and dropping finished ones then rewrites an encrypted copy of both lists to
 * SharedPreferences. The owner's Callback hears about each finished task and about the executing
 * list becoming empty.
 */
package com.elvefen.huzza.webapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebApiTaskManager implements WebApiTaskCallback {
    private static final String LOG_TAG = "Huzza-" + WebApiTaskManager.class.getSimpleName();
    
    public interface Callback {
        public void onTaskFinished(WebApiTask task, boolean success, String detail);
        public void onAllTaskFinished();
    }

    /**
     * Tasks waiting to run. removePendingTask and removeAllPendingTasks only touch this list.
     */
    private final List<WebApiTask> mPendingTaskList;
    /**
     * Tasks passed to execute that have not finished yet. When a finish leaves this list empty,
     * onAllTaskFinished is triggered.
     */
    private final List<WebApiTask> mExecutingTaskList;
    private final Callback mCallback;
    /**
     * When true, a failed task goes back to pending with its callback still attached, so a later
     * executeAllPendingTasks runs it again.
     */
    private final boolean mKeepFailedTasks;
    
    private boolean mSavePendingTasks;
    private Context mContext;
    private String mSavingName;
    private String mSavingKey;
    private String mCipherKey;
    
    public WebApiTaskManager(Callback callback) {
        this(callback, false);
    }
    
    public WebApiTaskManager(Callback callback, boolean keepFailedTasks) {
        mCallback = callback;
        mKeepFailedTasks = keepFailedTasks;
        mPendingTaskList = Collections.synchronizedList(new ArrayList<WebApiTask>());
        mExecutingTaskList = Collections.synchronizedList(new ArrayList<WebApiTask>());
        mSavePendingTasks = false;
    }
    
    /**
     * Turns on persistence and at once appends any saved tasks to the pending list. It does not
     * rewrite storage, so tasks added before this call are saved only at the next change.
     */
    public void enableSavePendingTasks(Context context, String prefName, String prefKey, String cipherKey) {
        mSavePendingTasks = true;
        mContext = context;
        mSavingName = prefName;
        mSavingKey = prefKey;
        mCipherKey = cipherKey;
        
        maybeLoadTasksFromSavedStorage();
    }
    
    public void addTask(WebApiTask task) {
        Log.d(LOG_TAG, "add task : " + task);
        mPendingTaskList.add(task);
        // The manager becomes the task's callback, so the task reports to onTaskFinished when it
        // ends.
        task.setCallback(this);
        maybeUpdateTaskToSavedStorage();
    }
    
    public boolean removePendingTask(WebApiTask task) {
        Log.d(LOG_TAG, "remove pending task : " + task);
        
        boolean result = false;
        
        if (mPendingTaskList.remove(task)) {
            task.setCallback(null);
            maybeUpdateTaskToSavedStorage();
            result = true;
        }
        
        return result;
    }
    
    public int removeAllPendingTasks() {
        final int removedTaskCount = mPendingTaskList.size();
        Log.d(LOG_TAG, "remove all pending " + removedTaskCount + " tasks");
        
        for (WebApiTask task : mPendingTaskList) {
            task.setCallback(null);
        }
        mPendingTaskList.clear();
        maybeUpdateTaskToSavedStorage();
        
        return removedTaskCount;
    }
    
    public int executeAllPendingTasks() {
        // Looping over a copy lets a task that finishes synchronously be re-added to pending
        // without disturbing the loop and without running twice in this call.
        final List<WebApiTask> tasks = new ArrayList<WebApiTask>(mPendingTaskList);
        final int executedTaskCount = tasks.size();
        Log.d(LOG_TAG, "execute all pending " + executedTaskCount + " tasks");
        
        for (WebApiTask task : tasks) {
            // The task is moved before execute so that a synchronous finish finds it in the
            // executing list. Storage is not rewritten here because saving writes both lists
            // together, so the saved set does not change.
            mExecutingTaskList.add(task);
            mPendingTaskList.remove(task);
            // execute may finish synchronously and call onTaskFinished while this loop is still
            // running; if keepFailedTasks is set, that callback adds the task back to the
            // pending list.
            task.execute();
        }
        
        return executedTaskCount;
    }
    
    public List<WebApiTask> getPendingTaskList() {
        // Returns the live list, so changes made through it skip persistence and callback setup.
        return mPendingTaskList;
    }
    
    public List<WebApiTask> getExecutingTaskList() {
        return mExecutingTaskList;
    }

    @Override
    public void onTaskFinished(WebApiTask task, boolean success, String detail) {
        Log.d(LOG_TAG, "task " + task + (success ? " succeed" : " failed"));
        
        // A kept failure only moves between the two lists. Storage holds both lists, so the saved
        // set stays the same and is not rewritten.
        if (!success && mKeepFailedTasks) {
            mExecutingTaskList.remove(task);
            mPendingTaskList.add(task);
        } else {
            mExecutingTaskList.remove(task);
            
            task.setCallback(null);
            maybeUpdateTaskToSavedStorage();
        }
        
        if (mCallback != null) {
            mCallback.onTaskFinished(task, success, detail);
            
            // If tasks finish synchronously inside executeAllPendingTasks, the executing list
            // empties after each one, so with two tasks onAllTaskFinished fires twice.
            if (mExecutingTaskList.isEmpty()) {
                mCallback.onAllTaskFinished();
            }
        }
    }
    
    private void maybeLoadTasksFromSavedStorage() {
        if (mSavePendingTasks) {
            List<WebApiTask> taskList = getTasksFromSharedPreference();
            for (WebApiTask task : taskList) {
                mPendingTaskList.add(task);
                task.setCallback(this);
            }
        }
    }
    
    private void maybeUpdateTaskToSavedStorage() {
        if (mSavePendingTasks) {
            saveTasksToSharedPreference();
        }
    }
    
    private List<WebApiTask> getTasksFromSharedPreference() {
        List<WebApiTask> taskList = new ArrayList<WebApiTask>();
        SharedPreferences preference = mContext.getSharedPreferences(mSavingName, Context.MODE_PRIVATE);
        // Each saved string is decrypted and then inflated. A string that fails either step is
        // logged and skipped, and a missing key gives an empty list.
        Set<String> encryptedStringSet = preference.getStringSet(mSavingKey, null);
        
        if (encryptedStringSet != null) {
            for (String encryptedString : encryptedStringSet) {
                String jsonString = CipherUtil.decrypt(mCipherKey, encryptedString);
                if (jsonString != null) {
                    WebApiTask task = WebApiTaskInflater.inflate(jsonString);
                    if (task != null) {
                        Log.d(LOG_TAG, "inflate task : " + task);
                        taskList.add(task);
                    } else {
                        Log.e(LOG_TAG, "inflate task failed");
                    }
                } else {
                    Log.e(LOG_TAG, "decrypt task failed");
                }
            }
        }
        
        return taskList;
    }
    
    private void saveTasksToSharedPreference() {
        SharedPreferences preference = mContext.getSharedPreferences(mSavingName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // A fresh set replaces the whole stored value. Tasks whose JSON encrypts to the same
        // string are stored only once, and tasks that cannot be saved are left out.
        Set<String> encryptedStringSet = new HashSet<String>();
        
        Log.v(LOG_TAG, "save tasks");
        
        for (WebApiTask task : new ArrayList<WebApiTask>(mPendingTaskList)) {
            String jsonString = task.toSavedJsonString();
            if (task.canBeSaved() && (jsonString != null)) {
                String encryptedString = CipherUtil.encrypt(mCipherKey, jsonString);
                if (encryptedString != null) {
                    Log.v(LOG_TAG, "save task : " + task);
                    encryptedStringSet.add(encryptedString);
                } else {
                    Log.w(LOG_TAG, "encrypt task failed");
                }
            }
        }
        
        // Executing tasks are saved too, so a task that has not finished is still restored on the
        // next load.
        for (WebApiTask task : new ArrayList<WebApiTask>(mExecutingTaskList)) {
            String jsonString = task.toSavedJsonString();
            if (task.canBeSaved() && (jsonString != null)) {
                String encryptedString = CipherUtil.encrypt(mCipherKey, jsonString);
                if (encryptedString != null) {
                    Log.v(LOG_TAG, "save task : " + task);
                    encryptedStringSet.add(encryptedString);
                } else {
                    Log.w(LOG_TAG, "encrypt task failed");
                }
            }
        }
        
        editor.putStringSet(mSavingKey, encryptedStringSet);
        // commit writes to storage before it returns.
        editor.commit();
    }
    
}
