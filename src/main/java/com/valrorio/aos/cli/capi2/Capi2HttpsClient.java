/*
 * Queries a cloud management REST API over HTTPS and turns device, site and label lists into small
 * one-column tables for a command's datasource. fetchDatasourceCapi2 hands a "capi2:" command to
 * one of three fetchers. Those fetchers call list methods that send GET requests built from the
 * provider's host name and bearer token. Every request runs through the client from getRLC with
 * the shared localContext, and every response goes to updateRateLimits before its status is
 * checked. Per-device-class list URLs, result keys and extra query parameters come from a JSON
 * resource parsed once in the constructor.
 */
package com.valrorio.aos.cli.capi2;

import com.valrorio.airrecorder.AirRecorder;
import com.valrorio.central.Capi2DefaultHttpsClient;
import com.valrorio.central.Capi2Provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Capi2HttpsClient extends Capi2DefaultHttpsClient {
	private static final Logger logger = LoggerFactory.getLogger(Capi2HttpsClient.class);

	/**
	 * Parsed capi2-device-info.json, keyed by upper-case device class; getDeviceListPage reads
	 * device_list_url, device_list_key and device_list_nvps from the entry for its dclass.
	 */
	protected JSONObject deviceInfoByDeviceClass;

	public Capi2HttpsClient(String deviceClass, PrintStream printStream, Capi2Provider capi2Provider, int responseTimeoutSeconds) {
		super(deviceClass, printStream, capi2Provider, responseTimeoutSeconds);
		// The resource is read from the classpath relative to AirRecorder, and the whole document
		// is parsed into the JSONObject before the stream is closed; a failure to close is
		// ignored.
		final InputStream inputStream = AirRecorder.class.getResourceAsStream("/capi2-device-info.json");
		JSONTokener tokener = new JSONTokener(new InputStreamReader(inputStream));
		this.deviceInfoByDeviceClass = new JSONObject(tokener);
		try { inputStream.close(); } catch (IOException ie) { }
	}

	/////////////////////////////////////////////

	public int curlGet(String path, Map<String,String> parameters, StringBuilder sb, String label) {
		// Sends one GET to path on the provider's host with parameters as the query string. On 200
		// the body is appended to sb and 200 is returned; otherwise the status is returned and sb
		// is left unchanged. URI and I/O errors are rethrown as RuntimeException, so callers see
		// either a status code or an unchecked exception.
		try {	
			logger.debug("start get {} {}", label, path + parameters);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			for (String k : parameters.keySet()) {
				nvps.add(new BasicNameValuePair(k, parameters.get(k)));
			}

			String requestUrl = "https://" + capi2Provider.getFQDN() + path;

			HttpGet request = new HttpGet(requestUrl);
			URI uri = new URIBuilder(new URI(requestUrl)).addParameters(nvps).build();
			request.setUri(uri);
			logger.debug("curlGet {} {}", label, request.getUri());
			request.setHeader("Accept", "application/json");
			request.setHeader("Authorization", "Bearer " + capi2Provider.getAccessToken());
			// Scheme, host and port are taken from the final URI, so execute connects to the host
			// the request names.
			HttpHost target = HttpHost.create(uri);

			HttpClientResponseHandler<Integer> responseHandler = new HttpClientResponseHandler<Integer>() {
				public Integer handleResponse(ClassicHttpResponse response) throws IOException {
					try {
						String labelText = (label == null) ? "" : label;
						// Rate limits are updated before the status check, so non-200 responses
						// are recorded as well.
						updateRateLimits(response);

						int rcode = response.getCode();
						if (rcode != 200 ) {
							logger.debug("curlGet {} {}", labelText, request.getUri() + " " + rcode);
							return rcode;
						}
						String responseBody = EntityUtils.toString(response.getEntity());
						logger.debug("curlGet done {} {}", labelText, rcode + " " + responseBody);
						sb.append(responseBody);
						return rcode;
					}
					catch (ParseException pe) {
						throw new RuntimeException(pe);
					}
					catch (URISyntaxException ue) {
						throw new RuntimeException(ue);
					}	
				}
			};				

			// The handler's Integer is what this method returns; label only affects logging.
			return getRLC().execute(target, request, this.localContext, responseHandler);
		}
		catch (URISyntaxException ue) {
			throw new RuntimeException(ue);
		}
		catch (IOException ie) {
			throw new RuntimeException(ie);
		}			
	}

	///////////////////////////////////////////

	public JSONArray fetchDatasourceSerial(String path, String vColumn, String vMarker) {
		// Turns a path such as /serial/ap/group into a table of serials. Splitting with limit 4
		// gives ["", "serial", "ap", "group"], so splits[2] is the device class, and the last
		// segment decides whether vMarker filters by group, label or site.
		logger.debug("fetching datasource serial: {}", path);
		
		String group = null;
		String label = null;
		String site = null;
		String dclass = null;

		String[] splits = path.split("/", 4);
		if (splits.length != 4) {
			throw new RuntimeException("malformed path: " + path);
		}

		dclass = splits[2].toUpperCase();

		// Any other class is rejected here; getDeviceListPage looks dclass up in
		// deviceInfoByDeviceClass and filters ACX and ASW by switch type.
		if ( !(   dclass.equals("AP")
			   || dclass.equals("GW") 
			   || dclass.equals("ACX")
			   || dclass.equals("ASW") )) {
			 throw new RuntimeException("unsupported device class: " + dclass);
		}

		// The suffix is tested on the whole path, so /serial/ap/x/group still counts as a group
		// request.
		if (path.endsWith("/group")) {
			this.printStream.println("Fetching " + dclass + " list by group: " + vMarker);
			group = vMarker;
		}
		else if (path.endsWith("/label")) {
			this.printStream.println("Fetching " + dclass + " list by label: " + vMarker);
			label = vMarker;
		}
		else if (path.endsWith("/site")) {
			printStream.println("Fetching " + dclass + " list by site: " + vMarker);
			site = vMarker;
		}
		else {
			throw new RuntimeException("unsupported path: " + path);
		}

		Map<String,JSONObject> serials = new HashMap<String,JSONObject>();
	
		int rcode = getDeviceList(dclass, group, label, site, /*serial*/null, serials);
		if (rcode != 200) throw new RuntimeException(dclass + " list failed: " + rcode);
		
		// only devices reported as up are listed
		JSONArray serialList = new JSONArray();
		// The first row is a header holding vColumn; each later row is a one-element array with a
		// serial, in HashMap order.
		serialList.put(new JSONArray().put(vColumn));
		for (String serial : serials.keySet()) {
			String status = serials.get(serial).optString("status");
			// optString gives an empty string when status is missing, so such devices are skipped
			// rather than causing an error.
			if (!status.equalsIgnoreCase("up")) continue;
			serialList.put(new JSONArray().put(serial));
		}		
		return serialList;
	}

	///////////////////////////////////////////

	protected int getDeviceListPage(String dclass, String group, String label, String site, String serial, int offset, int limit, Map<String,JSONObject> results, AtomicInteger pageCount) {

		// Fetches one page of devices of class dclass and adds each kept device to results keyed
		// by serial, overwriting a serial already present. It stores the raw number of returned
		// entries in pageCount for getDeviceList's loop and returns the HTTP status. I/O, URI and
		// JSON errors are rethrown as RuntimeException.
		try {
			logger.debug("start getDeviceListPage at offset {} limit {}", offset, limit);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("offset", ""+offset));
			nvps.add(new BasicNameValuePair("limit", ""+limit));

			// Null filters are left out of the query, which lets fetchDatasourceSerial set just
			// one of group, label or site.
			if (group != null) nvps.add(new BasicNameValuePair("group", group));
			if (label != null) nvps.add(new BasicNameValuePair("label", label));	
			if (site != null) nvps.add(new BasicNameValuePair("site", site));
			if (serial != null) nvps.add(new BasicNameValuePair("serial", serial));

			// extra query parameters configured per device class
			JSONObject deviceListCustomNVPs = deviceInfoByDeviceClass.getJSONObject(dclass).getJSONObject("device_list_nvps");

			if ( deviceListCustomNVPs != null) {
				for (String k : JSONObject.getNames(deviceListCustomNVPs)) {
					nvps.add(new BasicNameValuePair(k, deviceListCustomNVPs.getString(k)));
				}
			}
			// The list path comes from the device-class entry, unlike the fixed paths used for
			// sites and labels.
			String requestUrl = "https://" + capi2Provider.getFQDN() + deviceInfoByDeviceClass.getJSONObject(dclass).getString("device_list_url");
			HttpGet request = new HttpGet(requestUrl);
			URI uri = new URIBuilder(new URI(requestUrl)).addParameters(nvps).build();
			request.setUri(uri);
			logger.debug("getDeviceListPage {}", request.getUri());
			request.setHeader("Accept", "application/json");
			request.setHeader("Authorization", "Bearer " + capi2Provider.getAccessToken());
			HttpHost target = HttpHost.create(uri);

			HttpClientResponseHandler<Integer> responseHandler = new HttpClientResponseHandler<Integer>() {
				public Integer handleResponse(ClassicHttpResponse response) throws IOException {
					try {
						updateRateLimits(response);

						int rcode = response.getCode();
						if (rcode != 200 ) {
							logger.debug("getDeviceListPage {} {}", request.getUri(), rcode);
							return rcode;
						}
						String responseBody = EntityUtils.toString(response.getEntity());
						JSONObject deviceList = new JSONObject(responseBody);
						// The device array sits under a per-class key; a 200 body without that key
						// is treated as an error, and the body text becomes the exception message.
						String key = deviceInfoByDeviceClass.getJSONObject(dclass).getString("device_list_key");
						if (!deviceList.has(key)) {
							logger.error("getDeviceListPage {}", responseBody);
							throw new RuntimeException(responseBody);
						}
						JSONArray devices = (JSONArray) deviceList.get(key);

						int device_count = devices.length();
						// pageCount records entries before filtering, so dropping switches of the
						// wrong type does not end paging early: a page of 1000 entries with 300
						// kept still leads to another request.
						pageCount.set(device_count);
						for (int i = 0; i < device_count; i++) {
							JSONObject deviceInfo = devices.getJSONObject(i);
							boolean add = true;

							// switch lists are filtered by switch type
							if (dclass.equals("ACX")) {
								String switch_type = deviceInfo.optString("switch_type");
								String ip_address = deviceInfo.optString("ip_address");
								add = switch_type.equals("AOS-CX") && ip_address.length() > 0;
							}
							else if (dclass.equals("ASW")) {
								String switch_type = deviceInfo.optString("switch_type");
								add = switch_type.equals("AOS-S");
							}

							if (add) {
								// getString throws JSONException if a kept device has no serial.
								String device_serial = deviceInfo.getString("serial");
								results.put(device_serial, deviceInfo);
							}

						}
						if (logger.isDebugEnabled()) {
							logger.debug("getDeviceListPage done {}", responseBody);
						}
						return rcode;
					}
					catch (ParseException pe) {
						throw new RuntimeException(pe);
					}
					catch (URISyntaxException ue) {
						throw new RuntimeException(ue);
					}	
				}
			};				

			return getRLC().execute(target, request, this.localContext, responseHandler);
		}
		catch (IOException ie) {
			throw new RuntimeException(ie);
		}
		catch (URISyntaxException ue) {
			throw new RuntimeException(ue);
		}
		catch (JSONException je) {
			throw new RuntimeException(je);
		}		
	}

	///////////////////////////////////////////

	public int getDeviceList(String dclass, String group, String label, String site, String serial, Map<String,JSONObject> results) {
		// Returns the status of the last page requested, so a non-200 on a later page is returned
		// even though devices from earlier pages are already in results.
		logger.debug("start getDeviceList {}", results.size());
		int offset = 0;
		// Pages of 1000 are requested until one comes back shorter, so results hold every
		// matching device.
		AtomicInteger pageCount = new AtomicInteger();
		int rcode;
		do {
			rcode = getDeviceListPage(dclass, group, label, site, serial, offset, 1000, results, pageCount);
			// For example, 2500 devices take requests at offsets 0, 1000 and 2000; the third
			// returns 500 entries and the loop stops. A non-200 status also stops it.
			offset += 1000;
		} while (rcode == 200 && pageCount.get() == 1000);
		logger.debug("done getDeviceList {} {}", rcode, results.size());
		return rcode;
	}

	///////////////////////////////////////////

	public JSONArray fetchDatasourceSite(String path, String vColumn) {
		logger.debug("fetching datasource site: {}", path);

		// Only the exact path /site, in any letter case, is accepted; the table is a header row
		// with vColumn followed by one row per site name.
		if (path.equalsIgnoreCase("/site")) {
			printStream.println("Fetching site list");

			Map<String,JSONObject> sites = new HashMap<String,JSONObject>();

			int rcode = getSiteList(sites);
			if (rcode != 200) throw new RuntimeException("sites failed: " + rcode);
			
			JSONArray siteList = new JSONArray();
			siteList.put(new JSONArray().put(vColumn));
			for (String site : sites.keySet()) {
				siteList.put(new JSONArray().put(site));
			}
			return siteList;
		}
		else {
			throw new RuntimeException("unsupported path: " + path);
		}
	}

	///////////////////////////////////////////

	protected int getSiteListPage(int offset, int limit, Map<String,JSONObject> results) {

		// Requests one page of /central/v2/sites with calculate_total=false. Each site that has a
		// site_name is added to results keyed by that name; entries without one are skipped, and a
		// repeated name keeps the later entry.
		try {
			logger.debug("start getSiteListPage at offset {} limit {}", offset, limit);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("offset", ""+offset));
			nvps.add(new BasicNameValuePair("limit", ""+limit));
			nvps.add(new BasicNameValuePair("calculate_total", "false"));

			String requestUrl = "https://" + capi2Provider.getFQDN() + "/central/v2/sites";
			HttpGet request = new HttpGet(requestUrl);
			URI uri = new URIBuilder(new URI(requestUrl)).addParameters(nvps).build();
			request.setUri(uri);
			logger.debug("getSiteListPage {}", request.getUri());
			request.setHeader("Accept", "application/json");
			request.setHeader("Authorization", "Bearer " + capi2Provider.getAccessToken());
			HttpHost target = HttpHost.create(uri);

			HttpClientResponseHandler<Integer> responseHandler = new HttpClientResponseHandler<Integer>() {
				public Integer handleResponse(ClassicHttpResponse response) throws IOException {
					try {
						updateRateLimits(response);

						int rcode = response.getCode();
						if (rcode != 200 ) {
							logger.debug("getSiteListPage {} {}", request.getUri(), rcode);
							return rcode;
						}
						String responseBody = EntityUtils.toString(response.getEntity());
						JSONObject siteList = new JSONObject(responseBody);
						String key = "sites";
						if (!siteList.has(key)) {
							logger.error("getSiteListPage {}", responseBody);
							throw new RuntimeException(responseBody);
						}
						JSONArray sites = (JSONArray) siteList.get(key);

						int site_count = sites.length();
						for (int i = 0; i < site_count; i++) {
							JSONObject siteInfo = sites.getJSONObject(i);

							if (siteInfo.has("site_name")) {
								String site_name = siteInfo.getString("site_name");
								results.put(site_name, siteInfo);
							}
						}
						if (logger.isDebugEnabled()) {
							logger.debug("getSiteListPage done {}", responseBody);
						}
						return rcode;
					}
					catch (ParseException pe) {
						throw new RuntimeException(pe);
					}
					catch (URISyntaxException ue) {
						throw new RuntimeException(ue);
					}	
				}
			};				

			return getRLC().execute(target, request, this.localContext, responseHandler);
		}
		catch (IOException ie) {
			throw new RuntimeException(ie);
		}
		catch (URISyntaxException ue) {
			throw new RuntimeException(ue);
		}
		catch (JSONException je) {
			throw new RuntimeException(je);
		}		
	}

	///////////////////////////////////////////

	public int getSiteList(Map<String,JSONObject> results) {
		logger.debug("start getSiteList {}", results.size());
		int offset = 0;
		// Makes a single request from offset 0 with limit 1000 and returns its status; no further
		// pages are requested.
		int rcode = getSiteListPage(offset, 1000, results);
		logger.debug("done getSiteList {} {}", rcode, results.size());
		return rcode;
	}

	///////////////////////////////////////////

	public JSONArray fetchDatasourceLabel(String path, String vColumn) {
		logger.debug("fetching datasource label: {}", path);

		// Only the exact path /label, in any letter case, is accepted; the table is a header row
		// with vColumn followed by one row per label name.
		if (path.equalsIgnoreCase("/label")) {
			printStream.println("Fetching label list");

			Map<String,JSONObject> labels = new HashMap<String,JSONObject>();

			int rcode = getLabelList(labels);
			if (rcode != 200) throw new RuntimeException("labels failed: " + rcode);
			
			JSONArray labelList = new JSONArray();
			labelList.put(new JSONArray().put(vColumn));
			for (String label : labels.keySet()) {
				labelList.put(new JSONArray().put(label));
			}
			return labelList;
		}
		else {
			throw new RuntimeException("unsupported path: " + path);
		}
	}

	///////////////////////////////////////////

	protected int getLabelListPage(int offset, int limit, Map<String,JSONObject> results) {

		// Follows the same flow as getSiteListPage against /central/v1/labels, reading the labels
		// array and keying each entry by label_name.
		try {
			logger.debug("start getLabelListPage at offset {} limit {}", offset, limit);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("offset", ""+offset));
			nvps.add(new BasicNameValuePair("limit", ""+limit));
			nvps.add(new BasicNameValuePair("calculate_total", "false"));

			String requestUrl = "https://" + capi2Provider.getFQDN() + "/central/v1/labels";
			HttpGet request = new HttpGet(requestUrl);
			URI uri = new URIBuilder(new URI(requestUrl)).addParameters(nvps).build();
			request.setUri(uri);
			logger.debug("getLabelListPage {}", request.getUri());
			request.setHeader("Accept", "application/json");
			request.setHeader("Authorization", "Bearer " + capi2Provider.getAccessToken());
			HttpHost target = HttpHost.create(uri);

			HttpClientResponseHandler<Integer> responseHandler = new HttpClientResponseHandler<Integer>() {
				public Integer handleResponse(ClassicHttpResponse response) throws IOException {
					try {
						updateRateLimits(response);

						int rcode = response.getCode();
						if (rcode != 200 ) {
							logger.debug("getLabelListPage {} {}", request.getUri(), rcode);
							return rcode;
						}
						String responseBody = EntityUtils.toString(response.getEntity());
						JSONObject labelList = new JSONObject(responseBody);
						String key = "labels";
						if (!labelList.has(key)) {
							logger.error("getLabelListPage {}", responseBody);
							throw new RuntimeException(responseBody);
						}
						JSONArray labels = (JSONArray) labelList.get(key);

						int label_count = labels.length();
						for (int i = 0; i < label_count; i++) {
							JSONObject labelInfo = labels.getJSONObject(i);

							if (labelInfo.has("label_name")) {
								String label_name = labelInfo.getString("label_name");
								results.put(label_name, labelInfo);
							}
						}
						if (logger.isDebugEnabled()) {
							logger.debug("getLabelListPage done {}", responseBody);
						}
						return rcode;
					}
					catch (ParseException pe) {
						throw new RuntimeException(pe);
					}
					catch (URISyntaxException ue) {
						throw new RuntimeException(ue);
					}	
				}
			};				

			return getRLC().execute(target, request, this.localContext, responseHandler);
		}
		catch (IOException ie) {
			throw new RuntimeException(ie);
		}
		catch (URISyntaxException ue) {
			throw new RuntimeException(ue);
		}
		catch (JSONException je) {
			throw new RuntimeException(je);
		}		
	}

	///////////////////////////////////////////

	public int getLabelList(Map<String,JSONObject> results) {
		logger.debug("start getLabelList {}", results.size());
		int offset = 0;
		// One request for up to 1000 labels from offset 0; its status is returned as is.
		int rcode = getLabelListPage(offset, 1000, results);
		logger.debug("done getLabelList {} {}", rcode, results.size());
		return rcode;
	}

	///////////////////////////////////////////

	public JSONArray fetchDatasourceCapi2(String vCommand, String vMarker, String vColumn) {
		logger.debug("fetching datasource command: {} marker/column {}", vCommand, vMarker + "/" + vColumn);
		//capi2:/serial/ap/group
		String[] splits = vCommand.split(":", 2);
		if (splits.length != 2) {
			throw new RuntimeException("malformed command: " + vCommand);
		}

		String path = splits[1];

		if (vCommand.startsWith("capi2:/serial")) {
			return fetchDatasourceSerial(path, vColumn, vMarker);
		}
		else if (vCommand.startsWith("capi2:/site")) {
			return fetchDatasourceSite(path, vColumn);
		}
		else if (vCommand.startsWith("capi2:/label")) {
			return fetchDatasourceLabel(path, vColumn);
		}
		else {
			throw new RuntimeException("unsupported command: " + vCommand);
		}

	}

}
