package com.veldalin.clock.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.veldalin.clock.application.MyApplication;

/**
 * Login form; submit reads both fields, then hands the work to SubmitRunnable on a new thread so
 * the UI thread stays free.
 */
public class FormLogin extends Base_MainActivity implements OnClickListener {

    private EditText userIdInput;
    private EditText pwdInput;

    private MyApplication app5;
    LinearLayout firstLayout;
    LinearLayout secondLayout;
    /**
     * The handler is created with this activity and is presumably how the background thread
     * reports back to the UI thread.
     */
    Handler handler = new FormLoginHandler(this);


    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.formlogin_btcancel:
                finish();
                break;
            case R.id.formlogin_btsubmit:
                // The id and password read here are local only; SubmitRunnable is given the
                // activity, not these strings.
                String userId = this.userIdInput.getText().toString();
                String userPwd = this.pwdInput.getText().toString();
                new Thread(new SubmitRunnable(this)).start();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.formlogin);
        this.app5 = ((MyApplication) getApplication());

        this.userIdInput = ((EditText) findViewById(R.id.formlogin_userid));
        this.pwdInput = ((EditText) findViewById(R.id.formlogin_pwd));
        this.firstLayout = ((LinearLayout) findViewById(R.id.formlogin_layout1));
        this.secondLayout = ((LinearLayout) findViewById(R.id.formlogin_layout2));
        ((Button) findViewById(R.id.formlogin_btsubmit))
                .setOnClickListener(this);
        ((Button) findViewById(R.id.formlogin_btcancel))
                .setOnClickListener(this);
    }
}
