package com.valrorio.aos.cli.https;

import com.valrorio.aos.common.Controller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client for the controller's WebUI: trusts the controller's self-signed certificate, logs
 * in with the controller's credentials and keeps the session cookie for later requests.
 * <P>
 * Login: POST /screens/wms/wms.login with the form
 * opcode=login&amp;url=/login.html&amp;needxml=0&amp;uid=&lt;user&gt;&amp;passwd=&lt;password&gt;;
 * success is a reply below 300 that leaves a session cookie. Download: GET /flash/&lt;file&gt; with
 * the session cookie.
 */
@SuppressWarnings("deprecation")
public class AosGuiHttpClient extends DefaultHttpClient {

	private static final Logger logger = LoggerFactory.getLogger(AosGuiHttpClient.class);

	private final HttpContext httpContext = new BasicHttpContext();

	private String baseUrl;

	public AosGuiHttpClient() {
		try {
			// the controller's certificate is normally self-signed: trust any certificate and host name
			SSLSocketFactory sslSocketFactory = new SSLSocketFactory((chain, authType) -> true,
					SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			getConnectionManager().getSchemeRegistry().register(new Scheme("https", 4343, sslSocketFactory));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Logs in to the WebUI of the controller.
	 * 
	 * @throws IOException when the controller can't be reached or refuses the credentials
	 */
	public void connect(Controller controller) throws IOException {
		int timeout = controller.getTimeout() * 1000;
		HttpConnectionParams.setConnectionTimeout(getParams(), timeout);
		HttpConnectionParams.setSoTimeout(getParams(), timeout);
		baseUrl = "https://" + controller.getHostname() + ":" + controller.getPort();

		HttpPost httpPost = new HttpPost(baseUrl + "/screens/wms/wms.login");
		httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(
				new BasicNameValuePair("opcode", "login"),
				new BasicNameValuePair("url", "/login.html"),
				new BasicNameValuePair("needxml", "0"),
				new BasicNameValuePair("uid", controller.getUsername()),
				new BasicNameValuePair("passwd", controller.getPassword())), StandardCharsets.UTF_8));
		HttpResponse httpResponse = execute(httpPost, httpContext);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		EntityUtils.consume(httpResponse.getEntity());
		logger.debug("Login: {}: {}", controller.getHostname(), statusCode);

		if (statusCode >= 300 || getCookies().isEmpty()) {
			throw new IOException("Login failed: " + controller.getHostname() + ": HTTP status " + statusCode);
		}
	}

	/**
	 * The cookies of the session, the session cookie first.
	 */
	public List<Cookie> getCookies() {
		return getCookieStore().getCookies();
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	/**
	 * Downloads a file from the controller's flash into a local file.
	 * 
	 * @return the number of bytes written
	 * @throws IOException when the controller doesn't answer with the file
	 */
	public long download(String filename, File localFile) throws IOException {
		HttpGet httpGet = new HttpGet(baseUrl + "/flash/" + URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20"));
		HttpResponse httpResponse = execute(httpGet, httpContext);
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode != 200) {
			EntityUtils.consume(httpResponse.getEntity());
			throw new IOException("Download failed: " + filename + ": HTTP status " + statusCode);
		}
		try (InputStream in = httpResponse.getEntity().getContent()) {
			return Files.copy(in, localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Override
	public void close() {
		getConnectionManager().shutdown();
	}
}
