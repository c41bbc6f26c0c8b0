/*
 * Cookie store that adds a caller-set timestamp, zero until set, and can copy every cookie from
 * another store into itself.
 */
package com.valrorio.central;

import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;

public class CentralCookieStore extends BasicCookieStore {
	private static final long serialVersionUID = 1L;
	
	private long updatedAt = 0;

	public void setUpdatedAt(long time) {
		this.updatedAt = time;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}
	
	public void addCookies(CookieStore cookieStore) {
		Cookie[] cookies = new Cookie[0];
		// The zero-length array only fixes the element type, and toArray returns a correctly sized
		// one.
		cookies = cookieStore.getCookies().toArray(cookies);
		addCookies(cookies);
	}
}
