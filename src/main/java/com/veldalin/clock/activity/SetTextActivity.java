/*
 * Edits the signature or the dream text, chosen by the code extra and prefilled from PrefsUtil.
 * The confirm button returns the text with the code itself as the result code, and the back button
 * finishes without setting a result.
 */
package com.veldalin.clock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.clock.util.PrefsUtil;

/**
 * 编辑签名（code 328）或梦想（code 327）：保存时以 code 作为 resultCode，文字放在 "result" 里交回
 */
public class SetTextActivity extends Base_MainActivity implements OnClickListener {
	int code;
	EditText edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing code defaults to 328, and any value other than 328 gets the dream layout.
		code = getIntent().getIntExtra("code", 328);
		boolean sign = code == 328;
		setContentView(sign ? R.layout.setsignaturetext : R.layout.setdreamtext);
		((TextView) findViewById(R.id.TextTitle)).setText(sign ? R.string.setsignature_title
				: R.string.setdream_title);
		edit = (EditText) findViewById(sign ? R.id.signature : R.id.dreamed);
		edit.setText(sign ? PrefsUtil.getSign(this) : PrefsUtil.getDream(this));
		findViewById(R.id.leftButtonImg).setBackgroundResource(R.drawable.selector_topbar_back);
		findViewById(R.id.leftButton).setOnClickListener(this);
		ImageView ok = (ImageView) findViewById(R.id.rightButtonImg);
		ok.setVisibility(View.VISIBLE);
		ok.setBackgroundResource(R.drawable.selector_topbar_ok);
		findViewById(R.id.rightButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rightButton) {
			String text = edit.getText().toString();
			// Empty dream text is refused with a toast and the screen stays open; empty signature
			// text is replaced by a default string and returned.
			if (text.length() == 0) {
				if (code == 327) {
					Toast.makeText(this, R.string.setdream_dreamnotnull, Toast.LENGTH_SHORT).show();
					return;
				}
				text = getString(R.string.set_signature_null);
			}
			// The caller tells the two edits apart by resultCode, not by RESULT_OK, and reads the
			// text from result.
			setResult(code, new Intent().putExtra("result", text));
		}
		finish();
	}
}
