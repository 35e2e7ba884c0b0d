/*
 * Abstract list adapter carrying an unread flag that subclasses can read when they draw their
 * rows.
 */
package com.veldalin.clock.adapter.message;

import android.widget.BaseAdapter;

/** 带"未读"标记的消息列表；MainActivity 只在它存在时清除标记，本工程里没有创建它的地方 */
public abstract class MessageListAdapter extends BaseAdapter {

	protected boolean unread;

	public void setUnread(boolean unread) {
		this.unread = unread;
	}
}
