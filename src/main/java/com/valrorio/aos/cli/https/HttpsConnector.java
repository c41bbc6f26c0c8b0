/*
 * Runs command-line commands on a controller over HTTPS, using the controller's hostname and port.
 * connect() builds an AosGuiHttpClient and opens its session. send(), download() and isAvailable()
 * then use that client, so connect() must run first. send() posts the command with the session
 * cookie and the start time, and fills the Result with times, status, output and content type.
 * Async sending, help and the telnet shell are not provided.
 */
package com.valrorio.aos.cli.https;

import com.valrorio.aos.cli.Connector;
import com.valrorio.aos.cli.Result;
import com.valrorio.aos.common.Controller;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.CompletableFuture;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpsConnector implements Connector {

	private static final Logger logger = LoggerFactory
			.getLogger(HttpsConnector.class);

	// connection information
	private Controller controller;
	
	// connection state
	private AosGuiHttpClient httpClient;

	/**
	 * The constructor.
	 * 
	 * @param controller
	 *            The controller to get hostname/port information from.
	 */
	public HttpsConnector(Controller controller) {
		this.controller = controller;
	}


	@Override
	public void connect() throws IOException {

		// Each connect() makes a new client and drops the previous reference; send and download
		// always use the latest one.
		httpClient = new AosGuiHttpClient();
		
		httpClient.connect(controller);
		
		logger.debug("Connected: {}", controller.getHostname());
	}


	@Override
	public void send(Result result) throws IOException{
	
		final String command = result.getQuery().getCommand();
		
		logger.debug("sending command: {}", command);

		final long t0 = System.currentTimeMillis();
		
		result.setLocalBeginTime(t0);
		
		// The target URL is rebuilt on every send, so hostname or port changes in the controller
		// take effect on the next command.
		HttpPost httpPost = new HttpPost("https://" + controller.getHostname() + ":" + controller.getPort() +"/screens/cmnutil/execCommandReturnResult.xml");
		
		// The value of the first cookie held by the client after connect() is sent as UIDARUBA;
		// with no cookies, get(0) throws IndexOutOfBoundsException.
		String uidaruba = httpClient.getCookies().get(0).getValue();
		
		// The URL-encoded command gets the start time in whole seconds, e.g. t0 = 1234567890123
		// gives "<command>@@1234567890&UIDARUBA=<cookie value>".
		String postText = URLEncoder.encode(command, "UTF-8") + "@@" + (t0/1000) + "&UIDARUBA=" + uidaruba;
		
		httpPost.setEntity(new StringEntity(postText, "UTF-8"));
		
		httpPost.addHeader( "Content-Type", "application/x-www-form-urlencoded");
		
		HttpResponse httpResponse = httpClient.execute(httpPost, httpClient.getHttpContext());
	
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		
		String response = responseHandler.handleResponse(httpResponse);
		
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		
		logger.debug("StatusCode: {}: {}", controller.getHostname(), statusCode);
		
		result.setLocalEndTime(System.currentTimeMillis());
		
		// On 200 the body gets CRLF appended and status is its length, e.g. body "ok" gives status
		// 4. Any other code is stored negated, e.g. 404 gives -404, with empty stdout.
		if (statusCode == 200) {
			response += "\r\n";
			result.setStatus(response.length());
			result.setStdout(response);
		} else {
			result.setStatus(-statusCode);
			result.setStdout("");
		}
		
		result.setStderr("");

		// a reply without a body, such as 204, has no entity
		Header contentType = httpResponse.getEntity() != null ? httpResponse.getEntity().getContentType() : null;
		
		if (contentType != null) {
			result.setContentType(contentType.getValue());
		}	
		
		
	}

	/**
	 * Downloads a file of the controller's flash over the session of connect().
	 * 
	 * @return the number of bytes written
	 */
	public long download(String filename, File localFile) throws IOException {
		return httpClient.download(filename, localFile);
	}

	@Override
	public boolean supportsSendAsync() {
		// sendAsync always throws, so callers must check this flag before using it.
		return false;
	}
	
	@Override
	public CompletableFuture<Result> sendAsync(Result result){
		throw new RuntimeException("unsupported");
	}	
	

	
	
	@Override
	public void sendHelp(Result result) throws IOException{
		throw new IOException();
	}
	

	
	@Override
	public void disconnect(){
		// Calling disconnect() before connect() does nothing.
		if (httpClient != null){
			httpClient.close();
		}
	}
	

	
	@Override
	public void telnetShell(boolean enabled) throws IOException {
		throw new IOException();
	}


	@Override
	public int isAvailable() {
		
		// 0 only says connect() has created a client; it does not check that the session is still
		// live.
		if (httpClient != null) {
			return 0;
		}
		
		return -1;
	}
}
