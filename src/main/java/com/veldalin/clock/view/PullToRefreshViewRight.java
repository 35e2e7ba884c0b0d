package com.veldalin.clock.view;

import android.content.Context;
import android.util.AttributeSet;

/** 右侧私信菜单里的下拉刷新：使用者不通知结束，所以松手通知后立即收起 */
public class PullToRefreshViewRight extends PullToRefreshView {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshViewRight view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshViewRight view);
	}

	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;

	public PullToRefreshViewRight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		footerListener = listener;
	}

	@Override
	protected void onPull(boolean fromHeader) {
		if (fromHeader && headerListener != null) {
			headerListener.onHeaderRefresh(this);
		} else if (!fromHeader && footerListener != null) {
			footerListener.onFooterRefresh(this);
		}
		onRefreshComplete();
	}
}
