/*
 * Binds a list of blacklist entries to rows of the blacklistadapter layout, one row per entry in
 * list order. Avatars load asynchronously through the shared ImageLoader, using FriendsAdapter's
 * default-avatar options.
 */
package com.veldalin.clock.adapter.account;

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
import com.veldalin.clock.adapter.friends.FriendsAdapter;
import com.veldalin.clock.activity.util.BlacklistEntry;
import com.veldalin.clock.util.TimeFormatter;

/** 黑名单：头像、昵称、地区、拉黑时间 */
public class BlacklistAdapter extends BaseAdapter {

	private final Context context;
	private final List<BlacklistEntry> items;

	public BlacklistAdapter(Context context, List<BlacklistEntry> items) {
		this.context = context;
		// The list is held by reference, so callers change it and then call notifyDataSetChanged.
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row is reused as is; every field is set below, so no old values remain.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.blacklistadapter, parent, false);
		}
		// The entry's time must hold a decimal integer, since it is parsed as a long before
		// TimeFormatter formats it.
		BlacklistEntry entry = items.get(position);
		ImageLoader.getInstance().displayImage(entry.getPhoto(), (ImageView) row.findViewById(R.id.userhead),
				FriendsAdapter.AVATAR_OPTIONS);
		((TextView) row.findViewById(R.id.nickname)).setText(entry.getNickName());
		((TextView) row.findViewById(R.id.addres)).setText(entry.getPlace());
		((TextView) row.findViewById(R.id.time)).setText(TimeFormatter.format(Long.parseLong(entry.getTime())));
		return row;
	}
}
