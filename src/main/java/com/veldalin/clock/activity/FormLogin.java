/*
 * A login form. Submit starts a worker thread running SubmitRunnable, which posts the entered
 * account and password as JSON to user.mobileLogin. It reports its progress through the handler as
 * messages 1 (in progress), 2 (success) or 3 (failure). FormLoginHandler handles these on the UI
 * thread, switching between the form layout and the progress layout, closing the screen on success
 * or showing a toast on failure. The worker reads the form fields and the application object of
 * the activity directly.
 */
package com.veldalin.clock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;

import org.json.JSONObject;

public class FormLogin extends Base_MainActivity implements OnClickListener {

    private EditText userIdInput;
    private EditText pwdInput;

    private MyApplication application;
    LinearLayout firstLayout;
    LinearLayout secondLayout;
    /**
     * The handler is created with this activity; the background thread reports back to the UI
     * thread through it.
     */
    Handler handler = new FormLoginHandler(this);


    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.formlogin_btcancel:
                finish();
                break;
            case R.id.formlogin_btsubmit:
                String userId = this.userIdInput.getText().toString();
                String userPwd = this.pwdInput.getText().toString();
                // The network call runs on a new thread because it blocks; the form values are
                // read again inside SubmitRunnable.run.
                new Thread(new SubmitRunnable(this)).start();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.formlogin);
        this.application = ((MyApplication) getApplication());

        this.userIdInput = ((EditText) findViewById(R.id.formlogin_userid));
        this.pwdInput = ((EditText) findViewById(R.id.formlogin_pwd));
        this.firstLayout = ((LinearLayout) findViewById(R.id.formlogin_layout1));
        this.secondLayout = ((LinearLayout) findViewById(R.id.formlogin_layout2));
        ((Button) findViewById(R.id.formlogin_btsubmit))
                .setOnClickListener(this);
        ((Button) findViewById(R.id.formlogin_btcancel))
                .setOnClickListener(this);
    }

    /** 1 登录中：换成进度；2 登录成功：关闭；3 失败：回到表单 */
    static class FormLoginHandler extends Handler {
        private final FormLogin activity;

        FormLoginHandler(FormLogin activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Any message other than 1 shows the form and hides the progress layout, so a failure
            // returns the user to the form for another try.
            activity.firstLayout.setVisibility(msg.what == 1 ? View.GONE : View.VISIBLE);
            activity.secondLayout.setVisibility(msg.what == 1 ? View.VISIBLE : View.GONE);
            if (msg.what == 2) {
                activity.finish();
            } else if (msg.what == 3) {
                Toast.makeText(activity, R.string.login_register_invalid, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** 用表单里的帐号和密码登录（user.mobileLogin），成功时保存登录信息 */
    static class SubmitRunnable implements Runnable {
        private final FormLogin activity;

        SubmitRunnable(FormLogin activity) {
            this.activity = activity;
        }

        public void run() {
            // Sent first so the progress layout appears before the blocking network call starts.
            activity.handler.sendEmptyMessage(1);
            MyApplication app = activity.application;
            // Starts as failure, so an exception, a stat other than "ok" or a missing data field
            // all end with message 3; only a full save switches it to 2.
            int result = 3;
            try {
                JSONObject post = new JSONObject();
                post.put("bindNo", activity.userIdInput.getText().toString());
                post.put("pwd", activity.pwdInput.getText().toString());
                post.put("type", 10);
                post.put("device", app.getDevice());
                // A reply such as {"stat":"ok","data":{"userId":..,"session":..,"pwd":..}} passes
                // the check below; all three data fields are required, or getString throws and the
                // catch keeps the failure result.
                ApiResponse res = ApiClient.post(post, UrlBuilder.build("/rest.do?meth=user.mobileLogin"));
                JSONObject json = new JSONObject(res.getBody());
                if ("ok".equals(json.getString("stat"))) {
                    JSONObject data = json.getJSONObject("data");
                    app.setUserId(data.getString("userId"));
                    app.setSession(data.getString("session"));
                    // Stores the pwd value returned by the server, not the text typed into the
                    // form.
                    app.setPassword(data.getString("pwd"));
                    app.saveUserInfo();
                    result = 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent after the try/catch, so the UI always leaves the progress state, even when the
            // request throws.
            activity.handler.sendEmptyMessage(result);
        }
    }
}
