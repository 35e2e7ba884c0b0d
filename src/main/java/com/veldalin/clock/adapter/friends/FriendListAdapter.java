/*
 * Binds found-friend entries to rows of the peoplefollowdapter layout, showing the avatar through
 * the shared ImageLoader, a name and a follow label. The list is held by reference, so changes to
 * it show after notifyDataSetChanged.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.ContactEntry;

/** 找到的好友：头像、昵称(通讯录好友显示通讯录里的名字)、是否已关注 */
public class FriendListAdapter extends BaseAdapter {

	private final Context context;
	private final List<ContactEntry> friends;

	public FriendListAdapter(Context context, List<ContactEntry> friends) {
		this.context = context;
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
		// Ids are positions, so they shift when entries are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row keeps its old views; avatar, name and label are all rewritten below.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.peoplefollowdapter, parent, false);
		}
		// An isAtten of 1 picks the followed text; 0 or any other value shows the follow prompt.
		ContactEntry friend = friends.get(position);
		// Images load asynchronously; the shared options show the default avatar while loading,
		// for an empty URL and on failure.
		ImageLoader.getInstance().displayImage(friend.getPhoto(), (ImageView) row.findViewById(R.id.userhead),
				FriendsAdapter.AVATAR_OPTIONS);
		((TextView) row.findViewById(R.id.nickname)).setText(friend.isFromContacts() ? friend.getName()
				: friend.getNickname());
		((TextView) row.findViewById(R.id.followbtn)).setText(friend.getIsAtten() == 1
				? R.string.wakemeperson_yiguanzhu : R.string.wakemeperson_guanzhu);
		return row;
	}
}
