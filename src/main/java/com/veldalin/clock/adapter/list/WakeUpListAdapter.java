/*
 * Binds each MessageSummary to a recycled row showing avatar, nickname, formatted time, place and
 * wake count, plus a PlayView toggle that streams that person's alarm sound. One MediaPlayer
 * serves the whole list, and playing records which row owns it. Every toggle or playback
 * completion first calls release, may then start a new player, and ends with notifyDataSetChanged.
 * That redraw lets each visible row recompute its checked state from playing. The player stays
 * alive until release is called.
 */
package com.veldalin.clock.adapter.list;

import java.util.Vector;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.adapter.friends.FriendsAdapter;
import com.veldalin.clock.activity.util.MessageSummary;
import com.veldalin.clock.util.TimeFormatter;
import com.veldalin.clock.view.PlayView;

/** "谁叫醒了我"列表：头像、昵称、时间、地区、叫醒次数，播放按钮放对方录的叫醒声音 */
public class WakeUpListAdapter extends BaseAdapter {

	private final Context context;
	private final Vector<MessageSummary> items;
	/**
	 * Null whenever playing is -1; play creates it and release clears it.
	 */
	private MediaPlayer player;
	/** 正在播放的行，-1 表示没有 */
	private int playing = -1;

	public WakeUpListAdapter(Context context, Vector<MessageSummary> items, ListView listView) {
		this.context = context;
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
		return position;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		if (row == null) {
			// Rows are recycled, so every view below is set on each call, not only right after
			// inflation.
			row = LayoutInflater.from(context).inflate(R.layout.meworkup_listdapter, parent, false);
		}
		// getTime must be a decimal number string; Long.parseLong throws NumberFormatException
		// otherwise and the row fails to bind.
		MessageSummary item = items.get(position);
		ImageLoader.getInstance().displayImage(item.getPhoto(), (ImageView) row.findViewById(R.id.userhead),
				FriendsAdapter.AVATAR_OPTIONS);
		((TextView) row.findViewById(R.id.nickname)).setText(item.getNickName());
		((TextView) row.findViewById(R.id.time)).setText(TimeFormatter.format(Long.parseLong(item.getTime())));
		((TextView) row.findViewById(R.id.addres)).setText(item.getPlace());
		((TextView) row.findViewById(R.id.num)).setText(String.format(
				context.getString(R.string.wakemeperson_wakenum), item.getWakeUpCount()));
		// 选中 = 停着(显示播放)，和 PlayView 的约定一致
		PlayView play = (PlayView) row.findViewById(R.id.btn_play);
		// The old listener is removed before setChecked, so restoring a recycled row's state does
		// not fire another row's listener and start or stop playback.
		play.setOnCheckedChangeListener(null);
		// Only the row whose position equals playing is unchecked; for example, playing = 2 leaves
		// rows 0, 1 and 3 checked (stopped).
		play.setChecked(position != playing);
		play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Any current sound is stopped first, so at most one row plays; unchecking starts
				// this row, and checking only stops.
				release();
				if (!checked) {
					play(position);
				}
				// Redraws every row, so a row that was playing flips back to checked.
				notifyDataSetChanged();
			}
		});
		return row;
	}

	private void play(int position) {
		player = new MediaPlayer();
		playing = position;
		try {
			// A failure here or in the calls below lands in the catch, which frees the half-built
			// player and resets playing to -1.
			player.setDataSource(items.get(position).getAlarmUrl());
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// When the sound ends by itself, the redraw that follows turns its row back to
					// checked.
					release();
					notifyDataSetChanged();
				}
			});
			// Preparation runs in the background and start happens in onPrepared, so the row can
			// show as playing before any sound is heard.
			player.prepareAsync();
		} catch (Exception e) {
			release();
		}
	}

	/** 停止并释放播放器 */
	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		playing = -1;
	}
}
