package com.veldalin.clock.view;

import android.content.Context;
import android.util.AttributeSet;

/** 只有一个刷新回调的 PullToRefreshView：下拉或上拉到位都调用 onRefresh */
public class PullToRefreshView1 extends PullToRefreshView {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshView1 view);
	}

	private OnRefreshListener listener;

	public PullToRefreshView1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPull(boolean fromHeader) {
		if (listener != null) {
			listener.onRefresh(this);
		}
	}
}
