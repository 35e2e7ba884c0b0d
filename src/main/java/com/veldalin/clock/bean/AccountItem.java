/*
 * Pairs a bindable account's server type code with whether it is bound; getNameRes maps a code to
 * its display-name string.
 */
package com.veldalin.clock.bean;

import com.veldalin.clock.activity.R;

/**
 * 可绑定的账号：type 是服务器的绑定类型代码
 */
public class AccountItem {
	public String type;
	public boolean bound;

	public AccountItem(String type) {
		this.type = type;
	}

	// 绑定类型代码对应的名称
	public static Integer getNameRes(String type) {
		// Codes are compared as strings; any unlisted code, including null, falls back to the
		// mobile phone number name.
		if ("1".equals(type)) {
			return R.string.qq_account;
		} else if ("2".equals(type)) {
			return R.string.sina_weibo;
		} else if ("4".equals(type)) {
			return R.string.tencentweibo;
		} else if ("5".equals(type)) {
			return R.string.facebook;
		} else if ("6".equals(type)) {
			return R.string.twitter;
		} else if ("8".equals(type)) {
			return R.string.wechat;
		}
		return R.string.mobile_phone_number;
	}
}
