/*
 * Keeps a logged-in HTTP session to a central web service and keeps it in use. The constructor
 * builds one client whose default cookie store is the same CentralCookieStore that the per-request
 * context carries, so cookies set by setup, by a login or by responses go out on later requests.
 * setup must run before probe, getVersion or run, because it sets centralUrl and the session
 * cookies. It tries cookies saved in the state file first, then cookies given as properties, then
 * a "glcpa" login. run then calls the groups endpoint every minute without end, and saveState
 * writes the cookies back to the state file.
 */
package com.valrorio.central;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;
import org.apache.hc.client5.http.protocol.RedirectStrategy;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.protocol.HttpCoreContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralGuiRunnable implements CentralRcsProvider, Runnable {
    private static final Logger logger = LoggerFactory.getLogger( CentralGuiRunnable.class );
    private CloseableHttpClient httpclient;
    private HttpCoreContext localContext;
    private CentralCookieStore centralCookieStore;
    private String name;
    private Properties centralInfo;
    private int rcsProviderId = -1;
    private Path stateFile;
    private String centralUrl;
    /**
     * Cache filled by the first getVersion call that finds a version.
     */
    private String centralVersion;

    public CentralGuiRunnable( String name, Properties centralInfo, int rcsProviderId, Path stateFile  ) {
	this.name = name;
	this.centralInfo = centralInfo;
	this.rcsProviderId = rcsProviderId;
	this.stateFile = stateFile;
	this.centralCookieStore = new CentralCookieStore();

	RequestConfig globalConfig = RequestConfig.custom().build();
	RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
	this.httpclient = HttpClients
	    .custom()
	    .setDefaultRequestConfig( globalConfig )
	    .setDefaultCookieStore( this.centralCookieStore )
	    .setRedirectStrategy( redirectStrategy )
	    .build();

	this.localContext = new HttpCoreContext();
	// Requests run with localContext read and write this same store, so cookies match the client's
	// default store.
	this.localContext.setAttribute( "http.cookie-store", this.centralCookieStore );
    }

    public String getName() {
	return this.name;
    }

    public String setup() {
	boolean haveCookies = false;

	logger.debug("setup central {}", this.name);

	String centralFQDN = this.centralInfo.getProperty("central");
	if( centralFQDN != null ) {
	    this.centralUrl = "https://" + centralFQDN;
	    logger.debug("central fqdn: {} url: {}", centralFQDN, this.centralUrl);
	}

	// Saved cookies are used only when both the "central" property and a state file are present.
	// Only the csrftoken and session cookies for this host are copied over, and they count only if
	// fetchGroups returns 0. A RuntimeException from that request is logged, and setup falls
	// through to the other methods.
	if( centralFQDN!=null && this.stateFile!=null ) {
	    CentralCookieStore stateCookieStore = new CentralCookieStore();
	    String stateFilename = this.stateFile.toString();
	    int ncookies = CentralHelpers.loadCookies(stateFilename, stateCookieStore);
	    if( ncookies > 0 ) {
		Cookie csrfToken = CentralHelpers.getCookie(stateCookieStore, "csrftoken", centralFQDN);
		Cookie sessionId = CentralHelpers.getCookie(stateCookieStore, "session", centralFQDN);
		if( csrfToken!=null && sessionId!=null ) {
		    this.centralCookieStore.addCookie(csrfToken);
		    this.centralCookieStore.addCookie(sessionId);
		    int groupsStatus = 0;
		    try {
			groupsStatus = fetchGroups();
			if( groupsStatus == 0 ) {
			    haveCookies = true;
			    logger.debug("central state loaded: {} {}", this.name, stateFilename);
			}
		    } catch(RuntimeException e) {
			logger.debug("central state ignored: {} {}", stateFilename, e.getMessage());
		    }
		} else {
		    logger.debug("central state ignored: {} {}", this.name, stateFilename);
		}
	    } else {
		logger.debug("central state ignored: no cookies found in {}", this.name);
	    }
	}

	// Cookies given as properties come before a login; when both csrftoken and session are set, no
	// login is tried.
	if( haveCookies==false ) {
	    String csrfToken = this.centralInfo.getProperty("csrftoken");
	    String sessionId = this.centralInfo.getProperty("session");

	    if( csrfToken!=null && sessionId!=null ) {
		logger.debug("setup central cookies {} {}", centralFQDN, this.centralUrl);
		BasicClientCookie csrfCookie = new BasicClientCookie("csrftoken", csrfToken);
		// Both cookies are scoped to the central host with path "/", so the client sends them on
		// every request to that host.
		csrfCookie.setDomain(centralFQDN);
		csrfCookie.setPath("/");
		this.centralCookieStore.addCookie(csrfCookie);
		BasicClientCookie sessionCookie = new BasicClientCookie("session", sessionId);
		sessionCookie.setDomain(centralFQDN);
		sessionCookie.setPath("/");
		this.centralCookieStore.addCookie(sessionCookie);
		logger.debug("user-provided central cookies {}", centralFQDN);
	    } else {
		String loginUri = this.centralInfo.getProperty("login");
		if( loginUri == null ) {
		    logger.debug("setup central failed: no property login");
		    return "no property \"login\" found";
		}
		logger.debug("setup login {}", loginUri);
		String loginScheme = loginUri;
		String loginUrl = null;
		String[] splits = loginUri.split(":", 2);
		if( splits.length == 2 ) {
		    loginScheme = splits[0];
		    loginUrl = splits[1];
		} else if( splits.length == 1 ) {
		    loginScheme = splits[0];
		    loginUrl = null;
		}
		logger.debug("loginScheme [{}] loginUrl [{}]", loginScheme, loginUrl);
		if( loginScheme.equals("glcpa") ) {
		    GLCPAHelper glcpaHandler = new GLCPAHelper();
		    LoginHelperResult loginResult = glcpaHandler.login(loginUrl, this.centralInfo, this.stateFile);
		    if( loginResult == null ) {
			logger.debug("setup GLCPA failed: login failed");
			return "GLCPA login failed";
		    }
		    // The login's URL replaces any URL built from the "central" property, and getFQDN
		    // takes its host when that property is absent.
		    this.centralUrl = loginResult.getUrl();
		    CookieStore loginCookieStore = loginResult.getCookieStore();
		    this.centralCookieStore.addCookies(loginCookieStore);
		    logger.debug("login-based central cookies {}", loginUri);
		} else {
		    // Other schemes throw here, unlike the failures above, which return a message.
		    throw new RuntimeException("Unsupported login property: " + loginUri);
		}
	    }
	}

	// update the cookie timestamp
	this.centralCookieStore.setUpdatedAt(System.currentTimeMillis());

	logger.debug("central cookies: {}", this.centralCookieStore);

	// Null means success; any non-null return is a message saying why setup failed.
	return null;
    }

    /**
     * Returns 0 when the session is accepted and -1 otherwise; request errors propagate as
     * RuntimeException.
     */
    public int probe() {
	logger.debug("probe {}", this.name);
	return fetchGroups();
    }

    public String getUrl() {
	logger.debug("getUrl {}", this.centralUrl);
	return this.centralUrl;
    }

    /**
     * The "central" property, else the host of the URL that the login returned.
     */
    public String getFQDN() {
	String centralFQDN = this.centralInfo.getProperty("central");
	if( centralFQDN == null && this.centralUrl != null ) {
	    centralFQDN = URI.create(this.centralUrl).getHost();
	}
	return centralFQDN;
    }

    /**
     * Synchronized, so callers who race on the first call trigger only one fetch. A null result
     * (non-200 or no build_no found) is not cached, so the next call fetches again.
     */
    public synchronized String getVersion() {
	if( this.centralVersion == null ) {
	    this.centralVersion = fetchVersion(centralUrl + "/frontend");
	}
	return this.centralVersion;
    }

    public CentralCookieStore getCookieStore() {
	logger.debug("current cookiestore {}", this.centralCookieStore);
	return this.centralCookieStore;
    }

    /**
     * Needs a non-null stateFile and returns whatever saveCookies reports.
     */
    public int saveState() {
	String stateFilename = this.stateFile.toString();
	return CentralHelpers.saveCookies(this.centralCookieStore, stateFilename);
    }

    public void run() {
	logger.debug("run {}", this.name);
	// Sleeps before each request, so the first one comes a minute after start. Interrupts are
	// swallowed and the loop never exits. Any Throwable is logged, so one failed request does not
	// end the thread, and the result is discarded.
	while(true) {
	    try { Thread.sleep(60*1000); } catch(InterruptedException ee) {}
	    try {
		fetchGroups();
	    } catch(Throwable t) {
		logger.error("run {} {}", this.name, t.getMessage());
	    }
	}
    }

    /**
     * Returns 0 only when the body parses as a JSON object holding "count". A non-JSON body, such
     * as a login page, leaves -1, and the HTTP status is not checked. Only a small first page
     * (limit 8, offset 0) is requested.
     */
    private int fetchGroups() {
	int result = -1;
	try {
	    HttpGet request = new HttpGet(this.centralUrl + "/groups/v2/limit/8/offset/0");
	    request.setHeader("Accept", "*/*");

	    logger.debug("fetchGroups {} {}", this.name, request.getUri());
	    CloseableHttpResponse response = this.httpclient.execute(request, localContext);
	    String jsonOutput = EntityUtils.toString(response.getEntity());
	    try {
		JSONObject groups = new JSONObject(jsonOutput);
		logger.debug("fetchGroups {} {}", response.toString(), jsonOutput);
		if( groups.has("count") ) {
		    result = 0;
		}
	    } catch(JSONException je) {
	    }
	} catch (IOException e) {
	    // Checked I/O, parse and URI errors become unchecked, which is what setup's catch and
	    // run's catch handle.
	    throw new RuntimeException(e);
	} catch (ParseException e ) {
	    throw new RuntimeException(e);
	} catch (URISyntaxException e ) {
	    throw new RuntimeException(e);
	}
	return result;
    }

    private String fetchVersion( String frontendUrl ) {
	String version = null;
	try {
	    HttpGet request = new HttpGet( frontendUrl );
	    logger.debug("fetch version {}", request.getUri());
	    CloseableHttpResponse response = this.httpclient.execute(request, localContext);
	    // Any status other than 200 yields null, so getVersion retries on a later call.
	    if( response.getCode() != 200 ) {
		// read to the end, which gives the connection back to the pool
		EntityUtils.consume(response.getEntity());
		return null;
	    }

	    String obody_text = EntityUtils.toString(response.getEntity());
	    // The version is scraped from text, not parsed. From "build_no: '1.2/7'," the cut at the
	    // comma leaves "build_no: '1.2/7'", the quotes give "1.2/7", and the text before the slash
	    // gives "1.2".
	    int buildNoIndex = obody_text.indexOf("build_no");
	    if( buildNoIndex >= 0 ) {
		String buildNoText = obody_text.substring(buildNoIndex);
		String rawVersion = null;
		// The value ends at the first comma; if there is none, it ends at the first newline; if
		// there is neither, no version is taken.
		int endIndex = buildNoText.indexOf(",");
		if( endIndex >= 0 ) {
		    rawVersion = buildNoText.substring(0, endIndex);
		} else {
		    endIndex = buildNoText.indexOf("\n");
		    if( endIndex >= 0 ) {
			rawVersion = buildNoText.substring(0, endIndex);
		    }
		}
		if( rawVersion != null ) {
		    int quoteStart = rawVersion.indexOf("\'");
		    int quoteEnd = rawVersion.lastIndexOf("\'");
		    // At least two single quotes are needed; otherwise version stays null.
		    if( quoteStart >= 0 && quoteEnd >quoteStart ) {
			rawVersion = rawVersion.substring(quoteStart + 1, quoteEnd);
			String [] splits = rawVersion.split("/", 2);
			version = splits[0];
		    }
		}
	    }
	    logger.debug("fetched version {}", version);
	} catch (IOException e) {
	    throw new RuntimeException(e);
	} catch (URISyntaxException e) {
	    throw new RuntimeException(e);
	} catch (ParseException e) {
	    throw new RuntimeException(e);
	}
	return version;
    }
}
