/*
 * Holds a client data report read back from saved form and turns it into a ClientDataReportTask,
 * but only when every required field is present and each numeric field in data is non-negative;
 * otherwise inflate yields null.
 */
package com.elvefen.huzza.webapi.savedentity;

import com.elvefen.huzza.webapi.WebApiSavedEntity;
import com.elvefen.huzza.webapi.WebApiTask;
import com.elvefen.huzza.webapi.task.ClientDataReportTask;

public class ClientDataReportSavedEntity implements WebApiSavedEntity {
	public String api_key;
	public String api_token;
	public String time;
	public String project_id;
	public String cloudId;
	public Data data;
	
	public class Data {
		public int type;
		public long start_time;
		public long end_time;
		public long use_upload_traffic;
		public long use_download_traffic;
	}

	@Override
	public WebApiTask inflate() {
		if (!checkFields()) {
			return null;
		}

		// The inflated task is built with a retry count of 3, unlike the ten-argument constructor,
		// which uses 1.
		return new ClientDataReportTask(api_key, api_token, time, project_id, cloudId,
				data.type, data.start_time, data.end_time, data.use_upload_traffic, data.use_download_traffic, 3);
	}
	
	/**
	 * Primitive fields left unset stay 0 and so pass; only the five strings and the data reference
	 * can fail by being null.
	 */
	private boolean checkFields() {
		return (this.api_key != null &&
				this.api_token != null &&
				this.time != null &&
				this.project_id != null &&
				this.cloudId != null &&
				this.data != null &&
				this.data.type >= 0 &&
				this.data.start_time >= 0 &&
				this.data.end_time >= 0 &&
				this.data.use_upload_traffic >= 0 &&
				this.data.use_download_traffic >= 0);
	}
}
