/*
 * Builds a dialog whose window sits at the bottom of the screen, spans the full width and is only
 * as tall as its content.
 */
package com.veldalin.clock.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;

/** 贴在屏幕底部、占满宽度的选项对话框，内容由调用者 setContentView */
public class ActionDialog extends Dialog {

	public ActionDialog(Context context, int theme) {
		super(context, theme);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
}
