/*
 * Supplies the switch settings that the shared base client uses: the "SWITCH" device type, the
 * device list endpoint and the "switches" response key. It also adds fixed query parameters, and
 * it filters each device before use.
 */
package com.valrorio.aos.cli.ctb;

import java.io.PrintStream;
import java.util.List;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CtbHttpsClientASW extends AbstractCtbHttpsClient
{
  public CtbHttpsClientASW(PrintStream printStream, CtbProvider ctbProvider, int responseTimeoutSeconds)
  {
    super("ASW", printStream, ctbProvider, responseTimeoutSeconds);
  }

  @Override
  protected String getCentralDeviceType()
  {
    return("SWITCH");
  }

  @Override
  protected String getCentralDeviceListUrl()
  {
    return("/monitoring/v1/switches");
  }
  
  @Override
  protected String getCentralDeviceListKey()
  {
    return("switches");
  }
  
  /**
   * Keeps a device only when "switch_type" is exactly "AOS-S"; any other value, or a missing field
   * (optString gives ""), returns null.
   */
  @Override
  protected JSONObject processCentralDevice(JSONObject device)
  {
    String switch_type = device.optString("switch_type");
    if(switch_type.equals("AOS-S")) {
      return(device);
    }
    return(null);
  }
  
  /**
   * Unlike the AP client, this has no ap_group field and no SSID count option.
   */
  @Override
  protected void addCustomNVP(List<NameValuePair> nvps)
  {
    nvps.add(new BasicNameValuePair("fields", "status,ip_address,model,firmware_version,site"));
    nvps.add(new BasicNameValuePair("calculate_total", "false"));
    nvps.add(new BasicNameValuePair("calculate_client_count", "false"));
    nvps.add(new BasicNameValuePair("show_resource_details", "false"));
  }
}
