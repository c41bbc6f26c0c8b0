/*
 * Supplies the ACX client for troubleshooting jobs. The constructor loads a bundled command list
 * once, getDeviceTroubleshootingCommands copies that list out without any request, and
 * startDeviceTroubleshootingCommand posts the command text for one serial. The other overrides
 * give the inherited code the device type, the list URL, the response key, extra query parameters
 * and a per-device filter. Each start response updates the rate limits, and a non-200 reply comes
 * back as JSON carrying "_rcode" instead of an exception.
 */
package com.valrorio.aos.cli.ctb;

import com.valrorio.airrecorder.AirRecorder;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ACX commands come from a bundled list rather than from Central. A command's id is its position
 * in that list.
 */
public class CtbHttpsClientACX extends AbstractCtbHttpsClient
{
  private static final Logger logger = LoggerFactory.getLogger(CtbHttpsClientACX.class);
  
  /**
   * Filled once in the constructor and copied on every getDeviceTroubleshootingCommands call.
   */
  private Map<String, JSONObject> acxStaticCommands = new HashMap<>();
  /**
   * Filled together with acxStaticCommands, where index i holds the command whose id is i.
   */
  private String[] acxStaticCommandsById = null;
  
  public CtbHttpsClientACX(PrintStream printStream, CtbProvider ctbProvider, int responseTimeoutSeconds)
  {
    super("ACX", printStream, ctbProvider, responseTimeoutSeconds);
    // Runs once, right after super, so the list is ready before any command lookup. An IOException
    // while reading is only logged, which leaves the map empty.
    readDeviceTroubleshootingCommands(acxStaticCommands);
  }

