package com.veldalin.clock.model;

/**
 * 晚安电话记录的一行
 */
public class CallRecord {
	public String taId;
	public String nickName;
	public String place;
	public String photo;
	public String time;
	public String sign;
	public String sex;
	public String type;
}
