package com.valrorio.airrecorder.support;

import org.apache.hc.client5.http.cookie.BasicCookieStore;

/**
 * A plain cookie jar for the API clients.
 */
public class GenericCookieStore extends BasicCookieStore {
	private static final long serialVersionUID = 1L;
}
