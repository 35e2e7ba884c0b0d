package com.veldalin.clock.model;

/**
 * 收藏：type 1 收藏的铃声（addCollection），type 2 自己在本地保存的录音（insertCollection）。
 * checked 为 1 的一条是收藏模式（模式 4）下叫醒用的声音；createTime 为毫秒时间的文本。
 */
public class CollectionItem {
	public int id;
	public int type;
	public int checked;
	public int ringId;
	public String ringUrl;
	public int downloaded;
	public String name;
	public int taid;
	public String content;
	public int ringType;
	public String photo;
	public String nickName;
	public int duration;
	public String createTime;
	public String path;
	public String place;
	public int gender;
}
