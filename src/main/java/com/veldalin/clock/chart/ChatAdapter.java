/*
 * Renders stored private-chat messages, inflating a new view for every row because the layout
 * depends on the message's type and direction. Sender name and avatar come from ChatManager for
 * outgoing messages and from the message itself for incoming ones. Type-specific fields are read
 * from the JSON content. Play buttons hand the row position to inner listener classes of
 * FormClient, which perform the playback.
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
import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.StoredMessage;
import com.veldalin.clock.chat.model.ChatManager;
import com.veldalin.clock.view.PullToRefreshListView;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * 私信列表：type 1 文字、2 语音、3 图片（内容为 {url, localpath}）、4 "谁叫醒了我"（{music}）；
 * 收到的在左、自己的在右，没发出的显示 "!"
 */
public class ChatAdapter extends BaseAdapter {
	private final List messages;
	private final Context context;
	private final FormClient fc;

	public ChatAdapter(List messages, PullToRefreshListView listView, Context context, FormClient fc) {
		this.messages = messages;
		this.context = context;
		this.fc = fc;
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
		StoredMessage m = (StoredMessage) messages.get(position);
		boolean out = "OUT".equals(m.getDirection());
		int type = m.getType();
		// The wake-up type is checked first and uses one layout for both directions; any type
		// other than 2 or 3 uses the text layouts.
		int layout = type == StoredMessage.WOKEUPME ? R.layout.chat_wakeup_me
				: type == 2 ? (out ? R.layout.chat_out_sound : R.layout.chat_in_sound)
				: type == 3 ? (out ? R.layout.chat_out_image : R.layout.chat_in_image)
				: (out ? R.layout.chat_out_text : R.layout.chat_in_text);
		View v = LayoutInflater.from(context).inflate(layout, parent, false);
		ChatManager me = ChatManager.getInstance();
		((TextView) v.findViewById(R.id.nickName)).setText(out ? me.getNickname() : m.getNickName());
		ImageLoader.getInstance().displayImage(out ? me.getAvatar() : m.getHeadUrl(),
				(ImageView) v.findViewById(R.id.userhead));
		// Content that does not parse becomes an empty JSONObject, so optString then gives "" and
		// optLong gives 0 instead of throwing.
		JSONObject content = json(m.getContent());
		if (type == StoredMessage.WOKEUPME) {
			v.findViewById(R.id.play).setOnClickListener(fc.new PlayClickListener(position));
		} else if (type == 2) {
			ImageView play = (ImageView) v.findViewById(R.id.play);
			play.setTag(content.optString("url"));
			// The background follows the message's isPlaying flag: one color while it plays,
			// another otherwise.
			play.setBackgroundColor(m.isPlaying() ? 0xff2b8fd6 : 0xff9e9e9e);
			play.setOnClickListener(fc.new SoundClickListener(position));
			((TextView) v.findViewById(R.id.tv_duration)).setText(content.optLong("duration") / 1000 + "\"");
		} else if (type == 3) {
			String local = content.optString("localpath");
			// A local copy is preferred while its file exists; otherwise the remote url is loaded,
			// which is also what happens when localpath is empty.
			ImageLoader.getInstance().displayImage(new File(local).exists() ? "file://" + local : content.optString("url"),
					(ImageView) v.findViewById(R.id.chatimage));
		} else {
			((TextView) v.findViewById(R.id.formclient_row_msg)).setText(ExpressionData.toSpannable(context, m.getContent()));
		}
		// The failure mark exists only on outgoing rows other than wake-up rows, and it shows for
		// any send status other than "SEND", including null.
		if (out && type != StoredMessage.WOKEUPME) {
			v.findViewById(R.id.textfail).setVisibility("SEND".equals(m.getSendStatus()) ? View.GONE : View.VISIBLE);
		}
		// The date line is always hidden in this list.
		v.findViewById(R.id.formclient_row_date).setVisibility(View.GONE);
		return v;
	}

	private static JSONObject json(String s) {
		try {
			return new JSONObject(s);
		} catch (Exception e) {
			return new JSONObject();
		}
	}
}
