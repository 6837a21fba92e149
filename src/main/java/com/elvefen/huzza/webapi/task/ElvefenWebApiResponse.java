/*
 * Base response shape: a status with code and message, which the task checks before reporting a
 * result.
 */
package com.elvefen.huzza.webapi.task;

class ElvefenWebApiResponse {
	Status status;

	class Status {
		String code;
		String message;
	}
}
