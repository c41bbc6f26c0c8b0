package com.valrorio.aos.common;

import org.json.JSONObject;

/**
 * Small helpers to write JSON text by hand.
 */
public class JSONHelper {

	/** A quoted and escaped JSON string literal; null gives null. */
	public static String jsonQuote(String value) {
		return value == null ? "null" : JSONObject.quote(value);
	}

	/** Appends "key": jsonValue, and ", " when more follow. */
	public static StringBuilder addKVP(StringBuilder sb, String key, String jsonValue, boolean appendComma) {
		sb.append(jsonQuote(key)).append(": ").append(jsonValue);
		if (appendComma) {
			sb.append(", ");
		}
		return sb;
	}

}
