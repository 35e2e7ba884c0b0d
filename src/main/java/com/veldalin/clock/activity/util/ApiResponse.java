/*
 * Immutable holder for one server reply's text, fixed once when it is built.
 */
package com.veldalin.clock.activity.util;

/**
 * 服务器的应答：body 为应答正文，非 200 时为 null。
 */
public class ApiResponse {
	private final String body;

	public ApiResponse(String body) {
		this.body = body;
	}

	public String getBody() {
		return body;
	}
}
