/*
 * A three-tab relations screen: a ViewPager holds friend, follow and fan list fragments. The radio
 * buttons and a sliding cursor image stay in step with the pager through two paths: swipes go
 * through PageChangeListener and taps go through onClick. Both paths share currentPage, offset and
 * cursorWidth to work out where the cursor moves. Each tab is a RelationFragment that reloads its
 * list from user.getFriendList whenever app.friendsVersion has changed since its last load. The
 * activity also tracks whether the app is in the foreground: onResume logs in to XMPP and clears
 * notifications on return, and onStop posts a delayed message to the application handler when no
 * foreground process remains.
 */
package com.veldalin.clock.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ContactEntry;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.adapter.fragment.FragmentTabAdapter;
import com.veldalin.clock.adapter.friends.FriendListAdapter;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chat.util.XmppManager;
import com.veldalin.clock.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsActivity extends FragmentActivity implements OnClickListener {

    private ViewPager viewPager;
    /**
     * The order is the tab index: 0 friends, 1 follow, 2 fans. This must match the cursor
     * positions and radio buttons used in onPageSelected and onClick.
     */
    private ArrayList fragments;
    FollowFragment followFragment;
    FansFragment fansFragment;
    FriendFragment friendFragment;
    ImageView cursor;
    int screenWidth;
    int cursorWidth; // 游标图片宽度
    int offset = 0;// 动画图片偏移量
    int startOffset = 0;
    /**
     * Shared by the swipe and tap paths; each builds its animation start from this value before
     * overwriting it with the new page.
     */
    private int currentPage = 0;//动画图片当前页
    private RadioButton friendRadio;
    private RadioButton followRadio;
    private RadioButton fansRadio;
    MyApplication app;

    private void initViews() {
        app = (MyApplication) getApplicationContext();

        cursor = (ImageView) findViewById(R.id.cursor);
        //初始化导航条
        ViewGroup.LayoutParams cursor_lp = cursor.getLayoutParams();
        // Taken from the layout params, so the offset arithmetic below assumes the layout gives
        // the cursor a concrete pixel width.
        cursorWidth = cursor_lp.width;
        Logger.debug("width", "width=" + cursorWidth);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // Centers the cursor inside the first third of the screen. For example, a width of 1080
        // and a cursor of 120 give (360 - 120) / 2 = 120.
        offset = ((screenWidth / 3) - cursorWidth) / 2;
        // fillAfter keeps the image drawn at the end position, because a TranslateAnimation does
        // not move the view itself.
        TranslateAnimation animation = new TranslateAnimation(0, offset * 1, 0, 0);
        animation.setFillAfter(true);
        animation.setDuration(300);
        cursor.startAnimation(animation);
        //初始化RadioButton
        friendRadio = (RadioButton) findViewById(R.id.friend);
        followRadio = (RadioButton) findViewById(R.id.follow);
        fansRadio = (RadioButton) findViewById(R.id.fans);
        friendRadio.setOnClickListener(this);
        followRadio.setOnClickListener(this);
        fansRadio.setOnClickListener(this);
        followFragment = new FollowFragment();
        fansFragment = new FansFragment();
        friendFragment = new FriendFragment();
        viewPager = (ViewPager) findViewById(R.id.vPager);
        fragments = new ArrayList();
        fragments.add(friendFragment);
        fragments.add(followFragment);
        fragments.add(fansFragment);
        viewPager.setAdapter(new FragmentTabAdapter(getSupportFragmentManager(), fragments));
        viewPager.setCurrentItem(0);
        // Must come after offset and cursorWidth are set, because the listener computes its step
        // field when it is constructed.
        viewPager.setOnPageChangeListener(new PageChangeListener());

        TextView textTitle = (TextView) findViewById(R.id.TextTitle);
        textTitle.setText(getResources().getString(R.string.friends));

        findViewById(R.id.topbar_divide).setBackgroundColor(getResources().getColor(R.color.topbar_new_bg));

        LinearLayout leftButton = (LinearLayout) findViewById(R.id.leftButton);
        leftButton.setOnClickListener(this);

        LinearLayout rightButton = (LinearLayout) findViewById(R.id.rightButton);
        rightButton.setOnClickListener(this);

        ImageView rightButtonImg = (ImageView) findViewById(R.id.rightButtonImg);
        rightButtonImg.setVisibility(View.VISIBLE);
        rightButtonImg.setBackgroundResource(R.drawable.selector_topbar_add);
    }

    //页面移动时，下边线移动的动画
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Computed once, at construction, as the distance between neighbouring tab centers. For
         * example, offset 120 and cursor 120 give 360, one third of a 1080-pixel screen.
         */
        int step = offset * 2 + cursorWidth;

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Animation animation = null;
            ;
            switch (position) {
                case 0:
                    // Starts where the cursor sits on the old page; the start relies on currentPage
                    // still holding the old page.
                    animation = new TranslateAnimation(step * currentPage + offset, step * 0 + offset, 0, 0);
                    friendRadio.setChecked(true);
                    followRadio.setChecked(false);
                    fansRadio.setChecked(false);
                    break;
                case 1:
                    animation = new TranslateAnimation(step * currentPage + offset, step * 1 + offset, 0, 0);
                    friendRadio.setChecked(false);
                    followRadio.setChecked(true);
                    fansRadio.setChecked(false);
                    break;
                case 2:
                    animation = new TranslateAnimation(step * currentPage + offset, step * 2 + offset, 0, 0);
                    friendRadio.setChecked(false);
                    followRadio.setChecked(false);
                    fansRadio.setChecked(true);
                    break;
            }
            // Updated only after the animation is built, since that animation starts from the old
            // page's position.
            currentPage = position;
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursor.startAnimation(animation);
        }

    }

    /**
     * 针对 View 所作的资源回收
     */
    protected void recycleViews(View view) {
        // Detaches background drawables, clears image bitmaps and recurses into children. It then
        // removes the children of every ViewGroup except AdapterView, whose removeAllViews throws
        // UnsupportedOperationException.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                recycleViews(viewGroup.getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                viewGroup.removeAllViews();
            }
        }
    }

    /**
     * True only if a running process named after this package has IMPORTANCE_FOREGROUND; a null
     * process list counts as background.
     */
    public boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    &&
                    appProcess.importance ==
                            RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Same tab step as PageChangeListener.step.
        int step = offset * 2 + cursorWidth;
        switch (v.getId()) {
            case R.id.leftButton:
                finish();
                break;
            case R.id.rightButton:
                Intent intent = new Intent(this, LookingFirendsActivity.class);
                startActivity(intent);
                break;
            case R.id.friend:
                // Starts from the current cursor spot. setCurrentItem then fires onPageSelected if
                // the page changes, and because currentPage already equals the target, that second
                // animation starts and ends at the same point.
                Animation animation1 = new TranslateAnimation(step * currentPage + offset, step * 0 + offset, 0, 0);
                currentPage = 0;
                animation1.setFillAfter(true);
                animation1.setDuration(300);
                cursor.startAnimation(animation1);
                viewPager.setCurrentItem(currentPage);
                break;
            case R.id.follow:
                Animation animation2 = new TranslateAnimation(step * currentPage + offset, step * 1 + offset, 0, 0);
                currentPage = 1;
                animation2.setFillAfter(true);
                animation2.setDuration(300);
                cursor.startAnimation(animation2);
                viewPager.setCurrentItem(currentPage);
                break;
            case R.id.fans:
                Animation animation3 = new TranslateAnimation(step * currentPage + offset, step * 2 + offset, 0, 0);
                currentPage = 2;
                animation3.setFillAfter(true);
                animation3.setDuration(300);
                cursor.startAnimation(animation3);
                viewPager.setCurrentItem(currentPage);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.friends);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the view tree under the pview root once the activity is gone.
        recycleViews(findViewById(R.id.pview));
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // inForeground lives on the application and is shared by screens, so only the first resume
        // after going to the background triggers the XMPP login.
        if (!app.inForeground) {
            app.inForeground = true;
            Logger.debug("xmppconn", "进入前台,xmpp登录方法被调用");
            // Skipped when no XMPP user is stored, either null or empty; the notifications are
            // then left in place.
            if (app.getXmppUser() != null && !"".equals(app.getXmppUser())) {
                XmppManager.getInstance(getApplicationContext()).login();
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Clears the chat notification and the one with id 101 once the user is back in the
                // app.
                mNotificationManager.cancel(XmppManager.NOTIFY_ID);
                mNotificationManager.cancel(101);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Checked in onStop: if another screen of this app took over, the process is still
        // foreground and the flag stays true.
        if (!isAppInForeground()) {
            app.inForeground = false;
            Logger.debug("xmppconn", "进入后台，2分钟后断开XMPP");
            // message 1 after two minutes disconnects XMPP
            app.getHandler().sendEmptyMessageDelayed(1, 120000L);
        }
    }

    public static class FriendFragment extends RelationFragment {
        public FriendFragment() {
            // This value is sent as the request's type field; the meaning of each value is given
            // on RelationFragment.
            type = "1";
        }
    }

    public static class FollowFragment extends RelationFragment {
        public FollowFragment() {
            type = "2";
        }
    }

    public static class FansFragment extends RelationFragment {
        public FansFragment() {
            type = "3";
        }
    }

    /**
     * 一页名单：type 1 互相关注的好友，2 我关注的人，3 我的粉丝（user.getFriendList）。
     * 第一次显示时加载，找到新好友（MyApplication.onFriendsUpdated）后回到这一页时重新加载。
     */
    public static class RelationFragment extends Fragment {
        String type;
        /**
         * The same list instance is given to the adapter, and onPostExecute changes it in place.
         * As a fragment field, it survives view re-creation, so a rebuilt view shows the last
         * loaded entries.
         */
        List friends = new ArrayList();
        FriendListAdapter adapter;
        /**
         * Starts at -1, so the first onResume loads unless app.friendsVersion is itself -1.
         */
        int loadedVersion = -1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.friend, container, false);
            adapter = new FriendListAdapter(getActivity(), friends);
            ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            MyApplication app = MyApplication.getInstance();
            if (loadedVersion != app.friendsVersion) {
                // Recorded before the task runs, so a failed load is not retried until
                // friendsVersion changes again.
                loadedVersion = app.friendsVersion;
                new LoadListTask().execute();
            }
        }

        class LoadListTask extends AsyncTask<Void, Void, List> {
            @Override
            protected List doInBackground(Void... params) {
                MyApplication app = MyApplication.getInstance();
                try {
                    JSONObject json = new JSONObject();
                    json.put("userId", app.getLoginUser());
                    json.put("session", app.getSession());
                    json.put("type", type);
                    ApiResponse res = ApiClient.post(json, UrlBuilder.build("/rest.do?meth=user.getFriendList"));
                    JSONObject reply = new JSONObject(res.getBody());
                    if (!"ok".equals(reply.getString("stat"))) {
                        // Both a non-ok stat and any exception return null, which leaves the list
                        // currently shown untouched.
                        return null;
                    }
                    JSONArray array = reply.getJSONArray("list");
                    List list = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        ContactEntry entry = new ContactEntry();
                        // Each item needs all five fields; a missing one throws, and the catch
                        // then drops the whole page, not just that item.
                        entry.setUserId(o.getInt("userId"));
                        entry.setNickname(o.getString("nickNm"));
                        entry.setPhoto(o.getString("photo"));
                        entry.setIsAtten(o.getInt("isAtten"));
                        entry.setAck(o.getString("ack"));
                        list.add(entry);
                    }
                    return list;
                } catch (Exception e) {
                    Logger.debug("friends", "好友列表加载失败 " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List list) {
                // Runs on the UI thread, where it replaces the list's contents and tells the
                // adapter to redraw.
                if (list != null) {
                    friends.clear();
                    friends.addAll(list);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
