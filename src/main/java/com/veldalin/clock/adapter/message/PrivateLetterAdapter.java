/*
 * Shows the private-letter list from ClientHelper entries using a single row layout whose contents
 * depend on each entry's type. Wake-up entries (types 3 and 4) hide the avatar and show a fixed
 * title in place of a nickname. Type 3 also turns its count into the wake-count string. The unread
 * badge is driven only by the read state.
 */
package com.veldalin.clock.adapter.message;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.ClientHelper;

/**
 * 私信列表。type 2 系统消息，type 3 叫醒次数汇总，type 4 最新一条叫醒消息，
 * 其余是和某人的私信(昵称、头像、最后一条、未读条数)。
 */
public class PrivateLetterAdapter extends BaseAdapter {

	private final Context context;
	private final List<ClientHelper> letters;

	public PrivateLetterAdapter(Context context, List<ClientHelper> letters) {
		this.context = context;
		this.letters = letters;
	}

	@Override
	public int getCount() {
		return letters.size();
	}

	@Override
	public Object getItem(int position) {
		return letters.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			// Recycled rows are reused, so visibility and text are set on every call, not only
			// after inflation.
			row = LayoutInflater.from(context).inflate(R.layout.privatelieetedapter_right, parent, false);
		}
		ClientHelper letter = letters.get(position);
		int type = letter.getType();
		boolean wakeUp = type == 3 || type == 4;
		ImageView head = (ImageView) row.findViewById(R.id.phead);
		head.setVisibility(wakeUp ? View.GONE : View.VISIBLE);
		// The image is requested even for hidden heads; visibility alone decides whether it shows.
		ImageLoader.getInstance().displayImage(letter.getPhoto(), head);
		TextView name = (TextView) row.findViewById(R.id.tv_name);
		if (wakeUp) {
			name.setText(R.string.wakeupme);
		} else {
			name.setText(letter.getNickName());
		}
		((TextView) row.findViewById(R.id.tv_lastMessage)).setText(type == 3 ? String.format(
				context.getString(R.string.wakemeperson_wakenum), letter.getCount()) : letter.getContent());
		((TextView) row.findViewById(R.id.tv_lasttime)).setText(letter.getTime());
		TextView unread = (TextView) row.findViewById(R.id.textnum);
		// Any read state other than exactly "READ_NO", including null, hides the badge.
		unread.setVisibility("READ_NO".equals(letter.getReadState()) ? View.VISIBLE : View.GONE);
		// Type 3 shows a dot instead of a number because its count already appears in the
		// last-message line.
		unread.setText(type == 3 ? "●" : letter.getCount());
		return row;
	}
}
