/* Stand-in for the WeChat SDK's request base type. */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
}
