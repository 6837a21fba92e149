/*
 * Builds a device list query sent as a UTF-8 form with token, api_key, api_token, time and profile
 * fields, and accepts status code "1232" as success. getDeviceList reads the parsed array after
 * the task has finished.
 */
package com.elvefen.huzza.webapi.task;

import com.elvefen.huzza.DeviceList;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class GetDeviceListTask extends ElvefenWebApiTask<GetDeviceListResponse> {
	public GetDeviceListTask(String token, String apiKey, String apiToken, String time, boolean profile) {
		this(token, apiKey, apiToken, time, profile, 1);
	}
	
	public GetDeviceListTask(String token, String apiKey, String apiToken, String time, boolean profile, int retryCount) {
		super("/v1/user/get_device_list", GetDeviceListResponse.class, retryCount);
		
		ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(new BasicNameValuePair("token", token));
		paramList.add(new BasicNameValuePair("api_key", apiKey));
		paramList.add(new BasicNameValuePair("api_token", apiToken));
		paramList.add(new BasicNameValuePair("time", time));
		// profile is sent as the text "true" or "false".
		paramList.add(new BasicNameValuePair("profile", String.valueOf(profile)));
		
		try {
			UrlEncodedFormEntity httpEntity = new UrlEncodedFormEntity(paramList, "UTF-8");
			super.setHttpEntity(httpEntity);
			super.addValidStatusCode("1232");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public DeviceList[] getDeviceList() {
		GetDeviceListResponse response = super.getResponse();
		// This is null before the task completes, after execute resets it, or when the reply could
		// not be parsed.
		return (response == null) ? null : response.device_list;
	}
	
	@Override
	public boolean canBeSaved() {
		// query task, it won't be saved
		return false;
	}

	@Override
	public String toSavedJsonString() {
		return null;
	}
}
