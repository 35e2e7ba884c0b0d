/*
 * Shows the list of friends that a user can find on this app, taken from one of three sources
 * chosen by the "platform" extra. With no platform, the list comes straight from the "users"
 * extra. With "contact", BoundPhoneFriendsTask asks the server for users bound by phone number,
 * then ContactLookupTask keeps those whose number is in the device contacts. For a social
 * platform, ServerFriendsTask sends the platform friend ids to the server and keeps the local
 * platform users whose id comes back. All three paths fill the shared friends list that the
 * adapter shows, and a tap on a row opens that user's profile.
 */
package com.veldalin.clock.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.twitter.Twitter;

import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ContactEntry;
import com.veldalin.clock.adapter.friends.FriendListAdapter;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.network.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友查找页面
 * */
public class LookingFriendsFromServerActivity extends Base_MainActivity implements OnClickListener {

	/**
	 * Column 0 is DISPLAY_NAME, which ContactLookupTask reads with cur.getString(0) as the matched
	 * contact's name.
	 */
	private final String[] contactProjection = new String[] { Phone.DISPLAY_NAME, Phone.CONTACT_ID, Phone.PHOTO_ID };
	
	ListView listView;
	Context context;
	
	/**
	 * Platform friend ids from the "ids" extra; ServerFriendsTask sends them to the server as a
	 * JSON array.
	 */
	ArrayList friendIds;
	FriendListAdapter adapter;
	
	/**
	 * Backing list of the adapter; every task adds to or clears this same list and then notifies
	 * the adapter, so replacing it after initViews would detach it from the list view.
	 */
	List friends = new ArrayList();
	/**
	 * Platform users from the "users" extra, matched against the server reply by id.
	 */
	List users = new ArrayList();
	
	String platform;
	boolean needRefresh = true;
	
	TextView emptyTextView;
	
