package com.valrorio.central;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud platform login for a Central file with login=glcpa:<url> and username, password and
 * workspace.
 *
 * POST <url> with the form fields username, password and workspace answers 200 and
 * {"url":"https://<central>","cookies":{"csrftoken":"...","session":"..."}}; the cookies are set
 * for the host of "url", path "/". The cookies that an earlier run saved in the state file are
 * used instead while the Central still answers its groups request with them.
 */
public class GLCPAHelper {
    private static final Logger logger = LoggerFactory.getLogger( GLCPAHelper.class );

    /**
     * Returns null when the login fails.
     */
    public LoginHelperResult login( String loginUrl, Properties centralInfo, Path stateFile ) {
	try( CloseableHttpClient httpclient = HttpClients.createDefault() ) {
	    if( stateFile != null ) {
		CentralCookieStore stateCookieStore = new CentralCookieStore();
		if( CentralHelpers.loadCookies(stateFile.toString(), stateCookieStore) > 0 ) {
		    for( Cookie session : stateCookieStore.getCookies() ) {
			String url = "https://" + session.getDomain();
			if( session.getName().equals("session") && CentralHelpers.getCookie(stateCookieStore, "csrftoken", session.getDomain()) != null
			    && isSessionValid(url, stateCookieStore) ) {
			    logger.debug("login state reused: {} {}", url, stateFile);
			    return new LoginHelperResult(url, stateCookieStore);
			}
		    }
		}
	    }

	    if( loginUrl == null ) {
		logger.error("login: no login url, use login=glcpa:<url>");
		return null;
	    }
	    HttpPost request = new HttpPost(loginUrl);
	    List<NameValuePair> form = new ArrayList<NameValuePair>();
	    for( String key : new String[] { "username", "password", "workspace" } ) {
		form.add(new BasicNameValuePair(key, centralInfo.getProperty(key)));
	    }
	    request.setEntity(new UrlEncodedFormEntity(form));
	    logger.debug("login {} {}", loginUrl, centralInfo.getProperty("username"));
	    return httpclient.execute(request, response -> {
		String body = EntityUtils.toString(response.getEntity());
		if( response.getCode() != 200 ) {
		    logger.error("login failed: {} {}", response.getCode(), body);
		    return null;
		}
		JSONObject reply = new JSONObject(body);
		String url = reply.getString("url");
		JSONObject cookies = reply.getJSONObject("cookies");
		CentralCookieStore cookieStore = new CentralCookieStore();
		for( String name : cookies.keySet() ) {
		    BasicClientCookie cookie = new BasicClientCookie(name, cookies.getString(name));
		    cookie.setDomain(URI.create(url).getHost());
		    cookie.setPath("/");
		    cookieStore.addCookie(cookie);
		}
		return new LoginHelperResult(url, cookieStore);
	    });
	} catch( Exception e ) {
	    logger.error("login failed: {}", e.getMessage());
	    return null;
	}
    }

    /**
     * The same check as the session keepalive: the groups reply is JSON with a "count" key.
     */
    private boolean isSessionValid( String url, CentralCookieStore cookieStore ) {
	try( CloseableHttpClient httpclient = HttpClients.custom().setDefaultCookieStore(cookieStore).build() ) {
	    return httpclient.execute(new HttpGet(url + "/groups/v2/limit/8/offset/0"),
				      response -> new JSONObject(EntityUtils.toString(response.getEntity())).has("count"));
	} catch( Exception e ) {
	    logger.debug("login state ignored: {}", e.getMessage());
	    return false;
	}
    }
}
