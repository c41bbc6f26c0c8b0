/*
 * Holds a table parser name together with a map of named options. The map can be filled from a
 * JSON object limited to boolean, number and string values, and each option is read back with a
 * fallback default.
 */
package com.valrorio.aos.cli.parser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableOptions {
	public static final String TABLE_PARSER_AOS_STD = "aos-std";
	public static final String TABLE_PARSER_AOS_DP_STD = "aos-dp-std";
	public static final String TABLE_PARSER_GENERIC_REGEX = "generic-regex";
	public static final String TABLE_PARSER_GENERIC_JSON_CSV = "generic-json-csv";
	
	public static final String TABLE_PROPERTY_BEGIN = "begin";
	public static final String TABLE_PROPERTY_END = "end";
	
	private String parser;
	private Map<String, Object> properties;

	public TableOptions(String parser)
	{
		this.parser = parser;
		properties = new HashMap<>();
	}

	public TableOptions(String tableFormat, JSONObject tableOptions) {
		// The parser name is stored first, and then each key of the JSON object is copied into the
		// map.
		this(tableFormat);
		JSONArray names = tableOptions.names();
		// names() is null for an object without keys
		if (names == null) {
			return;
		}
		for (int i = 0; i < names.length(); i++) {
			String oname = names.getString(i);
			Object ovalue = tableOptions.get(oname);
			// Only booleans, numbers and strings pass; nested objects, arrays and org.json's NULL
			// sentinel reach the throw.
			if (ovalue instanceof Boolean)
			{
				properties.put(oname, ovalue);
			}
			else if (ovalue instanceof Number)
			{
				properties.put(oname, ovalue);
			}
			else if (ovalue instanceof String)
			{
				properties.put(oname, ovalue);
			}
			else
			{
				throw new RuntimeException("TableOptions: key: " + oname + " has wrong type: " +
						ovalue.getClass().getName());
			}
		}
	}

	public String getParser()
	{
		return parser;
	}

	/**
	 * Returns the live map, so changes made through it reach this object.
	 */
	public Map<String, Object> getProperties()
	{
		return properties;
	}

	/**
	 * Unlike the JSON constructor, this does no type check on the value.
	 */
	public void setProperty(String key, Object value)
	{
		properties.put(key,  value);
	}

	public Object getProperty(String key, Object defaultValue)
	{
		Object value;
		// A missing key and a key stored with a null value both give defaultValue, because
		// HashMap.get returns null for both.
		value = properties.get(key);
		return (value == null) ? defaultValue : value;
	}
}
