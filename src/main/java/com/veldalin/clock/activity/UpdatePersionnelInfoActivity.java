/*
 * Edits one profile field (nickname, place, sex or birthday), chosen by the "switchMethod" intent
 * extra. readIntent loads the starting values, and initViews shows only the widgets for that
 * field. The top-bar right button calls saveChanges. It either returns an unchanged value straight
 * to the caller or starts one of four AsyncTasks that send the change through ApiClient off the
 * main thread. On success a task copies the edited values into MyApplication, broadcasts a refresh
 * action, sets RESULT_OK with nickNm/sex/place/birthday extras and finishes; the nested static
 * listeners keep a reference to the activity to pick dates, limit text length and confirm a sex
 * change.
 */
package com.veldalin.clock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.chat.model.ChatManager;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.util.PrefsUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick dispatches by view id for both radio buttons, the birthday row and the two
 * top-bar buttons.
 */
public class UpdatePersionnelInfoActivity extends Base_MainActivity implements OnClickListener{
	
	public EditText nicknameEdit,addressEdit;
	public MyApplication application;
	/**
	 * 1 means male and 0 means female, as set in onClick. This is the value sent to the server and
	 * returned as the "sex" extra.
	 */
	int sex;
	RadioButton maleButton,femaleButton;
	TextView tipsText;
	/**
	 * Only HintOkListener sets this to true. The back button adds a "sex" extra only when it is
	 * true.
	 */
	boolean sexEdited = false;
	/**
	 * Starts at the current date and is moved by BirthdaySetListener. It supplies the initial date
	 * when the date picker dialog is first created.
	 */
	Calendar calendar = Calendar.getInstance();
	RelativeLayout birthdayLayout, sexLayout;
	TextView birthdayText;
	/**
	 * Holds the "sex" extra from the intent (default 1). HintCancelListener restores sex to this
	 * value when the user cancels.
	 */
	int initialSex = 1;
	String birthday = "";
	String nickname,address,spareString,headImgPath;
	DatePickerDialog.OnDateSetListener dateSetListener = new BirthdaySetListener(this);
	String switchMethod="";//pname:修改昵称；pplace：修改居住地；psex：修改性别，pbirthday：修改生日。	
	/**
	 * Written only by SexUpdateTask, from the reply's "stat" field.
	 */
	private String updateStatus;
	/**
	 * 计算字符串的显示长度，全角字符计为2；
	 * @param s
	 * @return
	 */
	public int getDisplayLength(String s){
		// Each character is tested on its own against the range U+0391 to U+FFE5. A match counts 2
		// and anything else counts 1, so "ab中" gives 1+1+2 = 4 and "" gives 0. The argument must
		// not be null.
		int len = 0;
		for(int i = 0;i < s.length();i++){
			String stringcharAt = s.substring(i,i + 1);
			String pattern = "[\u0391-\uffe5]";
			if(stringcharAt.matches(pattern)){
				len = len + 2;
			}else{
				len ++;
			}
		}
		return len;
	}
	
