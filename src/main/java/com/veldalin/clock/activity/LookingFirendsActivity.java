/*
 * Offers several ways to find friends: a nickname search on the app server, friend lists from
 * social platforms through ShareSDK, and a phone-contacts path that first checks whether the
 * account has a bound phone number. The nickname search runs SearchFriendsTask, which fills the
 * shared friendList on a background thread and then tells UsersHandler to open the result screen
 * or show a toast. Platform taps register this activity as the listener, and onComplete turns each
 * platform's reply into ContactEntry objects plus an id list. onComplete then posts message 1 to
 * `handler`, whose callback starts LookingFriendsFromServerActivity. The contacts path runs
 * BindNumberTask, whose codes go to StatusHandler; code 0 starts ContactUploadCheckTask with the
 * same handler, and codes 2, 3 and 5 handle that check's outcomes.
 */
package com.veldalin.clock.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.twitter.Twitter;

import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ContactEntry;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.sync.ContactUploadCheckTask;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 寻找好友
 *
 */
public class LookingFirendsActivity extends Base_MainActivity implements Callback,OnClickListener,PlatformActionListener{

    /**
     * Tappable rows, each routed to onClick by view id; the facebook and twitter rows are hidden
     * at the end of onCreate.
     */
    private RelativeLayout sinaLayout;
    private RelativeLayout lookServerLayout;
    private RelativeLayout qqLayout;
    private RelativeLayout contactsLayout;
    private RelativeLayout facebookLayout;
    private RelativeLayout twitterLayout;
    /**
     * Enabled only while the trimmed search text is non-empty (see textWatcher).
     */
    ImageButton searchButton;
    private EditText searchInput;

    /**
     * Built with this activity as its Callback, so platform results posted as message 1 reach
     * handleMessage below on the main thread; onDestroy clears its queue.
     */
    private Handler handler;
    /**
     * Same object as the activity; StatusHandler and BindNumberTask use it as their Context.
     */
    private Context context;

