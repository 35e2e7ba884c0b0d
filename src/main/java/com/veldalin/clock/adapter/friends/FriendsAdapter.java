/*
 * Binds wake-up friend entries to rows of the wakeup_friends_listdapter layout and owns the avatar
 * display options that the other list adapters reuse. Each row shows the avatar, nickname and
 * place of one entry in list order.
 */
package com.veldalin.clock.adapter.friends;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.FriendInfo;

/** 叫醒好友列表：头像、昵称、地区；行根视图的 id 是 friends_item */
public class FriendsAdapter extends BaseAdapter {

	/** 没有头像或加载失败时显示默认头像（好友、黑名单、谁叫醒了我的列表共用） */
	public static final DisplayImageOptions AVATAR_OPTIONS = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.avatar_default).showImageForEmptyUri(R.drawable.avatar_default)
			.showImageOnFail(R.drawable.avatar_default).build();

	private final Context context;
	private final List<FriendInfo> friends;

	public FriendsAdapter(Context context, List<FriendInfo> friends) {
		this.context = context;
		// Held by reference; change the list on the main thread and call notifyDataSetChanged.
		this.friends = friends;
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row is reused; photo, nickname and place are all rewritten, so it shows no
		// stale values.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.wakeup_friends_listdapter, parent, false);
		}
		FriendInfo friend = friends.get(position);
		// ImageLoader tracks the target ImageView, so an earlier load for a recycled row does not
		// overwrite this photo.
		ImageLoader.getInstance().displayImage(friend.getPhoto(), (ImageView) row.findViewById(R.id.userhead),
				AVATAR_OPTIONS);
		((TextView) row.findViewById(R.id.nickname)).setText(friend.getNickName());
		((TextView) row.findViewById(R.id.addres)).setText(friend.getPlace());
		return row;
	}
}
