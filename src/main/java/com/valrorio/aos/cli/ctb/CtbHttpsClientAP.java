/*
 * Supplies the AP settings that the shared base client uses: the "IAP" device type, the device
 * list endpoint and the response key holding the list. It also adds fixed query parameters to
 * device list requests.
 */
package com.valrorio.aos.cli.ctb;

import java.io.PrintStream;
import java.util.List;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

public class CtbHttpsClientAP extends AbstractCtbHttpsClient
{
  public CtbHttpsClientAP(PrintStream printStream, CtbProvider ctbProvider, int responseTimeoutSeconds)
  {
    super("AP", printStream, ctbProvider, responseTimeoutSeconds);
  }

  @Override
  protected String getCentralDeviceType()
  {
    return("IAP");
  }

  @Override
  protected String getCentralDeviceListUrl()
  {
    return("/monitoring/v2/aps");
  }
  
  @Override
  protected String getCentralDeviceListKey()
  {
    return("aps");
  }

  /**
   * Limits the listed fields to the seven named, including ap_group, and turns off the total,
   * client count, SSID count and resource detail options in the response.
   */
  @Override
  protected void addCustomNVP(List<NameValuePair> nvps)
  {
    nvps.add(new BasicNameValuePair("fields", "status,ip_address,model,firmware_version,site,last_modified,ap_group"));
    nvps.add(new BasicNameValuePair("calculate_total", "false"));
    nvps.add(new BasicNameValuePair("calculate_client_count", "false"));
    nvps.add(new BasicNameValuePair("calculate_ssid_count", "false"));
    nvps.add(new BasicNameValuePair("show_resource_details", "false"));
  }
}
