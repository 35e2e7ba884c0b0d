/*
 * Lists which of four known packages are installed, plus a row when MyApplication.isMiui is set,
 * and falls back to a fixed six-row list when nothing matches. Tapping a row maps its text to an
 * index from 0 to 4 and opens WhichOne with that index, then closes; position 5 only closes. On
 * first launch with the mask flag set, a one-time hint takes the place of the back button until it
 * is touched. The rows fade and slide in through a layout animation, and the three title texts
 * reuse the slide part of it.
 */
package com.veldalin.clock.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.clock.activity.R;
import com.veldalin.clock.application.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class NeedToKnow extends Activity implements OnItemClickListener{
	TextView rightText;
	LinearLayout leftButton;
	MyApplication app;
	SharedPreferences firstLoadPrefs;
	SharedPreferences onePrefs;
	Animation animation;

	/**
	 * Parallel to appPackages: appNames[i] is the row text shown when appPackages[i] is installed.
	 */
	String[] appNames={
			"已安装360手机卫士",
			"已安装腾讯手机管家",
			"已安装LBE安全大师",
			"已安装安卓优化大师",
			};
	String[] appPackages={
			"com.qihoo360.mobilesafe",
			"com.tencent.qqpimsecure",
			"com.lbe.security",
			"com.dianxinos.optimizer.duplay",
			};
	List items;
	ImageView backButtonImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.needtokonwlayout);
		app=MyApplication.getInstance();
		ListView listView=(ListView)findViewById(R.id.listView1);
		TextView t1=(TextView)findViewById(R.id.textView1);
		TextView t2=(TextView)findViewById(R.id.textView2);
		TextView t3=(TextView)findViewById(R.id.textView3);
		items=new ArrayList();
		detectInstalledApps();
		// When nothing is detected, every option is shown, with the none-of-the-above entry last,
		// at index 5.
		if (items.size() == 0) {
			items.add("已安装360手机卫士");
			items.add("已安装腾讯手机管家");
			items.add("已安装LBE安全大师");
			items.add("已安装安卓优化大师");
			items.add("正在使用MIUI系统");
			items.add("没有使用任何上述应用或系统");
		}
		
		leftButton = (LinearLayout) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(new NeedToKnowBackListener(this));
		backButtonImg = (ImageView) findViewById(R.id.leftButtonImg);
		backButtonImg.setBackgroundResource(R.drawable.selector_topbar_back);
		TextView title = (TextView) findViewById(R.id.TextTitle);
		title.setText(R.string.needtokonw_title);
		rightText = (TextView) findViewById(R.id.TextRight);
		// Must run after leftButton, backButtonImg and rightText are looked up, because the hint
		// hides and shows them.
		showFirstTimeHint();
		ListAdapter adapter=new ArrayAdapter(this,
				android.R.layout.simple_list_item_1,
				items);
		AppListAdapter appListAdapter=new AppListAdapter();
		listView.setAdapter(appListAdapter);
		listView.setOnItemClickListener(this);
		// createListAnimation also leaves the animation field holding its slide part, so it must
		// run before the three texts take that animation.
		listView.setLayoutAnimation(createListAnimation());
		t1.setAnimation(animation);
		t2.setAnimation(animation);
		t3.setAnimation(animation);
	}
	
	private LayoutAnimationController createListAnimation(){
        AnimationSet set=new AnimationSet(true);
        // Fades from fully clear to opaque over 300 ms.
        animation=new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        set.addAnimation(animation);
        
        // Slides each row down over 250 ms from one of its own heights above its place.
        animation=new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f
                );
        animation.setDuration(250);
        set.addAnimation(animation);
        
        // A delay of 0.5 starts each row half an animation length after the row before it.
        return new LayoutAnimationController(set,0.5f);
    }
	
	public void showFirstTimeHint(){

		firstLoadPrefs=getSharedPreferences("isFirstLoad", MODE_PRIVATE);
		onePrefs=getSharedPreferences("onelogin", MODE_PRIVATE);
		try{
		System.out.println("firstkey"+firstLoadPrefs.getInt("firstkey", -1)+"!!!!!!!"+"key"+onePrefs.getString("key", "").equals("1"));
		// The hint shows once: only when firstkey has never been set and the first-launch mask
		// (written "1" to isFirstLoad by MainActivity) is up. Writing firstkey 1 keeps it from
		// showing again.
		if(firstLoadPrefs.getInt("firstkey", -1)<0&&firstLoadPrefs.getString("mask", "0").equals("1")){
			rightText.setText(R.string.needtokonw_title1);
			Editor editor=firstLoadPrefs.edit();
			editor.putInt("firstkey", 1);
			editor.putString("mask", "1");
			editor.commit();
			rightText.setVisibility(View.VISIBLE);
			backButtonImg.setVisibility(View.GONE);
			leftButton.setVisibility(View.GONE);
			rightText.setOnTouchListener(new NeedToKnowHintTouchListener(this));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
	public boolean isPackageInstalled(String package_name){
		if (package_name == null || "".equals(package_name)) return false;
		android.content.pm.ApplicationInfo info;
		try {
			// GET_UNINSTALLED_PACKAGES also finds apps uninstalled with their data kept; an
			// unknown name throws NameNotFoundException, which is read as not installed.
			info = getPackageManager().getApplicationInfo(package_name,android.content.pm.PackageManager.GET_UNINSTALLED_PACKAGES);
			
			return true;
		} catch (NameNotFoundException e) {
			
			return false;
		}
	}

	void detectInstalledApps() {
		// Rows follow the array order, so if only the second and fourth packages are found, their
		// rows sit at indexes 0 and 1.
		for (int i=0;i<appPackages.length;i++){
			if (isPackageInstalled(appPackages[i]))
				items.add(appNames[i]);
		}
		if (MyApplication.isMiui) {
			items.add("正在使用MIUI系统");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In the fallback list, index 5 is the row for using none of the above, which only closes
		// the screen.
		if (position==5) {
			finish();
		}
		else {
			// Rows are matched by their text, not their position, because a detected list holds
			// only some of the entries; text that matches no case leaves -1.
			int whichone = -1; 
			if (items.get(position).equals("已安装360手机卫士"))
				whichone = 0;
			else if (items.get(position).equals("已安装腾讯手机管家"))
				whichone = 1;
			else if (items.get(position).equals("已安装LBE安全大师"))
				whichone = 2;
			else if (items.get(position).equals("已安装安卓优化大师"))
				whichone = 3;
			else if (items.get(position).equals("正在使用MIUI系统"))
				whichone = 4;	
			Intent intent = new Intent(this, WhichOne.class);
			intent.putExtra("whichone", whichone);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Draws items as needlistitem rows; getItem returns the position itself, and getView inflates
	 * a new row on each call.
	 */
	public class AppListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row=(LinearLayout)getLayoutInflater().inflate(R.layout.needlistitem, null);
			TextView itemText=(TextView)row.findViewById(R.id.itemtv);
			itemText.setText(items.get(position).toString());
			return row;
		}
		
	}

	/** 返回 */
	class NeedToKnowBackListener implements View.OnClickListener {
		NeedToKnow activity;

		NeedToKnowBackListener(NeedToKnow activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}

	/** 点击提示后隐藏提示，恢复返回按钮 */
	class NeedToKnowHintTouchListener implements View.OnTouchListener {
		NeedToKnow activity;

		NeedToKnowHintTouchListener(NeedToKnow activity) {
			this.activity = activity;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Consumes the touch and restores the back controls that showFirstTimeHint hid.
			activity.rightText.setVisibility(View.GONE);
			activity.leftButton.setVisibility(View.VISIBLE);
			activity.backButtonImg.setVisibility(View.VISIBLE);
			return true;
		}
	}

}
