/*
 * Response for the client data report; it carries only the inherited status.
 */
package com.elvefen.huzza.webapi.task;

class ClientDataReportResponse extends ElvefenWebApiResponse {

}
