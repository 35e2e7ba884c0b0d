/*
 * Shows the saved collection items in a pull-to-refresh list and lets the user pick one of them,
 * which is saved only when the right button is tapped. onCreate wires the views and adapter, then
 * loads page 1. Each pull loads the next page and adds it to the same list. Tapping a row marks
 * that one item as checked in memory, and the right button writes the choice to the database and
 * to preferences. A long-press menu on type 1 rows deletes the record from both the database and
 * the list.
 */
package com.veldalin.clock.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.model.CollectionItem;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.util.TimeFormatter;
import com.veldalin.clock.view.CircularImage;
import com.veldalin.clock.view.PullToRefreshView1;
import com.veldalin.clock.view.PullToRefreshView1.OnRefreshListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CollectionActivity extends Base_MainActivity implements
		OnClickListener, OnRefreshListener {

	AlarmDbHelper dbHelper;
	Context context;
	PullToRefreshView1 pullToRefreshView;
	/**
	 * Backing list for the adapter and for every position lookup (row tap, context menu), so list
	 * positions and indexes here must always match. It grows one page at a time and shrinks when
	 * an item is deleted.
	 */
	List<CollectionItem> items = new ArrayList<CollectionItem>();
	CollectionAdapter adapter;
	DisplayImageOptions imageOptions;
	MediaPlayer player;
	/**
	 * Page 1 is loaded in onCreate, and each refresh increments this before loading. An empty page
	 * still advances it, so the next pull asks for the page after it.
	 */
	int pageNumber = 1;
	/**
	 * Holds -1 until the first row tap.
	 */
	int selectedPosition = -1;
	/**
	 * Set by CollectionItemClickListener; the right button checks this item only when it is
	 * non-null, otherwise it just closes the screen.
	 */
	public CollectionItem currentItem;

	/**
	 * Adds the next page to the end of items and redraws only when the page has rows, so an empty
	 * page keeps the list as it is. onRefreshComplete runs either way, so the pull indicator
	 * always stops.
	 */
	public void loadData() {
		List<CollectionItem> newItems = dbHelper.queryItems(pageNumber, null,
				12);

		
		if (newItems.size() > 0) {
			
			items.addAll(newItems);
			adapter.notifyDataSetChanged();
		}
		pullToRefreshView.onRefreshComplete();
	}

	@Override
	public void onRefresh(PullToRefreshView1 view) {
		pageNumber++;
		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.rightButton:
			if (currentItem != null) {
				dbHelper.checkCollection(currentItem.id);
				// After checking it, records pending action 4 and the item's type in preferences for
				// another screen to act on.
				PrefsUtil.setWakeUpMode(context, 4);
				PrefsUtil.setCollectionType(context, currentItem.type);
			}
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Reads items directly by position. getItem returns null and getItemId returns 0, so callers
	 * must index items themselves, as the click listener does.
	 */
	class CollectionAdapter extends BaseAdapter {
		/**
		 * Shared across calls and reassigned at the start of each getView, so it only means
		 * something within a single call.
		 */
		ViewHolder holder;

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Inflates and caches child views only for a new row; a recycled row gets its holder
			// back from the tag set below.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new ViewHolder();
				convertView = inflater
						.inflate(R.layout.collection_item, null);
				holder.duration = (TextView) convertView
						.findViewById(R.id.duration);
				holder.localTips = (TextView) convertView
						.findViewById(R.id.localtips);
				holder.nickName = (TextView) convertView
						.findViewById(R.id.nickNm);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.img);
				holder.avatar = (CircularImage) convertView
						.findViewById(R.id.workimage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The box does not toggle when tapped; its state only ever comes from item.checked a
			// few lines down.
			holder.checkBox.setClickable(false);
			final CollectionItem item = items.get(position);
			// A duration of 30 is shown as "30s".
			holder.duration.setText(item.duration + "s");
			if (item.type == 1) {
				holder.localTips.setText(context.getResources().getString(
						R.string.favorites));

			} else if (item.type == 2) {
				holder.localTips.setText(context.getResources().getString(
						R.string.my_record));
			}
			holder.nickName.setText(item.nickName);
			// item.createTime must be a decimal millisecond string; anything else makes parseLong throw.
			holder.time.setText(TimeFormatter
					.format(Long.parseLong(item.createTime)));
			// At most one item has checked == 1 after a row tap, because the click listener clears
			// the flag on all the others.
			if (item.checked == 1) {

				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}
			// The avatar loads in the background with imageOptions, so a slow or missing photo
			// shows the default avatar instead.
			ImageLoader.getInstance().displayImage(item.photo,
					holder.avatar, imageOptions);
			
			return convertView;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as the activity itself, because the adapter uses it to inflate rows and the right
		// button uses it to write preferences.
		context = this;
		player = new MediaPlayer();
		setContentView(R.layout.collectionlist);
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.leftButton);
		backLayout.setOnClickListener(this);
		ImageView backImg = (ImageView) findViewById(R.id.leftButtonImg);
		backImg.setBackgroundResource(R.drawable.selector_topbar_back);
		// Uses the default avatar while loading, for an empty URI and on failure, and caches
		// images in memory and on disc.
		imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.avatar_default).showImageForEmptyUri(R.drawable.avatar_default).showImageOnFail(R.drawable.avatar_default).cacheInMemory(true).cacheOnDisc(true).build();
		pullToRefreshView = (PullToRefreshView1) findViewById(R.id.main_pull_refresh_view);
		pullToRefreshView.setOnRefreshListener(this);
		TextView title = (TextView) findViewById(R.id.TextTitle);
		title.setText(getResources().getString(
				R.string.collection_title));
		
		LinearLayout doneLayout = (LinearLayout) findViewById(R.id.rightButton);
		doneLayout.setOnClickListener(this);
		ImageView doneImg = (ImageView) findViewById(R.id.rightButtonImg);
		doneImg.setVisibility(View.VISIBLE);
		doneImg.setBackgroundResource(R.drawable.selector_topbar_ok);
		dbHelper = AlarmDbHelper.getInstance(getApplicationContext());
		ListView listView = (ListView) findViewById(R.id.workup_melist);

		listView.setEmptyView(findViewById(R.id.empty));
		// Routes long-presses on list rows to onCreateContextMenu below.
		listView.setOnCreateContextMenuListener(this);
		adapter = new CollectionAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new CollectionItemClickListener(this));

		// The first page loads right away when the screen is created, before any pull.
		loadData();

	}

	/**
	 * Caches a row's child views in its tag so getView does not search for them on every redraw.
	 */
	static class ViewHolder {
		public TextView nickName;
		public TextView localTips;
		public TextView time;
		public TextView duration;
		public CheckBox checkBox;
		public CircularImage avatar;

	}

	/**
	 * Only type 1 rows get the cancel entry; the base method is called both before and after it is
	 * added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		CollectionItem item = items.get(info.position);
		if (item.type == 1) {
			menu.add(0, Menu.FIRST, 1,
					R.string.collection_cancel);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		CollectionItem collectionItem = items
				.get(info.position);
		dbHelper.deleteRecord(collectionItem.id);
		items.remove(info.position);
		adapter.notifyDataSetChanged();
		if (collectionItem.checked == 1) {
			PrefsUtil.setWakeUpMode(this, 100);
		}
		Toast.makeText(this, R.string.collection_cancel_success,
				Toast.LENGTH_LONG).show();
		
		return super.onContextItemSelected(item);
	}

	/**
	 * 点一行：选中并勾选这一条（按 items 取，adapter 的 getItem 返回 null），确定后才保存
	 */
	static class CollectionItemClickListener implements AdapterView.OnItemClickListener {
		final CollectionActivity activity;

		CollectionItemClickListener(CollectionActivity activity) {
			this.activity = activity;
		}

		/**
		 * Records the tapped position and item, then sets checked to 1 on that item only, compared
		 * by identity, and 0 on all the others. This changes memory only; nothing is saved until
		 * the right button is tapped.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			activity.selectedPosition = position;
			activity.currentItem = activity.items.get(position);
			for (CollectionItem item : activity.items) {
				item.checked = item == activity.currentItem ? 1 : 0;
			}
			activity.adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.release();
		}

	}

}
