/*
 * Builds a JSON body from the report fields, with the traffic figures nested under "data", and
 * hands it to the base task as the request entity with a JSON content type. Status code "1200"
 * counts as success. The same JSON root is also wrapped into a saved string, so the task can be
 * persisted and later re-created.
 */
package com.elvefen.huzza.webapi.task;

import com.elvefen.huzza.webapi.WebApiTaskInflater;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientDataReportTask extends ElvefenWebApiTask<ClientDataReportResponse> {
	private String mSavedJsonString;

	public ClientDataReportTask(
			String apiKey, String apiToken, String time, String projectId, String cloudId,
			int type, long startTime, long endTime, long useUploadTraffic, long useDownloadTraffic) {
		// Defaults to a single retry.
		this(apiKey, apiToken, time, projectId, cloudId,
				type, startTime, endTime, useUploadTraffic, useDownloadTraffic, 1);
	}
	
	public ClientDataReportTask(
			String apiKey, String apiToken, String time, String projectId, String cloudId,
			int type, long startTime, long endTime, long useUploadTraffic, long useDownloadTraffic, int retryCount) {
		super("/mgr/v1/client_data", ClientDataReportResponse.class, retryCount);
		
		try {
			JSONObject data = new JSONObject();
			data.put("type", type);
			data.put("start_time", startTime);
			data.put("end_time", endTime);
			data.put("use_upload_traffic", useUploadTraffic);
			data.put("use_download_traffic", useDownloadTraffic);
			
			JSONObject root = new JSONObject();
			root.put("api_key", apiKey);
			root.put("api_token", apiToken);
			root.put("time", time);
			root.put("project_id", projectId);
			root.put("cloudId", cloudId);
			root.put("data", data);
			
			StringEntity entity = new StringEntity(root.toString());
			super.setHttpEntity(entity);
			super.addHttpHedaer("content-type", "application/json");
			super.addValidStatusCode("1200");
			
			mSavedJsonString = WebApiTaskInflater.generateSavedJsonString("client_data_report_task", root);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean canBeSaved() {
		return true;
	}

	@Override
	public String toSavedJsonString() {
		return mSavedJsonString;
	}
}
