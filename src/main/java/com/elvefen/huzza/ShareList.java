/*
 * Serializable record of one share entry, holding each field as a public string.
 */
package com.elvefen.huzza;

import java.io.Serializable;

public class ShareList implements Serializable {
	public String share_id;
	public String uid;
	public String gid;
	public String status;
	public String username;
	public String shared_time;
	public String update_time;
}
