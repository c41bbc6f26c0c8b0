package com.valrorio.aos.cli.ctb;

import com.valrorio.central.Capi2HttpsClient;

import java.util.Map;

import org.json.JSONObject;

/**
 * Each device class supplies its own client. The int methods return an HTTP status code, where 200
 * means success.
 */
public interface CtbHttpsClient extends Capi2HttpsClient
{
  // fills results with command text -> command info (including "command_id"); returns the HTTP status
  int getDeviceTroubleshootingCommands(Map<String, JSONObject> results);
  
  // fills serials with device serial -> device info, selected by group, label or site; returns the HTTP status
  int getDeviceList(String group, String label, String site, String serial, Map<String, JSONObject> serials);
  
  // starts a troubleshooting command on a device and returns the response
  JSONObject startDeviceTroubleshootingCommand(String serial, String command, int commandId);

  // fetches the output of a started troubleshooting command
  JSONObject getDeviceTroubleshootingCommandOutput(String serial, int sessionId);
  
  int clearDeviceTroubleshootingCommandOutput(String serial, int sessionId);
}
