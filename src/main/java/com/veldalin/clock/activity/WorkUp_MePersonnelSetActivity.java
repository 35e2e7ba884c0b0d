/*
 * Shows another user's profile, chosen by the int extra "taid", and lets the signed-in user
 * message, follow or unfollow, wake, report or blacklist that user. onCreate reads the extras and
 * the cache, then calls initViews, which fills the views from the JsonCache entry "TAUSERINFO_"+id
 * and, when online, starts BlacklistLoader. Every onResume starts UserInfoLoader, which refreshes
 * the cache, userInfo and the two wake flags. Each network action runs in its own AsyncTask:
 * doInBackground sets flags, and onPostExecute reads them on the UI thread to update buttons or
 * show a toast. The shared fields userInfo, blacklist, friendWakeAllowed and friendWakeReady
 * connect the loaders to onClick.
 */
package com.veldalin.clock.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ClientHelper;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chart.FormClient;
import com.veldalin.clock.chat.model.ChatMessage;
import com.veldalin.clock.chat.util.ChatMessageFactory;
import com.veldalin.clock.chat.util.XmppManager;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.tools.UidUtil;
import com.veldalin.clock.record.RecordMainActivity;
import com.veldalin.clock.view.CircularImage;
import com.veldalin.clock.widget.ActionDialog;
import com.veldalin.clock.widget.AvatarPicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cache.JsonCache;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 个人信息界面
public class WorkUp_MePersonnelSetActivity extends Base_MainActivity implements
		OnClickListener {
	public TextView nameText;
	public TextView wakeCountText;
	public TextView addressText;
	public TextView signText;
	public CircularImage avatarView;
	/**
	 * Replaced with a new object by bindUserInfo and by UserInfoLoader, and never set back to null
	 * in this class; the send-message and wake branches of onClick check it for null before
	 * reading it.
	 */
	public ClientHelper userInfo = null;
	/**
	 * 头像临时文件 wakeycache/avator_temp.jpg
	 */
	Uri avatarTempUri = null;
	/**
	 * Set from the "taid" extra and left at 0 when that extra is missing; BlockTask and ReportTask
	 * start only when it is non-zero.
	 */
	private int targetUserId;
	private Button sendMsgButton;
	public Context context;
	private Button followButton;
	public boolean pendingFlag = false;
	/**
	 * Holds String user ids appended by BlacklistLoader and scanned by the send-message click,
	 * which compares them as text, so a targetUserId of 42 matches the entry "42".
	 */
	private List blacklist = new ArrayList();
	
	/**
	 * Set from the "alarmid" extra, 0 when absent, and sent as "alarmId" with every report.
	 */
	int alarmId = 0;
	private Button wakeFriendsButton;
	/**
	 * True only when UserInfoLoader saw follow state "1" together with isFans 1; otherwise a wake
	 * tap shows the not-friend toast.
	 */
	private boolean friendWakeAllowed = false;
	/**
	 * Also needs disableWup 0 at load time, and it is cleared after one launch of
	 * RecordMainActivity, so a second tap shows the disabled toast until the next onResume reload
	 * sets it again.
	 */
	private boolean friendWakeReady = false;

	Dialog confirmDialog;

	Drawable avatarDrawable;

	/**
	 * LinearLayout.LayoutParams takes pixels, so the avatar becomes 180 by 180 pixels whatever the
	 * screen density, with the drawable set as its background.
	 */
	private void setAvatarDrawable(Drawable drawable) {
		avatarView
				.setLayoutParams(new LinearLayout.LayoutParams(
						180, 180));
		avatarView.setBackgroundDrawable(drawable);
	}

	private Handler uiHandler;

	private ActionDialog actionDialog;

	private AvatarPicker avatarPicker;

	DisplayImageOptions displayOptions;

	public WorkUp_MePersonnelSetActivity() {
	}

	private void onCancelPick() {
	}

	/**
	 * Builds a fresh ActionDialog on every call and overwrites the three button fields, which
	 * onClick then tells apart by reference comparison.
	 */
	private void showAvatarPicker() {
		actionDialog = new ActionDialog(this, R.style.DialogStyle);
		actionDialog.setContentView(R.layout.activity_register_dialog);
		actionDialog.show();

		cameraButton = (Button) actionDialog
				.findViewById(R.id.register_dialogitem1);
		galleryButton = (Button) actionDialog
				.findViewById(R.id.register_dialogitem2);
		cancelPickButton = (Button) actionDialog
				.findViewById(R.id.register_dialogitem3);

		cameraButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);
		cancelPickButton.setOnClickListener(this);
	}

	/**
	 * The null check covers the case where the picker was never opened; cancel also fires any
	 * cancel listener set on the dialog.
	 */
	private void dismissActionDialog() {
		if (null != actionDialog) {
			actionDialog.cancel();
		}
	}

	TouchDismissDialog bigPictureDialog = null;

	/**
	 * Full-screen avatar viewer: a touch inside the dialog dismisses it and consumes the event, on
	 * top of the cancel-on-outside-touch set in onCreateDialog.
	 */
	class TouchDismissDialog extends Dialog {

		public TouchDismissDialog(Context context, int theme) {
			super(context, theme);
		}

		public boolean onTouchEvent(MotionEvent event) {
			this.dismiss();
			return true;
		}
	}

	Dialog blockDialog = null;

	/**
	 * Does nothing, with no message, when the network is down or no target id was given.
	 */
	private void blockUser() {
		if (!NetworkUtil.isNetworkUnavailable(WorkUp_MePersonnelSetActivity.this) &&targetUserId!=0) {
			BlockTask task = new BlockTask();
			task.execute();
		}
	}

	/**
	 * A user who is not logged in is sent to LoginActivity and the block request is not queued.
	 */
	final void blockUserIfLoggedIn() {
		if (application.getLoginUser() == null) {
			startActivity(new Intent(WorkUp_MePersonnelSetActivity.this,
					LoginActivity.class));
		} else {
			blockUser();
		}
	}

	/**
	 * Each check is a separate if, not an else chain; views are matched by field reference or, for
	 * the top-bar layouts, by id, and a view that matches none is ignored.
	 */
	public void onClick(View v) {

		if(v==photoImage){
			int width=photoImage.getWidth();
			showAvatarPicker();
		}
		if (v == cameraButton) {
			avatarPicker.takePhoto(avatarTempUri);
			dismissActionDialog();
		}

		if (v == cancelPickButton) {
			onCancelPick();
			dismissActionDialog();
		}
		if (v.getId() == R.id.leftButton) {
			finish();
		}
		if (v == sendMsgButton) {
			if(!NetworkUtil.isNetworkUnavailable(context)){
				if (application.getLoginUser() == null) {
					startActivity(new Intent(
							WorkUp_MePersonnelSetActivity.this,
							LoginActivity.class));
				} else {
					// Linear scan of the loaded blacklist; a match shows a toast and returns
					// before the chat screen is opened.
					if(blacklist!=null&&blacklist.size()>0){
						for(int i=0;i<blacklist.size();i++){
							String taId=(String) blacklist.get(i);
							if(taId.equals(targetUserId+"")){
								Toast.makeText(this, R.string.wakemeperson_blacklist, Toast.LENGTH_LONG).show();
								return;
							}
						}
					}
					String userId = application.getLoginUser();
					Intent intent = new Intent(
							WorkUp_MePersonnelSetActivity.this, FormClient.class);
					intent.putExtra("USERID", userId);
					intent.putExtra("xmppUser",UidUtil.toXmppUser(targetUserId+""));// 被碰用户xmppUser
					// Before any profile has been loaded, the tap is dropped without opening the
					// chat.
					if (userInfo == null) {
						return;
					}
					intent.putExtra("NickNm", userInfo.getNickName());
					intent.putExtra("Photo", userInfo.getPhoto());
					intent.putExtra("WupCnt", userInfo.getWakeUpCount());
					intent.putExtra("taid", targetUserId+"");
					startActivity(intent);
				}
			}

		}

		if (v == followButton) {
			if (application.getLoginUser() == null) {   
				startActivity(new Intent(WorkUp_MePersonnelSetActivity.this,
						LoginActivity.class));
			} else {
				if (!NetworkUtil.isNetworkUnavailable(context)) {
					// A tap is ignored until a follow state is known, which only UserInfoLoader
					// sets.
					if (userInfo == null || userInfo.getFollowState() == null) {
						return;
					}
					// "0" follows at once; any other value asks for confirmation, and the positive
					// button runs refreshFollowState through UnfollowListener.
					if ("0".equals(userInfo.getFollowState())) {
						followUser();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								WorkUp_MePersonnelSetActivity.this);
						builder.setTitle(R.string.updateperson_hint);
						builder.setMessage(R.string.wakemeperson_cancelguanzhu);
						builder.setNegativeButton(R.string.privateletter_cancel, new CancelListener(
								WorkUp_MePersonnelSetActivity.this));
						builder.setPositiveButton(R.string.sharkdream_ok, new UnfollowListener(
								WorkUp_MePersonnelSetActivity.this));
						builder.show();
						
					}
				}
			}
		}
		if (v.getId() == R.id.rightButton) {
			showMoreMenu();
		}
		if (v.getId() == R.id.wake_up_friends) {
			if (!NetworkUtil.isNetworkUnavailable(context)) {
				if (friendWakeAllowed ) {
					// Passes the target id, nickname and wakeMode "friends" to RecordMainActivity,
					// then clears friendWakeReady so only one launch happens per profile load.
					if (friendWakeReady&&userInfo!=null) {
						String taId = String.valueOf(targetUserId);
						Intent i = new Intent(context, RecordMainActivity.class);
						i.putExtra("friendID", taId);
						i.putExtra("nickname", userInfo.getNickName());
						i.putExtra("wakeMode", "friends");
						context.startActivity(i);
						friendWakeReady = false;
					} else {
						// A sex of 0, or no profile yet, puts the first pronoun into the format
						// string; any other value puts in the second.
						int sexFlag = 0;// 默认为女
						if(userInfo!=null){
						sexFlag = userInfo.getSex();
						}
						String errMsg = context.getResources().getString(
								R.string.wake_up_friend_disable);
						String prompt = String.format(errMsg, sexFlag == 0 ? "她"
								: "他");
						Toast.makeText(context, prompt,
								100).show();
					}
				} else {
					// Same pronoun choice as the branch above, applied to the not-friend message.
					int sexFlag = 0;// 默认为女
					if(userInfo!=null){
					sexFlag = userInfo.getSex();
					}
					String errMsg = context.getResources().getString(
							R.string.wake_up_not_friend);
					String prompt = String
							.format(errMsg, sexFlag == 0 ? "她" : "他");
					Toast.makeText(context, prompt,
							100).show();
				}
			}
		}
	}

	/**
	 * 把关注对方这一事件发给对方
	 * 
	 * @param content
	 */
	private void sendWakeMessage(String content) {
		// Addresses the message to the target's XMPP user, using the target's photo and nickname
		// and the ack value that only UserInfoLoader stores, so userInfo must already be loaded;
		// the only caller is FollowTask after a successful follow.
		ChatMessage msg = ChatMessageFactory.create(content, UidUtil.toXmppUser(String.valueOf(targetUserId)), userInfo.getPhoto(),userInfo.getNickName());
		msg.setStatus(0);
		msg.setAttribute(userInfo.getAck());
		XmppManager.getInstance(this.getApplicationContext()).sendMessage(msg);
	}

	public Button galleryButton;
	public Button cameraButton;
	public Button cancelPickButton;
	public MyApplication application=null;
	public ProgressDialog progressDialog;
	public ImageView photoImage;
	public TextView titleText;
	public ImageView sexIcon;
	

	/**
	 * Must run after setContentView and after targetUserId and jsonCache are set, because it
	 * builds the cache key from them; onCreate keeps that order.
	 */
	public void initViews() {

		application = (MyApplication) getApplication();
		LinearLayout leftButton = (LinearLayout) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);
		ImageView leftButtonImg = (ImageView) findViewById(R.id.leftButtonImg);
		leftButtonImg.setBackgroundResource(R.drawable.selector_topbar_back);
		LinearLayout rightButton = (LinearLayout) findViewById(R.id.rightButton);
		rightButton.setOnClickListener(this);
		ImageView rightButtonImg = (ImageView) findViewById(R.id.rightButtonImg);
		rightButtonImg.setVisibility(ImageView.VISIBLE);
		rightButtonImg.setBackgroundResource(R.drawable.topbar_more);

		titleText = (TextView) findViewById(R.id.TextTitle);
		sexIcon = (ImageView) findViewById(R.id.sextype1);

		photoImage = ((ImageView) findViewById(R.id.photoImage));
		photoImage.setVisibility(View.INVISIBLE);
		avatarView = (CircularImage) findViewById(R.id.photoyouself);
		avatarView.setOnClickListener(new ShowPhotoListener(this));
		nameText = (TextView) findViewById(R.id.username);
		signText = (TextView) findViewById(R.id.sign_textview);
		addressText = (TextView) findViewById(R.id.addres);
		wakeCountText = (TextView) findViewById(R.id.number);

		sendMsgButton = (Button) findViewById(R.id.btn_sendmsg);
		sendMsgButton.setOnClickListener(this);
		followButton = (Button) findViewById(R.id.btn_follow);
		followButton.setOnClickListener(this);
		wakeFriendsButton = (Button) findViewById(R.id.wake_up_friends);
		wakeFriendsButton.setOnClickListener(this);
		// The cached copy fills the page before the network reload in onResume; when no entry
		// exists, the views keep their layout defaults.
		JSONObject clientInfoJson = jsonCache.getAsJSONObject("TAUSERINFO_"+String.valueOf(targetUserId));
		if(clientInfoJson!=null){
			Log.i("CACHELOADER", clientInfoJson.toString());
			bindUserInfo(clientInfoJson);
		}
		if (!NetworkUtil.isNetworkUnavailable(this)) {
			BlacklistLoader loader=new BlacklistLoader();
			loader.execute();
		}

	}
	
	/**
	 * getString and getInt throw JSONException on a missing key, which the catch below swallows,
	 * so every field and view after the first missing key is left unset; sign uses optString and
	 * cannot stop it. Follow state and ack are never set here.
	 */
	private void bindUserInfo(JSONObject data){
		userInfo = new ClientHelper();
		try {
			userInfo.setNickName(data.getString("nickNm"));
			if(data.getString("oriPhoto")!=null&&!"".equals(data.getString("oriPhoto").trim())){
				userInfo.setPhoto(data.getString("oriPhoto"));//oriPhoto原图
			}else{
				userInfo.setPhoto(data.getString("photo"));//photo头像
			}		
			userInfo.setPhoto(data.getString("photo"));//photo头像
			userInfo.setMobile(data.getString("mobile"));
			userInfo.setPlace(data.getString("place"));
			userInfo.setBirthday(data.getString("birthDay"));
			userInfo.setSign(data.optString("sign"));
			userInfo.setWakeUpCount(data.getString("wupCnt"));
			userInfo.setAttentionCount(data.getString("atteCnt"));
			userInfo.setFansCount(data.getString("fansCnt"));
			userInfo.setSex(data.getInt("sex"));
		
			nameText.setText(userInfo.getNickName());//昵称
			titleText.setText(userInfo.getNickName());//昵称标题
			signText.setText(userInfo.getSign());//签名
			addressText.setText(userInfo.getPlace());//地址
			// The wake count string is formatted into the localized wakenum template.
			wakeCountText.setText(String.format(getString(R.string.wakemeperson_wakenum), userInfo.getWakeUpCount()));
			// 1 shows the male icon; any other value shows the female one.
			if(userInfo.getSex()==1){
				sexIcon.setBackgroundResource(R.drawable.profile_male);
			}else{
				sexIcon.setBackgroundResource(R.drawable.profile_female);
			}
			ImageLoader.getInstance().displayImage(userInfo.getPhoto(), avatarView,
					displayOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * 举报用户
	 */
	private void reportUser(String reportType) {
		// reportType is "1" to "4", as ReportListener produces; offline or with no target id,
		// nothing is sent.
		if (application.getLoginUser() == null) {
			startActivity(new Intent(WorkUp_MePersonnelSetActivity.this,
					LoginActivity.class));
		} else {
			if (!NetworkUtil.isNetworkUnavailable(this)&&targetUserId!=0) {
				ReportTask task = new ReportTask();
				task.execute(reportType);
			}
		}
	}

	/**
	 * Sends one report through ApiClient.report and turns the reply into two flags that
	 * onPostExecute reads.
	 */
	class ReportTask extends AsyncTask<String, Void, Void> {

		boolean reportOk = false;
		boolean alreadyReported = false;

		/**
		 * params[0] is the report type; the request also carries the login user, session, target
		 * id and alarmId.
		 */
		protected Void doInBackground(String... params) {
			JSONObject request = new JSONObject();
			try {
				request.put("userId", application.getLoginUser());
				request.put("session", application.getSession());
				request.put("taId", targetUserId);
				request.put("alarmId", alarmId);
				request.put("reportType", params[0]);
				ApiResponse response = ApiClient.report(request);
				if (response != null) {
					String result = response.getBody();
					if (result != null) {
						JSONObject resultJson = new JSONObject(result);
						// "ok" is a new report; code 1001 means this user was reported before.
						if (resultJson.getString("stat").equals("ok")) {
							reportOk = true;
						} else {
							alreadyReported = "1001".equals(resultJson.optString("code"));
						}
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The two flags are set in exclusive branches, so at most one toast shows.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (reportOk) {
				Toast.makeText(context, R.string.wakemeperson_reportok, Toast.LENGTH_SHORT).show();
			} 
			if (alreadyReported) {
				Toast.makeText(WorkUp_MePersonnelSetActivity.this, R.string.wakemeperson_reported,
						Toast.LENGTH_LONG).show();
			}            
		}

	}

	/**
	 * Creates a new menu dialog each time and keeps it in blockDialog so the row listeners can
	 * dismiss it; la1 opens reporting, la2 adds to the blacklist.
	 */
	void showMoreMenu() {
		blockDialog = new Dialog(WorkUp_MePersonnelSetActivity.this, R.style.MyDialog);
		blockDialog.setContentView(R.layout.toblack);
		blockDialog.setCanceledOnTouchOutside(true);

		LinearLayout reportLayout = (LinearLayout) blockDialog
				.findViewById(R.id.la1);// 举报
		LinearLayout blacklistLayout = (LinearLayout) blockDialog
				.findViewById(R.id.la2);
		blacklistLayout.setOnClickListener(new BlacklistListener(WorkUp_MePersonnelSetActivity.this));

		reportLayout.setOnClickListener(new ReportListener(WorkUp_MePersonnelSetActivity.this));

		blockDialog.show();
	}
	
	
	

	/**
	 * Adds the target to the login user's blacklist; the result is split between the activity
	 * field blockDone and this task's alreadyBlocked.
	 */
	class BlockTask extends AsyncTask<Void, Void, Void> {

		boolean alreadyBlocked = false;

		protected Void doInBackground(Void... params) {
			blockDone = false;
			try {
				// Falls back to user "1000" and an empty session when nobody is logged in,
				// although the only caller path checks login first.
				String userId = application.getLoginUser() == null ? "1000" : application
						.getLoginUser();
				String session = application.getSession() == null ? "" : application
						.getSession();
				// If addToBlacklist returns null, getBody throws NullPointerException, which is
				// caught below and leaves blockDone false.
				String result = ApiClient.addToBlacklist(userId, session, targetUserId+"", application.getLanguage()).getBody();
				if (result != null) {
					JSONObject resultJson = new JSONObject(result);
					// "ok" means added; "fail" with code 1001 means the user was already blocked;
					// any other reply shows nothing. A missing "code" throws JSONException, which
					// is caught.
					if ("ok".equals(resultJson.getString("stat"))) {
						blockDone = true;
					} else if ("fail".equals(resultJson.getString("stat"))) {
						if ("1001".equals(resultJson.getString("code"))) {
							alreadyBlocked = true;
						}
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (blockDone) {
				Toast.makeText(WorkUp_MePersonnelSetActivity.this, R.string.wakemeperson_toblack, Toast.LENGTH_LONG)
						.show();
			}
			if (alreadyBlocked) {
				Toast.makeText(WorkUp_MePersonnelSetActivity.this, R.string.wakemeperson_reported,
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * This flag lives on the activity, not the task; each block attempt clears it before its
	 * request.
	 */
	private boolean blockDone = false;

	/**
	 * Silently skipped when offline; the caller has already checked login.
	 */
	private void followUser() {
		if (!NetworkUtil.isNetworkUnavailable(context)) {
			FollowTask task = new FollowTask();
			task.execute();
		}
	}

	/**
	 * Reached only from the confirm-unfollow dialog's positive button.
	 */
	final void refreshFollowState() {
		if (!NetworkUtil.isNetworkUnavailable(context)) {
			FollowStatusTask task = new FollowStatusTask();
			task.execute();
			
		}
	}
	/**
	 * 取消关注
	 * 
	 *
	 */
	class FollowStatusTask extends AsyncTask<Void, Void, Void> {

		boolean isFollowing = false;

		String followStat;

		/**
		 * Calls ApiClient.cancelFollow and sets isFollowing only when "stat" is "ok"; a null body
		 * returns early with the flag false.
		 */
		protected Void doInBackground(Void... params) {
			try {
				String result = ApiClient.cancelFollow(
						application.getLoginUser(), application.getSession(), targetUserId+"", application.getLanguage()).getBody();
				System.out.println("关注列表信息===result="+result);
				if (result == null) {
					System.out.println("信息为空......");
					return null;
				}
				try {
					JSONObject resultJson = new JSONObject(result);
					followStat = resultJson.getString("stat");
					if (followStat.equals("ok")) {
						isFollowing = true;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (ConnectTimeoutException e) {
				// 超时不处理
			} catch (NullPointerException e) {
				// 无返回时不处理
			}
			return null;
		}

		/**
		 * userInfo is non-null here, because the confirm dialog opens only after onClick checked
		 * it and nothing in this class resets it to null.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// With the flag set, the button returns to the follow label and state "0"; otherwise
			// it shows the followed label and state "1".
			if (isFollowing) {
				followButton.setText(R.string.wakemeperson_guanzhu);
				Drawable drawable= getResources().getDrawable(R.drawable.profile_follow_normal);
				  // setCompoundDrawables draws only with bounds already set, so the bounds are
				  // taken from the drawable's minimum size.
				  drawable.setBounds( 0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				followButton.setCompoundDrawables(drawable, null, null, null);
				userInfo.setFollowState("0");
			} else {
				followButton.setText(R.string.wakemeperson_yiguanzhu);
				Drawable drawable= getResources().getDrawable(R.drawable.selector_profile_follow);
				  drawable.setBounds( 0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				followButton.setCompoundDrawables(drawable, null, null, null);
				userInfo.setFollowState("1");
			}
			
		}

	}

	/**
	 * 添加关注
	 * 
	 *
	 */
	class FollowTask extends AsyncTask<Void, Void, Void> {

		boolean followed = false;

		String followStat;

		/**
		 * Calls ApiClient.addFollow; only "stat" equal to "ok" sets followed, and timeouts or a
		 * null response leave it false.
		 */
		protected Void doInBackground(Void... params) {
			try {
				String result = ApiClient.addFollow(
						application.getLoginUser(), application.getSession(), targetUserId+"", application.getLanguage()).getBody();
				System.out.println("添加关注返回结果===result="+result);
				if (result == null) {
					System.out.println("信息为空......");
					return null;
				}
				try {
					JSONObject resultJson = new JSONObject(result);
					followStat = resultJson.getString("stat");
					if (followStat.equals("ok")) {
						followed = true;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} catch (ConnectTimeoutException e) {
				// 超时不处理
			} catch (NullPointerException e) {
				// 无返回时不处理
			}
			return null;
		}

		/**
		 * On success the target is notified by a chat message; the pronoun follows our own sex
		 * from application, 1 meaning male.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (followed) {
				followButton.setText(context.getResources().getString(R.string.wakemeperson_yiguanzhu));
				Drawable drawable= getResources().getDrawable(R.drawable.selector_profile_follow);
				  drawable.setBounds( 0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				followButton.setCompoundDrawables(drawable, null, null, null);
				userInfo.setFollowState("1");
				String tipStr="";
				if(application.getSex()==1){//1代表男，他
					 tipStr=getString(R.string.wakemeperson_he);
				}else{
					tipStr=getString(R.string.wakemeperson_she);
				}
				// The text is our own nickname, then the localized follow message, then the
				// pronoun chosen above.
				sendWakeMessage(application.getNickname()+getString(R.string.wakemeperson_guanzhumsg)+tipStr);
			} else {
				followButton.setText(R.string.wakemeperson_guanzhu);
				Drawable drawable= getResources().getDrawable(R.drawable.profile_follow_normal);
				  drawable.setBounds( 0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				followButton.setCompoundDrawables(drawable, null, null, null);
				userInfo.setFollowState("0");	
			}
		}

	}

	private void initHandler() {
		this.uiHandler = new UiHandler(this);
	}

	AlarmDbHelper alarmDbHelper;
	private JsonCache jsonCache;
	private static String emptyValue = "";
	/**
	 * Evaluated once when the class loads, from the external storage root plus "wakeycache";
	 * onCreate builds the temporary avatar path on it.
	 */
	private static final String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "wakeycache";

	/**
	 * Runs once per initViews, skips when nobody is logged in, and appends each id from the
	 * reply's "list" array only when "stat" is "ok".
	 */
	class BlacklistLoader extends AsyncTask<Void, Void, Void> {

		protected Void doInBackground(Void... params) {
			try {
				if (application.getLoginUser()== null) {
					return null;
				}
				String result = ApiClient.getBlacklist(application.getLoginUser(),application.getSession(), null, application.getLanguage(), 0, 0, targetUserId+"").getBody();
				if (result != null) {
					JSONObject resultJson = new JSONObject(result);
					if ("ok".equals(resultJson.getString("stat"))) {
						JSONArray list = resultJson.optJSONArray("list");
						if (list != null && list.length() > 0) {
							for (int i = 0; i < list.length(); i++) {
								String user=(String) list.get(i);
								blacklist.add(user);
							}
						}
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

	}
	
	/**
	 * 加载用户信息，头像昵称
	 * 
	 *
	 */
	class UserInfoLoader extends AsyncTask<Void, Void, Void> {

		private int fansFlag = 0;// 0,1是否为对方的粉丝
		private int disableWakeFlag = 0;// 0,1 粉丝是否被禁碰

		/**
		 * Posts to the user.home endpoint with the target as "coreUser" and fills userInfo plus
		 * the fans and disable-wake flags from the "data" object.
		 */
		protected Void doInBackground(Void... params) {
			String url = UrlBuilder.build("/rest.do?meth=user.home");
			JSONObject param = new JSONObject();
			try {
			
				// With no login, the user "1000" and an empty session are sent, so the profile
				// still loads.
				String userId = application.getLoginUser() == null ? "1000" : application.getLoginUser();
				String session = application.getSession() == null ? "" : application.getSession();
				param.put("userId", userId);
				param.put("session", session);
				param.put("coreUser", String.valueOf(targetUserId));
				param.put("encoding", "0");
				param.put("lang", application.getLanguage());
				ApiResponse response = ApiClient.post(param, url);
				if (response != null) {
					String result = response.getBody();
					if (result != null) {
						JSONObject resultJson = new JSONObject(result);
						if(resultJson.optString("stat").equals("ok")){
							JSONObject data=resultJson.getJSONObject("data");
							// Stores the raw data under the same key initViews reads, so the next
							// visit shows it before the network answers.
							jsonCache.put("TAUSERINFO_"+String.valueOf(targetUserId), data);
							userInfo = new ClientHelper();
							userInfo.setUserName(data.optString("userNm"));//用户名
							userInfo.setNickName(data.optString("nickNm"));//昵称
							// "photo" is preferred and "oriPhoto" is used when it is empty; a
							// missing "photo" key throws, and the catch leaves the rest of the new
							// userInfo unset.
							String photo=data.getString("photo");
							if(photo!=null&&!"".equals(photo)){
								userInfo.setPhoto(data.optString("photo"));
							}else{
								userInfo.setPhoto(data.optString("oriPhoto"));
							}
							userInfo.setMobile(data.optString("mobile"));//电话
							userInfo.setPlace(data.optString("place"));//位置
							userInfo.setBirthday(data.optString("birthDay"));//生日
							userInfo.setWakeUpCount(data.optString("wupCnt"));//被叫醒次数
							userInfo.setAttentionCount(data.optString("atteCnt"));//关注数
							// A reply without "isAtten" counts as not followed ("0").
							userInfo.setFollowState(data.has("isAtten") ? data.optString("isAtten") : "0");//0,1是否关注
							userInfo.setFansCount(data.optString("fansCnt"));//粉丝数
							userInfo.setSex(data.optInt("sex"));
							userInfo.setSign(data.optString("sign"));
							userInfo.setAck(data.optString("ack"));
							fansFlag = data.optInt("isFans");
							disableWakeFlag = data.optInt("disableWup");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs whenever userInfo is non-null, which includes a copy loaded from the cache when
		 * this request failed; in that case both flags stay 0, so wake stays disallowed.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (userInfo != null) {
				// Stores the latest avatar URL in the alarm database for this user id.
				alarmDbHelper.updateAvatar(userInfo.getPhoto(),String.valueOf(targetUserId));
				nameText.setText(userInfo.getNickName());//昵称
				titleText.setText(userInfo.getNickName());//昵称标题
				signText.setText(userInfo.getSign());//签名
				addressText.setText(userInfo.getPlace());//地址
				wakeCountText.setText(String.format(getString(R.string.wakemeperson_wakenum), userInfo.getWakeUpCount()));
				if(userInfo.getSex()==1){
					sexIcon.setBackgroundResource(R.drawable.profile_male);
				}else{
					sexIcon.setBackgroundResource(R.drawable.profile_female);
				}
				if("1".equals(userInfo.getFollowState())){//已关注
					followButton.setText(R.string.wakemeperson_yiguanzhu);
					Drawable drawable= getResources().getDrawable(R.drawable.selector_profile_follow);
					  drawable.setBounds( 0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					followButton.setCompoundDrawables(drawable, null, null, null);
				}else{
					followButton.setText(R.string.wakemeperson_guanzhu);
					Drawable drawable= getResources().getDrawable(R.drawable.profile_follow_normal);
					  drawable.setBounds( 0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					followButton.setCompoundDrawables(drawable, null, null, null);
				}
				ImageLoader.getInstance().displayImage(userInfo.getPhoto(), avatarView,
						displayOptions);
				// For example, follow state "1", isFans 1 and disableWup 0 make the wake allowed
				// and ready; disableWup 2 makes it allowed but not ready. friendWakeReady is left
				// unchanged when the wake is not allowed.
				if ("1".equals(userInfo.getFollowState()) && fansFlag == 1) {
					friendWakeAllowed = true;
					if (disableWakeFlag!=0) {
						friendWakeReady = false;
					} else {
						friendWakeReady = true;
					}
				} else {
					friendWakeAllowed = false;
				}
			}
		}

	}
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workupmepersonnelset);
		context = WorkUp_MePersonnelSetActivity.this;
		this.alarmDbHelper = AlarmDbHelper.getInstance(getApplicationContext());
		initHandler();
	    this.avatarPicker = new AvatarPicker(this);
		Intent intent = getIntent();
		// getIntExtra expects an int extra, and 0 stays the default when the extra is absent.
		if (intent.hasExtra("taid")) {
			targetUserId = intent.getIntExtra("taid", 0);
			Logger.log("auth","个人信息界面taid"+targetUserId);
		}
		if (intent.hasExtra("alarmid")) {
			alarmId = intent.getIntExtra("alarmid", 0);
		}
		jsonCache = JsonCache.get(this);
		initViews();
		this.avatarTempUri = Uri.parse(cacheDir + File.separator + "avator_temp.jpg");
		// The default avatar is shown while loading, for an empty URI and on failure; images are
		// cached in memory and on disk.
		displayOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.avatar_default)
	    .showImageForEmptyUri(R.drawable.avatar_default)
	    .showImageOnFail(R.drawable.avatar_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			bigPictureDialog = new TouchDismissDialog(this,
					android.R.style.Theme_Black_NoTitleBar);
			bigPictureDialog.setCancelable(true);
			bigPictureDialog.setCanceledOnTouchOutside(true);
			bigPictureDialog.setContentView(R.layout.person_bigpicture);
			ImageView photoImage = (ImageView) bigPictureDialog
					.findViewById(R.id.phead);
			if(userInfo!=null){
				ImageLoader.getInstance().displayImage(userInfo.getPhoto(), photoImage);
			}
			break;

		}
		return bigPictureDialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bigPictureDialog != null && bigPictureDialog.isShowing()) {
			bigPictureDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!NetworkUtil.isNetworkUnavailable(this)) {
			UserInfoLoader loader=new UserInfoLoader();
			loader.execute();
		}
	}

	/** 点头像看大图（id 1） */
	static class ShowPhotoListener implements OnClickListener {
		final WorkUp_MePersonnelSetActivity activity;

		ShowPhotoListener(WorkUp_MePersonnelSetActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.showDialog(1);
		}
	}

	/** 确认取消关注 */
	static class UnfollowListener implements DialogInterface.OnClickListener {
		final WorkUp_MePersonnelSetActivity activity;

		UnfollowListener(WorkUp_MePersonnelSetActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			activity.refreshFollowState();
		}
	}

	/**
	 * Keeps no reference to the activity; it only closes the confirm dialog.
	 */
	static class CancelListener implements DialogInterface.OnClickListener {
		CancelListener(WorkUp_MePersonnelSetActivity activity) {
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}

	/** 更多菜单里的"加入黑名单" */
	static class BlacklistListener implements OnClickListener {
		final WorkUp_MePersonnelSetActivity activity;

		BlacklistListener(WorkUp_MePersonnelSetActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			// May open LoginActivity instead of blocking; the menu is dismissed in either case.
			activity.blockUserIfLoggedIn();
			activity.blockDialog.dismiss();
		}
	}

	/** 更多菜单里的"举报"：选一个举报类型（re1..re4 即类型 1..4）后举报 */
	static class ReportListener implements OnClickListener {
		static final int[] TYPES = { R.id.re1, R.id.re2, R.id.re3, R.id.re4 };
		final WorkUp_MePersonnelSetActivity activity;
		Dialog typeDialog;

		ReportListener(WorkUp_MePersonnelSetActivity activity) {
			this.activity = activity;
		}

		/**
		 * One listener serves both the la1 menu row and the four type rows; for example, a tap on
		 * re3 (index 2) sends report type "3".
		 */
		public void onClick(View v) {
			if (v.getId() == R.id.la1) {
				activity.blockDialog.dismiss();
				typeDialog = new Dialog(activity, R.style.MyDialog);
				typeDialog.setContentView(R.layout.toblackreport);
				typeDialog.setCanceledOnTouchOutside(true);
				for (int id : TYPES) {
					typeDialog.findViewById(id).setOnClickListener(this);
				}
				typeDialog.show();
				return;
			}
			for (int i = 0; i < TYPES.length; i++) {
				if (v.getId() == TYPES[i]) {
					activity.reportUser(String.valueOf(i + 1));
				}
			}
			// typeDialog is always set here, because the type rows exist only in the dialog that
			// the la1 branch created.
			typeDialog.dismiss();
		}
	}

	/** 没有发给它的消息 */
	static class UiHandler extends Handler {
		UiHandler(WorkUp_MePersonnelSetActivity activity) {
		}
	}

}
