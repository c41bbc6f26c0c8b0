/*
 * Named table-parsing settings. loadVariableOptions reads a JSON object whose top-level keys are
 * option names. Each value holds a "table" object with a "parser" string and further settings
 * handed to TableOptions. Each entry is registered with the manager in turn, and a name that is
 * already registered throws IllegalArgumentException. Entries registered before that throw stay
 * registered.
 */
package com.valrorio.airrecorder;

import com.valrorio.aos.cli.parser.TableOptions;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VariableOptions {

	public static final String AOS_STD = "aos-std";
	public static final String AOS_DP_STD = "aos-dp-std";
	
	private String name;
	private TableOptions tableOptions;
	
	public VariableOptions (String name)
	{
		this.name = name;
		// Default built from the name alone. The loader replaces it through setTableOptions.
		tableOptions = new TableOptions(name);
	}

	public String getName()
	{
		return name;
	}

	public TableOptions getTableOptions() {
		return tableOptions;
	}

	public void setTableOptions(TableOptions tableOptions) {
		this.tableOptions = tableOptions;
	}

	public static void loadVariableOptions (VariableManager variableManager, InputStream is)
	{
		JSONTokener tokener = new JSONTokener(new InputStreamReader(is));
		JSONObject jsonRoot = new JSONObject(tokener);
		JSONArray names = jsonRoot.names();
		// An empty JSON object has null names, so the loop registers nothing.
		for (int i = 0; names != null && i < names.length(); ++ i) {
			String voname = names.getString(i);

			VariableOptions voption = variableManager.getVariableOptions(voname);
			if (voption != null) {
				throw new IllegalArgumentException("Cannot redefine name: " + voname);
			}

			JSONObject _voption = jsonRoot.getJSONObject(voname);
			// getJSONObject and getString throw JSONException when "table" or "parser" is missing.
			JSONObject _tableOptions = _voption.getJSONObject("table");
			TableOptions tableOptions = new TableOptions(_tableOptions.getString("parser"), _tableOptions);

			voption = new VariableOptions(voname);
			voption.setTableOptions(tableOptions);
			variableManager.addVariableOptions(voname, voption);
		}
	}
}