	/**
	 * 初始化
	 */
	public void initViews(){
		// Must run first, because it fills nickname, address, birthday, switchMethod and
		// initialSex, which the rest of this method reads.
		readIntent();
		application = (MyApplication) getApplication();
		//生日查看
		birthdayLayout = (RelativeLayout) findViewById(R.id.timesel);
		birthdayLayout.setOnClickListener(this);
		birthdayText = (TextView) findViewById(R.id.datetext);
		// readIntent turns a missing extra into "", so birthday is never null here and the label
		// shows either the intent value or nothing.
		if(birthday !=null){
			if(birthday.equals("")||birthday==null){
				birthdayText.setText("");
			}else{
				birthdayText.setText(birthday);
			}
		}
		
		
		LinearLayout left = (LinearLayout) findViewById(R.id.leftButton);
		left.setOnClickListener(this);
		ImageView imageView = (ImageView) findViewById(R.id.leftButtonImg);
		imageView.setBackgroundResource(R.drawable.selector_topbar_back);
		LinearLayout right =(LinearLayout)findViewById(R.id.rightButton);
		right.setOnClickListener(this);
		ImageView saveChanges = (ImageView) findViewById(R.id.rightButtonImg);
		saveChanges.setVisibility(View.VISIBLE); 
		saveChanges.setBackgroundResource(R.drawable.selector_topbar_ok);
		sexLayout = (RelativeLayout)findViewById(R.id.newsex);
		nicknameEdit = (EditText) findViewById(R.id.newnicname);
		addressEdit = (EditText) findViewById(R.id.newadder);
		RadioGroup sexRadioGroup =(RadioGroup)findViewById(R.id.sex);
		maleButton = (RadioButton)findViewById(R.id.male);
		femaleButton = (RadioButton) findViewById(R.id.female);
		tipsText = (TextView) findViewById(R.id.tips);
		
		SharedPreferences sharedPreferences = getSharedPreferences("global", MODE_PRIVATE);
		boolean sexUpdated = sharedPreferences.getBoolean("updatesex", false);
		// With "1" both radio buttons are disabled and a tip explains why. With "0" they get click
		// listeners that lead to the confirmation dialog. Any other value leaves them enabled but
		// without listeners and does not change the tip.
		if("1".equals(application.getSexChanged())){
			maleButton.setEnabled(false);
			femaleButton.setEnabled(false);
			tipsText.setText(R.string.updateperson_tips1);
		}else if("0".equals(application.getSexChanged())){
			tipsText.setText(R.string.updateperson_text3);
			maleButton.setOnClickListener(this);
			femaleButton.setOnClickListener(this);
		}
		//设置性别
		if(initialSex>=0){
			sex = initialSex;
			if(sex == 1){
				maleButton.setChecked(true);	
			}else{
				femaleButton.setChecked(true);
			}
		}else{
			sex = 1;
			maleButton.setChecked(true);
		}
		
		// Only the widgets for the chosen field are made visible. An empty or unknown switchMethod
		// shows none of them and keeps the generic title set in onCreate.
		if("pname".equals(switchMethod)){
			nicknameEdit.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.TextTitle)).setText(R.string.updateperson_title1);
		}else if("pplace".equals(switchMethod)){
			addressEdit.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.TextTitle)).setText(R.string.updateperson_title2);
		}else if("psex".equals(switchMethod)){
			tipsText.setVisibility(View.VISIBLE);
			sexLayout.setVisibility(View.VISIBLE);
			// In sex mode the save button is hidden, because saving is started from the
			// confirmation dialog instead.
			right.setVisibility(View.GONE);
			((TextView) findViewById(R.id.TextTitle)).setText(R.string.updateperson_title3);
		}else if("pbirthday".equals(switchMethod)){
			birthdayLayout.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.TextTitle)).setText(R.string.updateperson_title4);
		}
		// Trimming sets each EditText's text before its watcher is attached, so the initial text
		// does not trigger the length toast.
		trimNickname();
		trimAddress();
	}
	/**
	 * 重写日期的格式；
	 * @param string
	 * @return
	 */
	public String formatDate(String string)
	{
		// Expects "year-month-day" with at least three numeric parts. A month or day below 10 gets
		// a leading zero, so "1990-3-7" becomes "1990-03-07". A non-numeric part throws
		// NumberFormatException, and fewer than three parts throws ArrayIndexOutOfBoundsException.
		String [] tempStrings = string.split("-");
		String year,month,day;
		year = tempStrings[0];
		month = tempStrings[1];
		day = tempStrings[2];
		
		if(Integer.parseInt(tempStrings[1])<10){
			month = "0"+tempStrings[1];
		}
		if(Integer.parseInt(tempStrings[2])<10){
			day = "0"+tempStrings[2];
		}
		System.out.println(year+"-"+month+"-"+day);
		return year+"-"+month+"-"+day;
	}
	/**
	 * 获取intent 中的内容；
	 */
	void readIntent(){
		Intent intent = this.getIntent();
		// Missing string extras become "" so later length checks and equals calls never see null.
		nickname = (intent.getStringExtra("uname")==null)?"":intent.getStringExtra("uname");
		address = (intent.getStringExtra("ulocal")==null)?"":intent.getStringExtra("ulocal");
		switchMethod = (intent.getStringExtra("switchMethod")==null)?"":intent.getStringExtra("switchMethod");
		initialSex = intent.getIntExtra("sex", 1);
		birthday = (intent.getStringExtra("birthday")==null)?"":intent.getStringExtra("birthday");
		
	}
	/**
	 * Drops the last character and recurses until the display length is at most 18. For example,
	 * ten CJK characters (20) lose one and stop at 18. The EditText is filled and the watcher is
	 * added only once, in the final call.
	 */
	public void trimNickname(){
		if(getDisplayLength(nickname)>18){
			nickname = nickname.substring(0, nickname.length()-1);
			trimNickname();
		}else{
			nicknameEdit.setText(nickname);
			nicknameEdit.addTextChangedListener(new NicknameWatcher(this));
		}
	}
	/**
	 * Same trimming for the place field. It reuses NicknameWatcher, so the place field has the
	 * same 18-unit limit.
	 */
	public void trimAddress(){
		if(getDisplayLength(address)>18){
			address = address.substring(0, address.length()-1);
			trimAddress();
		}else{
			addressEdit.setText(address);
			addressEdit.addTextChangedListener(new NicknameWatcher(this));
		}
	}
	/**
	 * 保存修改过后的信息，向服务器发送请求
	 */
	void saveChanges(){
		// For a nickname, an empty field only shows a toast. A value equal to the application's
		// current nickname is returned directly without a request, and any other value starts
		// NicknameUpdateTask.
		if("pname".equals(switchMethod)){
			if(!"".equals(nicknameEdit.getText().toString())&& nicknameEdit.getText().toString()!=null){
					if(application.getNickname().equals(nicknameEdit.getText().toString())){
						Intent intent = new Intent();
						intent.putExtra("nickNm", nicknameEdit.getText().toString());
						intent.putExtra("sex", sex+"");
						intent.putExtra("place", addressEdit.getText().toString());
						intent.putExtra("birthday", birthdayText.getText().toString());
						setResult(Activity.RESULT_OK,intent);
						finish();
					}else{
						new NicknameUpdateTask().execute();
					}	
			}else{
				Toast.makeText(UpdatePersionnelInfoActivity.this,R.string.updateperson_namenotnull, Toast.LENGTH_SHORT).show();
			}
		}else if("pplace".equals(switchMethod)){
			// For a place, there is no empty check. Only a value that differs from
			// application.getPlace() triggers a request.
			String place_string = application.getPlace();
			if(place_string.equals(addressEdit.getText().toString())){
				Intent intent = new Intent();
				intent.putExtra("nickNm", nicknameEdit.getText().toString());
				intent.putExtra("sex", sex+"");
				intent.putExtra("place", addressEdit.getText().toString());
				intent.putExtra("birthday", birthdayText.getText().toString());
				setResult(Activity.RESULT_OK,intent);
				finish();
			}else{
				new PlaceUpdateTask().execute();
			}
		}else if("psex".equals(switchMethod)){
			// Sex and birthday changes always send a request, with no comparison against stored
			// values.
			new SexUpdateTask().execute();
		}else if("pbirthday".equals(switchMethod)){
			new BirthdayUpdateTask().execute();
		}
		
	}
	
	//点击事件响应
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.male:
				// sex is set before the dialog opens, so SexUpdateTask sends the new value if the
				// user confirms. HintCancelListener undoes it if the user cancels.
				sex = 1;
				showDialog(1);
				break;
			case R.id.female:
				sex = 0;
				showDialog(1);
				break;
			case R.id.timesel:
				showDialog(10);
				break;
			case R.id.leftButton:{
				Intent intent = new Intent();
				// Back always returns RESULT_OK. The "sex" extra is a "0"/"1" string taken from
				// the radio state, added only after a confirmed change.
				if(sexEdited){
					intent.putExtra("sex", (femaleButton.isChecked()?0:1)+"");
				}
				setResult(Activity.RESULT_OK,intent);
				finish();}
				break;
			case R.id.rightButton:
			// When NetworkUtil reports no network, the save click does nothing and shows no
			// message here.
			if(!NetworkUtil.isNetworkUnavailable(this)){// 在线状态
					saveChanges();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.updatepersionnel);
		((TextView) findViewById(R.id.TextTitle)).setText(getResources().getString(R.string.updatepsinfo));
		initViews();
	}
	
	//重写对话框
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 1 builds and shows the confirmation dialog itself through builder.show(), then falls
		// through to super. Id 10 returns a DatePickerDialog seeded from calendar.
		switch (id) {
			case 1:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.updateperson_hint);
				builder.setMessage(R.string.updateperson_hintmsg);
				builder.setPositiveButton(R.string.sharkdream_ok, new HintOkListener(this)).setNegativeButton(R.string.privateletter_cancel,new HintCancelListener(this));
				builder.show();
				break;
			case 10:
				return new DatePickerDialog(this,dateSetListener,
						calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * success is written in doInBackground and read in onPostExecute, which AsyncTask runs on the
	 * main thread after the background step ends. Its nickname and address fields shadow the
	 * activity's fields of the same names.
	 */
	class NicknameUpdateTask extends AsyncTask<Object, Object, Object>{

		boolean success = false;
		String nickname=null,address=null;
		@Override
		protected Object doInBackground(Object... params) {
			JSONObject object = new JSONObject();
			try {
				object.put("userId",application.getLoginUser());//uid
				object.put("session",application.getSession());
				object.put("nickNm", nicknameEdit.getText().toString());
				// A null body skips parsing. Timeouts, null pointers and JSON errors are only
				// logged, so success stays false and the failure toast appears.
				String result = ApiClient.updateNickname(object).getBody();// 修改信息的结果
				if(result!=null){
					JSONObject jsonObject = new JSONObject(result);
					// Only a "stat" of "ok" counts as success. "fail" or any other value leaves
					// success false.
					if("ok".equals(jsonObject.getString("stat")))
					{
						success = true;
						// The chat manager's nickname is updated here on the background thread,
						// before the application state is updated in onPostExecute.
						ChatManager.getInstance().setNickname(nicknameEdit.getText().toString());
						System.out.println(jsonObject.toString());
					}else if("fail".equals(jsonObject.getString("stat"))){
						
					}
				}
							}catch (ConnectTimeoutException e) {
								e.printStackTrace();
							}catch (NullPointerException e) {
								e.printStackTrace();
							}catch (JSONException e) {
								e.printStackTrace();
							}
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Reads the current contents of both fields, so the unchanged place is written back
			// together with the new nickname.
			nickname = nicknameEdit.getText().toString();
			address = addressEdit.getText().toString();
			if(success){
					Toast.makeText(UpdatePersionnelInfoActivity.this,R.string.PersonnelSet_updateok , Toast.LENGTH_SHORT).show();							
					application.setPlace(address);
					application.setNickname(nickname);
					// sexChanged is set to "1" whenever application.getSex() differs from sex.
					// Otherwise it follows the application's sex string.
					if(application.getSex()==sex){
						if("1".equals(application.getSex())){
							application.setSexChanged("1");
						}else if("0".equals(application.getSex())){
							application.setSexChanged("0");
						}
					}else{
						application.setSexChanged("1");
					}
					Intent intent = new Intent();// 向上传送数据的容器
					intent.putExtra("nickNm", nickname);
					intent.putExtra("sex", sex+"");
					intent.putExtra("place", address);
					intent.putExtra("birthday", birthdayText.getText().toString());
					application.setNickname(nickname);
					//刷新界面
					Intent broadcastintent = new Intent("com.veldalin.clock.action.chageheadimg");
					UpdatePersionnelInfoActivity.this.sendBroadcast(broadcastintent);
					// The caller receives nickNm, sex (as a string), place and birthday, whichever
					// field was edited.
					setResult(Activity.RESULT_OK,intent);// 回传数据到上一个actvity	
					finish();
			}else{
				Toast.makeText(UpdatePersionnelInfoActivity.this,R.string.PersonnelSet_updatefail , Toast.LENGTH_SHORT).show();
			}
		}
	}
	//修改居住地
	class PlaceUpdateTask extends AsyncTask<Object, Object, Object>{
		/**
		 * Same flow as NicknameUpdateTask, but it sends the "place" key and does not touch the
		 * chat manager.
		 */
		boolean success = false;
		String nickname=null,address=null;
		@Override
		protected Object doInBackground(Object... params) {
			JSONObject object = new JSONObject();
			try {
				object.put("userId",application.getLoginUser());//uid
				object.put("session",application.getSession());
				object.put("place", addressEdit.getText().toString());
				String result = ApiClient.updatePlace(object).getBody();
				if(result!=null){
					JSONObject jsonObject = new JSONObject(result);
					if("ok".equals(jsonObject.getString("stat")))
					{
						success = true;
						System.out.println(jsonObject.toString());
					}else if("fail".equals(jsonObject.getString("stat"))){
						
					}
				}
							}catch (ConnectTimeoutException e) {
								e.printStackTrace();
							}catch (NullPointerException e) {
								e.printStackTrace();
							}catch (JSONException e) {
								e.printStackTrace();
							}
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			nickname = nicknameEdit.getText().toString();
			address = addressEdit.getText().toString();
			if(success){
					Toast.makeText(UpdatePersionnelInfoActivity.this,R.string.PersonnelSet_updateok , Toast.LENGTH_SHORT).show();														
					application.setPlace(address);
					application.setNickname(nickname);
					if(application.getSex()==sex){
						if("1".equals(application.getSex())){
							application.setSexChanged("1");
						}else if("0".equals(application.getSex())){
							application.setSexChanged("0");
						}
					}else{
						application.setSexChanged("1");
					}
					Intent intent = new Intent();// 向上传送数据的容器
					intent.putExtra("nickNm", nickname);
					intent.putExtra("sex", sex+"");
					intent.putExtra("place", address);
					intent.putExtra("birthday", birthdayText.getText().toString());
					application.setNickname(nickname);
					//刷新界面
					Intent broadcastintent = new Intent("com.veldalin.clock.action.chageheadimg");
					UpdatePersionnelInfoActivity.this.sendBroadcast(broadcastintent);
					setResult(Activity.RESULT_OK,intent);// 回传数据到上一个actvity
					finish();
					
			}else{
				Toast.makeText(UpdatePersionnelInfoActivity.this,R.string.PersonnelSet_updatefail , Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	//修改性别
	public class SexUpdateTask extends AsyncTask<Integer, Integer, Void>{
		boolean success = false;
		String nickname=null,address=null;
		@Override
		protected Void doInBackground(Integer... params) {
			try{
				// Sends userId, session and sex as separate arguments rather than as a JSON
				// object.
				String result = ApiClient.updateSex(
						application.getLoginUser(),application.getSession(),sex+"").getBody();
				System.out.println("修改性别===result="+result);
				// A null body throws NullPointerException here, which is caught below as a
				// failure. An empty body also leaves success false.
				if(result.length()>0){
					JSONObject jsonObject = new JSONObject(result);
					updateStatus = jsonObject.getString("stat");
					if(updateStatus.equals("ok"))
					{
						success = true;
					}
				}
			}catch (ConnectTimeoutException e) {
				// 请求超时，保持未成功状态
			}catch (NullPointerException e) {
				// 无返回结果，保持未成功状态
			}catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			nickname = nicknameEdit.getText().toString();
			address = addressEdit.getText().toString();
			if(!success)
			{
				Toast.makeText(UpdatePersionnelInfoActivity.this,R.string.PersonnelSet_updatefail , Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(UpdatePersionnelInfoActivity.this,R.string.PersonnelSet_updateok , Toast.LENGTH_SHORT).show();
				application.setPlace(address);
				application.setNickname(nickname);
				if(application.getSex()==sex){
					if("1".equals(application.getSex())){
						application.setSexChanged("1");
					}else if("0".equals(application.getSex())){
						application.setSexChanged("0");
					}
				}else{
					application.setSexChanged("1");
				}
				// Of the four tasks, only this one stores the new sex in the application.
				application.setSex(sex);
				Intent intent = new Intent();// 向上传送数据的容器
				intent.putExtra("nickNm", nickname);
				intent.putExtra("sex", sex+"");
				intent.putExtra("place", address);
				intent.putExtra("birthday", birthdayText.getText().toString());
				
				application.setNickname(nickname);
				//刷新界面
				Intent broadcastintent = new Intent("com.veldalin.clock.action.chageheadimg");
				UpdatePersionnelInfoActivity.this.sendBroadcast(broadcastintent);
				
				setResult(Activity.RESULT_OK,intent);// 回传数据到上一个actvity
				finish();
				
			}
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
	}
	
		//修改生日
		class BirthdayUpdateTask extends AsyncTask<Object, Object, Object>{

			/**
			 * Sends the formatted label text under "birthDay", for example "1990-03-07".
			 */
			String nickname=null,address=null;
			boolean success = false;
			@Override
			protected Object doInBackground(Object... params) {
				JSONObject object = new JSONObject();
				try {
					object.put("userId",application.getLoginUser());//uid
					object.put("session",application.getSession());
					object.put("birthDay", birthdayText.getText().toString());
					String result = ApiClient.updateBirthday(object).getBody();
					if(result!=null){
						JSONObject jsonObject = new JSONObject(result);
						if("ok".equals(jsonObject.getString("stat")))
						{
							success = true;
							System.out.println(jsonObject.toString());
						}else if("fail".equals(jsonObject.getString("stat"))){
							
						}
					}
								}catch (ConnectTimeoutException e) {
									e.printStackTrace();
								}catch (NullPointerException e) {
									e.printStackTrace();
								}catch (JSONException e) {
									e.printStackTrace();
								}
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				nickname = nicknameEdit.getText().toString();
				address = addressEdit.getText().toString();
				if(success){
					// On success the birthday is also saved through PrefsUtil. Unlike the other
					// tasks, no success toast is shown.
					PrefsUtil.saveBirthday(UpdatePersionnelInfoActivity.this, birthdayText.getText().toString());
					application.setPlace(address);
					application.setNickname(nickname);
					if(application.getSex()==sex){
						if("1".equals(application.getSex())){
							application.setSexChanged("1");
						}else if("0".equals(application.getSex())){
							application.setSexChanged("0");
						}
					}else{
						application.setSexChanged("1");
					}
					Intent intent = new Intent();// 向上传送数据的容器
					intent.putExtra("nickNm", nickname);
					intent.putExtra("sex", sex+"");
					intent.putExtra("place", address);
					intent.putExtra("birthday", birthdayText.getText().toString());
					application.setNickname(nickname);
					//刷新界面
					Intent broadcastintent = new Intent("com.veldalin.clock.action.chageheadimg");
					UpdatePersionnelInfoActivity.this.sendBroadcast(broadcastintent);
					setResult(Activity.RESULT_OK,intent);// 回传数据到上一个actvity
					finish();
					// finish() does not end this method, so the analytics event is still recorded
					// after the activity is asked to close.
					MobclickAgent.onEvent(UpdatePersionnelInfoActivity.this, "SetBirthdayNum");

				}else{
					Toast.makeText(UpdatePersionnelInfoActivity.this,R.string.PersonnelSet_updatefail , Toast.LENGTH_SHORT).show();
				}

			}
			
			
		}

	/** 日期选好后写进 datetext */
	static class BirthdaySetListener implements DatePickerDialog.OnDateSetListener {
		final UpdatePersionnelInfoActivity activity;

		BirthdaySetListener(UpdatePersionnelInfoActivity activity) {
			this.activity = activity;
		}

		public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
			activity.calendar.set(year, month, day);
			// DatePicker months are zero-based, so month + 1 is passed on. For example, 7 March
			// 1990 arrives as month 2, becomes "1990-3-7" and is shown as "1990-03-07".
			activity.birthdayText.setText(activity.formatDate(year + "-" + (month + 1) + "-" + day));
		}
	}

	/** 昵称（和居住地）显示长度超过 18 时去掉最后一个字并提示 */
	static class NicknameWatcher implements TextWatcher {
		final UpdatePersionnelInfoActivity activity;

		NicknameWatcher(UpdatePersionnelInfoActivity activity) {
			this.activity = activity;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// Only the last character is removed, whatever was typed or pasted. Editable.delete
			// fires this watcher again, so pasted text that goes over the limit is cut one
			// character at a time until it fits, with a toast on each pass.
			if (activity.getDisplayLength(s.toString()) > 18) {
				s.delete(s.length() - 1, s.length());
				Toast.makeText(activity, R.string.updateperson_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** 确认改性别 */
	static class HintOkListener implements DialogInterface.OnClickListener {
		final UpdatePersionnelInfoActivity activity;

		HintOkListener(UpdatePersionnelInfoActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			// sexEdited is set before saveChanges so the back button can report the change as
			// well. In sex mode, saveChanges starts SexUpdateTask.
			activity.sexEdited = true;
			activity.saveChanges();
		}
	}

	/** 不改：单选按钮回到原来的性别 */
	static class HintCancelListener implements DialogInterface.OnClickListener {
		final UpdatePersionnelInfoActivity activity;

		HintCancelListener(UpdatePersionnelInfoActivity activity) {
			this.activity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Restores the sex from the intent and re-checks the matching radio button, so the
			// pending radio choice is undone.
			activity.sex = activity.initialSex;
			(activity.sex == 1 ? activity.maleButton : activity.femaleButton).setChecked(true);
			dialog.dismiss();
		}
	}

}
