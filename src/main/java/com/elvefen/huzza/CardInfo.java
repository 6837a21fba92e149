/*
 * Serializable record for one card, filled by the constructor or by Gson when DeviceCardinfo
 * parses card_list.
 */
package com.elvefen.huzza;

import java.io.Serializable;

public class CardInfo implements Serializable{
	
	public CardInfo(String _index, String _card_id, String _cloud_id, int _time, String _nickname){
		index = _index;
		card_id = _card_id;
		cloud_id = _cloud_id;
		nickname = _nickname;
		time = _time;
	}
	private void setNickName(String _nickname){
		nickname = _nickname;
	}
	public String index;
	public String card_id;
	public String cloud_id;
	/**
	 * The constructor leaves this null.
	 */
	public String level;
	public String nickname;
	public int time;
}
