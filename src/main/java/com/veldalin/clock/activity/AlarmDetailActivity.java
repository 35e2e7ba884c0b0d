/*
 * Shows one wake-up record by wrapping the serialized item extra in a one-element Vector and
 * handing it to WakeUpListAdapter, in a list that fills the screen.
 */
package com.veldalin.clock.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.veldalin.clock.adapter.list.WakeUpListAdapter;

import java.util.Vector;

/**
 * 一条叫醒记录（extra "item"，MessageSummary）：叫醒者的头像、昵称、地区、时间，可播放那段声音
 */
public class AlarmDetailActivity extends Base_MainActivity {
	WakeUpListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Vector items = new Vector();
		items.add(getIntent().getSerializableExtra("item"));
		ListView list = new ListView(this);
		adapter = new WakeUpListAdapter(this, items, list);
		list.setAdapter(adapter);
		setContentView(list);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Lets the adapter free what it holds once the screen is gone; the adapter is always set
		// in onCreate.
		adapter.release();
	}
}
