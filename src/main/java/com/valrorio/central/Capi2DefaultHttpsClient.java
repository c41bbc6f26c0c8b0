/*
 * HTTPS client for a REST API whose host and bearer token come from a Capi2Provider. The
 * constructor builds one pooled Apache HttpClient with redirects off, hostname verification and a
 * shared cookie store. Each request first passes getRLC, which blocks on a per-second RateLimiter.
 * Capi2HttpResponseInterceptor counts every response by status class on the provider, and the
 * handlers other than refreshToken's also record the per-day remaining count from a response
 * header. Checked I/O, URI and JSON errors are wrapped in RuntimeException.
 */
package com.valrorio.central;

import com.valrorio.airrecorder.support.GenericCookieStore;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.RedirectStrategy;
import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpResponseInterceptor;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.http.protocol.HttpCoreContext;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Capi2DefaultHttpsClient implements Capi2HttpsClient {
    private static final Logger logger = LoggerFactory.getLogger(Capi2DefaultHttpsClient.class);

    /**
     * Shared by every request method and reached only through getRLC, so each call is rate
     * limited.
     */
    protected CloseableHttpClient httpclient;

    /**
     * Passed to every execute call; it carries the cookie store, so cookies set by one response
     * are sent on later requests.
     */
    protected HttpCoreContext localContext;

    protected GenericCookieStore cookieStore;

    protected PrintStream printStream;

    protected Capi2Provider capi2Provider;

    protected String deviceClass;

    protected long maxCallsPerDay = 0;

    /**
     * Field initialisers run before the constructor body, so this starts at 0. It is set to the
     * provider's daily limit at the end of the constructor, and afterwards updateRateLimits
     * overwrites it with the count the server reports.
     */
    protected volatile AtomicLong remainingPerDayCount = new AtomicLong(maxCallsPerDay);

    protected RateLimiter rateLimiter;

    public Capi2DefaultHttpsClient(String deviceClass, PrintStream printStream, Capi2Provider capi2Provider, int responseTimeoutSeconds) {
        this.printStream = printStream;
        this.deviceClass = deviceClass;

        this.cookieStore = new GenericCookieStore();
        // Used as the connection request timeout, the longest wait to lease a pooled connection;
        // the response timeout bounds the wait for data from the server.
        Timeout connectTimeout = Timeout.ofSeconds(10);
        Timeout responseTimeout = Timeout.ofSeconds(responseTimeoutSeconds);
        // With redirects disabled, 3xx responses reach the handlers unchanged, and the redirect
        // strategy below is not consulted for these requests.
        RequestConfig globalConfig = RequestConfig.custom().setRedirectsEnabled(false).
                setConnectionRequestTimeout(connectTimeout).setResponseTimeout(responseTimeout).build();
        RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();
        SSLContext sslcontext = null;
        try {
            // no trust material given, so the platform's default trust store is used
            sslcontext = SSLContexts.custom().build();
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        // Rejects server certificates whose names don't match the requested host.
        HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
        SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder.create()
                .setSslContext(sslcontext)
                .setHostnameVerifier(hostnameVerifier)
                .build();

        PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setSSLSocketFactory(sslSocketFactory)
                .build();

        // The interceptor sees every response, including refreshToken's, so every status code is
        // counted on the provider.
        this.httpclient = HttpClients.custom().
                setDefaultRequestConfig(globalConfig).
                setDefaultCookieStore(cookieStore).
                setRedirectStrategy(redirectStrategy).
                setConnectionManager(connectionManager).
                addResponseInterceptorLast(new Capi2HttpResponseInterceptor()).
                build();
        this.localContext = new HttpCoreContext();
        // The same store as the client's default, set under HttpClient's cookie-store attribute
        // name so that the context uses it too.
        localContext.setAttribute("http.cookie-store", cookieStore);

        this.capi2Provider = capi2Provider;
        this.maxCallsPerDay = capi2Provider.getMaxCallsPerDay();
        remainingPerDayCount.set(maxCallsPerDay);
        // Built from the provider's calls-per-second limit; getRLC takes from it before each
        // request.
        rateLimiter = RateLimiter.start(capi2Provider.getMaxCallsPerSecond());
    }

    /**
     * Blocks until the rate limiter grants a request, then returns the shared client. Each failed
     * take waits up to 5 seconds and logs, and the loop retries for as long as take returns false,
     * so a starved limiter holds the caller indefinitely.
     */
    protected CloseableHttpClient getRLC() {
        try {
            while ( ! rateLimiter.take(5, TimeUnit.SECONDS)) {
                logger.debug("getRLC SLEEPING {}",Thread.currentThread().getName());
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return httpclient;
    }
    /**
     * Performs an OAuth2 refresh-token grant against the /oauth2/token path of fqdn and returns
     * the parsed JSON reply. The client credentials and refresh token travel as query parameters
     * of the POST, and the current access token goes in a bearer header. Unlike the other
     * handlers, this one doesn't call updateRateLimits.
     */
    public JSONObject refreshToken(String fqdn, String client_id, String client_secret, String access_token, String refresh_token) {
        try {
            logger.debug("start refreshToken");
            // the query parameters (URL-encoded by apache HttpClient)
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("client_id", client_id));
            nvps.add(new BasicNameValuePair("client_secret", client_secret));
            // bottom line here... refresh the auth token
            nvps.add(new BasicNameValuePair("grant_type", "refresh_token"));
            nvps.add(new BasicNameValuePair("refresh_token", refresh_token));

            String requestUrl = "https://"+fqdn+"/oauth2/token";
            HttpPost request = new HttpPost(requestUrl);

            // get our actual URI with nvps added as URL-encoded query parameters
            java.net.URI uri = new URIBuilder(new java.net.URI(requestUrl)).addParameters(nvps).build();
            request.setUri(uri);
            // logged without the query, which holds the client secret and the refresh token
            logger.debug("refreshToken {}",requestUrl);

            request.setHeader("Accept", "application/json");
            request.setHeader("Authorization", "Bearer "+access_token);

            // Taken from the final URI so the scheme, host and port match the request.
            HttpHost target = HttpHost.create(uri);

            HttpClientResponseHandler<JSONObject> responseHandler = new HttpClientResponseHandler<JSONObject>() {
                @Override
                public JSONObject handleResponse(ClassicHttpResponse response) throws IOException {
                    try {
                        int rcode = response.getCode();
                        // On any status but 200 the body is left unread and a marker object is
                        // returned instead; for example, a 401 gives {"_rcode":401}, so callers
                        // check for the _rcode key rather than catch an exception.
                        if (rcode != 200) {
                            logger.error("refreshToken {} {}",requestUrl,rcode);
                            return new JSONObject("{\"_rcode\":"+rcode+"}");
                        }
                        // A body that isn't JSON makes the constructor throw JSONException, which
                        // passes out of execute and is rewrapped below.
                        String obody_text = EntityUtils.toString(response.getEntity());
                        return new JSONObject(obody_text);
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            // Executing with a handler lets the client release the response and its connection
            // once the handler returns.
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
     * Checks the token against the monitoring networks endpoint, filtered to group Global, and
     * returns the HTTP status, 200 meaning success. Apart from the URL and query it matches probe.
     */
    public int _probe() {
        try {
            logger.debug("start probe");
            // the query parameters (URL-encoded by apache HttpClient)
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("group", "Global"));

            String requestUrl = "https://"+capi2Provider.getFQDN()+"/monitoring/v2/networks";
            HttpGet request = new HttpGet(requestUrl);

            // get our actual URI with nvps added as URL-encoded query parameters
            java.net.URI uri = new URIBuilder(new java.net.URI(requestUrl)).addParameters(nvps).build();
            request.setUri(uri);
            logger.debug("probe {}",request.getUri());

            request.setHeader("Accept", "application/json");
            request.setHeader("Authorization", "Bearer "+capi2Provider.getAccessToken());

            HttpHost target = HttpHost.create(uri);

            HttpClientResponseHandler<Integer> responseHandler = new HttpClientResponseHandler<Integer>() {
                @Override
                public Integer handleResponse(ClassicHttpResponse response) throws IOException {
                    try {
                        // Runs before the status check, so the daily remaining count is recorded
                        // from error responses too.
                        updateRateLimits(response);
                        int rcode = response.getCode();
                        if (rcode != 200) {
                            // getUri declares URISyntaxException, which is why these handlers
                            // catch it.
                            logger.error("probe {} {}",request.getUri(),rcode);
                            return rcode;
                        }
                        HttpEntity entity = response.getEntity();
                        // consume the unused entity
                        EntityUtils.consume(entity);
                        return rcode;
                    } catch (URISyntaxException e) {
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
     * Probes with the smallest customers page, offset 0 and limit 1, and returns the HTTP status:
     * 200 on success, otherwise the code the server sent. A failure to connect or to build the URI
     * throws RuntimeException instead of returning a code.
     */
    public int probe() {
        try {
            logger.debug("start probe");
            // the query parameters (URL-encoded by apache HttpClient)
           List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("offset", "0"));
            nvps.add(new BasicNameValuePair("limit", "1"));

            String requestUrl = "https://"+capi2Provider.getFQDN()+"/msp_api/v1/customers";
            HttpGet request = new HttpGet(requestUrl);

            // get our actual URI with nvps added as URL-encoded query parameters
            java.net.URI uri = new URIBuilder(new java.net.URI(requestUrl)).addParameters(nvps).build();
            request.setUri(uri);
            logger.debug("probe {}",request.getUri());

            request.setHeader("Accept", "application/json");
            request.setHeader("Authorization", "Bearer "+capi2Provider.getAccessToken());

            HttpHost target = HttpHost.create(uri);

            HttpClientResponseHandler<Integer> responseHandler = new HttpClientResponseHandler<Integer>() {
                @Override
                public Integer handleResponse(ClassicHttpResponse response) throws IOException {
                    try {
                        updateRateLimits(response);
                        int rcode = response.getCode();
                        if (rcode != 200) {
                            logger.error("probe {} {}",request.getUri(),rcode);
                            return rcode;
                        }
                        HttpEntity entity = response.getEntity();
                        // consume the unused entity
                        EntityUtils.consume(entity);
                        return rcode;
                    } catch (URISyntaxException e) {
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
     * Calls the get_country_code endpoint and returns the string under "extra" in its JSON reply.
     * It returns null when the status is neither 200 nor 403, when the body isn't JSON, or when
     * the key is absent or null.
     */
    public String getCustomerId() {
        try {
            logger.debug("start getCustomerId");
            String requestUrl = "https://"+capi2Provider.getFQDN()+"/msp_api/v2/get_country_code";
            HttpGet request = new HttpGet(requestUrl);

            // There are no query parameters here, so the builder only parses the URL and forms it
            // again.
            java.net.URI uri = new URIBuilder(new java.net.URI(requestUrl)).build();
            request.setUri(uri);
            logger.debug("getCustomerId {}",request.getUri());

            request.setHeader("Accept", "application/json");
            request.setHeader("Authorization", "Bearer "+capi2Provider.getAccessToken());

            HttpHost target = HttpHost.create(uri);

            HttpClientResponseHandler<String> responseHandler = new HttpClientResponseHandler<String>() {
                @Override
                public String handleResponse(ClassicHttpResponse response) throws IOException {
                    try {
                        updateRateLimits(response);
                        int rcode = response.getCode();
                        // A 403 body is still parsed, so an "extra" value from a forbidden reply
                        // is returned just like one from a 200.
                        if ((rcode != 200) && (rcode != 403)) {
                            logger.error("getCustomerId {} {}",request.getUri(),rcode);
                            return null;
                        }
                        String obody_text = EntityUtils.toString(response.getEntity());
                        String extra = null;
                        // A body that isn't JSON leaves extra null instead of failing the call.
                        try {
                            JSONObject status = new JSONObject(obody_text);
                            extra = status.optString("extra",null);
                        } catch (JSONException e) {
                        }
                        logger.debug("getCustomerId done extra: {}",extra);
                        return extra;
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    } catch (URISyntaxException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            return getRLC().execute(target, request, localContext, responseHandler);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Copies the server's x-ratelimit-remaining-day header into remainingPerDayCount; for example,
     * a value "4987" sets the count to 4987. Without the header the count keeps its previous
     * value.
     */
    protected void updateRateLimits(ClassicHttpResponse response) {
        try {
            // getHeader throws ProtocolException when the header appears more than once; that case
            // is only logged at debug and leaves the count unchanged.
            Header remainingPerDayHeader = response.getHeader("x-ratelimit-remaining-day");
            if (remainingPerDayHeader != null) {
                // A non-numeric value throws NumberFormatException, which is logged and leaves the
                // count as it was.
                long currentRemainingPerDayCount = Long.valueOf(remainingPerDayHeader.getValue());
                logger.debug("updateRateLimits per day {}",currentRemainingPerDayCount);
                remainingPerDayCount.set(currentRemainingPerDayCount);
            }
        } catch (ProtocolException e) {
            logger.debug("updateRateLimits {}",e);
        } catch (NumberFormatException e) {
            logger.debug("updateRateLimits {}",e);
        }
    }
    /**
     * Passes each response's status code to the provider's trackHttpStatusCode, so counting
     * happens whatever the handler later does with the response.
     */
    protected class Capi2HttpResponseInterceptor implements HttpResponseInterceptor {
        @Override
        public void process(HttpResponse response, EntityDetails entityDetails, HttpContext context) throws HttpException, IOException {
            int rcode = response.getCode();
            capi2Provider.trackHttpStatusCode(rcode);
        }
    }

}
