package com.veldalin.clock.activity.util;

/**
 * 服务器的应答：body 为应答正文，非 200 时为 null。
 */
public class HttpResponse2 {
	private final String body;

	public HttpResponse2(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
