/*
 * Runs the screen for one multi-user XMPP chat room. onCreate builds the message list, the input
 * box, the two-page emoji pager and the picture/camera grid, then joins the room on a background
 * task. Outgoing text and images become MucChatMessage objects and are sent on pool threads.
 * Before sending, the code reconnects, logs in and rejoins the room when needed. Every new or
 * changed message is posted to a main-looper handler, which adds it once to the shared messages
 * list and refreshes the adapter. sendState 1, 2 and 3 map to the sendStatus strings "SEND",
 * "SEND_ERROR_CONNECTION" and "SEND_ERROR_ATTACH_UPLOAD", and a list tap on an outgoing message
 * whose status is set and is not "SEND" resends it.
 */
package com.veldalin.clock.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chart.ChatMessageAdapter;
import com.veldalin.clock.chart.ExpressionData;
import com.veldalin.clock.chart.TextCodec;
import com.veldalin.clock.chat.model.ChatManager;
import com.veldalin.clock.chat.model.MucChatMessage;
import com.veldalin.clock.chat.util.ConnectionManager;
import com.veldalin.clock.chat.util.ImageCompressor;
import com.veldalin.clock.chat.util.NotificationHelper;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ExifUtil;
import com.veldalin.clock.util.Md5Util;
import com.veldalin.clock.utils.SdCardUtil;
import com.veldalin.clock.view.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DelayInformation;

/**
 * 
 * 群聊聊天
 * 
 */
public class MucChat extends Base_MainActivity implements View.OnClickListener {
	/**
	 * Room address used three ways: joinRoom joins it, outgoing messages use it as "to", and
	 * onCreate splits it at "@" to get roomName.
	 */
	public String roomJid = "argentina4@conference.chat.example";

	String roomName;
	EditText inputText;
	PullToRefreshListView listView;
	/**
	 * Backs ChatMessageAdapter as the same list object, so notifyDataSetChanged is enough to
	 * redraw. In this class only MessageHandler adds to it, on the main thread, and only onDestroy
	 * clears it.
	 */
	List messages = new ArrayList();
	Button sendButton;
	int mode;
	ChatMessageAdapter messageAdapter;
	XMPPConnection connection;
	MultiUserChat multiUserChat;
	IncomingMessageListener packetListener;
	ConnectionWatcher connectionWatcher;
	InputMethodManager inputMethodManager;
	/**
	 * Written by onPause and onResume on the main thread, and read on the Smack listener thread to
	 * decide whether an incoming message also raises a notification.
	 */
	boolean isPaused;
	CheckBox attachCheckBox;
	View emojiPanel;

	Handler handler;
	
	Context context;

	/**
	 * The gallery pick (100) and the camera shot (101) both end in handleImageResult, which tells
	 * them apart by whether the result carries a URI. Any non-OK result, such as a cancel, is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case 100: {
			handleImageResult(data);
			break;
		}
		case 101: {
			handleImageResult(data);
			break;
		}
		}
	}

	GridView attachGrid;

	public MucChat() {
		// Created in the constructor, so it already exists before onCreate starts the join task.
		// MessageHandler binds to the main looper, so messages posted from pool or Smack threads
		// are handled on the UI thread.
		this.handler = new MessageHandler(this);
	}

	/**
	 * The name is the MD5 of the full path, and ".jpg" is appended only when the text after the
	 * last dot is exactly lowercase "jpg". For example, "/a/b.jpg" gives md5 + ".jpg", while
	 * "/a/b.PNG" gives the bare md5. If the path has no dot, lastIndexOf returns -1, so ext
	 * becomes the whole path.
	 */
	public static String buildImageFileName(String filePath) {
		String ext = filePath.substring(filePath.lastIndexOf(".") + 1);

		if ("jpg".equals(ext)) {
			return Md5Util.md5(filePath) + ".jpg";
		}
		return Md5Util.md5(filePath);
	}

	/**
	 * action is the handler code used to show a brand-new image message. A null message means a
	 * new upload, and a non-null message means the retry of one whose upload failed (see
	 * ImageSendTask).
	 */
	private void uploadAttachment(String newPath, int action,
			MucChatMessage message) {
		MyApplication.execute(new ImageSendTask(this, newPath, action, message));
	}