  @Override
  protected String getCentralDeviceType()
  {
    return("CX");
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
   * Keeps only AOS-CX switches that report an IP address; any other device yields null. ASW uses
   * the same list URL and key, and is told apart only by switch_type.
   */
  @Override
  protected JSONObject processCentralDevice(JSONObject device)
  {
    String switch_type = device.optString("switch_type");
    String ip_address = device.optString("ip_address");
    // optString gives "" for a missing field, so a device with no switch_type or no ip_address is
    // dropped without throwing, e.g. an AOS-CX switch with an empty ip_address yields null.
    if(switch_type.equals("AOS-CX") && (ip_address.length() > 0)) {
      return(device);
    }
    return(null);
  }
  
  @Override
  protected void addCustomNVP(List<NameValuePair> nvps)
  {
    // Appended to the query parameters for this device class. The three false flags ask the
    // service to skip totals, client counts and resource details.
    nvps.add(new BasicNameValuePair("fields", "status,ip_address,model,firmware_version,site"));
    nvps.add(new BasicNameValuePair("calculate_total", "false"));
    nvps.add(new BasicNameValuePair("calculate_client_count", "false"));
    nvps.add(new BasicNameValuePair("show_resource_details", "false"));
  }

  @Override
  public int getDeviceTroubleshootingCommands(Map<String, JSONObject> results)
  {
    logger.debug("start getDeviceTroubleshootingCommands {}", results.size());
    for(String command: acxStaticCommands.keySet()) {
      results.put(command, acxStaticCommands.get(command));
    }
    logger.debug("getDeviceTroubleshootingCommands done {}", results.size());
    // Always 200, because no request is made. An empty map results if the bundled file could not
    // be read.
    return(200);
  }
  
  @Override
  public JSONObject startDeviceTroubleshootingCommand(String serial, String command, int command_id)
  {
    try {
      logger.debug("start startDeviceTroubleshootingCommand {} {}", serial, command+"/"+command_id);
      // The host comes from the provider's FQDN and the token is read again on each call, so a
      // refreshed token is picked up.
      String requestUrl = "https://" + capi2Provider.getFQDN() + "/troubleshooting/v1/cxdevices/" + serial;
      HttpPost request = new HttpPost(requestUrl);
      logger.debug("startDeviceTroubleshootingCommand {}", request.getUri());
      request.setHeader("Accept", "application/json");
      request.setHeader("Authorization", "Bearer " + capi2Provider.getAccessToken());
      request.setHeader("Content-Type", "application/json");
      // The body carries the command text; command_id is used only in the log line.
      String jsonBody = new JSONObject().put("commands", new JSONArray().put(command)).toString();
      request.setEntity(new StringEntity(jsonBody));
      // The target host is taken from the request URI, so it always matches the FQDN used above.
      HttpHost target = HttpHost.create(request.getUri());
      HttpClientResponseHandler<JSONObject> responseHandler = new HttpClientResponseHandler<JSONObject>()
      {
        @Override
        public JSONObject handleResponse(final ClassicHttpResponse response) throws IOException
        {
          try {
            updateRateLimits(response);
            int rcode = response.getCode();
            // A non-200 reply becomes JSON with "_rcode" added. If the body is not JSON, only the
            // code is returned, e.g. a 429 with a text body gives {"_rcode":429}. A 200 reply has
            // no "_rcode" key.
            if(rcode != 200) {
              logger.error("startDeviceTroubleshootingCommand {} {}", request.getUri(), rcode);
              try {
                // return the error body if it is JSON, tagged with the HTTP status
                String obody_text = EntityUtils.toString(response.getEntity());
                JSONObject status = new JSONObject(obody_text);
                status.put("_rcode", rcode);
                return(status);
              } catch(ParseException | IOException | JSONException e1) {
                // ignore
              }
              return(new JSONObject("{\"_rcode\":"+rcode+"}"));
            }
            // On 200, a body that is not JSON makes the JSONObject constructor throw a
            // JSONException.
            String obody_text = EntityUtils.toString(response.getEntity());
            JSONObject status = new JSONObject(obody_text);
            logger.debug("startDeviceTroubleshootingCommand done {}", obody_text);
            return(status);
          } catch(ParseException e1) {
            throw new RuntimeException(e1);
          } catch(URISyntaxException e1) {
            throw new RuntimeException(e1);
          }
        }
      };
      // The handler's return value is the method's result.
      return(getRLC().execute(target, request, localContext, responseHandler));
    } catch(IOException e) {
      throw new RuntimeException(e);
    } catch(URISyntaxException e) {
      throw new RuntimeException(e);
    } catch(JSONException e) {
      throw new RuntimeException(e);
    }
  }
  
  private void readDeviceTroubleshootingCommands(Map<String, JSONObject> results)
  {
    try {
      // Loaded from the classpath root through AirRecorder's class.
      InputStream is = AirRecorder.class.getResourceAsStream("/acx-commands.json");
      String acxCommandsText = new String(is.readAllBytes(), StandardCharsets.UTF_8);
      is.close();
      JSONObject tsCommands = new JSONObject(acxCommandsText);
      // A missing "commands" key throws a RuntimeException, which is not caught below and escapes
      // the constructor.
      if(!tsCommands.has("commands")) {
        logger.error("readDeviceTroubleshootingCommands {}", acxCommandsText);
        throw new RuntimeException(acxCommandsText);
      }
      JSONArray commands = (JSONArray)tsCommands.get("commands");
      int command_count = commands.length();
      // Ids are array indexes, so reordering acx-commands.json changes every id. With a duplicate
      // command, the map keeps the later index, while the array holds both.
      acxStaticCommandsById = new String[command_count];
      for(int i = 0; i < command_count; i++) {
        String command = commands.getString(i);
        // For example, ["show version","show vlan"] maps "show vlan" to {"command":"show
        // vlan","command_id":1}.
        JSONObject commandInfo = new JSONObject().put("command", command).put("command_id", i);
        results.put(command, commandInfo);
        acxStaticCommandsById[i] = command;
      }
      logger.debug("readDeviceTroubleshootingCommands commands {}", results);
    } catch(IOException e) {
      logger.error("readDeviceTroubleshootingCommands {}", e);
    }
  }
}
