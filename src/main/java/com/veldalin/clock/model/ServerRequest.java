package com.veldalin.clock.model;

import java.util.Map;

/**
 * 交给 MyApplication 后台执行的请求：1 重连后同步，2 下载叫醒声音，4 上传闹钟（参数 "alarms"）
 */
public class ServerRequest {
	private final int type;
	private Map<String, Object> params;

	public ServerRequest(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
