package com.valrorio.aos.cli.helper;

import com.valrorio.aos.cli.Result;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Turns the array of objects under a key of a JSON reply into the table text that
 * GenericJsonCsvTableParser reads: [[header...],[row...],...], the header being the keys in the
 * order they are first seen.
 */
public class JsonHelper {

	public static BiFunction<Result, String, Result> outputToTable = (result, key) -> {
		if (key == null || result.getStatus() < 0 || result.getStdout() == null) {
			return result;
		}
		JSONArray items = new JSONObject(result.getStdout()).optJSONArray(key);
		if (items == null) {
			return result;
		}
		List<String> header = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item != null) {
				for (String name : item.keySet()) {
					if (!header.contains(name)) {
						header.add(name);
					}
				}
			}
		}
		JSONArray table = new JSONArray();
		table.put(new JSONArray(header));
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			JSONArray row = new JSONArray();
			for (String name : header) {
				Object value = item == null ? null : item.opt(name);
				row.put(value == null || value == JSONObject.NULL ? "" : value.toString());
			}
			table.put(row);
		}
		result.setStdout(table.toString());
		return result;
	};

}