	/**
	 * Runs after onCreate has picked the data source, so the adapter wraps whatever list friends
	 * refers to by then, including the one taken from the extras.
	 */
	private void initViews() {
		listView = (ListView)findViewById(R.id.list);
		FrameLayout empty = (FrameLayout)findViewById(R.id.empty);
		emptyTextView = (TextView)findViewById(R.id.emtpyText);
		
		listView.setEmptyView(empty);
		
		adapter = new FriendListAdapter(this, friends);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new FriendItemClickListener(LookingFriendsFromServerActivity.this));
	}

	/**
	 * Falls back to the generic find-friends title for a null or unrecognised platform.
	 */
	private void initTitle(String platform) {
		String title = context.getResources().getString(R.string.find_friends);
		if (platform != null) {
			if (platform.equals(SinaWeibo.NAME)) { //新浪微博
				title = context.getResources().getString(R.string.sina_friend);
			} else if (platform.equals(TencentWeibo.NAME)) { //腾讯微博
				title = context.getResources().getString(R.string.tecent_friends);
			} else if (platform.equals(Facebook.NAME)) { 
				title = context.getResources().getString(R.string.facebook_friends);
			} else if (platform.equals(Twitter.NAME)) {
				title = context.getResources().getString(R.string.twitter_friends);
			} else if ("contact".equals(platform)) {
				title = context.getResources().getString(R.string.add_from_phone_contacts);
			}
		}
		TextView text = (TextView)findViewById(R.id.TextTitle);
		text.setText(title);
		
		((LinearLayout)findViewById(R.id.leftButton)).setOnClickListener(this);
		((ImageView)findViewById(R.id.leftButtonImg)).setBackgroundResource(R.drawable.selector_topbar_back);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			this.finish();
			break;
		}
	}
	
	/**
	 * Task results reach the UI only after onCreate returns, so initViews at the end still creates
	 * the adapter before any onPostExecute uses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.look_friends_from_server);
		this.context = this;
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			platform = extras.getString("platform");
			
			// No platform means the caller already has the final list, so no request is made.
			if (platform == null) {
				friends.clear();
				friends = (List) extras.getSerializable("users");
				initTitle(platform);
			} else {
				if ("contact".equals(platform)) {
					initTitle("contact");
					BoundPhoneFriendsTask task = new BoundPhoneFriendsTask();
					task.execute();
				} else {
					// A missing or empty id list means no request is made and the empty view stays
					// shown.
					friendIds = extras.getStringArrayList("ids");
					users = (List) extras.getSerializable("users");
					initTitle(platform);
					if (friendIds != null && friendIds.size() > 0) {
						loadFriends(friendIds);
					}
				}
			}
			
		}
		
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * On success hands the server's phone-bound users to ContactLookupTask; on any failure nothing
	 * further runs and the list stays empty.
	 */
	class BoundPhoneFriendsTask extends AsyncTask<Void, Void, Void> {
    	String stat;
    	boolean success = false;
    	List boundPhones = new ArrayList();
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		try {
    			
    			// Bind type 10 selects users bound by phone number, matching the codes listed in
    			// ServerFriendsTask.
    			final int bindType = 10;
    			JSONObject requestJson = new JSONObject();
    			requestJson.put("userId",  app.getLoginUser());
    			requestJson.put("session", app.getSession());
    			requestJson.put("encoding", "0");
    			requestJson.put("bindType", bindType);
    			String result = ApiClient.getBindUsers(requestJson).getBody();
    			if (result == null) {
    				Logger.log("info", "获取绑定手机号码好友信息，请求数据失败");
    				return null;
    			}
    			
    			JSONObject json = new JSONObject(result);
    			stat = json.getString("stat");
    			if (stat.equals("ok")) {
    				JSONArray array = json.getJSONArray("list");
    				for (int i = 0; i < array.length(); i++) {
    					ContactEntry entry = new ContactEntry();
    					// Each item must carry userId, bindNo, isAtten, ack and photo; a missing
    					// key throws JSONException, which drops the whole reply because success is
    					// set only after the loop.
    					JSONObject item = (JSONObject) array.opt(i);
        				entry.setUserId(item.getInt("userId"));
    					entry.setBindNo(item.getString("bindNo"));
    					entry.setIsAtten(item.getInt("isAtten"));
    					entry.setAck(item.getString("ack"));
    					entry.setPhoto(item.getString("photo"));
    					boundPhones.add(entry);
    				}
    				
    				success = true;
    			} else if ("fail".equals(stat)) {
    				Logger.log("info", "获取绑定手机号码好友信息失败");
    			}
    			
    		} catch (ConnectTimeoutException e) {
    		} catch (NullPointerException e) {
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		
    		// Timeouts and null pointers are swallowed silently; success stays false so
    		// onPostExecute does nothing.
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		
    		if (success) { //根据获取绑定手机号码信息，匹配联系人
    			ContactLookupTask matchTask = new ContactLookupTask(boundPhones);
    			matchTask.execute();
    		}
    		
    	}
    }
	
	//根据请求好友列表接口获取到的绑定手机号码数据Bean，转换成联系人显示数据Bean
	public class ContactLookupTask extends AsyncTask<Void, Void, Void> { 
		String name = "";
		List contacts;
		// Filled off the UI thread; onPostExecute hands it to the adapter's list.
		List found = new ArrayList();
		
		/**
		 * Takes the entries built by BoundPhoneFriendsTask and fills their name in place when a
		 * contact matches.
		 */
		public ContactLookupTask(List contacts) {
			this.contacts = contacts;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			ContentResolver cr = context.getContentResolver();
			for (int i = 0; i < contacts.size(); i++) {
				ContactEntry contact = (ContactEntry) contacts.get(i);
				// One contacts query per entry, with an exact match on the stored number, so a
				// number saved with other formatting than bindNo is not found.
				Cursor cur = cr.query(Phone.CONTENT_URI, contactProjection, Phone.NUMBER + "=?", new String[] { contact.getBindNo() }, null);
				// Only the first matching contact row supplies the name even if several rows share
				// the number.
				if (cur.moveToFirst()) {
					contact.setName(cur.getString(0));
					contact.setFromContacts(true);
					found.add(contact);
				}
				cur.close();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			friends.addAll(found);
			
			// Run after addAll so the adapter and the app are told only when at least one contact
			// matched.
			if (friends != null && friends.size() > 0) {
				adapter.notifyDataSetChanged();
				
				app.onFriendsUpdated();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list is cleared here on the UI thread before onPostExecute adds to it, so a
			// repeated lookup does not show duplicates from an earlier run.
			friends.clear();
			
			if (contacts != null && contacts.size() == 0) {
			}
		}
	};
	
	/**
	 * Starts the lookup only when NetworkUtil.isNetworkUnavailable returns false; the request
	 * itself reads the friendIds field.
	 */
	private void loadFriends(ArrayList friendIds) {
		if (!NetworkUtil.isNetworkUnavailable(this)) {
			//如果有网络连接的情况，请求服务器获取好友信息，与第三方联系人列表做对比筛选好友
			ServerFriendsTask serverFriendsTask = new ServerFriendsTask();
			serverFriendsTask.execute();
		} 
	}
	
	//向服务器请求我的好友列表，筛选出哪些好友在平台好友列表里面，即已注册的用户
	class ServerFriendsTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * success turns true only when the reply has stat "ok" and all list items parse.
		 */
		String stat;
		boolean success = false;
		List serverFriends = new ArrayList();
		
		@Override
		protected Void doInBackground(Void... params) {
			// Maps the platform to the server bind code, for example SinaWeibo.NAME gives "2"; any
			// other platform sends an empty string.
			String bindType = "";
			if (platform.equals(SinaWeibo.NAME)) { //新浪微博
				bindType = "2";
			} else if (platform.equals(TencentWeibo.NAME)) { //腾讯微博
				bindType = "4";
			} else if (platform.equals(Facebook.NAME)) { 
				bindType = "5";
			} else if (platform.equals(Twitter.NAME)) {
				bindType = "6";
			}
			
			try {
				// Built from the id list passed in the extras, sent as "list".
				JSONArray array = new JSONArray(friendIds);
				
				JSONObject requestJson = new JSONObject();
				requestJson.put("userId",  app.getLoginUser());
    			requestJson.put("session", app.getSession());
    			requestJson.put("encoding", "0");
				requestJson.put("list", array);
				requestJson.put("bindType", bindType); //绑定类型：2、新浪微博 4、腾讯微博 5、Facebook 6、twitter; 10、绑定手机号码
				
				String result = ApiClient.getBindUsers(requestJson).getBody();
				System.out.println("服务器过滤后的好友列表===result=" + result);
				// A null body ends the task with success false, so the list stays empty.
				if (result == null) {
					System.out.println("信息为空......");
					return null;
				}
				
				// Parse errors in the reply are caught here, while JSONException from building the
				// request falls to the outer catch.
				try {
					JSONObject json = new JSONObject(result);
					stat = json.getString("stat");
					if (stat.equals("ok")) {
						JSONArray list = json.getJSONArray("list");
						for (int i = 0; i < list.length(); i++) {
							ContactEntry entry = new ContactEntry();
							JSONObject item = (JSONObject) list.opt(i);
							int userId = item.getInt("userId");
							String bindNo = item.getString("bindNo");
							int isAttened = item.getInt("isAtten");
							String ack = item.getString("ack");
							
							entry.setUserId(userId);
							entry.setBindNo(bindNo);
							entry.setIsAtten(isAttened);
							entry.setAck(ack);
							serverFriends.add(entry);
						}
						
						success = true;
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} catch (ConnectTimeoutException e) {
			} catch (NullPointerException e) {
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Nothing is shown unless both the server list and the local platform users are
			// non-empty.
			if (success && serverFriends.size() > 0 && users.size() > 0) { //远程过滤成功，并且获取到本地好友列表
				ContactEntry entry_server = null;
				ContactEntry entry_share = null;
				for (int j = 0; j < users.size(); j++) { //循环本地好友
					//从第三方获取的好友信息
					entry_share = (ContactEntry) users.get(j);
					for (int i = 0; i < serverFriends.size(); i++) { //循环从服务器获取的注册好友
						//从服务器获取的好友信息
						entry_server = (ContactEntry) serverFriends.get(i);
						// The server's bind number is the platform id sent in "list". A user that
						// matches several server entries is added once for each match.
						if (entry_server.getBindNo().equals(entry_share.getId())) { //按绑定号码匹配好友
							// The local entry is reused, so it gains the server userId and follow
							// state; for example a local user with id "123" and a server entry
							// with bindNo "123" and userId 45 gets userId 45 and is added to
							// friends.
							entry_share.setUserId(entry_server.getUserId());
							entry_share.setIsAtten(entry_server.getIsAtten());
							friends.add(entry_share);
						}
					}
				}
				
				// Called once after the nested loop, even when no user matched.
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/** 点一行：打开这个用户的资料页 */
	class FriendItemClickListener implements AdapterView.OnItemClickListener {
		LookingFriendsFromServerActivity activity;

		FriendItemClickListener(LookingFriendsFromServerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes friends directly because it is the list the adapter shows.
			ContactEntry friend = (ContactEntry) activity.friends.get(position);
			Intent intent = new Intent(activity, WorkUp_MePersonnelSetActivity.class);
			// Passes the server userId under "taid", which the profile page uses to pick the user.
			intent.putExtra("taid", friend.getUserId());
			activity.startActivity(intent);
		}
	}
}
