/*
 * Shows a fixed list of account types, each marked bound or not bound, and lets the user bind or
 * unbind each one. Tapping an unbound row picks a route by its type code: a ShareSDK
 * authorization, the phone-binding screen, or a WeChat auth request. When ShareSDK authorization
 * succeeds, the token and user id are stored and message 1 goes to the static handler, which runs
 * BindTask. A successful bind or unbind posts message 2, which runs RefreshTask to reload the
 * bound flags and redraw the list. Tapping a bound row opens a confirm dialog whose OK button runs
 * UnbindTask, and onResume and onNewIntent also refresh when the network is available.
 */
package com.veldalin.clock.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import com.veldalin.clock.activity.wxapi.WXEntryActivity;
import com.veldalin.clock.activity.wxapi.WeChatHelper;
import com.veldalin.clock.activity.util.AccountUtil;
import com.veldalin.clock.bean.AccountItem;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.util.PrefsUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountManagerBindActivity extends Base_MainActivity implements View.OnClickListener,PlatformActionListener{
	/**
	 * Rows in display order, read by position in both the adapter and the click listener;
	 * RefreshTask replaces the whole list with the value AccountUtil.refreshBindStatus returns.
	 */
	List accounts;
	private BindAdapter adapter;
	int highlightColor;
	private Context activityContext;

	/**
	 * This field is static, so every instance shares one handler and each onCreate overwrites it;
	 * tasks that post 1 or 2 reach the most recently created activity.
	 */
	private static Handler handler;
	private String accessToken;
	private String userId;
	private String bindType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_manager_bind);
		activityContext = this;
		highlightColor = getResources().getColor(R.color.green);
		// Handler() binds to the looper of the calling thread, so because this runs in onCreate,
		// messages are handled on the main thread; BindHandler must exist before any task or
		// ShareSDK callback posts to it.
		handler = new BindHandler(this);
		initAccountList();
	}
	
	/**
	 * Turns message 1 into a BindTask and message 2 into a RefreshTask, but only while the
	 * activity is still reachable and the network is available; any other code is ignored.
	 */
	private static class BindHandler extends Handler {
		private WeakReference activityRef;

		public BindHandler(AccountManagerBindActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// As in case 2, a collected referent means the activity is gone and nothing is done.
				AccountManagerBindActivity activity = (AccountManagerBindActivity) activityRef.get();
				if (activity != null && !NetworkUtil.isNetworkUnavailable(activity)) {
					activity.new BindTask().execute();
				}
				break;
			}
			case 2:
				AccountManagerBindActivity activity = (AccountManagerBindActivity) activityRef
						.get();
				if (activity != null) {
					if (!NetworkUtil.isNetworkUnavailable(activity)) {
						activity.new RefreshTask().execute();
					}
				}
				break;
			}
		}
	}
		/**
		 * Sends the userId, bindType and accessToken captured by onComplete and bindAccount,
		 * so those fields must be set before message 1 is posted.
		 */
		public class BindTask extends AsyncTask<Void, Void, Boolean> {
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected Boolean doInBackground(Void... params) {
				// Reads the three activity fields on the background thread and boxes the result of
				// AccountUtil.bind for onPostExecute.
				return Boolean.valueOf(AccountUtil.bind(AccountManagerBindActivity.this.userId, AccountManagerBindActivity.this.bindType,
						AccountManagerBindActivity.this.accessToken));
			}

			protected void onPostExecute(Boolean success) {
				if (success.booleanValue()) {
					Toast.makeText(AccountManagerBindActivity.this, AccountManagerBindActivity.this.getResources()
							.getString(R.string.bind_success), Toast.LENGTH_LONG).show();
					// Rather than flipping the flag locally, a successful bind asks for message 2,
					// so the row's status comes from the refreshed list.
					AccountManagerBindActivity.handler.sendEmptyMessage(2);
				} else {
					Toast.makeText(AccountManagerBindActivity.this, AccountManagerBindActivity.this.getResources()
							.getString(R.string.bind_error), Toast.LENGTH_LONG).show();
				}
			}
		}
	
	/**
	 * The order of these adds is the row order, and the codes decide the route in bindAccount: 1
	 * QZone, 2 SinaWeibo, 4 TencentWeibo, 10 the phone-binding screen, 8 WeChat.
	 */
	private void initAccountList() {
		accounts = new ArrayList();
			accounts.add(new AccountItem("1"));
			accounts.add(new AccountItem("2"));
			accounts.add(new AccountItem("4"));
			accounts.add(new AccountItem("10"));
			accounts.add(new AccountItem("8"));
			
		// The top bar back button is routed to onClick, which finishes the activity.
		LinearLayout leftLayout = (LinearLayout) findViewById(R.id.leftButton);
		ImageView leftImg = (ImageView) findViewById(R.id.leftButtonImg);
		leftImg.setBackgroundResource(R.drawable.selector_topbar_back);
		leftLayout.setOnClickListener(this);
		TextView textTitle = (TextView) findViewById(R.id.TextTitle);
		textTitle.setText(R.string.otheraccount);
		ListView bindList = (ListView) findViewById(R.id.bindList);
		adapter = new BindAdapter();
		bindList.setAdapter(adapter);
		bindList.setOnItemClickListener(new BindItemClickListener(this));
	}

	/**
	 * The row count follows accounts.size(); the click listener reads accounts directly, so
	 * getItem and getItemId are not used for lookups here.
	 */
	private class BindAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return accounts.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BindAdapter.ViewHolder holder = null;
			// A row layout is inflated only when no recycled view is offered, and its two
			// TextViews are cached in the tag so later calls skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(AccountManagerBindActivity.this).inflate(
						R.layout.bindadapter, null);
				holder = new ViewHolder();
				holder.statusView = (TextView) convertView.findViewById(R.id.bindText);
				holder.nameView = (TextView) convertView.findViewById(R.id.nametext);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AccountItem accountItem = (AccountItem) accounts.get(position);
			// getNameRes maps the type code to a string resource, which is then unboxed for
			// setText.
			holder.nameView.setText(AccountItem.getNameRes(accountItem.type).intValue());
			// Bound rows show is_binding in green; all other rows show is_not_binding in
			// right_text.
			if (accountItem.bound) {
				holder.statusView.setText(R.string.is_binding);
				holder.statusView.setTextColor(getResources().getColor(R.color.green));
			} else {
				holder.statusView.setText(R.string.is_not_binding);
				holder.statusView.setTextColor(getResources().getColor(R.color.right_text));
			}
			return convertView;
		}

		private class ViewHolder {
			TextView nameView;
			TextView statusView;
		}
	}

	/**
	 * doInBackground returns true whenever refreshBindStatus returns, so every completed refresh
	 * is followed by a redraw.
	 */
	class RefreshTask extends AsyncTask<Void, Void, Boolean> {
		RefreshTask() {
		}
		protected Boolean doInBackground(Void... params) {
			accounts = AccountUtil.refreshBindStatus(accounts);
			return Boolean.valueOf(true);
		}

		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success.booleanValue()) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		}
	}
	
	/**
	 * The item is kept from doInBackground so onPostExecute can change that same object; on
	 * success its flag is cleared at once and message 2 then reloads all flags.
	 */
	class UnbindTask extends AsyncTask<AccountItem, Void, Boolean> {
		AccountItem item;
		protected Boolean doInBackground(AccountItem... params) {
			item = params[0];
			return AccountUtil.unbind(item);
		}

		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				item.bound = false;
				Toast.makeText(AccountManagerBindActivity.this, R.string.unbind_success, Toast.LENGTH_LONG)
						.show();
				// This runs after every successful unbind, whatever the account type, and
				// overwrites the saved bind phone.
				PrefsUtil.saveBindPhone(AccountManagerBindActivity.this, "");
				handler.sendEmptyMessage(2);
			}else if (!success) {
				Toast.makeText(AccountManagerBindActivity.this, R.string.unbind_fail, Toast.LENGTH_LONG)
				.show();
			}
		}
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen returns to the foreground, for example after BindPhoneActivity
		// finishes, so binds done on another screen show up here.
		if (!NetworkUtil.isNetworkUnavailable(this)) {
			new RefreshTask().execute();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Covers the case where an intent reaches this existing instance instead of creating a new
		// one.
		if (!NetworkUtil.isNetworkUnavailable(this)) {
			new RefreshTask().execute();
		}
	}
	
	/**
	 * OK runs UnbindTask for this item through UnbindConfirmListener; Cancel only dismisses the
	 * dialog.
	 */
	final void showUnbindDialog(Context context, AccountItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_toast).setMessage(R.string.unbind_tips).setPositiveButton(
						R.string.ok, new UnbindConfirmListener(this, item))
				.setNegativeButton(R.string.cancel, new UnbindCancelListener(this));
		builder.create().show();
	}

	/**
	 * Static entry point used by BindItemClickListener to reach the private bindAccount.
	 */
	static void requestBind(AccountManagerBindActivity activity, AccountItem item) {
		activity.bindAccount(item);
	}

	// Starts binding for the account type code of the item
	private void bindAccount(AccountItem item) {
		// The account type code, which BindTask sends.
		bindType = item.type;
		if ("1".equals(item.type)) {
			authorize(QZone.NAME);
		} else if ("2".equals(item.type)) {
			authorize(SinaWeibo.NAME);
		} else if ("4".equals(item.type)) {
			authorize(TencentWeibo.NAME);
		} else if ("5".equals(item.type)) {
			authorize(Facebook.NAME);
		} else if ("6".equals(item.type)) {
			authorize(Twitter.NAME);
		} else if ("10".equals(item.type)) {
			// The phone route does not go through the handler; the new state is picked up by the
			// refresh in onResume.
			Intent intent = new Intent(this, BindPhoneActivity.class);
			intent.putExtra("from", "bindphone");
			startActivity(intent);
		} else if ("8".equals(item.type)) {
			// The request is sent only when WeChat is installed and supports the API; otherwise a
			// toast is shown. Before sending, it sets WXEntryActivity.bindRequested, registers the
			// helper and sends the auth request, and this route does not pass through onComplete
			// in this class.
			IWXAPI api = WeChatHelper.getInstance().getWxApi(activityContext);
			if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
				WXEntryActivity.bindRequested = true;
				WeChatHelper helper = WeChatHelper.getInstance();
				helper.register(activityContext);
				helper.sendAuthRequest();
			} else {
				Toast.makeText(activityContext, activityContext.getResources().getString(R.string.wechat_not_installed), 100).show();
			}
		}
	}

	/**
	 * With no network this method does nothing and shows no message; otherwise the SDK is
	 * initialised before getPlatform, and this activity is set as the listener, so onComplete,
	 * onCancel and onError arrive here.
	 */
	private void authorize(String name) {
		if (!NetworkUtil.isNetworkUnavailable(this)) {
			ShareSDK.initSDK(this);
			Platform platform = ShareSDK.getPlatform(this, name);
			platform.setPlatformActionListener(this);
			platform.authorize();
		}
	}
	
	// ShareSDK may call onCancel and onError off the main thread, so their Toasts go to the UI thread.
	@Override
	public void onCancel(Platform platform, int action) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(AccountManagerBindActivity.this, AccountManagerBindActivity.this.getResources()
						.getString(R.string.is_unbind), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// The token and user id come from the platform's own store, and starting BindTask through
		// message 1 moves the start onto the handler's main thread.
		this.accessToken = platform.getDb().getToken();
		this.userId = platform.getDb().getUserId();
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		// Prints the stack trace before showing bind_failed.
		t.printStackTrace();
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(AccountManagerBindActivity.this, getResources().getString(R.string.bind_failed),
						Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	

	/** 点一行：已绑定的问是否解绑，没绑定的去绑定 */
	static class BindItemClickListener implements AdapterView.OnItemClickListener {
		private final AccountManagerBindActivity activity;

		BindItemClickListener(AccountManagerBindActivity activity) {
			this.activity = activity;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row is taken by list position, so it matches the adapter only while accounts has
			// not been replaced since the last redraw.
			AccountItem item = (AccountItem) activity.accounts.get(position);
			if (item.bound) {
				activity.showUnbindDialog(activity, item);
			} else {
				requestBind(activity, item);
			}
		}
	}

	static class UnbindConfirmListener implements DialogInterface.OnClickListener {
		private final AccountManagerBindActivity activity;
		private final AccountItem item;

		UnbindConfirmListener(AccountManagerBindActivity activity, AccountItem item) {
			this.activity = activity;
			this.item = item;
		}

		public void onClick(DialogInterface dialog, int which) {
			// Starts the unbind for the item captured when the dialog was built.
			activity.new UnbindTask().execute(item);
		}
	}

	static class UnbindCancelListener implements DialogInterface.OnClickListener {
		UnbindCancelListener(AccountManagerBindActivity activity) {
		}

		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
