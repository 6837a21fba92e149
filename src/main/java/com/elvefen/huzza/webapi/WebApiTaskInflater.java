/*
 * Turns saved JSON back into tasks and builds the JSON that inflate reads. The saved form is an
 * object with one key: the key names the task type and its value holds that task's fields.
 */
package com.elvefen.huzza.webapi;

import com.elvefen.huzza.webapi.savedentity.ClientDataReportSavedEntity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebApiTaskInflater {
    public static final String TASK_CLIENT_DATA_REPORT = "client_data_report_task";
    
    public static WebApiTask inflate(String jsonString) {
        WebApiTask task = null;
        
        try {
            JSONObject taskJson = new JSONObject(jsonString);
            // Only the first key is examined, because of the break below. A key other than
            // TASK_CLIENT_DATA_REPORT, or a value that is not an object, leaves the result null.
            for (Iterator<?> iterator = taskJson.keys(); iterator.hasNext();) {
                String key = (String) iterator.next();
                JSONObject webApiJson = taskJson.optJSONObject(key);
                if (webApiJson != null) {
                    String webApiJsonString = webApiJson.toString();
                    WebApiSavedEntity entity = null;
                    
                    if (key.equals(TASK_CLIENT_DATA_REPORT)) {
                        Gson gson = new Gson();
                        entity = gson.fromJson(webApiJsonString, ClientDataReportSavedEntity.class);
                    }
                    
                    if (entity != null) task = entity.inflate();
                }
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        
        // Malformed JSON, or fields that Gson cannot map, also give null.
        return task;
    }
    
    public static String generateSavedJsonString(String taskName, JSONObject jsonObject) {
        String result = null;
        
        try {
            JSONObject taskJson = new JSONObject();
            // For example, taskName TASK_CLIENT_DATA_REPORT with {"a":1} gives
            // {"client_data_report_task":{"a":1}}.
            taskJson.put(taskName, jsonObject);
            result = taskJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
}
