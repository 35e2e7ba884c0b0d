/*
 * Shows the signed-in user's voice recordings as one list. Server records, cached as JSON for each
 * login user, are merged with local recordings not yet uploaded, which are read one page at a time
 * from the database, and the list is sorted newest first. onCreate fills the list at once from the
 * cache and the database, then FetchTask refreshes it from the server when a network is present.
 * Pull-down resets pageNo to 1 and pull-up advances it. Local rows offer an upload button that
 * starts UploadTask; server rows can be shared or deleted through the context menu. Playback
 * progress arrives through postProgress, becomes a Handler message on the UI thread, updates the
 * RecordBean and redraws the visible rows.
 */
package com.veldalin.clock.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.MyHolder;
import com.veldalin.clock.activity.util.RecordBean;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.tools.ProgressListener;
import com.veldalin.clock.tools.PlatformShareHelper;
import com.veldalin.clock.tools.SoundPlayer;
import com.veldalin.clock.view.PlayView;
import com.veldalin.clock.view.PullToRefreshView;
import com.veldalin.clock.view.PullToRefreshView.OnFooterRefreshListener;
import com.veldalin.clock.view.PullToRefreshView.OnHeaderRefreshListener;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cache.JsonCache;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Callback for its own Handler, ProgressListener to receive progress from the adapter's
 * SoundPlayer, and the pull-to-refresh listeners for header and footer refreshes.
 */
