package com.valrorio.central;

import org.apache.hc.client5.http.cookie.CookieStore;

/**
 * What a login returns: the Central base URL and the session cookies.
 */
public class LoginHelperResult {

	private final String url;
	private final CookieStore cookieStore;

	public LoginHelperResult(String url, CookieStore cookieStore) {
		this.url = url;
		this.cookieStore = cookieStore;
	}

	public String getUrl() {
		return url;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

}