	private void showKeyboard(View view) {
		this.inputMethodManager
				.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
	/**
	 * Uses the focused view's window token, so it does nothing when no view has focus.
	 */
	final void hideKeyboard() {
		View view = getCurrentFocus();
		if (view != null) {
			this.inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	private ImageView page0Indicator;
	private ImageView page1Indicator;
	ViewPager viewPager;
	
	ArrayList pageViews;
	int[] expressionImages;
	String[] expressionNames;
	int[] extraExpressionImages;
	String[] extraExpressionNames;
	private GridView gridPage1;
	private GridView gridPage2;
	
	/**
	 * Page one gets a grid of the first 18 entries of expressionImages, with a click listener that
	 * inserts the matching name. Page two is added empty here and is filled only when
	 * PageChangeListener sees it selected. Both viewPager and expressionImages must be set first,
	 * which onCreate does just before this call.
	 */
	private void setupExpressionPages(){
		LayoutInflater inflater = LayoutInflater.from(this);
		this.pageViews = new ArrayList();
		this.gridPage1 = ((GridView) inflater.inflate(R.layout.grid1, null));
		List itemList = new ArrayList();
		// The loop has no condition and ends only through the index >= 18 branch, which wires the
		// adapters and returns. expressionImages therefore needs at least 18 entries.
		for (int index = 0; ; index++) {
			if (index >= 18) {
				SimpleAdapter adapter = new SimpleAdapter(this.context, itemList,
						R.layout.singleexpression, new String[] { "image" },
						new int[] { R.id.vpimage });
				this.gridPage1.setAdapter(adapter);
				this.gridPage1.setOnItemClickListener(new ExpressionClickListener(this));
				this.pageViews.add(this.gridPage1);
				this.gridPage2 = ((GridView) inflater.inflate(R.layout.grid2, null));
				this.pageViews.add(this.gridPage2);
				System.out.println("GridView的长度 = " + this.pageViews.size());
				ExpressionPagerAdapter pageAdapter = new ExpressionPagerAdapter(this);
				this.viewPager.setAdapter(pageAdapter);
				this.viewPager.setOnPageChangeListener(new MucChat.PageChangeListener());
				return;
			}
			Map itemMap = new HashMap();
			itemMap.put("image",
					Integer.valueOf(this.expressionImages[index]));
			itemList.add(itemMap);
		}
	}
	/**
	 * 构造一条消息
	 */
	public MucChatMessage createTextMessage(String contentData,String domain) {

		// Builds an outgoing text message (type 1, direction "OUT") stamped with the current
		// user's avatar, nickname and user name.
		MucChatMessage chatMessage = new MucChatMessage();
		chatMessage.setAvatar(ChatManager.getInstance().getAvatar());
		chatMessage.setTo(roomJid);
		chatMessage.setNickname(ChatManager.getInstance().getNickname());
		
		chatMessage.setType(1);
		chatMessage.setDirection("OUT");
		chatMessage.setDomain(domain);
		chatMessage.setContentType(MucChatMessage.ContentType.text);
		chatMessage.setContent(contentData);
		chatMessage.setJid(ChatManager.getInstance().getUserName());
		// The send time is the device clock plus the app's time offset, which is parsed from a
		// string. A non-numeric offset throws NumberFormatException here.
		chatMessage.setTime(System.currentTimeMillis() + Long.parseLong(MyApplication.getInstance().getTimeOffset()));
		chatMessage.setTimeText(TextCodec.formatTime(chatMessage.getTime()));
		// The timestamp is whole seconds as text. For example, a time of 12345 ms gives "12".
		chatMessage.setTimestamp(chatMessage.getTime() / 1000L+"");
	
		return chatMessage;
	}

	/**
	 * Runs on the pool thread through InitTask, because connecting and joining do network I/O. The
	 * connection watcher is registered before anything can fail, so a later reconnect still
	 * rejoins the room. If login fails, the MultiUserChat is still created but left unjoined, and
	 * the send methods join it on the next send.
	 */
	public void joinRoom() {
		this.packetListener = new IncomingMessageListener();
		this.connection = ConnectionManager.getInstance().getConnection();
		this.connectionWatcher = new ConnectionWatcher(this);
		connection.addConnectionListener(this.connectionWatcher);
		// ensureConnected already tries login once. When it reports failure, login is called one
		// more time before giving up.
		boolean loggedIn = ensureConnected();
		if (!loggedIn) {
			boolean login = login();
			if (!login) {
				Log.d("muc", "刚进来时登录失败");
				loggedIn = false;
			} else {
				loggedIn = true;
			}
		}
		multiUserChat = new MultiUserChat(this.connection, roomJid);
		// Listening before the join, so the history the room sends on joining is not missed.
		multiUserChat.addMessageListener(this.packetListener);

		if (loggedIn) {
			try {
				multiUserChat.join(app.getNickname());
			} catch (XMPPException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	String photoPath;

	/**
	 * Handles three cases. With no URI, the camera wrote to photoPath and the rotation comes from
	 * EXIF. With a content URI, the file path and the "orientation" column are read from the media
	 * cursor. If the query gives no cursor, the URI path itself is used as the file. Each existing
	 * file is compressed and handed to uploadAttachment as a new message. Exceptions in the URI
	 * branch are printed and swallowed, and the cursor is closed in finally.
	 */
	public void handleImageResult(Intent data) {
		Uri uri = data != null ? data.getData() : null;
		if (uri == null) {
			// photoPath survives a re-created activity through onSaveInstanceState and the restore
			// in onCreate.
			File file = new File(photoPath);
			if (file.exists()) {
				int orientation = ExifUtil
						.readDegree(file.getAbsolutePath());

				String newPath = ImageCompressor.compress(true, file,
						640, orientation);

				uploadAttachment(newPath, 1, null);
			}
		} else {
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null) {
					int orientationIndex = cursor.getColumnIndex("orientation");
					if (cursor.moveToFirst()) {
						String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						// Without an orientation column the orientation falls back to 0.
						int orientation = orientationIndex >= 0 ? cursor
								.getInt(orientationIndex) : 0;

						File file = new File(path);
						if (file.exists()) {
							String newPath = ImageCompressor.compress(true, file,
									640, orientation);

							uploadAttachment(newPath, 1, null);
						}
					}
				} else if (uri != null) {
					File file = new File(uri.getPath());
					if (file.exists()) {
						String newPath = ImageCompressor.compress(true, file,
								640, ExifUtil.readDegree(file.getAbsolutePath()));
						uploadAttachment(newPath, 1, null);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if ((cursor != null) && (!cursor.isClosed()))
					cursor.close();
			}
		}
	}

	/**
	 * Makes sure the connection is logged in and the room joined, then sends and records the
	 * outcome on the message. Whatever happens, the finally block posts what 10 so the list
	 * redraws the new state, even if a runtime exception escapes.
	 */
	public void sendMessage(MucChatMessage chatMessage) {
		boolean loggedIn = false;
		boolean joined = false;

		try {
			// ensureConnected already calls login when it is not authenticated. The second login()
			// runs only if that first attempt still left the connection unusable.
			if (ensureConnected() || login()) {
				loggedIn = true;
			}

			if ((loggedIn) && (!multiUserChat.isJoined())) {// 重新登录和加入聊天室
				try {
					multiUserChat.join(app.getNickname());
					// Removing before adding keeps packetListener registered once after a rejoin,
					// so incoming messages are not delivered twice.
					multiUserChat.removeMessageListener(this.packetListener);
					multiUserChat.addMessageListener(this.packetListener);
					joined = true;
				} catch (XMPPException e) {
					Log.d("muc", "加入聊天室失败");
					e.printStackTrace();
					joined = false;
				}
			} else {
				joined = true;
			}
			if ((loggedIn) && (joined)) {
				Log.d("muc", "一切OK" );
			} else if (!loggedIn) {
				Log.d("muc", "登录失败");
			} else if (joined) {
				Log.d("muc", "加入聊天室失败");
			}

			try {
				chatMessage.setTimeText(TextCodec.formatTime(chatMessage.getTime()));
				multiUserChat.sendMessage(chatMessage.toPacket());
				// Reached only when sendMessage did not throw, so pending is cleared and the state
				// becomes 1/"SEND".
				chatMessage.setPending(false);
				chatMessage.setSendState(1);
				chatMessage.setSendStatus("SEND");
			}catch (XMPPException e) {
				Log.d("muc", "发送消息失败");
				chatMessage.setSendState(2);
				chatMessage.setSendStatus("SEND_ERROR_CONNECTION");
				e.printStackTrace();
			}
		} finally {
			Message message = this.handler.obtainMessage();
			message.obj = chatMessage;
			message.what = 10;
			message.sendToTarget();
		}
	}

	/**
	 * Used by the worker tasks. Unlike sendMessage, it sends only when both login and join
	 * succeed. Otherwise it marks the message as state 2/"SEND_ERROR_CONNECTION" without trying.
	 * For example, if loggedIn is true and the join throws, joined becomes false and the message
	 * is marked 2 at once. The finally block posts the message with the caller's what: 1 for a
	 * fresh text message from onClick, 10 for a status update.
	 */
	public void sendMessageAndNotify(MucChatMessage chatMessage, int what) {
		boolean joined = true;
		try {
			boolean loggedIn = ensureConnected();
			if (!loggedIn) {
				loggedIn = login();
			}
			if ((loggedIn) && (!multiUserChat.isJoined())) {
				try {

					multiUserChat.join(app.getNickname());
					multiUserChat.removeMessageListener(packetListener);

					multiUserChat.addMessageListener(packetListener);
				} catch (XMPPException e) {
					Log.d("muc", "加入聊天室失败");
					e.printStackTrace();
					joined = false;
				}
			} else {
				joined = true;
			}
			if ((loggedIn) && (joined)) {
				Log.d("muc", "一切OK");
			} else if (!loggedIn) {
				Log.d("muc", "登录失败");
			} else if (joined) {
				Log.d("muc", "加入聊天室失败");
			}
			try {
				chatMessage
						.setTimeText(TextCodec.formatTime(chatMessage.getTime()));
				if ((loggedIn) && (joined)) {
					this.multiUserChat.sendMessage(chatMessage.toPacket());
					chatMessage.setSendState(1);
					chatMessage.setSendStatus("SEND");
				} else {
					chatMessage.setSendState(2);
					chatMessage.setSendStatus("SEND_ERROR_CONNECTION");
				}
				// Cleared for both the sent and the marked-failed case, but not when sendMessage
				// throws.
				chatMessage.setPending(false);
			}catch (XMPPException e) {
				Log.d("muc", "发送消息失败");
				chatMessage.setSendState(2);
				chatMessage.setSendStatus("SEND_ERROR_CONNECTION");
				e.printStackTrace();
			}
		} finally {
			Message message = this.handler.obtainMessage();
			message.obj = chatMessage;
			message.what = what;
			message.sendToTarget();
		}
	}

	/**
	 * Called by ImageSendTask after every upload attempt. filePath keeps the local compressed
	 * file, so resendMessage can upload it again after an upload failure. States other than 1, 2
	 * and 3 leave sendStatus unchanged. The message is always posted with what 10.
	 */
	public void updateMessageState(MucChatMessage chatMessage, String filePath) {
		chatMessage.setFrom(roomName);
		chatMessage.setFilePath(filePath);
		int status = chatMessage.getSendState();
		if (status == 1) {
			chatMessage.setSendStatus("SEND");
		} else if(status == 3) {
			chatMessage.setSendStatus("SEND_ERROR_ATTACH_UPLOAD");
		}else if(status == 2) {
			chatMessage.setSendStatus("SEND_ERROR_CONNECTION");
		}

		Message message = this.handler.obtainMessage();
		message.obj = chatMessage;
		message.what = 10;
		message.sendToTarget();
	}

	/**
	 * Same stamping as createTextMessage, but type 3 with image content. The content starts as the
	 * local path and is replaced by the upload URL in ImageSendTask before sending.
	 */
	public MucChatMessage createImageMessage(String newPath,String domain) {

		MucChatMessage chatMessage = new MucChatMessage();
		chatMessage.setAvatar(ChatManager.getInstance().getAvatar());
		chatMessage.setTo(roomJid);
		chatMessage.setNickname(ChatManager.getInstance().getNickname());
		
		chatMessage.setType(3);
		chatMessage.setDirection("OUT");
		chatMessage.setDomain(domain);
		chatMessage.setContentType(MucChatMessage.ContentType.image);
		chatMessage.setContent(newPath);
		chatMessage.setJid(ChatManager.getInstance().getUserName());
		chatMessage.setTime(System.currentTimeMillis() + Long.parseLong(MyApplication.getInstance().getTimeOffset()) );
		chatMessage.setTimeText(TextCodec.formatTime(  chatMessage.getTime()));
		chatMessage.setTimestamp(chatMessage.getTime() / 1000L + "");

		return chatMessage;
	}

	/**
	 * Text messages are resent as they are. For an image, the recovery depends on where it failed.
	 * After "SEND_ERROR_ATTACH_UPLOAD", the local file from filePath is uploaded again, or a toast
	 * is shown if the file is gone. After "SEND_ERROR_CONNECTION", the content already holds the
	 * URL, so only the send is repeated. Any other image status does nothing.
	 */
	public void resendMessage(MucChatMessage chatMessage) {
		if (chatMessage.getContentType() == MucChatMessage.ContentType.text) {//文字消息
			resendMessageAsync(chatMessage, 10);
			return;
		}

		if (chatMessage.getContentType() == MucChatMessage.ContentType.image) {//图片消息
			String sendStatus = chatMessage.getSendStatus();

			if ("SEND_ERROR_ATTACH_UPLOAD".equals(sendStatus)) {//上传失败
				String newPath = chatMessage.getFilePath();
				File newFile = new File(newPath);
				Log.d("newpath","上传失败"+ newFile.getAbsolutePath());
				if (!newFile.exists()) {
					Toast.makeText(this, "原文件已经不存在,无法重新发送", Toast.LENGTH_LONG).show();
				} else {
					uploadAttachment(newPath, 10, chatMessage);
				}
			} else if ("SEND_ERROR_CONNECTION"
					.equals(sendStatus)) {//连接失败
				resendMessageAsync(chatMessage, 10);
				return;
			}
		}
	}

	/**
	 * Moves the network send off the calling thread. what is the handler code posted when the send
	 * finishes.
	 */
	public void resendMessageAsync(MucChatMessage chatMessage, int what) {
		MyApplication.execute(new ResendTask(this, chatMessage, what));
	}

	public void setPhotoPath(String path) {
		photoPath = path;
	}

	/**
	 * Relies on the connection field set in joinRoom. The password is lower-cased before login and
	 * the resource is fixed. Any exception, including one from a null password, yields false.
	 */
	public boolean login() {
		// Registers PLAIN at preference index 0, so it is tried first during SASL.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		String userName = ChatManager.getInstance().getUserName();
		String password = ChatManager.getInstance().getPassword();
		
		try{
			connection.login(userName, password.toLowerCase(), "mobile_client_android");
			return true;
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
		
	}

	/**
	 * Returns true immediately when the connection is connected, authenticated and has a user.
	 * Otherwise it connects and logs in as needed and checks all three again. An XMPPException
	 * during connect returns false.
	 */
	public boolean ensureConnected() {
		if ((connection == null) || (!connection.isConnected())
				|| (!connection.isAuthenticated())
				|| (connection.getUser() == null)) {
			try {
				if (!connection.isConnected()) {
					connection.connect();
				}
				if (!connection.isAuthenticated()) {
					login();
				}

				if ((connection == null) || (!connection.isConnected())
						|| (!connection.isAuthenticated())) {
					return false;
				}
				String user = connection.getUser();

				if (user == null)
					return false;
				return true;
			} catch (XMPPException e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * Besides the send button, the top-left back area just closes the screen.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.formclient_btsend:
			// Text is sent on a background task with notify code 1, and the input is cleared at
			// once. The button is enabled only while the input has text (InputTextWatcher).
			resendMessageAsync(createTextMessage(this.inputText.getText().toString(),app.getDomain()), 1);
			this.inputText.setText("");
			break;
		case R.id.leftButton:
			finish();
			break;
		}
	}

	/**
	 * Steps run in a set order: photoPath is restored first so a pending camera result can find
	 * its file. The views and adapters come next, then the emoji pages once viewPager and the
	 * expression arrays exist. The room join is started last, so the list and handler are ready
	 * for the history the room sends.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.muc);
		
		this.context=this;
		if (bundle != null) {
			this.photoPath = bundle.getString("photoPath");
		}
		this.inputMethodManager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));

		this.sendButton = ((Button) findViewById(R.id.formclient_btsend));
		this.sendButton.setOnClickListener(this);
		this.inputText = ((EditText) findViewById(R.id.formclient_text));

		this.inputText.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View view) {
				showKeyboard(MucChat.this.inputText);
			}
		});

		((TextView) findViewById(R.id.TextTitle)).setText(context.getResources().getString(R.string.chat_room));
		((LinearLayout) findViewById(R.id.leftButton)).setOnClickListener(this);
		((ImageView) findViewById(R.id.leftButtonImg)).setBackgroundResource(R.drawable.selector_topbar_back);

		// The part before "@", e.g. "argentina4"; it is later set as the "from" of outgoing
		// messages in updateMessageState.
		roomName = roomJid.substring(0, roomJid.lastIndexOf("@"));
		Log.d("muc", roomName);
		
		findViewById(R.id.voice_input_modechangebtn).setVisibility(View.GONE);

		this.listView = ((PullToRefreshListView) findViewById(R.id.formclient_listview));
		// Keeps the list scrolled to the newest message whenever the adapter's data changes.
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		this.listView.setOnScrollListener(new ListScrollListener(this));
		this.listView.setOnTouchListener(new ListTouchListener(this));
		this.listView.setOnItemClickListener(new ListItemClickListener(this));
		messageAdapter = new ChatMessageAdapter(messages, listView, this, this);
		listView.setAdapter(messageAdapter);

		this.inputText.addTextChangedListener(new InputTextWatcher(this));

		attachCheckBox = (CheckBox) findViewById(R.id.formclient_btattach);
		// Starts with the emoji panel closed. The change listener is attached only afterwards, so
		// this call triggers no callback.
		attachCheckBox.setChecked(false);
		emojiPanel = findViewById(R.id.att_biaoqing);
		/*更换表情*/
		attachCheckBox.setOnCheckedChangeListener(new AttachCheckListener(this));
		this.expressionImages = ExpressionData.firstPageImages;
		this.expressionNames = ExpressionData.firstPageNames;
		this.extraExpressionImages = ExpressionData.secondPageImages;
		this.extraExpressionNames = ExpressionData.secondPageNames;

		this.page0Indicator = ((ImageView) findViewById(R.id.page0_select));
		this.page1Indicator = ((ImageView) findViewById(R.id.page1_select));
		this.viewPager = ((ViewPager) findViewById(R.id.viewpager));
		setupExpressionPages();
		
		attachGrid = (GridView) findViewById(R.id.attachView);
		// The item order matters: position 0 is the picture pick and position 1 is the camera,
		// which AttachItemClickListener relies on.
		List<Map<String, Object>> data_list = new ArrayList<Map<String, Object>>();
		Map<String, Object> pictrueMap = new HashMap<String, Object>();
		pictrueMap.put("ItemImage", R.drawable.selector_pictrure_pick_btn);
		pictrueMap.put("ItemText", "图片");
		Map<String, Object> cameraMap = new HashMap<String, Object>();
		cameraMap.put("ItemImage", R.drawable.selector_camera_pick_btn);
		cameraMap.put("ItemText", "拍照");
		data_list.add(pictrueMap);
		data_list.add(cameraMap);
		SimpleAdapter sim_adapter = new SimpleAdapter(this, data_list,
				R.layout.attachment_item,
				new String[] { "ItemImage", "ItemText" }, new int[] {
						R.id.ItemImage, R.id.ItemText });
		attachGrid.setAdapter(sim_adapter);
		attachGrid.setOnItemClickListener(new AttachItemClickListener(this));
		MyApplication.execute(new InitTask(this));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 拍照时界面可能被回收重建，照片路径要留到结果回来
		outState.putString("photoPath", this.photoPath);
	}

	/**
	 * Clears the list, unregisters both listeners and leaves the room. If InitTask has not yet set
	 * connection or multiUserChat, the exception that follows is caught and printed, and any later
	 * steps are skipped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			this.messages.clear();
			this.connection.removeConnectionListener(this.connectionWatcher);
			this.multiUserChat.removeMessageListener(this.packetListener);
			this.multiUserChat.leave();
			return;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.isPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.isPaused = false;
	}

	/**
	 * Runs on Smack's listener thread, so it reaches the UI only through the handler. Room history
	 * (packets with a delay extension) is kept whoever sent it. History from the login user
	 * becomes "OUT" and everything else "IN". A live packet from the login user is dropped, since
	 * its local copy is already in the list. The content type then maps to type 3 for image, 2 for
	 * sound and 1 for text, and the message is posted with what 1.
	 */
	class IncomingMessageListener implements PacketListener {
		IncomingMessageListener() {
		}

		public void processPacket(Packet packet) {
			org.jivesoftware.smack.packet.Message packetMessage = (org.jivesoftware.smack.packet.Message) packet;
			DelayInformation delayInformation = (DelayInformation) packetMessage
					.getExtension("x", "jabber:x:delay");
			MucChatMessage chatMessage = new MucChatMessage();
			chatMessage.fromPacket(packetMessage);
			if (delayInformation != null) {
				if ((chatMessage.getSenderId() == null)
						|| (!chatMessage.getSenderId().equals(app.getLoginUser())))
					chatMessage.setDirection("IN");
				else {
					chatMessage.setDirection("OUT");
				}
			} else {
				if ((chatMessage.getSenderId() != null)
						&& (chatMessage.getSenderId().equals(app.getLoginUser())))
					return;
				chatMessage.setDirection("IN");
			}
			
			
			MucChatMessage.ContentType content_type = chatMessage.getContentType();
			if (content_type==MucChatMessage.ContentType.image) {
				chatMessage.setType(3);
			} else if (content_type==MucChatMessage.ContentType.sound) {
				chatMessage.setType(2);
			} else if (content_type== MucChatMessage.ContentType.text) {
				chatMessage.setType(1);
			}
			
			// Incoming messages take their send time from the packet, and "from" is set to the
			// sender id.
			chatMessage.setTimeText(TextCodec.formatTime(chatMessage.getTime()));
			chatMessage.setFrom(chatMessage.getSenderId());
			Log.d("muc",
					"收到消息::::发送者头像" + chatMessage.getAvatar() + " 消息内容: "
							+ chatMessage.getContent() + ":::::::发送者昵称:::::"
							+ chatMessage.getNickname() + "::::::发送者jid::::"
							+ chatMessage.getJid());
			Message message = handler.obtainMessage();
			message.obj = chatMessage;
			message.what = 1;
			message.sendToTarget();
			// The alert text is a fixed phrase with the nickname for voice and image, or the
			// message content for anything else.
			if (isPaused) {// 当后台时收到消息，弹出一个新消息提醒	
				String alert = null;
				//根据不同消息类型，显示不同内容
				MucChatMessage.ContentType msgType = chatMessage.getContentType();
				if ( msgType == MucChatMessage.ContentType.sound) {
					alert = chatMessage.getNickname() + "给你发送语音消息";
				} else if ( msgType == MucChatMessage.ContentType.image) {
					alert = chatMessage.getNickname()+ "给你发了一张图片";
				}else{
					alert = chatMessage.getContent();
				}
				//弹出消息提醒
				Intent intent = new Intent();
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// The intent targets this activity with
				// the LAUNCHER category, so tapping the notification reopens the chat.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.setClass(getApplicationContext(), MucChat.class);
				NotificationHelper.show(intent, getApplicationContext(),
						R.drawable.ic_clock_alarm_selected, "新消息", chatMessage.getNickname(), alert,
						101, 0, true);
			}
		}
	}

	/**
	 * Swaps the two indicator dots. Each time page 1 is selected, it also rebuilds the second
	 * grid's adapter from the first 18 extraExpressionImages and its click listener.
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {
		PageChangeListener() {
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			System.out.println("换页了" + position);
		}

		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				page0Indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.msg_dot_current));
				page1Indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.msg_dot_normal));
				break;
			case 1:
				page1Indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.msg_dot_current));
				page0Indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.msg_dot_normal));

				List itemList = new ArrayList();
				// As in setupExpressionPages, the loop ends only through the i >= 18 branch, so
				// extraExpressionImages needs at least 18 entries.
				for (int i = 0; ; i++) {
					if (i >= 18) {
						SimpleAdapter simple_adapter = new SimpleAdapter(
								context, itemList,
								R.layout.singleexpression,
								new String[] { "image" },
								new int[] { R.id.vpimage });
						gridPage2.setAdapter(simple_adapter);
						gridPage2
								.setOnItemClickListener(new ExpressionPageItemClickListener(
										this));
						return;
					}
					Map map = new HashMap();
					map.put("image",
							Integer.valueOf(extraExpressionImages[i]));
					itemList.add(map);
				}
			}
		}

		public void onPageScrollStateChanged(int stateCode) {
			System.out.println("页面滚动" + stateCode);
		}
	}


	/** what 1：新消息（收到的或自己发的）；what 10：消息状态变了 */
	static class MessageHandler extends Handler {
		private final MucChat activity;

		MessageHandler(MucChat activity) {
			super(Looper.getMainLooper());
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// A status update posts the same object that is already in the list, so contains finds
			// it and only the adapter is refreshed. A message seen for the first time is appended.
			MucChatMessage m = (MucChatMessage) msg.obj;
			// 进群时服务器发来的主题消息没有正文，不显示
			if (m == null || m.getContent() == null) {
				return;
			}
			if (!activity.messages.contains(m)) {
				activity.messages.add(m);
			}
			activity.messageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Started from onCreate on the app pool, so joinRoom's network calls stay off the main thread.
	 */
	static class InitTask implements Runnable {
		private final MucChat activity;

		InitTask(MucChat activity) {
			this.activity = activity;
		}

		public void run() {
			activity.joinRoom();
		}
	}

	/** 断线重连后重新进群；界面关闭后不再管 */
	static class ConnectionWatcher implements ConnectionListener {
		private final MucChat activity;

		ConnectionWatcher(MucChat activity) {
			this.activity = activity;
		}

		/**
		 * Rejoins the room on the existing MultiUserChat after Smack reconnects. A join failure is
		 * only printed. The other callbacks deliberately do nothing.
		 */
		public void reconnectionSuccessful() {
			if (activity.isFinishing()) {
				activity.connection.removeConnectionListener(this);
				return;
			}
			try {
				activity.multiUserChat.join(activity.app.getNickname());
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		}

		public void connectionClosed() {
		}

		public void connectionClosedOnError(Exception e) {
		}

		public void reconnectingIn(int seconds) {
		}

		public void reconnectionFailed(Exception e) {
		}
	}

	/** 上传图片后发出；message 为 null 时是新消息，否则重发上传失败的那条 */
	static class ImageSendTask implements Runnable {
		private final MucChat activity;
		private final String path;
		private final int what;
		private final MucChatMessage message;

		ImageSendTask(MucChat activity, String path, int what, MucChatMessage message) {
			this.activity = activity;
			this.path = path;
			this.what = what;
			this.message = message;
		}

		public void run() {
			// A new image is first posted with what so it shows at once with its local path. The
			// upload then decides the state. If no URL comes back, the state is 3. Otherwise the
			// URL replaces the content and sendMessageAndNotify posts what 10. Either way,
			// updateMessageState posts what 10 again with the local path as filePath. So a
			// successful new image reaches the handler three times: codes 1, 10 and 10.
			MucChatMessage msg = message;
			if (msg == null) {
				msg = activity.createImageMessage(path, activity.app.getDomain());
				Message m = activity.handler.obtainMessage(what, msg);
				m.sendToTarget();
			}
			String url = ApiClient.uploadChatFile(new File(path), ".jpg");
			if (url == null) {
				msg.setSendState(3);
			} else {
				msg.setContent(url);
				activity.sendMessageAndNotify(msg, 10);
			}
			activity.updateMessageState(msg, path);
		}
	}

	static class ResendTask implements Runnable {
		private final MucChat activity;
		private final MucChatMessage message;
		private final int what;

		ResendTask(MucChat activity, MucChatMessage message, int what) {
			this.activity = activity;
			this.message = message;
			this.what = what;
		}

		/**
		 * Carries the caller's what through to sendMessageAndNotify. onClick passes 1 for a new
		 * text message and resendMessage passes 10.
		 */
		public void run() {
			activity.sendMessageAndNotify(message, what);
		}
	}

	static class ListScrollListener implements AbsListView.OnScrollListener {
		private final MucChat activity;

		ListScrollListener(MucChat activity) {
			this.activity = activity;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Hides the keyboard as soon as a drag or fling starts. Returning to idle does
			// nothing.
			if (scrollState != SCROLL_STATE_IDLE) {
				activity.hideKeyboard();
			}
		}

		public void onScroll(AbsListView view, int first, int visible, int total) {
		}
	}

	/** 点列表时收起键盘和表情面板 */
	static class ListTouchListener implements View.OnTouchListener {
		private final MucChat activity;

		ListTouchListener(MucChat activity) {
			this.activity = activity;
		}

		/**
		 * Returning false leaves the touch to the list, so scrolling and item clicks still work.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			activity.hideKeyboard();
			activity.attachCheckBox.setChecked(false);
			return false;
		}
	}

	/** 图片消息打开大图；发送失败的消息重发 */
	static class ListItemClickListener implements AdapterView.OnItemClickListener {
		private final MucChat activity;

		ListItemClickListener(MucChat activity) {
			this.activity = activity;
		}

		/**
		 * An outgoing message with a set status other than "SEND" is resent, whatever its content
		 * type. Otherwise, an image opens the viewer. Content starting with "http" is passed as
		 * "url", and anything else, such as a local path before upload, is passed as "localpath".
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// 第 0 项是下拉头部
			MucChatMessage m = (MucChatMessage) activity.messages.get(position - 1);
			String status = m.getSendStatus();
			if ("OUT".equals(m.getDirection()) && status != null && !"SEND".equals(status)) {
				activity.resendMessage(m);
			} else if (m.getContentType() == MucChatMessage.ContentType.image) {
				Intent intent = new Intent(activity, ChatPicBrowseActivity.class);
				if (m.getContent().startsWith("http")) {
					intent.putExtra("url", m.getContent());
				} else {
					intent.putExtra("localpath", m.getContent());
				}
				activity.startActivity(intent);
			}
		}
	}

	/** 有字时才能发送 */
	static class InputTextWatcher implements TextWatcher {
		private final MucChat activity;

		InputTextWatcher(MucChat activity) {
			this.activity = activity;
		}

		public void afterTextChanged(Editable s) {
			// Runs after every edit, including the setText("") in onClick, which disables the
			// button again.
			activity.sendButton.setEnabled(s.length() > 0);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/** 打开或收起表情和图片面板 */
	static class AttachCheckListener implements CompoundButton.OnCheckedChangeListener {
		private final MucChat activity;

		AttachCheckListener(MucChat activity) {
			this.activity = activity;
		}

		/**
		 * Closing the panel only hides it and does not bring the keyboard back.
		 */
		public void onCheckedChanged(CompoundButton button, boolean checked) {
			if (checked) {
				activity.hideKeyboard();
			}
			activity.emojiPanel.setVisibility(checked ? View.VISIBLE : View.GONE);
		}
	}

	/** 第 0 项从相册选图（请求码 100），第 1 项拍照（101） */
	static class AttachItemClickListener implements AdapterView.OnItemClickListener {
		private final MucChat activity;

		AttachItemClickListener(MucChat activity) {
			this.activity = activity;
		}

		/**
		 * The camera shot's target path is stored through setPhotoPath before launch, so
		 * handleImageResult can find the file when the result arrives without a data URI.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position == 0) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				activity.startActivityForResult(intent, 100);
			} else {
				String path = SdCardUtil.getImageDir() + File.separator + System.currentTimeMillis() + ".jpg";
				activity.setPhotoPath(path);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
				activity.startActivityForResult(intent, 101);
			}
		}
	}

	/** 第一页表情：把名字插到光标处 */
	class ExpressionClickListener implements AdapterView.OnItemClickListener {
		ExpressionClickListener(MucChat activity) {
		}

		/**
		 * position indexes expressionNames in the same order as the 18 images on page one. The
		 * spannable is inserted at the cursor, not appended.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			inputText.getText().insert(inputText.getSelectionStart(),
					ExpressionData.toSpannable(MucChat.this, expressionNames[position]));
		}
	}

	/** 第二页表情 */
	class ExpressionPageItemClickListener implements AdapterView.OnItemClickListener {
		ExpressionPageItemClickListener(PageChangeListener listener) {
		}

		/**
		 * Same as the first page, but looks names up in extraExpressionNames.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			inputText.getText().insert(inputText.getSelectionStart(),
					ExpressionData.toSpannable(MucChat.this, extraExpressionNames[position]));
		}
	}

	/**
	 * Serves the two pre-built grids from pageViews. instantiateItem returns the view itself as
	 * the page key, which is why isViewFromObject is an identity check. destroyItem only detaches
	 * the view, and it stays in pageViews for reuse.
	 */
	static class ExpressionPagerAdapter extends PagerAdapter {
		private final MucChat activity;

		ExpressionPagerAdapter(MucChat activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return activity.pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = (View) activity.pageViews.get(position);
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
