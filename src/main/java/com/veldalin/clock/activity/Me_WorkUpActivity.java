/*
 * Shows the signed-in user's wake-up list, twelve entries per page. On creation it loads the
 * persisted deleted alarm ids, fills wakeItems from the cached JSON of the first page, and then,
 * if the network is up, runs LoadWakeListTask. That task's result replaces the list for page 1 and
 * is appended for later pages. A footer pull, or scrolling to the last row after a full page, asks
 * for the next page; a header pull reloads page 1. Rows deleted from the context menu are left out
 * of every later load by their alarm id.
 */
package com.veldalin.clock.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.MessageSummary;
import com.veldalin.clock.adapter.list.WakeUpListAdapter;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.tools.ProgressListener;
import com.veldalin.clock.tools.PlatformShareHelper;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.view.PullToRefreshView;
import com.veldalin.clock.view.PullToRefreshView.OnFooterRefreshListener;
import com.veldalin.clock.view.PullToRefreshView.OnHeaderRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Me_WorkUpActivity extends Base_MainActivity implements
		ProgressListener, OnHeaderRefreshListener, OnFooterRefreshListener,OnClickListener {
	PullToRefreshView refreshView;
	private LinearLayout leftButton;
	public WakeUpListAdapter adapter;
	public ListView listView;
	/**
	 * The next page to request; when it is 1, the fetch replaces the list instead of appending to
	 * it.
	 */
	public int pageNo = 1;
	int headerState;
	int footerState;
	/**
	 * Row count of the last page received, reset to 0 before each fetch; a value of 12 means that
	 * page was full, so scrolling to the end may ask for another.
	 */
	int totalCount = 0;
	public MyApplication application = null;
	private ImageView shade;
	/**
	 * Holds the first page as JSON under MEWAKEUPTALIST_ plus the user id, so rows can show before
	 * the network answers.
	 */
	private org.cache.JsonCache cacheStore;
	public Context context;
	/**
	 * The adapter is built on this same Vector, so it draws these MessageSummary rows in this
	 * order, and every change must be followed by a notify call.
	 */
	public Vector wakeItems = new Vector();
    /**
     * Read from prefs when the activity is created; onDestroy stores the current time under the
     * same user.
     */
    private long lastVisitTime;
    int unusedCounter;
    
	/**
	 * Item ids 1 and 2 are what onContextItemSelected switches on: 1 shares the row, 2 deletes it.
	 */
	OnCreateContextMenuListener contextMenuListener = new OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.add(0, 1, 0, "分享");
			menu.add(0, 2, 0, "删除");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.meworkup);
		context = this;
		shade = (ImageView) findViewById(R.id.mewakeupshade);
		refreshView = (PullToRefreshView) findViewById(R.id.me_pull_refresh_view);
	    refreshView.setOnFooterRefreshListener(this);
	    refreshView.setOnHeaderRefreshListener(this);	   
	    
	    ((TextView) findViewById(R.id.TextTitle)).setText(getResources().getString(R.string.peoplefollow));
		// application must be set before the prefs read and initViews, because both use the login
		// user.
		application = (MyApplication) getApplication();
		lastVisitTime = PrefsUtil.getLastVisitTime(context, application.getLoginUser());
		// The cache must be open before initViews, which reads the cached first page from it.
		cacheStore = org.cache.JsonCache.get(this);
		initViews();
		MobclickAgent.onEvent(this, "EnterWakeList");
		this.clearUnreadSpot();
	}
	
	/**
	 * Asks for the unread red spot to be removed only when the unread flag is true; the flag
	 * itself is not reset here.
	 */
	private void clearUnreadSpot() {
		SharedPreferences prefs = this.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		boolean unread = prefs.getBoolean("unread", false);
		if (unread) {
			Intent intent = new Intent("com.veldalin.clock.action.removeredspot");
			this.sendBroadcast(intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stamps now as this user's last visit, which is read back as lastVisitTime on the next
		// creation.
		PrefsUtil.saveLastVisitTime(context, application.getLoginUser(), System.currentTimeMillis());
		if (adapter != null)
			adapter.release();
		if (deletedIds != null) {
			deletedIds.clear();
			deletedIds = null;
		}
		System.gc();
	}

	public void initViews() {
		ImageView backImg = (ImageView) findViewById(R.id.leftButtonImg);
		backImg.setBackgroundResource(R.drawable.selector_topbar_back);
		leftButton = (LinearLayout) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);		
		TextView statButton = (TextView) this.findViewById(R.id.TextRight);
		statButton.setClickable(true);
		// The statistics button is wired to open Statistics but is hidden, so its listener fires
		// only if something makes it visible.
		statButton.setVisibility(View.GONE);
		statButton.setText(context.getResources().getString(R.string.statistics));
		statButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Me_WorkUpActivity.this, Statistics.class);
				startActivity(intent);
			}
		});
		listView = (ListView) this.findViewById(R.id.list_info);
		listView.setOnCreateContextMenuListener(contextMenuListener);
		FrameLayout empty = (FrameLayout)findViewById(R.id.empty);
		adapter = new WakeUpListAdapter(this, wakeItems, listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, final long id) {
				Intent intent = new Intent(Me_WorkUpActivity.this,
						AlarmDetailActivity.class);
				// position indexes wakeItems directly, because the adapter is built on the same
				// Vector.
				MessageSummary item = (MessageSummary) wakeItems.get(position);
				intent.putExtra("type", 0);
				intent.putExtra("item", item);
				startActivity(intent);
			}
		});

		listView.setOnScrollListener(new OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					// Example: a 12-row page is shown, the last visible position 11 equals size
					// minus 1, and totalCount is 12, so page 2 is requested; after a 7-row page
					// totalCount is 7 and no further page loads.
					if (view.getLastVisiblePosition() == (wakeItems.size() - 1) && totalCount == 12) {
						// The last row is shown and the last page was full: load the next page and
						// append it, as the footer pull does.
						pageNo++;
						totalCount = 0;
						// Remembered so that onPostExecute can scroll back to this row once the
						// new page is appended.
						scrollPosition = view.getLastVisiblePosition();
						needScroll = true;
						fetchWakeList();
					}
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					break;
				default :
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		// Deleted ids must be loaded before the cache is parsed, or cached rows the user removed
		// would show again.
		loadDeletedIds();
		
		JSONArray cache = cacheStore.getAsJSONArray("MEWAKEUPTALIST_"
				+ application.getLoginUser());
		if (cache != null) {
			Log.i("me wake ta cache load", cache.toString());
			loadFromJson(cache);
		}
		// Without a network only the cached rows are shown; with one, the fetched first page
		// replaces them.
		if (!NetworkUtil.isNetworkUnavailable(this))
			fetchWakeList();
	}
	

	/**
	 * Fetches one page of 12 wake-up entries in the background and merges it into wakeItems on the
	 * UI thread; the page is the pageNo at the task's start, totalCount is written from both threads.
	 */
	class LoadWakeListTask extends AsyncTask<Void, Void, Void> {
		Vector newItems = new Vector();
		boolean success = false;
		/**
		 * Captured when the task is constructed on the UI thread, so later changes to pageNo do
		 * not alter this request.
		 */
		int page = pageNo;

		@Override
		protected Void doInBackground(Void... params) {

			JSONObject request = new JSONObject();

			try {
				request.put("userId", application.getLoginUser());
				request.put("session", application.getSession());
				request.put("coreUser", application.getLoginUser());
				request.put("encoding", "0");
				request.put("lang", application.getLanguage());
				request.put("no", page + "");
				request.put("size", "12");
				request.put("type", "1");
				request.put("startTime", 0);
				// success is set only after stat reads ok; on any earlier failure, whether JSON,
				// timeout or null, onPostExecute leaves the list unchanged.
				ApiResponse mHttpResponse = ApiClient.requestWakeUpList(request);
				if (mHttpResponse != null) {
					String respStr = mHttpResponse.getBody();
					if (respStr != null) {
						JSONObject response = new JSONObject(respStr);
						String stat = response.getString("stat");
						if ("ok".equals(stat)) {
							success = true;
							JSONArray list = response.getJSONArray("list");
							// Only a non-empty first page is cached; an empty response keeps the
							// previous cached list.
							if (list.length() > 0 && page == 1)
								cacheStore.put("MEWAKEUPTALIST_"
										+ application.getLoginUser(), list);
							for (int i = 0; i < list.length(); i++) {
								// Set to the server's page length even when some rows are filtered
								// out as deleted, so a page of 12 with one deleted row still
								// counts as full; with an empty list it stays 0.
								totalCount = list.length();
								MessageSummary item = new MessageSummary();
								JSONObject itemObj = (JSONObject) list.opt(i);
								Integer taId = itemObj.getInt("taId");
								Integer alarmId = itemObj.getInt("alarmId");
								// Rows whose alarm id the user deleted are skipped; the id is
								// compared as a decimal string, the same form saveDeletedId
								// stores.
								if (!isDeleted(alarmId + ""))
								{
								item.setTaId(itemObj.getInt("taId"));
								item.setNickName(itemObj.getString("nickNm"));
								item.setPhoto(itemObj.getString("photo"));
								item.setSex(itemObj.getString("sex"));
								item.setTime(itemObj.getString("time"));
								item.setWakeUpCount(itemObj.getString("wupCnt"));
								item.setAlarmId(itemObj.getInt("alarmId"));
								item.setAlarmUrl(itemObj.getString("alarmUrl"));
								item.setPlace(itemObj.getString("place"));
								item.setSign(itemObj.getString("sign"));
								item.setIsPraise(itemObj.getInt("isPraise"));
								item.setWakeUpMode(itemObj.getInt("wupMode"));
								newItems.add(item);
								}
							}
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
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (success == true) {
				// For page 1 the list is replaced, so cached rows are dropped here; later pages
				// are appended.
				if (page == 1) {
					wakeItems.clear();
					adapter.notifyDataSetInvalidated();
				}
				wakeItems.addAll(newItems);
				adapter.notifyDataSetChanged();
				// When a page triggered by scrolling brought rows, the list returns to the
				// remembered row; if no rows came, it jumps to the end and needScroll stays set.
				if (needScroll && totalCount > 0) {
					listView.smoothScrollToPosition(scrollPosition);
					needScroll = false;
				} else if (needScroll) {
					listView.smoothScrollToPosition(adapter.getCount());
				} 
			}
		}
	}

	/**
	 * Each call starts a separate task, which reads pageNo at that moment.
	 */
	final void fetchWakeList() {
		new LoadWakeListTask().execute();
	}

	boolean needScroll = false;
	int scrollPosition = 0;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		};
	};

	@Override
	public void onClick(View v) {
		   switch (v.getId())
	        {
	         
	          case  R.id.leftButton:
	                finish();
	        	    break;
	         default:
	        	 break;
		   }
	}

	@Override
	public void postProgress(int requestId, int status, int obj) {
		// Packs the request id, status and value into a message, which is delivered on the looper
		// thread the handler was created on.
		Message msg = handler.obtainMessage();
		msg.arg1 = requestId;
		msg.arg2 = status;
		msg.obj = obj;
		msg.sendToTarget();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// After a one-second delay the page resets to 1 and a fetch starts; the refresh indicator
		// is closed right after the task starts, not when its data arrives.
		refreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
					pageNo = 1;
					totalCount = 0;
					fetchWakeList();
				refreshView.onRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Advances the page on every footer pull, whether or not the last page was full, then
		// fetches and appends after the same one-second delay.
		refreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
					pageNo++;
					totalCount = 0;
				    fetchWakeList();
				refreshView.onRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// menuInfo.position indexes wakeItems, the same list the adapter shows.
		MessageSummary message = (MessageSummary) wakeItems.get(menuInfo.position);
		switch (item.getItemId()) {
		case 1:
			// Shares the row's alarm audio URL together with the signed-in user's own avatar URL.
			PlatformShareHelper share = new PlatformShareHelper(this, null);
			Map data = new HashMap();
			data.put("musicuri", message
					.getAlarmUrl());
			data.put("from", "record");
			data.put("photo", application.getAvatarUrl());
			share.share(data);
			break;
		case 2:
			int taId = message
					.getTaId();
			int alarmId = message.getAlarmId();
			// Removes the row locally and persists its alarm id, so both the cache and later
			// fetches skip it; no request is sent to the server here.
			wakeItems.remove(message);
			saveDeletedId(alarmId+"");
			adapter.notifyDataSetChanged();
			break;
		}
		return super.onContextItemSelected(item);
	}
	private void loadFromJson(JSONArray list)
	{
		try 
		{
		 // On creation pageNo is 1, so the cached page replaces whatever wakeItems already holds.
		 if (pageNo == 1) {
				wakeItems.clear();
				Log.i("CacheLoader", "me wake ta list clear!");
		 }
		 for (int i = 0; i < list.length(); i++) {
		    MessageSummary item = new MessageSummary();
			JSONObject itemObj;
			itemObj = (JSONObject) list.opt(i);
			 Integer taId = itemObj.getInt("taId");
			 Integer alarmId = itemObj.getInt("alarmId");
				 if (!isDeleted(alarmId + ""))
					{
					item.setTaId(taId.intValue());
					item.setNickName(itemObj.getString("nickNm"));
					item.setPhoto(itemObj.getString("photo"));
					item.setSex(itemObj.getString("sex"));
					item.setTime(itemObj.getString("time"));
					item.setWakeUpCount(itemObj.getString("wupCnt"));
					item.setAlarmId(itemObj.getInt("alarmId"));
					item.setAlarmUrl(itemObj.getString("alarmUrl"));
					item.setPlace(itemObj.getString("place"));
					item.setSign(itemObj.getString("sign"));
					item.setIsPraise(itemObj.getInt("isPraise"));
					item.setWakeUpMode(itemObj.getInt("wupMode"));
					wakeItems.add(item);
					}
			}
		 // Only a non-empty list triggers a redraw.
		 if (wakeItems.size() > 0) {
			 adapter.notifyDataSetChanged();
		 }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Alarm ids held as strings: loadDeletedIds fills them from prefs and saveDeletedId adds to
	 * them.
	 */
	private Vector deletedIds = new Vector();

	// Deleted alarm ids are kept in memory and persisted as a comma-separated list
	public void saveDeletedId(String id)
	{
		deletedIds.add(id);
		SharedPreferences sp = getSharedPreferences("global", MODE_PRIVATE);
		// Example: with "5,9" stored and id "12", the result is "5,9,12"; with nothing stored, the
		// value saved is just "12".
		String ids = sp.getString("iwakedelalarmid", "");
		if (!"".equals(ids))
			id = ids + "," + id;
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("iwakedelalarmid", id);
		editor.commit();
	}
	
	public boolean isDeleted(String id)
	{
		// A linear scan using string equality; an empty list means no id counts as deleted.
		if (deletedIds.size() > 0)
		{
			for (int i = 0; i < deletedIds.size(); i ++)
			{
				if (id.equals(deletedIds.get(i))) return true;
			}
			return false;
		}
		else
			return false;
	}
	
	public void loadDeletedIds()
	{
		SharedPreferences sp = getSharedPreferences("global", MODE_PRIVATE);
		// Appends to deletedIds without clearing it; initViews calls it once per creation.
		String ids = sp.getString("iwakedelalarmid", "");
		if (!"".equals(ids))
		{
			String[] aIds = ids.split(",");
			for (int i = 0; i < aIds.length; i ++)
				deletedIds.add(aIds[i]);
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch anywhere hides the shade overlay before normal dispatch.
		shade.setVisibility(View.GONE);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels two notifications by their fixed ids each time the screen comes back to the
		// foreground.
		notificationManager.cancel(62345);
		notificationManager.cancel(62346);
		MobclickAgent.onResume(this);
	}

}
