package com.veldalin.clock.helper;

import android.content.Context;

import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.StoredMessage;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chat.model.ChatMessage;
import com.veldalin.clock.chat.util.ChatMessageFactory;
import com.veldalin.clock.chat.util.XmppManager;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.tools.UidUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * 重发没发出去的私信：语音和图片还没传上去的先传，再发；旧的一条换成新的
 */
public class ForwardHelper {
	private static ForwardHelper instance;

	public static synchronized ForwardHelper getInstance(Context context) {
		if (instance == null) {
			instance = new ForwardHelper();
		}
		return instance;
	}

	public void resend(final Context context, final StoredMessage msg, String dir) {
		MyApplication.execute(new Runnable() {
			public void run() {
				String content = msg.getContent();
				boolean uploaded = true;
				if (msg.getType() == 2 || msg.getType() == 3) {
					try {
						JSONObject json = new JSONObject(content);
						if (json.optString("url").length() == 0) {
							String localPath = json.getString("localpath");
							String url = ApiClient.uploadChatFile(new File(localPath),
									localPath.substring(localPath.lastIndexOf('.')));
							uploaded = url != null;
							content = json.put("url", url == null ? "" : url).toString();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				AlarmDbHelper.getInstance(context).deleteMessage(msg);
				ChatMessage m = ChatMessageFactory.create(content, UidUtil.toXmppUser(msg.getTargetId()),
						msg.getHeadUrl(), msg.getNickName());
				m.setType(msg.getType());
				XmppManager.getInstance(context).send(m, uploaded);
			}
		});
	}
}
