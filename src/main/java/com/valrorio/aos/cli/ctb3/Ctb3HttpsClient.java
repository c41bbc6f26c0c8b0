/*
 * Sends device troubleshooting requests to the provider's host over HTTPS: a POST starts a show
 * command for one device serial, and a GET on a location path supplied by the caller fetches its
 * output. Each request carries a bearer token read from the provider at call time, runs through
 * getRLC() with the shared localContext, and passes its response to updateRateLimits. A
 * non-success response is still returned as a JSON object, tagged with its HTTP code under
 * "_rcode", and checked failures are rethrown as RuntimeException.
 */
package com.valrorio.aos.cli.ctb3;

import com.valrorio.aos.common.Controller;
import com.valrorio.central.Capi3DefaultHttpsClient;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.Configurable;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Customized Apache HttpsClient for connecting to CTB3.
 */
public class Ctb3HttpsClient extends Capi3DefaultHttpsClient
{
    private static final Logger logger = LoggerFactory.getLogger(Ctb3HttpsClient.class);

    /**
     * URL path segment for the device family, set once in the constructor from the flags.
     */
    private String deviceType;
    private Ctb3Provider ctb3Provider;

    public Ctb3HttpsClient(long flags, PrintStream printStream, Ctb3Provider ctb3Provider, int responseTimeoutSeconds)
    {
        super("ALL", printStream, ctb3Provider);

        // Flags are tested in the same order as in the connector, AP first, so both choose the
        // same family when several bits are set; the GW flag alone gives "gateways".
        if ((flags & Controller.FLAG_CTB3_AP) != 0) {
            this.deviceType = "aps";
        } else if ((flags & Controller.FLAG_CTB3_GW) != 0) {
            this.deviceType = "gateways";
        } else if ((flags & Controller.FLAG_CTB3_ACX) != 0) {
            this.deviceType = "cx";
        } else if ((flags & Controller.FLAG_CTB3_ASW) != 0) {
            this.deviceType = "aos-s";
        } else {
            throw new RuntimeException("unknown device class: " + flags);
        }

        this.ctb3Provider = ctb3Provider;
        // The response timeout asked for replaces the default one on every call made with this
        // client's context.
        localContext.setAttribute("http.request-config", RequestConfig.copy(((Configurable) httpclient).getConfig())
                .setResponseTimeout(Timeout.ofSeconds(responseTimeoutSeconds)).build());
    }

    /**
     * Returns the parsed JSON body on HTTP 202. Any other code returns the error body with
     * "_rcode" added, or just {"_rcode": code} when the body is missing or not JSON; a 401 with an
     * empty body yields {"_rcode":401}. An HTTP error is therefore reported through "_rcode" and
     * not by an exception.
     */
    public JSONObject startDeviceTroubleshootingCommand(final String serial, final String command)
    {
        try {
            logger.debug("start startDeviceTroubleshootingCommand {} {}", serial, this.deviceType + "/" + command);

            String requestUrl = "https://" + ctb3Provider.getFQDN() + "/network-troubleshooting/v1alpha1/" + this.deviceType + "/" + serial + "/showCommand";

            HttpPost request = new HttpPost(requestUrl);
            logger.debug("startDeviceTroubleshootingCommand {}", request.getUri());
            request.setHeader("Accept", "application/json");
            request.setHeader("Authorization", "Bearer " + ctb3Provider.getAccessToken());
            request.setHeader("Content-Type", "application/json");
            // build the body with JSONObject so the command text is escaped
            String jsonBody = new JSONObject().put("command", command).toString();
            request.setEntity(new StringEntity(jsonBody));

            HttpHost target = HttpHost.create(request.getUri());

            HttpClientResponseHandler<JSONObject> responseHandler = new HttpClientResponseHandler<JSONObject>() {
                @Override
                public JSONObject handleResponse(ClassicHttpResponse response) throws IOException {
                    try {
                        // Rate limits are updated before the code is checked, so error responses
                        // count too.
                        updateRateLimits(response);

                        JSONObject status;

                        int rcode = response.getCode();

                        if (rcode != 202) {
                            logger.error("startDeviceTroubleshootingCommand {} {}", request.getUri(), rcode);

                            status = null;
                            try {
                                String obody_text = EntityUtils.toString(response.getEntity());
                                status = new JSONObject(obody_text);
                            } catch (ParseException | IOException | JSONException e) { }

                            if (status != null) {
                                status.put("_rcode", rcode);
                            } else {
                                status = new JSONObject("{\"_rcode\":" + rcode + "}");
                            }
                        } else {
                            // A 202 body that is not JSON throws JSONException, which leaves
                            // execute and is rewrapped as RuntimeException below.
                            String obody_text = EntityUtils.toString(response.getEntity());

                            status = new JSONObject(obody_text);

                            logger.debug("startDeviceTroubleshootingCommand done {}", obody_text);
                        }

                        return status;
                    } catch (URISyntaxException e) {
                        throw new RuntimeException(e);
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }
            };

            return getRLC().execute(target, request, localContext, responseHandler);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * location is appended straight after the host, so it must begin with "/"; a URL that is not
     * valid fails in new URI and is rethrown as RuntimeException. Only HTTP 200 counts as success,
     * and error responses get the same "_rcode" handling as startDeviceTroubleshootingCommand.
     */
    public JSONObject getDeviceTroubleshootingCommandOutput(final String location)
    {
        try {
            logger.debug("start getDeviceTroubleshootingCommandOutput {}", location);

            String requestUrl = "https://" + ctb3Provider.getFQDN() + location;

            HttpGet request = new HttpGet(requestUrl);
            URI uri = new URIBuilder(new URI(requestUrl)).build();
            request.setUri(uri);
            logger.debug("getDeviceTroubleshootingCommandOutput {}", request.getUri());
            request.setHeader("Accept", "application/json");
            request.setHeader("Authorization", "Bearer " + ctb3Provider.getAccessToken());

            HttpHost target = HttpHost.create(request.getUri());

            HttpClientResponseHandler<JSONObject> responseHandler = new HttpClientResponseHandler<JSONObject>() {
                @Override
                public JSONObject handleResponse(ClassicHttpResponse response) throws IOException {
                    try {
                        updateRateLimits(response);

                        JSONObject status;

                        int rcode = response.getCode();

                        if (rcode != 200) {
                            logger.error("getDeviceTroubleshootingCommandOutput {} {}", request.getUri(), rcode);
                            status = null;
                            try {
                                String obody_text = EntityUtils.toString(response.getEntity());
                                status = new JSONObject(obody_text);
                            } catch (ParseException | IOException | JSONException e) { }
                            if (status != null) {
                                status.put("_rcode", rcode);
                            } else {
                                status = new JSONObject("{\"_rcode\":" + rcode + "}");		
                            }
                        } else {
                            String obody_text = EntityUtils.toString(response.getEntity());
                            JSONObject statusInfo = new JSONObject(obody_text);
                            // status and failReason are read only for logging; optString gives an
                            // empty string when either is absent, and the whole object is returned
                            // as it is.
                            String statusText = statusInfo.optString("status");
                            String failReason = statusInfo.optString("failReason");
                            logger.debug("getDeviceTroubleshootingCommandOutput done status: {} failReason: {}", statusText, failReason);
                            status = statusInfo;
                        }

                        return status;
                    } catch (URISyntaxException e) {
                        throw new RuntimeException(e);
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }
            };

            return getRLC().execute(target, request, localContext, responseHandler);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public int clearDeviceTroubleshootingCommandOutput(String serial, int session_id) {
        throw new RuntimeException("not implemented");
    }
}