public class HistoryRecordList extends Activity implements Callback,
		OnClickListener, ProgressListener,OnHeaderRefreshListener,OnFooterRefreshListener {
	private PullToRefreshView pullRefreshView;
	public MyApplication myApp = null;
	private String status ;
	private String deleteStatus ;
	private boolean enabled = true;
	/**
	 * Backs RecordAdapter directly, so each change is followed by a notifyDataSetChanged call; it
	 * holds server and local entries together.
	 */
	public List<RecordBean> records = new ArrayList<RecordBean>();
	public List<RecordBean> pendingRecords = new ArrayList<RecordBean>();
	private ListView listView;
	private RecordAdapter adapter;
	private Context context;
	private AlarmDbHelper database;
	public RecordBean currentRecord;
	private final int ringCollectionType = 1;
	/**
	 * Collection type passed to queryRecords to select recordings from the local database.
	 */
	private final int recordCollectionType = 2;
	private String title = "";
	private Handler handler;
	private int position = 0;
	public ProgressDialog progressDialog ;
	private final int  msgNegativeOne = -10004;
	private final int  msgNegativeTen = -10000;
	private final int  msgNegativeEleven =-10001;
	public String unusedText = "";
	public String unusedTextTwo = "";
	public String unusedLabel = "";
	public List<Boolean> unusedList = new ArrayList<Boolean>();
	public MyHolder unusedHolder = null;
	/**
	 * One-based page number, sent to the server as "no" and to queryRecords; both sides use a page
	 * size of 12.
	 */
	public int pageNo = 1;
	private int lastIndex=-1;
	/**
	 * Latest scroll state written by HistoryScrollListener; handleMessage redraws rows only while
	 * it is idle.
	 */
	private int scrollState;
	private PlayController playController = null;
	JsonCache cache;
	List<RecordBean> cachedRecords = new ArrayList<RecordBean>();
	String friendId = "";
	String wakeMode = "";
	SoundPlayer soundPlayer;
	/**
	 * Set when an upload button is tapped and cleared once the multipart post returns a result; a
	 * tap while it is set only writes a log line.
	 */
	private boolean uploading = false;
	Comparator<RecordBean> recordComparator =  new RecordComparator(this);
	/**
	 * Set by a footer refresh so the next successful fetch scrolls toward the newly appended rows.
	 */
	boolean pendingScroll = false;
	
	/**
	 * Refills the list from the per-user JSON cache plus the local database page.
	 */
	private void loadRecords() {
		// Clearing first lets this be called again after an upload or a local delete without
		// duplicating rows.
		records.clear();
		// Uses the same key that FetchTask writes, "HistoryRecordList" plus the login user, so
		// each user sees their own last fetched server page while offline.
		JSONArray array = cache.getAsJSONArray("HistoryRecordList"+myApp.getLoginUser());
		if(array!=null && array.length()>0) {
			// A JSON error stops parsing midway; the entries read before it stay in the list.
			try {
				for(int i=0;i<array.length();i++){
					currentRecord = new RecordBean();
					JSONObject obj = (JSONObject) array.opt(i);
					currentRecord.setAlarmId(obj.getString("alarmId"));
					currentRecord.setAlarmUrl(obj.getString("alarmUrl"));
					currentRecord.setDuration(obj.getString("duration"));
					currentRecord.setTime(obj.getString("time"));
					currentRecord.setTotalCount(obj.getString("totalCnt"));
					currentRecord.setPraiseCountText(obj.getString("praiseCnt"));					
					currentRecord.setExcellent(obj.getInt("excellent"));	
					records.add(currentRecord);
					cachedRecords.add(currentRecord);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Local rows for the current page, 12 at most, are appended after the cached server
		// entries; the sort below then orders both by time.
		List<RecordBean> localRecords = database.queryRecords(recordCollectionType, pageNo, 12);
		records.addAll(localRecords);
		// Sorts newest first; the comparator parses each time string as a Long, so times must be
		// numeric.
		Collections.sort(records, recordComparator);
		Logger.log("info", "加载缓存历史记录和查询本地数据库历史列表，recordList.size = " + records.size());
		adapter.notifyDataSetChanged();
	}
	
	private void initPlayerAndShare () {
		soundPlayer = new SoundPlayer(this,new MediaPlayer());
		ShareSDK.initSDK(this); 
	}

	private void setTitleText() {
		TextView tv = (TextView) findViewById(R.id.TextTitle);
		tv.setText(getResources().getString(R.string.myrecord));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is created here on the main thread so that progress messages are handled on
		// it, and the adapter is attached before loadRecords, which calls
		// adapter.notifyDataSetChanged.
		setContentView(R.layout.history_record_list);
		handler = new Handler(this);
		context = this;
		Intent intent = getIntent();
		// When wakeMode is "friends", uploads are addressed to friendId and do not count toward
		// the daily upload count.
		friendId = intent.getStringExtra("friendID");
		wakeMode = intent.getStringExtra("wakeMode");
		database = AlarmDbHelper.getInstance(this.getApplicationContext());
		cache = JsonCache.get(this);
		initPlayerAndShare();
		myApp = (MyApplication) getApplication();
		LinearLayout leftButton = (LinearLayout) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);
		ImageView leftButtonImg = (ImageView) findViewById(R.id.leftButtonImg);
		leftButtonImg.setBackgroundResource(R.drawable.selector_topbar_back);
        pullRefreshView = (PullToRefreshView)findViewById(R.id.me_pull_refresh_view);
        pullRefreshView.setOnFooterRefreshListener(this);
        pullRefreshView.setOnHeaderRefreshListener(this);
		listView = (ListView) findViewById(R.id.historyListView);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnScrollListener(new HistoryScrollListener(this));
		setTitleText();
		adapter = new RecordAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnCreateContextMenuListener(this);
		loadRecords();
		// Cached and local data are already shown; the server fetch only runs when a network is
		// present.
		if (!NetworkUtil.isNetworkUnavailable(this)) {
			new FetchTask().execute();
		}
	}

	// "soundnum" holds today's upload count as "yyyyMMdd_count"
	public void incrementDailySoundCount() {
		// Example: a stored value whose date code equals today with count 3 becomes count 4; a
		// value from an earlier day, or the default of today with count 0, is written as today
		// with count 1.
		SharedPreferences sp = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String todayCode = dateFormat.format(date);
		String soundNum = sp.getString("soundnum", todayCode + "_" + 0);
		String[] numF = soundNum.split("_");
		if (todayCode.equals(numF[0])) {
			int count = Integer.parseInt(numF[1]) + 1;
			Editor editor = sp.edit();
			editor.putString("soundnum", todayCode + "_" + count);
			editor.commit();
		} else {
			Editor editor = sp.edit();
			editor.putString("soundnum", todayCode + "_" + 1);
			editor.commit();
		}
	}

	/**
	 * Undoes one daily upload when a record made today is deleted; the count is only lowered while
	 * it is above 1, so a stored count of 1 stays at 1.
	 */
	public void decrementDailySoundCount(String time) {
		SharedPreferences sp = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String todayCode = dateFormat.format(date);
		// The time is taken as epoch milliseconds; a non-numeric string throws
		// NumberFormatException.
		long timestamp  = Long.parseLong(time);
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");
		String recordCode = dateFormat2.format(new Date(timestamp));
		if (todayCode.equals(recordCode)) {
			String soundNum = sp.getString("soundnum", todayCode + "_" + 0);
			String[] numF = soundNum.split("_");
			if (todayCode.equals(numF[0])) {
				int storedCount = Integer.parseInt(numF[1]);
				if (storedCount > 1) {
					int count = storedCount - 1;
					Editor editor = sp.edit();
					editor.putString("soundnum", todayCode + "_" + count);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Copies in 1 KB chunks and overwrites toFile. Returns false when the source is missing or any
	 * exception occurs, and true after a full copy.
	 */
	public boolean copyFile(String fromFile, String toFile) {
		try {
			File source = new File(fromFile);
			if (source.exists()) {
				InputStream in = new FileInputStream(fromFile);
				FileOutputStream out = new FileOutputStream(toFile);
				byte bt[] = new byte[1024];
				int c;
				while ((c = in.read(bt)) != -1) {
					out.write(bt, 0, c);
				}
				out.flush();
				out.close();
				in.close();
				return true;
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns null for a path that is not a regular file or on a read error. The hex string comes
	 * from BigInteger, so a digest that starts with zero bytes yields fewer than 32 digits.
	 */
	public String computeMd5(File file) {
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		BigInteger bigInt = new BigInteger(1, digest.digest());
		return bigInt.toString(16);
	}

	/**
	 * Fetches one page of 12 for the current pageNo. Network access and parsing run in
	 * doInBackground; the shared list is changed only in onPostExecute, on the UI thread.
	 */
	public class FetchTask extends AsyncTask<Void, Void, Void> {
		boolean succeeded = false;
		public List<RecordBean> fetched = new ArrayList<RecordBean>();

		@Override
		protected void onPreExecute() {
		}

		@SuppressWarnings("unused")
		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONObject request = new JSONObject();
				request.put("userId", myApp.getLoginUser());
				request.put("session", myApp.getSession());
				request.put("no", pageNo);
				request.put("size", 12);
				request.put("encoding", "0");
				request.put("lang" ,myApp.getLanguage());
				String res = ApiClient.getRecordList(request).getBody();
				System.out.println("录音列表信息===result="+res);
				if (res != null && res.length() > 0) {
					try {
						JSONObject responseObj = new JSONObject(res);
						status = responseObj.getString("stat");
						if (status.equals("ok")) {
							JSONArray array = responseObj.getJSONArray("list");
							// The cache is overwritten only by a non-empty page, so an empty reply
							// keeps the previous cached page; the cache holds whichever page was
							// fetched last.
							if(array!=null && array.length()>0) {
								cache.put("HistoryRecordList"+myApp.getLoginUser(), array);
							}
							for (int i = 0; i < array.length(); i++) {
								currentRecord = new RecordBean();
								JSONObject obj = (JSONObject) array.opt(i);
								currentRecord.setAlarmId(obj.getString("alarmId"));
								currentRecord.setAlarmUrl(obj.getString("alarmUrl"));
								currentRecord.setDuration(obj.getString("duration"));
								currentRecord.setTime(obj.getString("time"));
								currentRecord.setTotalCount(obj.getString("totalCnt"));
								currentRecord.setPraiseCountText(obj.getString("praiseCnt"));
								currentRecord.setExcellent(obj.getInt("excellent"));
								fetched.add(currentRecord);
							}
							// Set whenever the server answered "ok", even with an empty list;
							// onPostExecute only rebuilds the list when this is true.
							succeeded = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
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
			if (succeeded) {
				
				// Page 1 replaces the whole list; later pages append their server rows and that
				// page's local rows to what is already shown.
				if (pageNo == 1) {
					records.clear();
					adapter.notifyDataSetInvalidated();
				}
				if(fetched.size()>0){
					records.addAll(fetched);
				}
				List<RecordBean> localRecords = database.queryRecords(recordCollectionType, pageNo, 12);
				records.addAll(localRecords);
				Collections.sort(records, recordComparator);
				Logger.log("info", "异步请求历史记录和查询本地数据库历史列表，recordList.size = " + records.size());
				adapter.notifyDataSetChanged();
				// Example: after a footer refresh that fetched 12 rows, with 30 rows now in the
				// adapter, the list scrolls to position 18, the first appended row.
				if(pendingScroll && adapter.getCount()>12) {
					listView.smoothScrollToPosition(adapter.getCount()-fetched.size());
					pendingScroll = false;
				}
				else if(pendingScroll) {
					listView.smoothScrollToPosition(adapter.getCount());
				}
			}
		}
	}

	
	/**
	 * Shows a progress dialog and copies the recording to a ".mp3" path, then posts it as
	 * multipart in the background and handles the server reply on the UI thread.
	 */
	public class UploadTask extends AsyncTask<Void, Integer, String > {
		private int recordId;
		private String filePath;
		private RecordBean record;
		public UploadTask(RecordBean record) {
			this.record = record;
			recordId = record.getId();
		}

		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(HistoryRecordList.this,"",getResources().getString(R.string.record_uploading),true,true);
			progressDialog.setCanceledOnTouchOutside(false);
			String localFilePath = record.getAlarmUrl();
			// The copy with the ".mp3" suffix is the file that is hashed, measured and uploaded.
			filePath = localFilePath+".mp3";
			copyFile(localFilePath, filePath);
			super.onPreExecute();
		}

		@SuppressLint("ShowToast")
		protected void handleUploadResult(String result) {
			// The dialog is dismissed before any branch, so it closes on success, on a server
			// error and on an empty reply alike.
			progressDialog.dismiss();
			if (result != null && result.length() > 0) {
				try {
					JSONObject responseObj = new JSONObject(result);
					status = responseObj.getString("stat");
					if (status.equals("ok")) {
						MobclickAgent.onEvent(HistoryRecordList.this, "UpdataRecord");
						if("friends".equals(wakeMode)) {
							Toast.makeText(HistoryRecordList.this, R.string.PersonnelSet_uploadok, Toast.LENGTH_LONG).show();
						} else {
							// Only uploads that are not for a friend count toward the daily upload
							// count.
							incrementDailySoundCount();
							if (PrefsUtil.shouldShowUploadTips(HistoryRecordList.this)) {
								PrefsUtil.setShowUploadTips(HistoryRecordList.this,false);
							}
							Toast.makeText(HistoryRecordList.this, R.string.PersonnelSet_uploadok, Toast.LENGTH_LONG).show();
						}
						// The local database row is removed and the list is rebuilt, then a fresh
						// fetch brings the uploaded record back as a server row with its own
						// alarmId.
						database.deleteRecord(recordId);
						loadRecords();
						if (!NetworkUtil.isNetworkUnavailable(HistoryRecordList.this)) {
							new FetchTask().execute();
						}
					} else {
						Toast.makeText(HistoryRecordList.this,R.string.PersonnelSet_uploadfail, Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(HistoryRecordList.this,R.string.PersonnelSet_uploadfail, Toast.LENGTH_LONG).show();
				}
			}else {
				Toast.makeText(HistoryRecordList.this,R.string.PersonnelSet_uploadfail, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Void... params) {
			return uploadRecord();
		}

		//上传录音
		protected String uploadRecord() {
			// Form fields: the MD5 and length of the .mp3 copy, and recordType "2" with forUser
			// for a friend upload or "0" otherwise. Returns the server body, or null when the post
			// throws.
			File srcfile = new File(filePath);
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", myApp.getLoginUser());
			map.put("session", myApp.getSession());
			map.put("fmd5", computeMd5(srcfile));
			map.put("flen", String.valueOf(srcfile.length()));
			map.put("lang", myApp.getLanguage());
			if("friends".equals(wakeMode)) {
				map.put("recordType","2");
				map.put("forUser", friendId);
			} else {
				map.put("recordType","0");
			}
			map.put("duration", String.valueOf(record.getDuration()));
			String actionUrl = UrlBuilder.build("/index.php?meth=alarm.record");
			try {
				String result = RecordMainActivity.postMultipart(actionUrl, map, "file",new File(filePath));
				uploading = false;
				Logger.log("info", "录音历史列表，点击上传按钮，result = " + result);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		protected void onPostExecute(String result) {
			handleUploadResult(result);
		}
	}
	//删除操作
	public class DeleteTask extends AsyncTask<Integer, Void, Void> {
		Integer position;
		RecordBean record;
		boolean deleted = false;

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void handleDeleteResult(Void result) {
			// The record the task deleted is removed by identity: if the list was rebuilt
			// meanwhile, no other row is counted down or removed.
			if(deleted) {
				String time = record.getTime();
				decrementDailySoundCount(time);
				records.remove(record);
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			return deleteRecord(params);
		}

		//删除录音
		protected Void deleteRecord(Integer... params) {
			position = params[0];
			// The record is fetched from the list when the task runs, using the position captured
			// from the context menu.
			record = records.get(position);
			try {
				System.out.println("alarm_id........ID"+record.getAlarmId());
				String res = ApiClient.deleteAlarm(myApp.getLoginUser(),myApp.getSession(), record.getAlarmId(),myApp.getLanguage()).getBody();
				System.out.println("删除闹铃信息===result="+res);
				if (res != null && res.length() > 0) {
					try {
						JSONObject responseObj = new JSONObject(res);
						deleteStatus = responseObj.getString("stat");
						if (deleteStatus.equals("ok")) {
							deleted = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (ConnectTimeoutException e) {
			} catch (NullPointerException e) {
			} catch (Exception e) {
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			handleDeleteResult(result);
		}
	}
	
	/**
	 * Owns a MediaPlayer and SoundPlayer of its own, separate from the activity's soundPlayer, and
	 * reports playback progress to the activity through setProgressListener.
	 */
	public class RecordAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		int playingIndex = -1;
		MediaPlayer mediaPlayer;
		SoundPlayer soundPlayer;

		public RecordAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			mediaPlayer = new MediaPlayer();
			soundPlayer = new SoundPlayer(context,mediaPlayer);
			soundPlayer.setProgressListener(HistoryRecordList.this);
		}

		public final class ViewHolder {
			private PlayView playButton;
			private TextView recordTimeText;
			private TextView durationText;
			private TextView peopleText;
			private TextView praiseText;
			private ImageView durationIcon;
			private FrameLayout excellentBadge;
			private Button uploadButton;
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			int count = records.size();
			// A position at or past the end returns the last record instead of the requested one.
			if (position >= count) {
				return records.get(count - 1);
			} else {
				return records.get(position);
			}
		}

		@Override
		public long getItemId(int position) {

			return records.get(position).getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.history_listview, null);
				holder.playButton = (PlayView) convertView.findViewById(R.id.playbtn);
				
				holder.recordTimeText = (TextView) convertView.findViewById(R.id.tv_recordTime);
				holder.durationText = (TextView) convertView.findViewById(R.id.tv_duration);
				holder.peopleText = (TextView) convertView.findViewById(R.id.tv_peoples);
				holder.praiseText = (TextView) convertView.findViewById(R.id.tv_paraiseCnt);
				holder.durationIcon = (ImageView) convertView.findViewById(R.id.iv_duration);
				holder.excellentBadge = (FrameLayout) convertView.findViewById(R.id.excellent);
				holder.uploadButton = (Button) convertView.findViewById(R.id.upload_record_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final RecordBean record = records.get(position);
			
			// The listener is bound again on every bind so that it captures this row's record and
			// position, not those of the row the view last showed.
			holder.playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayView btn = (PlayView) v;
					onPlayToggle(btn, record.getId(),record.getAlarmUrl(),btn.isChecked(), position);
				}
			});
			
			String recordDuration = records.get(position).getDuration();
			// Duration strings of three or more characters are read as milliseconds and shown as
			// whole seconds: "4520" becomes 4520, then 4 after integer division by 1000, and is
			// shown as 4''. Shorter strings are shown unchanged.
			if (!"".equals(recordDuration) && null != recordDuration
					&& recordDuration.length() >= 3) {
				recordDuration = String.valueOf((long) roundSeconds(Double
						.valueOf(recordDuration).doubleValue()));
			}
			// An alarmId of "-1" marks a recording that exists only in the local database, so only
			// those rows get the upload button.
			if("-1".equals(record.getAlarmId())) {
				holder.uploadButton.setVisibility(View.VISIBLE);
				holder.durationText.setText(recordDuration + "''");
				holder.uploadButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (!uploading) {
							uploading = true;
							new UploadTask(record).execute();
						} else {
							Logger.log("info", "录音历史列表，uploading = " + uploading);
						}
					}
				});
			} else {
				holder.uploadButton.setVisibility(View.GONE);
				holder.durationText.setText(recordDuration + "''");
			}
			String timestamp = records.get(position).getTime();
			// The last three characters are dropped and the rest is scaled by 1000, so "12345678"
			// becomes 12345 seconds, or 12345000 ms, which truncates to whole seconds.
			long time = Long.valueOf(timestamp.substring(0,
					timestamp.length() - 3));
			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm yyyy-MM-dd");
			String date = formatter.format(new Date(time * 1000L));
			holder.recordTimeText.setText(date);
			holder.praiseText.setText(records.get(position).getPraiseCountText());
			holder.peopleText.setText(records.get(position).getTotalCount());
			if(records.get(position).getExcellent() == 1) {
				holder.excellentBadge.setVisibility(View.VISIBLE);
			} else {
				holder.excellentBadge.setVisibility(View.GONE);
			}
			
			// A progress of -1 marks the end of playback; the row returns to its stopped state
			// before being drawn.
			if(record.getProgress()==-1) {
				record.setPlaying(false);
				record.setProgress(0);
			}
			// The checked state is the inverse of isPlaying; onPlayToggle reads the clicked view's
			// checked state to choose between stopping and playing.
			holder.playButton.setChecked(record.isPlaying() ? false : true);
			holder.playButton.setProgress(record.getProgress());
			holder.playButton.setDuration(record.getPlayDuration());
			return convertView;
		}

		/**
		 * Stops and resets the row's bean, or starts the adapter's SoundPlayer with the view, url,
		 * id and position and marks the bean as playing; in both cases the list is then redrawn.
		 */
		final void onPlayToggle(CompoundButton view, int recordId, String url,boolean isChecked, int position) {
			if (isChecked) {//正在播放
				soundPlayer.stop();
				RecordBean bean = records.get(position);
				if(bean != null) {
					bean.setPlaying(false);
					bean.setProgress(0);
				}
			} else {
				soundPlayer.play((PlayView)view,url,recordId,position);
				records.get(position).setPlaying(true);
			}
			notifyDataSetChanged();
		}

		Runnable updateTask = new ProgressRunnable(this);
		/**
		 * With scale 1.0 this rounds the value, then integer-divides by 1000, so 1999.6 becomes
		 * 2000 and then 2.
		 */
		public double roundSeconds(double value) {
			double result;
			double scale = 1.0;
			double a = value * scale;
			long b = Math.round(a);
			result = (b / 1000);
			return result;
		}

		/**
		 * Stops playback, then releases the MediaPlayer and sets it to null so that a second call
		 * skips the release.
		 */
		public void releasePlayer() {
			if (soundPlayer != null) {
				soundPlayer.stop();
			}
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			// Stops playback through playController, if one is set, before the activity finishes.
			if (playController != null) {
				playController.stop();
				playController = null;
			}
			finish();
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		int progress;
		int duration;
		switch (msg.what) {
		case 2:
			progress = msg.arg1;
			duration = msg.arg2;
			int position = (Integer) msg.obj;
			RecordBean curRecord = (RecordBean) listView
					.getItemAtPosition(position);
			Logger.log("pv", "bean=="+curRecord.isPlaying()+"progress=="+progress);
			if (curRecord != null && curRecord.isPlaying()) {
				curRecord.setProgress(progress);
				curRecord.setPlayDuration(duration);
			}
			// Only while scrolling is idle are the visible rows redrawn in place via getView on their
			// existing child views, avoiding a full notifyDataSetChanged on every progress tick.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				final int first = listView.getFirstVisiblePosition();
				final int last = listView.getLastVisiblePosition();
				// getChildAt takes an index among the visible children, so i - first maps each
				// adapter position to its view.
				for (int i = first; i <= last; i++) {
					View view = listView.getChildAt(i - first);
					RecordBean record = (RecordBean) listView.getItemAtPosition(i);
					if (record.isPlaying()) {
						// Progress -1 ends playback: the row is reset to not playing with zero
						// progress and duration.
						if (progress == -1) {
							record.setPlaying(false);
							record.setProgress(0);
							record.setPlayDuration(0);
						} else {
							record.setProgress(progress);
							record.setPlayDuration(duration);
						}

						listView.getAdapter().getView(i, view, listView);
					}
				}
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		RecordBean record = records.get(menuInfo.position);
		switch (item.getItemId()) {
		case 1:
			if (!NetworkUtil.isNetworkUnavailable(this)) {
				PlatformShareHelper shareHelper = new PlatformShareHelper(this,null);
				Map<String,String> map = new HashMap<String, String>();
				map.put("musicuri",record.getAlarmUrl());
				map.put("photo", myApp.getAvatarUrl());
				map.put("from", "record");
				shareHelper.share(map);
			}
			break;
		case 2:
			if("-1".equals(record.getAlarmId())) {
				database.deleteRecord(record.getId());
				loadRecords();
				if (!NetworkUtil.isNetworkUnavailable(this)) {
					new FetchTask().execute();
				}
			} else {
				new DeleteTask().execute(menuInfo.position);
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,  ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("请操作");
		menu.add(0, 1, 1, "分享");
		menu.add(0, 2, 2, "删除");
		menu.add(0, 3, 3, "取消");
		
		menu.add(1, 2, 1, "删除");
		menu.add(1, 3, 2, "取消");
		
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		RecordBean record = records.get(info.position);
		if("-1".equals(record.getAlarmId())) {
			menu.setGroupVisible(0, false);
			menu.setGroupVisible(1, true);
		} else {
			menu.setGroupVisible(0, true);
			menu.setGroupVisible(1, false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the recorder singleton and the adapter's player when the activity is torn down.
		SoundRecorder.getInstance().release();
		if(adapter != null) {
			adapter.releasePlayer();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (playController != null) {
				playController.stop();
				playController = null;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void postProgress(int progress, int duration, int position) {
		// obtainMessage draws from the message pool, and sendToTarget queues the message on the
		// handler's looper, so progress can be posted from any thread.
		Message msg = handler.obtainMessage();
		msg.what = 2;
		msg.arg1 = progress;
		msg.arg2 = duration;
		msg.obj = position;
		msg.sendToTarget();
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
        // The first page is fetched again after a one-second delay.
        pullRefreshView.postDelayed(new HeaderRefreshRunnable(this), 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		pullRefreshView.postDelayed(new FooterRefreshRunnable(this), 1000);
	}

	/** 新的录音在前 */
	static class RecordComparator implements Comparator<RecordBean> {
		RecordComparator(HistoryRecordList list) {
		}

		public int compare(RecordBean a, RecordBean b) {
			// Reversing the arguments puts larger times first, so newer recordings come first.
			return Long.valueOf(b.getTime()).compareTo(Long.valueOf(a.getTime()));
		}
	}

	/** 记下滚动状态：停下（0）时才逐行刷新播放进度 */
	class HistoryScrollListener implements AbsListView.OnScrollListener {
		HistoryScrollListener(HistoryRecordList list) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			HistoryRecordList.this.scrollState = scrollState;
		}

		public void onScroll(AbsListView view, int first, int visible, int total) {
		}
	}

	/** 下拉：重新取第一页 */
	class HeaderRefreshRunnable implements Runnable {
		HeaderRefreshRunnable(HistoryRecordList list) {
		}

		public void run() {
			// Resetting to page 1 makes the next successful fetch clear the list before refilling
			// it.
			pageNo = 1;
			if (!NetworkUtil.isNetworkUnavailable(HistoryRecordList.this)) {
				new FetchTask().execute();
			}
			// The refresh indicator is closed at once, without waiting for the fetch to finish.
			pullRefreshView.onRefreshComplete();
		}
	}

	/** 上拉：取下一页，取到后滚到新的行 */
	class FooterRefreshRunnable implements Runnable {
		FooterRefreshRunnable(HistoryRecordList list) {
		}

		public void run() {
			// The page advances even when offline, and the next fetch then requests that later
			// page.
			pageNo++;
			pendingScroll = true;
			if (!NetworkUtil.isNetworkUnavailable(HistoryRecordList.this)) {
				new FetchTask().execute();
			}
			pullRefreshView.onRefreshComplete();
		}
	}

	class PlayController {
		/**
		 * Stops the activity's soundPlayer created in initPlayerAndShare, not the adapter's
		 * player.
		 */
		void stop() {
			soundPlayer.stop();
		}
	}

	/** 刷新列表上的播放进度 */
	static class ProgressRunnable implements Runnable {
		/**
		 * Holds the adapter explicitly because the class is static and has no outer instance.
		 */
		private final RecordAdapter adapter;

		ProgressRunnable(RecordAdapter adapter) {
			this.adapter = adapter;
		}

		public void run() {
			adapter.notifyDataSetChanged();
		}
	}
	
}
