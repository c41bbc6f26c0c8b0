package com.valrorio.airrecorder;

/**
 * Callback invoked by VariableDataSourceNamed.addValues with the merged table.
 */
public interface VariableDataSourceNotification {

	public void listenerNotification (DataSourceValues dataSourceValues);

}
