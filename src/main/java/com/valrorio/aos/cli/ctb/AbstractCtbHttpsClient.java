/*
 * Wraps a REST API at the host from capi2Provider.getFQDN() to list devices and to list, start,
 * read and clear troubleshooting commands. Each public method builds a GET, POST or DELETE request
 * carrying the bearer token from capi2Provider, then runs it through getRLC().execute with an
 * anonymous response handler. Every handler calls updateRateLimits first and then branches on the
 * HTTP status. Subclasses supply the device type, the device-list path, the JSON key of the device
 * array and extra query parameters, and may transform or drop each listed device. Checked
 * exceptions are rethrown wrapped in RuntimeException, so callers see either a status code, a JSON
 * object or an unchecked exception.
 */
package com.valrorio.aos.cli.ctb;

import com.valrorio.central.Capi2DefaultHttpsClient;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hc.client5.http.classic.methods.HttpDelete;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared request building and response parsing for device clients; concrete subclasses differ only
 * in the four abstract hooks and in processCentralDevice.
 */
public abstract class AbstractCtbHttpsClient extends Capi2DefaultHttpsClient implements CtbHttpsClient {
	private final static Logger logger = LoggerFactory.getLogger(AbstractCtbHttpsClient.class);
	
	/**
	 * All arguments go straight to the superclass, which provides capi2Provider, getRLC(),
	 * localContext and updateRateLimits used below.
	 */
	public AbstractCtbHttpsClient(String deviceClass, PrintStream printStream, CtbProvider ctbProvider, int responseTimeoutSeconds) {
		super(deviceClass, printStream, ctbProvider, responseTimeoutSeconds);
	}
	
