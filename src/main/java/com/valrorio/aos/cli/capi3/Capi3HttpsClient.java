/*
 * Sends authenticated HTTPS GET requests to the host given by the Capi3Provider and collects the
 * JSON bodies. curlGet builds the URI from the provider's FQDN, the path and the parameter map,
 * then adds Accept and bearer headers. It runs the request through the client from getRLC() with
 * the inherited localContext. A response handler returns the status code, and checked exceptions
 * reach the caller as RuntimeException.
 */
package com.valrorio.aos.cli.capi3;

import com.valrorio.central.Capi3DefaultHttpsClient;
import com.valrorio.central.Capi3Provider;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP GET request against the Central API with an optional label for paging.
 */
public class Capi3HttpsClient extends Capi3DefaultHttpsClient {
	/**
	 * Shared by all instances; debug lines carry the caller's label so interleaved paged requests
	 * can be told apart.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Capi3HttpsClient.class);
	
	public Capi3HttpsClient(String deviceClass, PrintStream printStream, Capi3Provider capi3Provider) {
		super(deviceClass, printStream, capi3Provider);
	}
	
	/**
	 * Returns the HTTP status code, and the body is appended to output only for 200. The label
	 * only tags log lines. Checked failures are rethrown unchecked.
	 */
	public int curlGet(String path,
			Map<String,String> parameters,
			StringBuilder output,
			String label) {
		
		try {
			logger.debug("start get {} {}", label, path+parameters);
			// parameters must not be null, because its key set is iterated below.
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			// Each entry becomes one query parameter, encoded by URIBuilder.
			for (String k : parameters.keySet()) {
				nvps.add(new BasicNameValuePair(k, parameters.get(k)));
			}
			// path is concatenated straight after the host, so it needs a leading slash.
			String requestUrl = "https://"+capi3Provider.getFQDN()+path;
            final HttpGet request = new HttpGet(requestUrl);
            URI uri = new URIBuilder(new URI(requestUrl)).addParameters(nvps).build();
            request.setUri(uri);
            logger.debug("curlGet {} {}", label, request.getUri());
            request.setHeader("Accept", "application/json");
            // The access token is fetched from the provider on every request.
            request.setHeader("Authorization", "Bearer "+capi3Provider.getAccessToken());
            // The target comes from the final URI, so its scheme, host and port match what the
            // request was sent to.
            final HttpHost target = HttpHost.create(uri);
            
            final HttpClientResponseHandler<Integer> responseHandler = new HttpClientResponseHandler<Integer>() {
                @Override
                public Integer handleResponse(final ClassicHttpResponse response) throws IOException {
                	try {
                		// A null label is logged as an empty string here, though the
                		// start-of-request line logs it unchanged.
                		String labelText = (label==null) ? "" : label;
                        // Rate limits are updated from every response, including non-200 ones.
                        updateRateLimits(response);
                        int rcode = response.getCode();
						if (rcode != 200) {
	                		// output is left untouched on any non-200 code, so callers must check
	                		// the returned code before reading it.
	                		logger.debug("curlGet {} {}", labelText, request.getUri()+" "+rcode);
							return rcode;
						}
                        // The entity is read as a string only on 200.
                        String bodyText = EntityUtils.toString(response.getEntity());
						logger.debug("curlGet done {} {}", labelText, rcode+" "+bodyText);
	                    output.append(bodyText);
                		return rcode;
                	} catch (ParseException e) {
                		// ParseException comes from reading the entity and URISyntaxException from
                		// request.getUri() inside this handler.
                		throw new RuntimeException(e);
					} catch (URISyntaxException e) {
                		throw new RuntimeException(e);
                	}
                }
            };
            // execute returns the handler's Integer, which is unboxed to the method's int result.
            return getRLC().execute(target, request, localContext, responseHandler);
		} catch(IOException e) {
			throw new RuntimeException(e);
		} catch(URISyntaxException e) {
			throw new RuntimeException(e);
		} catch(JSONException e) {
			throw new RuntimeException(e);
		}
	}

}
