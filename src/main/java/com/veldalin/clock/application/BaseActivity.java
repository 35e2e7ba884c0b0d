package com.veldalin.clock.application;

import android.app.Activity;

/**
 * 不需要登记到 MyApplication 的界面（注册、对话框）的基类
 */
public class BaseActivity extends Activity {
}