	/**
	 * Fetches the commands available for getCentralDeviceType() and puts each into results keyed
	 * by its "command" string, so a repeated name keeps the last entry. Returns the HTTP status;
	 * on any non-200 status results are left untouched.
	 */
	@Override
	public int getDeviceTroubleshootingCommands(Map<String, JSONObject> results) {
		try {
			logger.debug("start getDeviceTroubleshootingCommands {}", results.size());
			List<NameValuePair> nvps = new ArrayList<>();
			nvps.add(new BasicNameValuePair("device_type", getCentralDeviceType()));
			String requestUrl = "https://" + capi2Provider.getFQDN() + "/troubleshooting/v1/commands";
			HttpGet request = new HttpGet(requestUrl);
			// URIBuilder appends device_type as an encoded query parameter, giving
			// ".../troubleshooting/v1/commands?device_type=<type>".
			URI uri = new URIBuilder(new URI(requestUrl))
					.addParameters(nvps)
					.build();
			request.setUri(uri);
			logger.debug("getDeviceTroubleshootingCommands {}", request.getUri());
			request.setHeader("Accept", "application/json");
			request.setHeader("Authorization", "Bearer " + capi2Provider.getAccessToken());
			// The target host, scheme and port are taken from the built URI so the same FQDN
			// serves both the request line and the connection.
			final HttpHost target = HttpHost.create(uri);
			HttpClientResponseHandler<Integer> responseHandler = new HttpClientResponseHandler<Integer>() {
				@Override
				public Integer handleResponse(ClassicHttpResponse response) throws IOException {
					try {
						// Rate-limit headers are recorded before the status check, so error
						// responses also update the limits.
						updateRateLimits(response);
						int rcode = response.getCode();
						if (rcode != HttpURLConnection.HTTP_OK) {
							logger.error("getDeviceTroubleshootingCommands {} {}", request.getUri(), rcode);
							return rcode;
						}
						final String obody_text = EntityUtils.toString(response.getEntity());
			    		JSONObject tsCommands = new JSONObject(obody_text);
						// A 200 response without a "commands" field is not returned as a status
						// but thrown with the raw body as the message.
						if (!tsCommands.has("commands")) {
							logger.error("getDeviceTroubleshootingCommands {}", obody_text);
							throw new RuntimeException(obody_text);
						}
						// The field must be a JSON array, and each entry must have a string
						// "command" or getString throws JSONException; entries stored before such
						// a failure stay in results.
						JSONArray commands = (JSONArray)tsCommands.get("commands");
						int command_count = commands.length();
						for (int i = 0; i < command_count; ++i) {
							JSONObject commandInfo = commands.getJSONObject(i);
							String command = commandInfo.getString("command");
							results.put(command, commandInfo);
						}
						logger.debug("getDeviceTroubleshootingCommands commands {}", results);
						logger.debug("getDeviceTroubleshootingCommands done {}", results.size());
						return rcode;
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
	 * Value sent as device_type in the command lookup and in the start-command body.
	 */
	protected abstract String getCentralDeviceType();
	
	/**
	 * Path appended directly after the FQDN, so it has to begin with "/" to form a valid URL.
	 */
	protected abstract String getCentralDeviceListUrl();
	
	/**
	 * Name of the JSON array in the device-list response; a 200 response lacking it is thrown as a
	 * RuntimeException.
	 */
	protected abstract String getCentralDeviceListKey();
		
	/**
	 * Called after offset, limit and the non-null filters are added and before the URI is built,
	 * so subclass parameters appear last in the query string.
	 */
	protected abstract void addCustomNVP(List<NameValuePair> nvps);
	
	/**
	 * Hook applied to each listed device before storing; returning null drops the device from
	 * results.
	 */
	protected JSONObject processCentralDevice(JSONObject device) {
		return device;
	}
	
	/**
	 * Requests one page of the device list and adds its devices to results keyed by "serial". Null
	 * filter arguments are left out of the query. Returns the HTTP status and reports the raw page
	 * size through pageCount.
	 */
	protected int getDeviceListPage(String group, String label, String site, String serial,
			int offset, int limit, Map<String, JSONObject> results, AtomicInteger pageCount) {
		try {
			logger.debug("start getDeviceListPage at offset {} limit {}", offset, limit);
			List<NameValuePair> nvps = new ArrayList<>();
			nvps.add(new BasicNameValuePair("offset", "" + offset));
			nvps.add(new BasicNameValuePair("limit", "" + limit));
			if (group != null) {
				nvps.add(new BasicNameValuePair("group", group)); 
			}
			if (label != null) {
				nvps.add(new BasicNameValuePair("label", label)); 
			}
			if (site != null) {
				nvps.add(new BasicNameValuePair("site", site)); 
			}
			if (serial != null) {
				nvps.add(new BasicNameValuePair("serial", serial)); 
			}
			addCustomNVP(nvps);
			String requestUrl = "https://" + capi2Provider.getFQDN() + getCentralDeviceListUrl();
			HttpGet request = new HttpGet(requestUrl);
			URI uri = new URIBuilder(new URI(requestUrl))
					.addParameters(nvps)
					.build();
			request.setUri(uri);
			logger.debug("getDeviceListPage {}", request.getUri());
			request.setHeader("Accept", "application/json");
			request.setHeader("Authorization", "Bearer " + capi2Provider.getAccessToken());
			final HttpHost target = HttpHost.create(uri);
			HttpClientResponseHandler<Integer> responseHandler = new HttpClientResponseHandler<Integer>() {
				@Override
				public Integer handleResponse(ClassicHttpResponse response) throws IOException {
					try {
						updateRateLimits(response);
						int rcode = response.getCode();
						if (rcode != HttpURLConnection.HTTP_OK) {
							logger.error("getDeviceListPage {} {}", request.getUri(), rcode);
							return rcode;
						}
						final String obody_text = EntityUtils.toString(response.getEntity());
			    		JSONObject deviceList = new JSONObject(obody_text);
			    		String key = getCentralDeviceListKey();
			    		if (!deviceList.has(key)) {
							logger.error("getDeviceListPage {}", obody_text);
							throw new RuntimeException(obody_text);
						}
						JSONArray devices = (JSONArray)deviceList.get(key);
						int device_count = devices.length();
						// pageCount is the size of the page before processCentralDevice filtering,
						// so a full page where every device is dropped still signals that more may
						// follow. It is only set on a 200 response with the key present.
						pageCount.set(device_count);
						for (int i = 0; i < device_count; ++i) {
							JSONObject deviceInfo = devices.getJSONObject(i);
							deviceInfo = processCentralDevice(deviceInfo);
							if (deviceInfo != null) {
								// Each kept device must carry a string "serial"; a serial seen
								// again overwrites the earlier entry.
								String device_serial = deviceInfo.getString("serial");
								results.put(device_serial, deviceInfo);
							}
						}
						if (logger.isDebugEnabled()) logger.debug("getDeviceListPage done {}", obody_text);
						return rcode;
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
	 * Walks the device list page by page through getDeviceListPage and returns the last HTTP
	 * status; on a non-200 page the loop stops and results keep the devices from earlier pages.
	 */
	@Override
	public int getDeviceList(String group, String label, String site, String serial, Map<String, JSONObject> results) {
		logger.debug("start getDeviceList {}", results.size());
		int offset = 0;
		// Pages of 1000 are requested until one comes back shorter, so every matching device is
		// added to results.
		AtomicInteger pageCount = new AtomicInteger();
		int rcode;
		// Example: with 2500 matching devices the pages at offsets 0, 1000 and 2000 return 1000,
		// 1000 and 500, and the loop stops after the third. With exactly 2000, a third request at
		// offset 2000 returns 0 and ends it.
		do {
			rcode = getDeviceListPage(group, label, site, serial, offset, 1000, results, pageCount);
			offset += 1000;
		} while (rcode == HttpURLConnection.HTTP_OK && pageCount.get() == 1000);
		logger.debug("done getDeviceList {} {}", rcode, results.size());
		return rcode;
	}
	
	/**
	 * Starts one troubleshooting command on the device with the given serial; command only appears
	 * in the log, and command_id alone is sent. On 200 the parsed body is returned unchanged;
	 * otherwise the returned object carries "_rcode", so callers can test for that key.
	 */
	@Override
	public JSONObject startDeviceTroubleshootingCommand(String serial, String command, int command_id) {
		try {
			logger.debug("start startDeviceTroubleshootingCommand {} {}", serial, command + "/" + command_id);
			// The serial is concatenated into the path unencoded; characters not allowed in a URI
			// make request.getUri() throw URISyntaxException, which is wrapped below.
			String requestUrl = "https://" + capi2Provider.getFQDN() + "/troubleshooting/v1/devices/" + serial;
			HttpPost request = new HttpPost(requestUrl);
			logger.debug("startDeviceTroubleshootingCommand {}", request.getUri());
			request.setHeader("Accept", "application/json");
			request.setHeader("Authorization", "Bearer " + capi2Provider.getAccessToken());
			request.setHeader("Content-Type", "application/json");
			// For command_id 7 the body is { "device_type": "<type>", "commands": [ {
			// "command_id": 7 } ] }, with the device type inserted as-is between the quotes.
			String jsonBody = "{ \"device_type\": \"" + getCentralDeviceType() + 
					"\", \"commands\": [ { \"command_id\": " + command_id + " } ] }";
			request.setEntity(new StringEntity(jsonBody));
			final HttpHost target = HttpHost.create(request.getUri());
			HttpClientResponseHandler<JSONObject> responseHandler = new HttpClientResponseHandler<JSONObject>() {
				@Override
				public JSONObject handleResponse(ClassicHttpResponse response) throws IOException {
					try {
						updateRateLimits(response);
						int rcode = response.getCode();
						if (rcode != HttpURLConnection.HTTP_OK) {
							logger.error("startDeviceTroubleshootingCommand {} {}", request.getUri(), rcode);
							JSONObject status = null;
							// Any failure reading or parsing the error body is ignored so the
							// caller still receives a status object.
							try {
								String obody_text = EntityUtils.toString(response.getEntity());
								status = new JSONObject(obody_text);
							} catch (ParseException | IOException | JSONException e) {
							}
							if (status != null) {
								status.put("_rcode", rcode);
								return status;
							}
							// Fallback when the error body is not JSON: for a 404 the result is
							// {"_rcode":404}.
							status = new JSONObject("{\"_rcode\":" + rcode + "}");
							return status;
						}
						String obody_text = EntityUtils.toString(response.getEntity());
						JSONObject status = new JSONObject(obody_text);
						logger.debug("startDeviceTroubleshootingCommand done {}", obody_text);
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
	 * Reads the output of a troubleshooting session for the device by session_id, using the same
	 * error convention as startDeviceTroubleshootingCommand: a non-200 status yields an object
	 * with "_rcode".
	 */
	@Override
	public JSONObject getDeviceTroubleshootingCommandOutput(String serial, int session_id) {
		try {
			logger.debug("start getDeviceTroubleshootingCommandOutput {} {}", serial, session_id);
			List<NameValuePair> nvps = new ArrayList<>();
			nvps.add(new BasicNameValuePair("session_id", "" + session_id));
			String requestUrl = "https://" + capi2Provider.getFQDN() + "/troubleshooting/v1/devices/" + serial;
			HttpGet request = new HttpGet(requestUrl);
			URI uri = new URIBuilder(new URI(requestUrl))
					.addParameters(nvps)
					.build();
			request.setUri(uri);
			logger.debug("getDeviceTroubleshootingCommandOutput {}", request.getUri());
			request.setHeader("Accept", "application/json");
			request.setHeader("Authorization", "Bearer " + capi2Provider.getAccessToken());
	    	final HttpHost target = HttpHost.create(request.getUri());
			HttpClientResponseHandler<JSONObject> responseHandler = new HttpClientResponseHandler<JSONObject>() {
				@Override
				public JSONObject handleResponse(ClassicHttpResponse response) throws IOException {
					try {
						updateRateLimits(response);
						int rcode = response.getCode();
						if (rcode != HttpURLConnection.HTTP_OK) {
							logger.error("getDeviceTroubleshootingCommandOutput {} {}", request.getUri(), rcode);
							JSONObject status = null;
							try {
								String obody_text = EntityUtils.toString(response.getEntity());
								status = new JSONObject(obody_text);
							} catch (ParseException | IOException | JSONException e) {
							}
							if (status != null) {
								status.put("_rcode", rcode);
								return status;
							}
							status = new JSONObject("{\"_rcode\":" + rcode + "}");
							return status;
						}
						String obody_text = EntityUtils.toString(response.getEntity());
						JSONObject statusInfo = new JSONObject(obody_text);
						// optString yields an empty string when "status" or "message" is missing,
						// so logging never fails; the whole object is returned either way.
						String status = statusInfo.optString("status");
						String message = statusInfo.optString("message");
						logger.debug("getDeviceTroubleshootingCommandOutput done status: {} message: {}", status, message);
						return statusInfo;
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
	 * Deletes the stored output of a troubleshooting session and returns only the HTTP status.
	 */
	@Override
	public int clearDeviceTroubleshootingCommandOutput(String serial, int session_id) {
		try {
			logger.debug("start clearDeviceTroubleshootingCommandOutput {} {}", serial, session_id);
			List<NameValuePair> nvps = new ArrayList<>();
			nvps.add(new BasicNameValuePair("session_id", "" + session_id));
			String requestUrl = "https://" + capi2Provider.getFQDN() + "/troubleshooting/v1/devices/" + serial;
			HttpDelete request = new HttpDelete(requestUrl);
			// URISyntaxException from building the URI is wrapped right here, before the headers
			// are set.
			try {
				URI uri = new URIBuilder(new URI(requestUrl))
						.addParameters(nvps)
						.build();
				request.setUri(uri);
				logger.debug("clearDeviceTroubleshootingCommandOutput {}", request.getUri());
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
			request.setHeader("Accept", "application/json");
			request.setHeader("Authorization", "Bearer " + capi2Provider.getAccessToken());
	    	final HttpHost target = HttpHost.create(request.getUri());
			HttpClientResponseHandler<Integer> responseHandler = new HttpClientResponseHandler<Integer>() {
				@Override
				public Integer handleResponse(ClassicHttpResponse response) throws IOException {
					try {
						updateRateLimits(response);
						int rcode = response.getCode();
						if (rcode != HttpURLConnection.HTTP_OK) {
							logger.error("clearDeviceTroubleshootingCommandOutput {} {}", request.getUri(), rcode);
							return rcode;
						}
						// The body of a successful delete is read only to log it; the method
						// result is the status code.
						String obody_text = EntityUtils.toString(response.getEntity());
						logger.debug("clearDeviceTroubleshootingCommandOutput done {}", obody_text);
						return rcode;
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
}
