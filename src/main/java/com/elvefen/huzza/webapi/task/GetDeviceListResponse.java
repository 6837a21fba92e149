/*
 * Device list response: the inherited status plus a device_list array.
 */
package com.elvefen.huzza.webapi.task;

import com.elvefen.huzza.DeviceList;

class GetDeviceListResponse extends ElvefenWebApiResponse {
	DeviceList[] device_list;
}
