/*
 * Renders group-chat messages, inflating a new view for every row. Each row picks an image or text
 * layout by content type and a left or right variant by direction. It then fills in the time text,
 * nickname and avatar stored on the message. Outgoing rows also show a failure mark based on their
 * send status.
 */
package com.veldalin.clock.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldalin.clock.activity.MucChat;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.chat.model.MucChatMessage;
import com.veldalin.clock.view.PullToRefreshListView;

import java.util.List;

/**
 * 群聊消息列表：文字和图片，收到的在左、自己的在右；发送失败的显示 "!"
 */
public class ChatMessageAdapter extends BaseAdapter {
	private final List messages;
	private final Context context;

	public ChatMessageAdapter(List messages, PullToRefreshListView listView, Context context, MucChat activity) {
		this.messages = messages;
		this.context = context;
	}

	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MucChatMessage m = (MucChatMessage) messages.get(position);
		boolean out = "OUT".equals(m.getDirection());
		boolean image = m.getContentType() == MucChatMessage.ContentType.image;
		// Anything that is not an image, including the sound content type, uses the text layouts.
		View v = LayoutInflater.from(context).inflate(image ? (out ? R.layout.chat_out_image : R.layout.chat_in_image)
				: (out ? R.layout.chat_out_text : R.layout.chat_in_text), parent, false);
		((TextView) v.findViewById(R.id.formclient_row_date)).setText(m.getTimeText());
		((TextView) v.findViewById(R.id.nickName)).setText(m.getNickname());
		ImageLoader.getInstance().displayImage(m.getAvatar(), (ImageView) v.findViewById(R.id.userhead));
		if (image) {
			String source = m.getContent();
			ImageLoader.getInstance().displayImage(source.startsWith("http") ? source : "file://" + source,
					(ImageView) v.findViewById(R.id.chatimage));
		} else {
			((TextView) v.findViewById(R.id.formclient_row_msg)).setText(ExpressionData.toSpannable(context, m.getContent()));
		}
		// Unlike the private chat list, a null send status hides the mark here; only a non-null
		// value other than "SEND" shows it.
		if (out) {
			String status = m.getSendStatus();
			v.findViewById(R.id.textfail).setVisibility(
					status != null && !"SEND".equals(status) ? View.VISIBLE : View.GONE);
		}
		return v;
	}
}
