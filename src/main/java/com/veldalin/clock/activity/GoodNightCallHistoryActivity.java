/*
 * Shows the signed-in user's good-night call history as a paged list. On create it first fills
 * callList from JSON cached for that user, then asks the server for page pageNo.
 * LoadCallHistoryTask fetches a page of 12 rows in the background. On the UI thread it either
 * replaces the list (page 1 with rows) or appends to it. Pulling down resets pageNo to 1; pulling
 * up advances it and sets scrollPending so the list scrolls to the new rows. A long press offers
 * delete, which DeleteCallTask confirms with the server before dropping the row, and a tap opens
 * the other party's profile.
 */
package com.veldalin.clock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.model.CallRecord;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.util.TimeFormatter;
import com.veldalin.clock.view.CircularImage;
import com.veldalin.clock.view.PullToRefreshView;
import com.veldalin.clock.view.PullToRefreshView.OnFooterRefreshListener;
import com.veldalin.clock.view.PullToRefreshView.OnHeaderRefreshListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodNightCallHistoryActivity extends Base_MainActivity implements
		OnClickListener, OnHeaderRefreshListener, OnFooterRefreshListener {
	PullToRefreshView pullToRefreshView;
	ListView listView;
	/**
	 * Holds CallRecord rows and is the adapter's only data; it is read and changed on the UI
	 * thread alone, since both tasks build their data in their own fields and merge it in
	 * onPostExecute.
	 */
	List callList = new ArrayList();
	/**
	 * 1-based page number sent as the request's "no"; the refresh runnables change it before a
	 * fetch, and the background task reads it when it runs.
	 */
	public int pageNo = 1;
	CallHistoryAdapter adapter;
	Context context;
	OnCreateContextMenuListener contextMenuListener = new CallContextMenuListener(this);
	/**
	 * Set only by the footer refresh and cleared once a page with rows has been scrolled to; a
	 * page that comes back empty leaves it set.
	 */
	boolean scrollPending = false;
	int positionCursor = 0;
	private org.cache.JsonCache cache;

	/**
	 * 远端获取通话列表
	 */
	void fetchCallsFromServer() {
		// When offline the fetch is skipped with no feedback, and pageNo keeps whatever value the
		// caller gave it.
		boolean offline = NetworkUtil.isNetworkUnavailable(this);
		if (offline) {
			return;
		}

		new LoadCallHistoryTask().execute(new Void[0]);
	}

	/**
	 * 加载缓存的通话记录
	 */
	public void loadCachedCalls() {
		// Reads the page-1 array that LoadCallHistoryTask saved under a key built from the login
		// user, so each account has its own cached list.
		JSONArray callArray = cache.getAsJSONArray("CallHistoryActivity+" + app.getLoginUser());

		if (callArray != null && callArray.length() > 0) {
			for (int i = 0; i < callArray.length(); i++) {
				// A row missing any of the eight keys throws JSONException and is skipped, while
				// the other rows are still added.
				try {
					JSONObject call = callArray.getJSONObject(i);
					CallRecord callRecord = new CallRecord();
					callRecord.taId = call.getString("taId");
					callRecord.nickName = call.getString("nickNm");
					callRecord.place = call.getString("place");
					callRecord.photo = call.getString("photo");
					callRecord.time = call.getString("time");
					callRecord.sign = call.getString("sign");
					callRecord.sex = call.getString("sex");
					callRecord.type = call.getString("type");
					// Appended without clearing; this runs once in onCreate on an empty list, and
					// the first page-1 fetch that returns rows replaces these.
					callList.add(callRecord);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			this.adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// The runnable is posted through the view and runs on the UI thread 1000 ms later.
		pullToRefreshView.postDelayed(new HeaderRefreshRunnable(this), 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pullToRefreshView.postDelayed(new FooterRefreshRunnable(this), 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.btnBack2:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the adapter position of the long-pressed row, which indexes callList
		// directly because the adapter reads it by position.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		// Read before the network check so the row is taken at the position the menu was opened
		// for. The row itself is passed to the task, which removes it after the server confirms.
		CallRecord call = (CallRecord) callList.get(info.position);

		switch (item.getItemId()) {
		// Id 2 is the only entry CallContextMenuListener adds.
		case 2:

			if (!NetworkUtil.isNetworkUnavailable(this)) {

				// The argument order taId, record, type, time must match the casts in
				// DeleteCallTask.deleteCall.
				new DeleteCallTask().execute(call.taId, call, call.type,
						call.time);
			}

			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodnightcallhistory);
		context = this;
		pullToRefreshView = (PullToRefreshView) findViewById(R.id.me_pull_refresh_view);
		cache = org.cache.JsonCache.get(this);
		pullToRefreshView
				.setOnFooterRefreshListener(this);
		pullToRefreshView
				.setOnHeaderRefreshListener(this);
		((TextView) findViewById(R.id.TextTitle)).setText(getResources()
				.getString(R.string.qi_call_title));
		listView = (ListView) findViewById(R.id.list_info);
		FrameLayout emptyView = (FrameLayout) this.findViewById(R.id.empty);
		// The empty view shows while callList has no rows, as before the first fetch when nothing
		// is cached.
		listView.setEmptyView(emptyView);
		// This listener is replaced below, so only contextMenuListener stays active.
		listView.setOnCreateContextMenuListener(new CallContextMenuListener(this));
		((ImageView) this.findViewById(R.id.leftButtonImg))
				.setBackgroundResource(R.drawable.selector_topbar_back);
		((LinearLayout) this.findViewById(R.id.leftButton))
				.setOnClickListener(this);

		adapter = new CallHistoryAdapter();
		listView.setAdapter(adapter);
		listView.setOnCreateContextMenuListener(contextMenuListener);
		listView.setOnItemClickListener(new CallItemClickListener(this));
		// Cache first so rows show at once; the page-1 server fetch then runs in the background
		// and replaces them if it returns any.
		this.loadCachedCalls();
		this.fetchCallsFromServer();
	}

	class CallHistoryAdapter extends BaseAdapter {

		/**
		 * One holder field shared by all getView calls; it is reassigned from the row's tag on
		 * every call, so it always refers to the row being bound.
		 */
		CallViewHolder holder;
		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.avatar_default)
				.showImageForEmptyUri(R.drawable.avatar_default)
				.showImageOnFail(R.drawable.avatar_default).cacheInMemory(true)
				.cacheOnDisc(true).build();

		@Override
		public int getCount() {
			return callList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				holder = new CallViewHolder();
				convertView = LayoutInflater.from(
						GoodNightCallHistoryActivity.this).inflate(
						R.layout.calllistadapter, null);
				holder.avatarView = (CircularImage) convertView
						.findViewById(R.id.workimage);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.workname);
				holder.locationView = (TextView) convertView
						.findViewById(R.id.location);
				holder.signView = (TextView) convertView
						.findViewById(R.id.sign_textview);
				holder.sexView = (ImageView) convertView.findViewById(R.id.sex);
				holder.wakeTimeView = (TextView) convertView
						.findViewById(R.id.waketime);
				holder.callTypeView = (ImageView) convertView
						.findViewById(R.id.playbtn);
				convertView.setTag(holder);
			} else {
				holder = (CallViewHolder) convertView.getTag();
			}

			CallRecord call = (CallRecord) callList.get(position);

			holder.nameView.setText(call.nickName);
			holder.locationView.setText(call.place);
			holder.signView.setText(call.sign);

			// sex "1" shows the male icon and any other value, null included, the female one; type
			// "1" likewise picks the outgoing icon, anything else the incoming one.
			if ("1".equals(call.sex)) {
				holder.sexView.setImageResource(R.drawable.male);
			} else {
				holder.sexView.setImageResource(R.drawable.female);
			}

			holder.avatarView.setTag(call.photo);
			if ("1".equals(call.type)) {
				holder.callTypeView.setImageResource(R.drawable.call_out);
			} else {
				holder.callTypeView.setImageResource(R.drawable.call_in);
			}
			// time must be a decimal long string for Long.parseLong before TimeFormatter formats
			// the number.
			String timeStr = TimeFormatter.format(Long.parseLong(call.time));
			holder.wakeTimeView.setText(timeStr);
			ImageLoader.getInstance().displayImage(call.photo, holder.avatarView,
					imageOptions);

			return convertView;
		}

	}

	static class CallViewHolder {
		TextView nameView;
		TextView locationView;
		TextView wakeTimeView;
		TextView signView;
		CircularImage avatarView;
		ImageView sexView;
		ImageView callTypeView;
	}

	class LoadCallHistoryTask extends AsyncTask {

		List items = new ArrayList();

		protected Void fetchCallList(Void... voids) {
			items.clear();

			JSONObject request = new JSONObject();
			try {
				request.put("userId", app.getLoginUser());
				request.put("session", app.getSession());
				request.put("coreUser", app.getLoginUser());
				request.put("no", pageNo);
				// Pages hold 12 rows; "no" is pageNo as read at this moment on the background
				// thread.
				request.put("size", 12);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				ApiResponse resp= ApiClient.post(request,
										        UrlBuilder.build("/rest.do?meth=wup.getDialList"));

				if (resp != null) {
					String info = resp.getBody();
					if (info != null) {
						JSONObject json = new JSONObject(info);
						// Any other stat leaves items empty, so applyCallList keeps the list as it
						// is.
						if ("ok".equals(json.getString("stat"))) {
							JSONArray calls = json.getJSONArray("list");
							// Only page 1 is cached: it is what the list starts with on the next open.
							if (pageNo == 1) {
								cache.put("CallHistoryActivity+" + app.getLoginUser(), calls
										.toString());
							}
							// If a row fails to parse, the JSONException ends the loop: items
							// keeps the rows before it, and for page 1 the whole array has already
							// been cached.
							for (int i = 0; i < calls.length(); i++) {
								JSONObject call = calls.getJSONObject(i);
								CallRecord callRecord = new CallRecord();
								callRecord.taId = call.getString("taId");
								callRecord.nickName = call.getString("nickNm");
								callRecord.place = call.getString("place");
								callRecord.photo = call.getString("photo");
								callRecord.time = call.getString("time");
								callRecord.sign = call.getString("sign");
								callRecord.sex = call.getString("sex");
								callRecord.type = call.getString("type");
								items.add(callRecord);
							}
						}
					}
				}
			} catch (JSONException e) {
				// Errors are only logged; the task still returns null and applyCallList merges
				// whatever items holds.
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void applyCallList(Void result) {
			super.onPostExecute(result);
			// An empty page 1 keeps the rows already shown instead of blanking the list; a page 1
			// with rows replaces them, and later pages append.
			if (items.size() > 0 && pageNo == 1) {
				callList.clear();
			}
			callList.addAll(items);
			adapter.notifyDataSetChanged();
			if (items.size() > 0 && scrollPending) {
				// Scrolls to the first new row: with 12 rows shown and 12 added, getCount is 24
				// and the target is 24 - 12 = 12.
				listView.smoothScrollToPosition(adapter.getCount()
						- items.size());
				scrollPending = false;
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The AsyncTask is raw, so doInBackground and onPostExecute cast their arguments and
			// delegate to the typed methods.
			return fetchCallList((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyCallList((Void) result);
		}

	}

	/**
	 * Deletes one call on the server using taId, type and time, then drops that row only when the
	 * server replies stat "ok".
	 */
	class DeleteCallTask extends AsyncTask {

		CallRecord call;

		protected Boolean deleteCall(Object... args) {

			JSONObject request = new JSONObject();

			String taId = (String) args[0];
			// The record is kept in the field so onDeleteResult removes that exact object.
			call = (CallRecord) args[1];
			String type = (String) args[2];
			String time = (String) args[3];
			try {
				request.put("userId", app.getLoginUser());
				request.put("session", app.getSession());
				request.put("taId", taId);
				request.put("type", type);
				request.put("time", time);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				
				ApiResponse resp= ApiClient.post(request,
	                    UrlBuilder.build("/rest.do?meth=wup.delDial"));

				if (resp != null) {
					String info = resp.getBody();
					if (info != null) {
						JSONObject json = new JSONObject(info);
						// Only stat "ok" returns true; a null response, null body, other stat or
						// caught exception gives false, and the list stays unchanged.
						if ("ok".equals(json.getString("stat"))) {

							return true;

						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return false;
		}

		protected void onDeleteResult(Boolean result) {
			super.onPostExecute(result);
			if (result) {

				// Removed by the row itself: an earlier delete or a refresh may have moved it.
				callList.remove(call);

				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			return deleteCall(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onDeleteResult((Boolean) result);
		}

	}

	/** 下拉刷新：从第一页重新取 */
	class HeaderRefreshRunnable implements Runnable {
		GoodNightCallHistoryActivity activity;

		HeaderRefreshRunnable(GoodNightCallHistoryActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.pageNo = 1;
			activity.fetchCallsFromServer();
			// onRefreshComplete runs right after the task is started, so the indicator closes
			// before the page arrives.
			activity.pullToRefreshView.onRefreshComplete();
		}
	}

	/** 上拉加载更多：取下一页并滚动到新加的第一行 */
	class FooterRefreshRunnable implements Runnable {
		GoodNightCallHistoryActivity activity;

		FooterRefreshRunnable(GoodNightCallHistoryActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// pageNo advances before the fetch starts, and the background task reads the new
			// value.
			activity.pageNo++;
			activity.scrollPending = true;
			activity.fetchCallsFromServer();
			activity.pullToRefreshView.onRefreshComplete();
		}
	}

	/** 长按一行：删除（菜单项 2） */
	class CallContextMenuListener implements OnCreateContextMenuListener {
		GoodNightCallHistoryActivity activity;

		CallContextMenuListener(GoodNightCallHistoryActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
			// Group 0, id 2, order 0, titled with the delete string.
			menu.add(0, 2, 0, R.string.delete);
		}
	}

	/** 点一行：打开对方的资料页 */
	class CallItemClickListener implements OnItemClickListener {
		GoodNightCallHistoryActivity activity;

		CallItemClickListener(GoodNightCallHistoryActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CallRecord call = (CallRecord) activity.callList.get(position);
			Intent intent = new Intent(activity, WorkUp_MePersonnelSetActivity.class);
			// taId must be a decimal int string for Integer.parseInt; it travels as the "taid"
			// extra.
			intent.putExtra("taid", Integer.parseInt(call.taId));
			activity.startActivity(intent);
		}
	}

}
