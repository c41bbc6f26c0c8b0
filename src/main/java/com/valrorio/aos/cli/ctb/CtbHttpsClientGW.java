/*
 * Configures the shared troubleshooting client for gateways: it passes the tag "GW" to the base
 * class and supplies the device type "CONTROLLER", the monitoring list path, the JSON key holding
 * the device array and extra query parameters for the list request.
 */
package com.valrorio.aos.cli.ctb;

import java.io.PrintStream;
import java.util.List;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
 * Central troubleshooting client for gateway (controller) devices.
 */
public class CtbHttpsClientGW extends AbstractCtbHttpsClient
{
	
    public CtbHttpsClientGW(final PrintStream printStream, final CtbProvider ctbProvider, final int responseTimeoutSeconds)
    {
    	super("GW", printStream, ctbProvider, responseTimeoutSeconds);
    }
	
    @Override
    protected String getCentralDeviceType()
    {
    	return "CONTROLLER";
    }

    @Override
    protected String getCentralDeviceListUrl()
    {
    	return "/monitoring/v1/gateways";
    }
    
    @Override
    protected String getCentralDeviceListKey()
    {
    	return "gateways";
    }

    /**
     * Limit returned fields and do not calculate total.
     */
    @Override
    protected void addCustomNVP(List<NameValuePair> nvps)
    {
        // Asks for only these four fields and turns off the total count, which keeps each list
        // reply small.
        nvps.add(new BasicNameValuePair("fields",          "status,ip_address,model,firmware_version"));
        nvps.add(new BasicNameValuePair("calculate_total", "false"));
    }

}
