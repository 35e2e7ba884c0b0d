/* Stand-in for the WeChat SDK's answer base type: errCode 0 is success, openId names the WeChat user. */
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
	public static final int ERR_OK = 0;

	public int errCode;
	public String openId;
}
