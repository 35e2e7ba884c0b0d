/*
 * Lists the user's wake-up friends, fetched from the server in pages of 12. FetchFriendsTask turns
 * the JSON "list" into FriendInfo objects on a background thread. On the UI thread it then merges
 * them into the shared friends list that backs FriendsAdapter. A fetch starts from onCreate,
 * onResume and pull-to-refresh, and only when NetworkUtil reports Wi-Fi as available. Tapping a
 * row opens that friend's settings screen by taId.
 */
package com.veldalin.clock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.FriendInfo;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.adapter.friends.FriendsAdapter;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.tools.ProgressListener;
import com.veldalin.clock.view.PullToRefreshView1;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WakeUpFriendsMainActivity extends Base_MainActivity implements
		OnClickListener, ProgressListener, PullToRefreshView1.OnRefreshListener {

	private ListView listView;
	private TextView titleView;
	PullToRefreshView1 refreshView;
	public Context context;
	/**
	 * The list backing FriendsAdapter. It is changed only on the UI thread, in handleResult, and
	 * then the adapter is notified.
	 */
	List friends = new ArrayList();
	private FrameLayout emptyView;
	private TextView emptyText;
	private FriendsAdapter adapter;
	private MyApplication application;
	/**
	 * The page number sent with each request. When it is 1, a fetch replaces the list instead of
	 * appending to it.
	 */
	int page = 1;

	private class FetchFriendsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set only when a reply body parses. handleResult acts only when it is "ok", so network
		 * and parse failures leave the list untouched.
		 */
		private String stat;
		private List fetched = new ArrayList();

		@Override
		protected Void doInBackground(Void... params) {
			return fetchFriends(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			handleResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Void fetchFriends(Void... params) {
			ApiResponse response;
			try {
				// Asks for the given page with 12 friends per page. The login user is passed both
				// as the user and as the friend-list owner, with an empty string in between.
				response = ApiClient
						.getWakeUpFriends(application.getLoginUser(),
								application.getSession(), "",
								application.getLoginUser(), page, 12);
				String data = response.getBody();
				if (data == null)
					return null;
				try {
					JSONObject json = new JSONObject(data);
					stat = json.getString("stat");
					if (!"ok".equals(stat))
						return null;
					JSONArray jsonArr = json.getJSONArray("list");
					if (jsonArr == null)
						return null;
					// An empty list returns with stat already "ok" and nothing fetched, and
					// handleResult then shows the empty view.
					if (jsonArr.length() == 0)
						return null;
					// If a field is missing partway through, the catch below keeps the friends
					// parsed so far, and because stat is already "ok" those are shown.
					for (int i = 0; i < jsonArr.length(); i++) {
						FriendInfo friend = new FriendInfo();
						JSONObject jsonObj = (JSONObject) jsonArr.opt(i);
						friend.setTaId(jsonObj.getInt("taId"));
						friend.setNickName(jsonObj.getString("nickNm"));
						friend.setPhoto(jsonObj.getString("photo"));
						friend.setSex(jsonObj.getString("sex"));
						friend.setTime(jsonObj.getString("time"));
						friend.setPlace(jsonObj.getString("place"));
						friend.setMutual(jsonObj.getString("mutual"));
						friend.setDisableWakeUp(jsonObj.getString("disalbeWup"));
						fetched.add(friend);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleResult(Void result) {
			if ("ok".equals(stat)) {
				// Clearing the list and invalidating the adapter before adding the fetched rows
				// stops page 1 from being stacked on top of the old rows.
				if (page == 1) {
					friends.clear();
					adapter.notifyDataSetInvalidated();
				}
				if (fetched.size() > 0) {
					friends.addAll(fetched);
				} else {
					listView.setEmptyView(emptyView);
				}
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	final void refreshFriends() {
		// The fetch starts only when Wi-Fi is not reported unavailable; otherwise the no-Wi-Fi
		// view set in initViews stays in place.
		if (!NetworkUtil.isWifiUnavailable(context)) {
			new FetchFriendsTask().execute();
		}
	}

	public void initViews() {
		application = (MyApplication) this.getApplication();
		LinearLayout leftButton = (LinearLayout) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);
		ImageView leftButtonImg = (ImageView) findViewById(R.id.leftButtonImg);
		leftButtonImg.setBackgroundResource(R.drawable.selector_topbar_back);
		titleView = (TextView) findViewById(R.id.TextTitle);
		titleView.setText(getString(R.string.wakeup_friends));
		listView = (ListView) findViewById(R.id.wakeup_friends_list);
		FrameLayout noWifiLayout = (FrameLayout) findViewById(R.id.empty_connection_no);
		emptyView = (FrameLayout) findViewById(R.id.empty);
		
		LinearLayout inviteLayout = (LinearLayout) findViewById(R.id.invite_friend_layout);
		inviteLayout.setOnClickListener(this);
		
		FrameLayout findLayout = (FrameLayout) findViewById(R.id.empty);
		emptyText = (TextView) findViewById(R.id.empty_textview_connection_no);
		// Without Wi-Fi, the no-connection layout becomes the list's empty view and the normal
		// empty view is hidden.
		if (NetworkUtil.isWifiUnavailable(context)) {
			emptyText.setText(R.string.wakeupfriends_notwifi);
			noWifiLayout.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			listView.setEmptyView(noWifiLayout);
		} 
		adapter = new FriendsAdapter(context, friends);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A click counts only when the row view's id is friends_item.
				if(view.getId() == R.id.friends_item){
				FriendInfo info = (FriendInfo) parent
						.getItemAtPosition(position);
				if (info != null) {
					Intent intent = new Intent();
					intent.setClass(context, WorkUp_MePersonnelSetActivity.class);
					intent.putExtra("taid", info.getTaId());
					startActivity(intent);
				}
				}
			}
		});
		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		listView.setOnCreateContextMenuListener(this);
	}

	@Override
	public void postProgress(int bytesWritten, int totalSize, int timeCount) {

	}

	@Override
	public void onRefresh(PullToRefreshView1 view) {
		// After a one-second delay, a fetch starts and the pull indicator is closed at once. The
		// indicator does not wait for the task, which finishes later.
		refreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshFriends();
				refreshView.onRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.invite_friend_layout:
			Intent intent=new Intent(this,LookingFirendsActivity.class);
			this.startActivity(intent);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wakeup_friends);
		// context must be set before initViews, which uses it for the Wi-Fi check and the adapter.
		context = this;
		refreshView = (PullToRefreshView1) findViewById(R.id.main_pull_refresh_view);
		refreshView.setOnRefreshListener(this);
		initViews();
		refreshFriends();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after onCreate, so a first start sends two page-1 fetches. Each one
		// clears the list before adding its rows.
		refreshFriends();
	}
}