    /**
     * Receives status codes 0, 1 and 4 from BindNumberTask, plus the codes of
     * ContactUploadCheckTask, which is handed this same handler.
     */
    public StatusHandler statusHandler;
    private UsersHandler usersHandler;
    /**
     * Written by SearchFriendsTask in the background and read by UsersHandler, which puts this
     * very list into the result Intent.
     */
    List friendList = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.looking_for_friends);
        ((TextView) findViewById(R.id.TextTitle)).setText(getResources().getString(R.string.looking_for_friends));
        context = this;
        // Initialises ShareSDK before any ShareSDK.getPlatform call in onClick.
        ShareSDK.initSDK(this);
        handler = new Handler(this);
        statusHandler = new StatusHandler(this);
        usersHandler = new UsersHandler(this);

        initTopBar();
        sinaLayout = (RelativeLayout) findViewById(R.id.sinafriendsRelative);
        lookServerLayout = (RelativeLayout) findViewById(R.id.lookserverRelative);
        searchButton = (ImageButton) findViewById(R.id.imagebutton_username);
        // Starts disabled because the field starts empty.
        searchButton.setEnabled(false);
        searchInput= (EditText) findViewById(R.id.username_search_friends);
        searchInput.addTextChangedListener(textWatcher);
        // Makes the Enter key run the same search as the button; returning true consumes the key
        // so the EditText does not handle it.
        searchInput.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    searchTyped();
                    return true;
                }
                return false;
            }
        });
        qqLayout = (RelativeLayout) findViewById(R.id.qqFriendsRelative);
        contactsLayout = (RelativeLayout) findViewById(R.id.contactsFriendsRelative);
        facebookLayout = (RelativeLayout) findViewById(R.id.facebookfriendsRelative);
        twitterLayout = (RelativeLayout) findViewById(R.id.twitterfriendsRelative);
        sinaLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        contactsLayout.setOnClickListener(this);
        twitterLayout.setOnClickListener(this);
        facebookLayout.setOnClickListener(this);
        lookServerLayout.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        // Only the QQ and Sina rows are shown, so only those two platform paths can be reached by
        // tapping.
        qqLayout.setVisibility(View.VISIBLE);
        sinaLayout.setVisibility(View.VISIBLE);
        facebookLayout.setVisibility(View.GONE);
        twitterLayout.setVisibility(View.GONE);
    }

    /**
     * Fallback target of StatusHandler codes 1, 3 and 5, when contacts cannot be matched on the
     * server.
     */
    private void openContacts() {
        // 启动通讯录好友列表界面
        Intent intent = new Intent(this, ContactsFriendsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending platform-result messages so that no friend list screen is started after
        // this activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    TextWatcher textWatcher= new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Trimming keeps whitespace-only input from enabling the button; for example "  "
            // trims to length 0, so the button stays disabled.
            s = s.toString().trim();
            if(s.length()>0){
                searchButton.setEnabled(true);
            }else{
                searchButton.setEnabled(false);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * True while no search task is running; searchFriends checks it so that searches do not
     * overlap. It is flipped in onPreExecute and restored in onPostExecute, both on the main
     * thread.
     */
    boolean searching = true;
    /**
     * args[0] is the trimmed nickname. The outcome is passed through the found and stat fields and
     * friendList, and onPostExecute turns it into message 0 or 1 for usersHandler.
     */
    class SearchFriendsTask extends AsyncTask<String, Void, Void> {
        boolean found = false;
        String stat;

        @Override
        protected Void doInBackground(String... args) {
            String nickNm = args[0];
            // Clearing first ensures that a failed or empty search leaves no results from an
            // earlier search.
            friendList.clear();
            try {
                String result = ApiClient.searchUser(app.getLoginUser(), app.getSession(), nickNm, "0").getBody();
                System.out.println("服务器搜索好友===result="+result);
                // A null body leaves found false, so onPostExecute sends 1 and the user sees the
                // error toast.
                if(null == result){
                    System.out.println("信息为空......");
                    return null;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    stat = json.getString("stat");
                    // Each item must have every key read below. A missing key throws JSONException
                    // before found is set, so partly added entries remain in friendList but
                    // message 1 is still sent.
                    if (stat.equals("ok")) {
                        JSONArray list = json.getJSONArray("list");
                        for (int i=0; i<list.length(); i++) {
                            ContactEntry user = new ContactEntry();
                            JSONObject item = (JSONObject) list.opt(i);
                            user.setUserId(item.getInt("userId"));
                            user.setNickname(item.getString("nickNm"));
                            user.setPhoto(item.getString("photo"));
                            user.setSex(item.getString("sex"));
                            user.setLocation(item.getString("place"));
                            user.setIsAtten(item.getInt("isAtten"));
                            user.setAck(item.getString("ack"));
                            friendList.add(user);
                        }
                        found = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
            }catch(NullPointerException e){
                e.printStackTrace();
            }

            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            searching = false;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Both conditions matter: for example, stat "ok" with an empty list sets found but has
            // size 0, so message 1 (the toast) is sent.
            if(found && null!=friendList && friendList.size()>0 ){
                usersHandler.sendEmptyMessage(0);
            }else{
                usersHandler.sendEmptyMessage(1);
            }

            searching = true;
        }
    }

    /**
     * The search is silently skipped if isNetworkUnavailable returns true or if another search is
     * still running.
     */
    private void searchFriends(String nickname) {
        if(!NetworkUtil.isNetworkUnavailable(this)&&searching)
            //搜索好友
            new SearchFriendsTask().execute(nickname);
    }

    /**
     * Holds the activity only weakly and reads it again for each message.
     */
    public class StatusHandler extends Handler{
        WeakReference activityRef ;
        public StatusHandler(LookingFirendsActivity activity) {
            activityRef = new WeakReference(activity) ;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg) ;

            LookingFirendsActivity activity = (LookingFirendsActivity) activityRef.get() ;
            switch (msg.what) {
                case 0: {
                    // Case 0, phone bound: stores the flag and then starts the upload check, whose
                    // result comes back to this handler as code 2, 3 or 5.
                    PrefsUtil.setPhoneBound(activity, true);
                    //已经绑定手机号码
                    new ContactUploadCheckTask(context,statusHandler).execute();
                    Logger.log("info", "LookingFirendsActivity，已经绑定手机号码");
                    break;
                }

                // Case 1, no bound phone: goes straight to the contacts screen.
                case 1: {

                    //未绑定手机号码
                    PrefsUtil.setPhoneBound(activity, false);
                    Logger.log("info", "LookingFirendsActivity，未绑定手机号码");
                    openContacts();
                    break;
                }

                case 2: {
                    //手机号码已经绑定，已经上传通讯录了。
                    Intent intent = new Intent(activity, LookingFriendsFromServerActivity.class) ;
                    Bundle bundle = new Bundle();
                    // Tells the result screen where the friends came from; onComplete uses the
                    // same "platform" key with the platform name.
                    bundle.putString("platform", "contact");
                    intent.putExtras(bundle);
                    activity.startActivity(intent) ;
                    Logger.log("info", "LookingFirendsActivity，手机号码已经绑定的情况下，已经上传通讯录");
                    break;
                }

                case 3: {
                    //手机号码已经绑定，但是没有上传过通讯录
                    Logger.log("info", "LookingFirendsActivity，手机号码已经绑定的情况下，没有上传过通讯录");
                    openContacts();
                    break;
                }

                // Sent by BindNumberTask when there is no login user or session; nothing is shown
                // to the user.
                case 4: {
                    Logger.log("info", "LookingFirendsActivity，没有网络");
                    break;
                }
                case 5: {
                    //读取通讯录失败
                    Logger.log("info", "LookingFirendsActivity，读取通讯录失败");
                    openContacts();
                    break;
                }
            }

        }
    }

    /**
     * Message 0 opens the result screen with friendList; message 1 shows the error toast.
     */
    private class UsersHandler extends Handler{
        WeakReference activityRef ;
        public UsersHandler(LookingFirendsActivity activity) {
            activityRef = new WeakReference(activity) ;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LookingFirendsActivity activity = (LookingFirendsActivity) activityRef.get() ;
            switch (msg.what) {
                case 0 : {
                    //有找到好友
                    Bundle bundle = new Bundle();
                    // friendList was filled before onPostExecute sent this message; the cast is
                    // valid because the field is an ArrayList.
                    bundle.putSerializable("users", (Serializable) friendList);
                    Intent intent = new Intent(activity, LookingFriendsFromServerActivity.class) ;
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                    break;
                }

                case 1 : {
                    //找不到好友
                    Toast.makeText(activity, activity.getResources().getString(R.string.error_content_toast), Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    }

    /**
     * Writes one boolean to the "Preferences" file and commits it at once; onComplete uses it to
     * record which platform returned a friend list.
     */
    private void saveFlag(String key, boolean value) {
        SharedPreferences sp = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();

    }

    /**
     * The back button on the top bar goes through onClick, which calls finish.
     */
    public void initTopBar() {
        LinearLayout layout_left_button = (LinearLayout) findViewById(R.id.leftButton);
        layout_left_button.setOnClickListener(this);

        ImageView ivLeftButton = (ImageView) findViewById(R.id.leftButtonImg);
        ivLeftButton.setBackgroundResource(R.drawable.selector_topbar_back);

    }
    @Override
    public void finish() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        super.finish();
    }
    /**
     * Trims before checking and before searching, so "  bob " searches for "bob", and a blank
     * entry only shows the empty-content toast.
     */
    final void searchTyped(){
        String nickname = searchInput.getText().toString();
        if(nickname!=null && (!"".equals(nickname.trim()))){
            searchFriends(nickname.trim());
        }else{
            Toast.makeText(LookingFirendsActivity.this, context.getResources().getString(R.string.empty_content_toast), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Platform rows start an asynchronous friend-list request with this activity as listener; the
     * reply comes back through onComplete, onError or onCancel.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.leftButton :
                this.finish();
                break ;
            case R.id.sinafriendsRelative :
                Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
                weibo.setPlatformActionListener(this);
                // Requests a friend list with count 30, second argument 0 and no account name; the
                // same call is used for every platform.
                weibo.listFriend(30, 0, null);
                break ;
            case R.id.qqFriendsRelative :
                Platform weiboQQ = ShareSDK.getPlatform(this, TencentWeibo.NAME);
                weiboQQ.setPlatformActionListener(this);
                weiboQQ.listFriend(30, 0, null);
                break ;
            case R.id.contactsFriendsRelative :
                // The binding check only starts when the network is available; otherwise the tap
                // does nothing.
                if(!NetworkUtil.isNetworkUnavailable(this)){
                    //检查手机号码的绑定情况
                    BindNumberTask bindNumberTask = new BindNumberTask(context,statusHandler);
                    bindNumberTask.execute();
                }
                break ;
            case R.id.facebookfriendsRelative :
                Platform facebook = ShareSDK.getPlatform(this, Facebook.NAME);
                facebook.setPlatformActionListener(this);
                facebook.listFriend(30, 0, null);
                break ;
            case R.id.twitterfriendsRelative :
                Platform twitter = ShareSDK.getPlatform(this, Twitter.NAME);
            twitter.setPlatformActionListener(this);
            twitter.listFriend(30, 0, null);
                break ;
            case R.id.imagebutton_username:
                searchTyped();
                break;
            default :break ;
        }
    }

    // 平台操作回调
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        // Each callback detaches the listener, so the platform does not keep calling this activity
        // after this one request.
        platform.setPlatformActionListener(null);
        Logger.log("auth", "获取朋友列表成功了" + res);
        ArrayList<String> ids = new ArrayList<String>();
        List users = new ArrayList();
        // Only the friend-list action produces a message; other actions end after logging.
        if (action == Platform.ACTION_GETTING_FRIEND_LIST) {
            System.out.println("我的粉丝列表:===" + res);
            String name = platform.getName() ;

            if (name.equals(SinaWeibo.NAME)) {
                saveFlag("sina_flag", true);
                // Sina replies under "users". Gender "m" becomes "1" and anything else, including
                // a missing value, becomes "0".
                List<HashMap<String, String>> list = (List<HashMap<String, String>>) res.get("users");
                if (null != list && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        Map map = list.get(i);
                        String openID = (String) map.get("idstr");
                        ContactEntry entry = new ContactEntry();
                        entry.setNickname((String) map.get("name"));
                        entry.setPhoto((String) map.get("avatar_hd"));
                        entry.setLocation((String) map.get("location"));
                        int gender = "m".equals(map.get("gender")) ? 1 : 0;
                        entry.setId(openID);
                        entry.setSex(gender+"");
                        users.add(entry);
                        ids.add(openID);
                    }
                }
            }else if (name.equals(TencentWeibo.NAME)) {
                saveFlag("qq_flag", true);
                // Tencent replies under "info". "sex" is read as an Integer, and the photo URL is
                // https_head with "/120" appended, so ".../head" becomes ".../head/120".
                List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) res.get("info");

                if (null != list) {
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            Map map = list.get(i);
                            String openID = (String) map.get("openid");

                            ContactEntry entry = new ContactEntry();
                            entry.setId(openID);
                            entry.setLocation((String) map.get("location"));
                            entry.setNickname((String) map.get("nick"));
                            entry.setSex((((Integer) map.get("sex")).intValue()+""));
                            entry.setPhoto((String) map.get("https_head") + "/" + "120");
                            users.add(entry);
                            ids.add(openID);
                        }
                    }
                }
            }else if (name.equals(QZone.NAME)) {

            }else if (name.equals(Facebook.NAME)) {
                saveFlag("facebook_flag", true);
                Logger.log("facebook", res.toString());
                // Facebook replies under "data"; only the first entry of each "picture" list is
                // used for the photo.
                List<Map> list = (List<Map>) res.get("data");
                if (null != list && list.size() > 0) {

                    for (int i = 0; i < list.size(); i++) {
                        Map map = list.get(i);
                        String openID = (String) map.get("third_party_id");
                        ContactEntry entry = new ContactEntry();
                        entry.setId(openID);
                        entry.setLocation((String) map.get("locale"));

                        int gender = "male".equals(map.get("gender")) ? 1 : 0;
                        entry.setSex(gender + "");
                        entry.setNickname((String) map.get("name"));

                        List<HashMap<String, String>>  pictures = (List<HashMap<String, String>>) map.get("picture");
                        if (null != pictures && pictures.size() > 0) {
                            Map picture = pictures.get(0);
                            if (null != picture) {
                                entry.setPhoto((String) picture.get("url"));
                            }
                        }
                        users.add(entry);
                        ids.add(openID);
                    }
                }
            }else if (name.equals(Twitter.NAME)) {
                // Twitter replies under "users". Ids can arrive as Long or Integer and are turned
                // into decimal strings; for any other type the id is not set, and ids gets
                // whatever getId returns.
                saveFlag("twiiter_flag", true);
                Logger.log("twitter", res.toString());
                List<HashMap<String, String>> list = (List<HashMap<String, String>>) res.get("users");

                if (null != list) {
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            ContactEntry entry = new ContactEntry();
                            Map map = list.get(i);

                            entry.setLocation((String) map.get("location"));
                            Object id = map.get("id");
                            if (id instanceof Long) {
                                entry.setId(String.valueOf(((Long) id).longValue()));
                            }else if (id instanceof Integer) {
                                entry.setId(String.valueOf(((Integer) id).intValue()));
                            }

                            entry.setPhoto((String) map.get("profile_image_url"));
                            entry.setNickname((String) map.get("name"));
                            users.add(entry);
                            ids.add(entry.getId());
                        }
                    }
                }
            }

            System.out.println(name + "===粉丝id==" + ids.toString());

            // Hands the result to `handler` as message 1 with the keys ids, platform and users;
            // handleMessage passes this bundle unchanged to the result screen.
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putStringArrayList("ids", ids);
            data.putString("platform", name);
            data.putSerializable("users", (Serializable) users);
            msg.setData(data);
            msg.what = 1;
            msg.sendToTarget();
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        // Errors and cancellations only detach the listener; the user gets no feedback.
        platform.setPlatformActionListener(null);
        t.printStackTrace();
    }

    @Override
    public void onCancel(Platform platform, int action) {
        platform.setPlatformActionListener(null);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                //启动好友列表界面
                Intent intent = new Intent(this, LookingFriendsFromServerActivity.class);
                intent.putExtras(msg.getData());
                startActivity(intent);
            } break;
        }

        return false;
    }


    /**
     * Returns the bound phone number, or "" if there is none or the request fails; onPostExecute
     * maps "" to code 1 and anything else to code 0 on the given handler.
     */
    public class BindNumberTask extends AsyncTask<Void, Void, String> {
        public BindNumberTask(Context context, Handler handler){
            this.context = context;
            this.handler = handler;
        }
        private Context context;
        private Handler handler;
        private MyApplication app;

        @Override
        protected String doInBackground(Void... param) {
            JSONObject params = new JSONObject();
            try {
                // app is set in onPreExecute, which runs before this method.
                params.put("userId", app.getLoginUser());
                params.put("session", app.getSession());
                ApiResponse httpResponse = ApiClient.post(params,UrlBuilder.build("/rest.do?meth=user.getBindList"));
                if (null == httpResponse) {
                    Logger.log("info","获得绑定信息，请求数据失败，userId = " + app.getLoginUser());
                    return "";
                }

                String result = httpResponse.getBody();
                if (null == result) {
                    return "";
                }

                JSONObject jsonObject = new JSONObject(result);
                String stat = jsonObject.getString("stat");
                if ("ok".equals(stat)) {
                    JSONArray jsonArray = (JSONArray) jsonObject.get("list");
                    // Returns the bindNo of the first entry with bindType 10 and only logs the
                    // others. For example, [{bindType 2}, {bindType 10, bindNo N}] returns N,
                    // while a list with no type 10 ends with "".
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject bind = (JSONObject) jsonArray.opt(i);
                        int bindType = bind.getInt("bindType");
                        if (bindType == 10) {
                            //说明此账号是手机号码的绑定账号
                            return bind.getString("bindNo");
                        }else{
                            String bindNo = "";
                            Logger.log("check","获得绑定账号信息，bingType = " + bindType + "，bindNo = " + bindNo);
                        }
                    }
                    return "";
                }else if ("fail".equals(stat)) {
                    Logger.log("info","获得绑定信息失败");
                    return "";
                }
            }catch (ConnectTimeoutException e) {
                e.printStackTrace();
            }catch (JSONException e) {
                e.printStackTrace();
            }catch (NullPointerException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String bindNumber) {
            super.onPostExecute(bindNumber);
            // Only the exact empty string counts as unbound, so a server bindNo of "" is also
            // treated as unbound.
            if ("".equals(bindNumber)) {
                //说明没有绑定手机号码
                handler.sendEmptyMessage(1);
            }else{
                //已经绑定手机号码
                handler.sendEmptyMessage(0);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reads the application object on the main thread, before any background work.
            app = (MyApplication) context.getApplicationContext();
            if (null == app.getLoginUser() || null == app.getSession()) {
                // Code 4 only logs in StatusHandler. Cancelled, the task sends no request and no
                // bound/unbound code.
                handler.sendEmptyMessage(4);
                cancel(true);
                return;
            }
        }
    }

}
