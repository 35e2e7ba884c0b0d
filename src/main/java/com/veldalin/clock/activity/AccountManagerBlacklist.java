/*
 * Shows a paged blacklist fetched through ApiClient and lets the user remove entries from it.
 * LoadTask fetches the page in `page`, parses its "list" array into BlacklistEntry objects, and
 * after a response with stat "ok" moves page on by one. Its onPostExecute then clears items when
 * that was page 1, appends the new entries and redraws. Pulling down resets page to 1 and reloads,
 * and pulling up loads the next page, both after a one-second delay. Tapping a row opens dialog 1
 * for that position, and confirming runs RemoveTask, which removes the entry from items once the
 * server answers "ok".
 */
package com.veldalin.clock.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.BlacklistEntry;
import com.veldalin.clock.adapter.account.BlacklistAdapter;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.view.PullToRefreshView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManagerBlacklist extends  Base_MainActivity implements PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, View.OnClickListener{
	
	public Context context;
	public ListView listView;
	PullToRefreshView refreshView;
	/**
	 * The stat of the latest parsed response, shared by all LoadTasks; onPostExecute reads it to
	 * decide whether to merge.
	 */
	private String stat;
	public BlacklistAdapter adapter;
	public ProgressDialog progressDialog;
	public MyApplication application;
	/**
	 * Next page to request, starting at 1; only a response with stat "ok" advances it.
	 */
	public int page = 1;
	/**
	 * Handed to BlacklistAdapter when it is created, and each change made here is followed by
	 * notifyDataSetChanged.
	 */
	public List items =  new ArrayList();
	/**
	 * Scratch holder for the entry being parsed; after a load it holds the last entry of the page.
	 */
	public BlacklistEntry currentEntry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_manager_blacklist);
		context=this;
		TextView textTitle=(TextView)findViewById(R.id.TextTitle);
		textTitle.setText(getResources().getString(R.string.blcaklist));
		initViews();
	}

	public void initViews() {
		application=(MyApplication)getApplication();
		refreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		refreshView.setOnHeaderRefreshListener(this);
		refreshView.setOnFooterRefreshListener(this);
		LinearLayout leftLayout = (LinearLayout) findViewById(R.id.leftButton);
		leftLayout.setOnClickListener(this);
		ImageView leftImg = (ImageView) findViewById(R.id.leftButtonImg);
		leftImg.setBackgroundResource(R.drawable.selector_topbar_back);
		listView = (ListView) findViewById(R.id.blacklist);
		listView.setOnItemClickListener(new BlacklistItemClickListener(this));
		LinearLayout empty = (LinearLayout) this.findViewById(R.id.empty);
		// With no rows the empty layout is shown in place of the list.
		listView.setEmptyView(empty);
		adapter = new BlacklistAdapter(context,items);
		listView.setAdapter(adapter);
		loadBlacklist();
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The 1000 ms delay is counted on the view's message queue before LoadMoreRunnable runs.
		refreshView.postDelayed(new LoadMoreRunnable(this), 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		refreshView.postDelayed(new RefreshRunnable(this), 1000);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		}
	}
	
	public void loadBlacklist(){
		// Offline, nothing is loaded and no message is shown.
		if (!NetworkUtil.isNetworkUnavailable(this)) {
			new LoadTask().execute();
		}
	}
	
	public class LoadTask extends AsyncTask<Void, Void, Void>{
		
		/**
		 * Turned false only by a connect timeout or a NullPointerException; a JSON error leaves it
		 * true.
		 */
		boolean loadSucceeded = true;
		// The entries of this page, and whether it is page 1; onPostExecute puts them into items on
		// the UI thread.
		List loaded = new ArrayList();
		boolean firstPage = false;
		
		@Override
		protected void onPreExecute() {
			// The dialog can be cancelled by the user, and each branch of onPostExecute dismisses
			// it.
			progressDialog = ProgressDialog.show(context, "", getResources().getString(R.string.loading_data), true, true);
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			String result;
			try {
				// Passes the current page and 10. For example, an ok reply for page 1 sets
				// firstPage, so old rows are cleared first; a later reply is appended, and page
				// moves on to 2, 3 and so on.
				result = ApiClient.getBlacklist(application.getLoginUser(), application.getSession(), "", application.getDevice(), page, 10, null).getBody();
				// With a null body, loaded stays empty and firstPage stays false, so onPostExecute
				// at most redraws the unchanged list.
				if(result == null){
					return null;
				}
				try {
					JSONObject resultObject = new JSONObject(result);
					stat=resultObject.getString("stat");
					if(stat.equals("ok")){
						if (page == 1) {
							firstPage = true;
							Log.i("JsonHttpResponseHandler", "workupMeList be clear!");
						}
						JSONArray jsonArray = resultObject.getJSONArray("list");
						// A missing key throws JSONException, which ends the loop. Entries parsed
						// before it stay in loaded and stat is already "ok", so they are appended,
						// but page is not advanced.
						for(int i=0;i<jsonArray.length();i++){
							currentEntry = new BlacklistEntry();
							JSONObject entryJson = (JSONObject) jsonArray.opt(i);
							currentEntry.setTaId(entryJson.getInt("taId"));
							currentEntry.setNickName(entryJson.getString("nickNm"));
							currentEntry.setPhoto(entryJson.getString("photo"));
							currentEntry.setSex(entryJson.getString("sex"));
							currentEntry.setTime(entryJson.getString("time"));
							currentEntry.setPlace(entryJson.getString("place"));
							loaded.add(currentEntry);
						}
						page++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (ConnectTimeoutException e) {
				loadSucceeded = false;
			} catch (NullPointerException e) {
				loadSucceeded = false;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// After a timeout or a null pointer, only the dialog is closed; items and page are
			// left as they were.
			if(!loadSucceeded){
				progressDialog.dismiss();
			}else{
				if("ok".equals(stat)){
					if (firstPage) {
						items.clear();
					}
					items.addAll(loaded);
					if(items.size()>0){
						progressDialog.dismiss();
						adapter.notifyDataSetChanged();
					}else{
						progressDialog.dismiss();
						adapter.notifyDataSetChanged();
					}
				}else{
					progressDialog.dismiss();
				}
			}
			super.onPostExecute(result);
		}
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		// For id 1, the tapped position from args is bound into RemoveConfirmListener, and the
		// dialog is built and shown here.
		case 1:
			final int position = args.getInt("position");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.blacklist_prompt);
			builder.setNegativeButton(R.string.prompt_cacel, new RemoveCancelListener(this))
					.setPositiveButton(R.string.prompt_yes, new RemoveConfirmListener(this,position));
			builder.show();
			break;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Static entry point that lets RemoveConfirmListener reach the private removal method.
	 */
	static void requestRemove(AccountManagerBlacklist blacklist, int position) {
		blacklist.removeBlacklistItem(position);
	}
	
	private void removeBlacklistItem(int position) {
		// Offline, the removal is skipped and no message is shown.
		if (!NetworkUtil.isNetworkUnavailable(this)) {
			// The entry is taken here on the UI thread, so a reload meanwhile cannot change it.
			RemoveTask task = new RemoveTask();
			task.entry = (BlacklistEntry) items.get(position);
			task.execute(position);
		}
	}
	
	class RemoveTask extends AsyncTask<Integer, Void, Boolean> {
		int position;
		BlacklistEntry entry;
		boolean removeFlag = false;
		@Override
		protected Boolean doInBackground(Integer... params) {
			position = params[0];
			// The entry's taId is what identifies it to the server, and it is sent as a decimal
			// string.
			int blacklistId = entry.getTaId();
			try {
				String removeResult = ApiClient.removeFromBlacklist(application.getLoginUser(), application.getSession(),""+ blacklistId ,application.getDevice()).getBody();
				// Only a non-empty body with stat "ok" counts as removed; a timeout, a null
				// pointer, bad JSON or any other stat ends in false.
				if (removeResult != null && !"".equals(removeResult)) {
					JSONObject object = new JSONObject(removeResult);
					String result = object.getString("stat");
					if ("ok".equals(result)) {
						return true;
					}
				}
			} catch (ConnectTimeoutException e1) {
				e1.printStackTrace();
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Boolean result) {
			onRemoveResult(result);
		}
		protected void onRemoveResult(Boolean removeResult) {
			// When removal fails, nothing changes and the user is shown nothing.
			if (removeResult) {
					// The entry itself is removed, not whatever a reload has put at position.
					items.remove(entry);
					adapter.notifyDataSetChanged();
			}
		}
		
	}

	/** 点一行：问是否移出黑名单 */
	static class BlacklistItemClickListener implements AdapterView.OnItemClickListener {
		private final AccountManagerBlacklist activity;

		BlacklistItemClickListener(AccountManagerBlacklist activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Bundle args = new Bundle();
			args.putInt("position", position);
			activity.showDialog(1, args);
		}
	}

	static class RemoveConfirmListener implements DialogInterface.OnClickListener {
		private final AccountManagerBlacklist activity;
		private final int position;

		RemoveConfirmListener(AccountManagerBlacklist activity, int position) {
			this.activity = activity;
			this.position = position;
		}

		public void onClick(DialogInterface dialog, int which) {
			requestRemove(activity, position);
		}
	}

	static class RemoveCancelListener implements DialogInterface.OnClickListener {
		RemoveCancelListener(AccountManagerBlacklist activity) {
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** 下拉：从第一页重新取 */
	static class RefreshRunnable implements Runnable {
		private final AccountManagerBlacklist activity;

		RefreshRunnable(AccountManagerBlacklist activity) {
			this.activity = activity;
		}

		public void run() {
			// The page is reset before loadBlacklist, so the task asks for page 1, and its ok
			// result clears the old rows.
			activity.page = 1;
			activity.loadBlacklist();
			// The pull header is closed right after the task starts, not when the load ends.
			activity.refreshView.onRefreshComplete();
		}
	}

	/** 上拉：取下一页（LoadTask 成功后已把 page 加一） */
	static class LoadMoreRunnable implements Runnable {
		private final AccountManagerBlacklist activity;

		LoadMoreRunnable(AccountManagerBlacklist activity) {
			this.activity = activity;
		}

		public void run() {
			activity.loadBlacklist();
			activity.refreshView.onRefreshComplete();
		}
	}
}
