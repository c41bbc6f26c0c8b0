/*
 * Obtains client-credentials tokens and queries the network-monitoring API over HTTPS for a
 * Capi3Provider, using Apache HttpClient 5. The constructor builds one pooled client that every
 * call shares. Its cookie store is attached both as the client default and through localContext,
 * and a response interceptor reports every status code to the provider. Each request first passes
 * through getRLC, which blocks until the rate limiter, sized from the provider's calls-per-second
 * limit, grants a permit. Response handlers turn non-200 answers into status values, while I/O,
 * URI and JSON errors surface as RuntimeException.
 */
package com.valrorio.central;

import com.valrorio.airrecorder.support.GenericCookieStore;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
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
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpResponseInterceptor;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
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

public class Capi3DefaultHttpsClient implements Capi3HttpsClient {
  private static final Logger logger = LoggerFactory.getLogger(Capi3DefaultHttpsClient.class);

  protected CloseableHttpClient httpclient;
  /**
   * A single context is reused for every request. It carries the cookie store under the
   * http.cookie-store attribute.
   */
  protected HttpCoreContext localContext;
  protected GenericCookieStore cookieStore;
  protected PrintStream printStream;
  protected Capi3Provider capi3Provider;
  /**
   * Created once in the constructor and asked for a permit by getRLC before each request.
   */
  protected RateLimiter rateLimiter;

  public Capi3DefaultHttpsClient(String deviceClass, PrintStream printStream, Capi3Provider capi3Provider) {
    this.printStream = printStream;
    cookieStore = new GenericCookieStore();

    Timeout connectTimeout = Timeout.ofSeconds(10);
    Timeout responseTimeout = Timeout.ofSeconds(15);

    // With redirects disabled, a 3xx reply reaches the handlers as a non-200 code. The 10 second
    // limit bounds the wait for a pooled connection, and the 15 second limit bounds the wait for
    // response data.
    RequestConfig globalConfig = RequestConfig.custom()
                                              .setRedirectsEnabled(false)
                                              .setConnectionRequestTimeout(connectTimeout)
                                              .setResponseTimeout(responseTimeout)
                                              .build();
    RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    // The system default SSL context trusts the JVM's default trust store, and
    // DefaultHostnameVerifier checks the server name against its certificate.
    SSLContext sslcontext = SSLContexts.createSystemDefault();
    HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
    SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder.create()
                                                                                   .setSslContext(sslcontext)
                                                                                   .setHostnameVerifier(hostnameVerifier)
                                                                                   .build();
    
    PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                                                                                                    .setSSLSocketFactory(sslSocketFactory)
                                                                                                    .build();
    
    httpclient = HttpClients.custom()
                            .setDefaultRequestConfig(globalConfig)
                            .setDefaultCookieStore(cookieStore)
                            .setRedirectStrategy(redirectStrategy)
                            .setConnectionManager(connectionManager)
                            .addResponseInterceptorLast(new Capi3HttpResponseInterceptor())
                            .build();
    localContext = new HttpCoreContext();
    // The same store is registered in the context so that requests executed with localContext read
    // and write these cookies.
    localContext.setAttribute("http.cookie-store", cookieStore);
    this.capi3Provider = capi3Provider;
    // getMaxCallsPerSecond reads the provider's properties, which must already be readable here.
    // Capi3Provider builds this client in a field initializer, after its superclass constructor
    // has run.
    this.rateLimiter = RateLimiter.start(capi3Provider.getMaxCallsPerSecond());
  }

  protected CloseableHttpClient getRLC() {
    try {
      // take waits up to 5 seconds for a permit. Each timeout is logged and the wait repeats, so
      // the call blocks for as long as take keeps returning false.
      while (!rateLimiter.take(5L, TimeUnit.SECONDS)) {
        logger.debug("getRLC SLEEPING {}", Thread.currentThread().getName());
      }
    } catch (InterruptedException e) {
      // An interrupt while waiting is rethrown unchecked, and the request is not sent.
      throw new RuntimeException(e);
    }
    return httpclient;
  }

  @Override
  public JSONObject refreshToken(String fqdn, String client_id, String client_secret, String access_token, String refresh_token) {
    try {
      logger.debug("start refreshToken");
      // fqdn names the token host, and the endpoint path is fixed.
      String requestUrl = "https://" + fqdn + "/as/token.oauth2";

      HttpPost request = new HttpPost(requestUrl);
      
      List<NameValuePair> postParameters = new LinkedList<NameValuePair>();
      postParameters.add(new BasicNameValuePair("client_id", client_id));
      postParameters.add(new BasicNameValuePair("client_secret", client_secret));
      postParameters.add(new BasicNameValuePair("grant_type", "client_credentials"));
      // The parameters are sent as an application/x-www-form-urlencoded body, making this an OAuth
      // client-credentials grant.
      request.setEntity(new UrlEncodedFormEntity(postParameters));

      URI uri = new URIBuilder(new URI(requestUrl))
          .build();
      
      request.setUri(uri);
      logger.debug("refreshToken {}", request.getUri());

      // Executing request
      request.setHeader("Accept", "application/json");

      // The target host is derived from the same URI, so execute gets an explicit host for the
      // request.
      HttpHost target = HttpHost.create(uri);
      HttpClientResponseHandler<JSONObject> responseHandler = new HttpClientResponseHandler<JSONObject>() {
          @Override
          public JSONObject handleResponse(ClassicHttpResponse response) throws IOException {
              try {
                int rcode = response.getCode();
                if (rcode != HttpStatus.SC_OK) {
                  logger.error("refreshToken {} {}", request.getUri(), rcode);
                  // A non-200 reply becomes {"_rcode": code} without its body being read.
                  // Capi3Provider reads that key with optInt and rejects the token.
                  return new JSONObject("{\"_rcode\":" + rcode + "}");
              }
              final HttpEntity obody      = response.getEntity();
              final String     obody_text = EntityUtils.toString(obody);
              // A 200 body that is not valid JSON throws JSONException, which the outer catch
              // wraps in RuntimeException.
              return new JSONObject(obody_text);
              } catch (ParseException e) {
                throw new RuntimeException(e);
              } catch (URISyntaxException e) {
                throw new RuntimeException(e);
              }
          }
      };
      
      // The permit is taken first. Executing with a handler lets the client release the connection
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
   * Sends a GET for the access-point list with limit=0 and the provider's bearer token, and
   * returns the HTTP status. A 200 body is read and discarded.
   */
  public int _probe() {
    try {
      logger.debug("start probe");
      List <NameValuePair> nvps = new ArrayList <NameValuePair>();
      nvps.add(new BasicNameValuePair("limit", "0"));
      
      String requestUrl = "https://" + capi3Provider.getFQDN() + "/network-monitoring/v1alpha1/aps";

      HttpGet request = new HttpGet(requestUrl);
      
      URI uri = new URIBuilder(new URI(requestUrl))
          .addParameters(nvps)
          .build();
      
      request.setUri(uri);
      logger.debug("probe {}", request.getUri());

      request.setHeader("Accept",        "application/json");
      // The token is read from the provider at call time, so a renewed token applies from the next
      // request on.
      request.setHeader("Authorization", "Bearer " + capi3Provider.getAccessToken());

      
      HttpHost target = HttpHost.create(uri);
      HttpClientResponseHandler<Integer> responseHandler = new HttpClientResponseHandler<Integer>() {
          @Override
          public Integer handleResponse(ClassicHttpResponse response) throws IOException {
              try {
                // Every response passes through updateRateLimits, whatever its status, before the
                // code is checked.
                updateRateLimits(response);
                int rcode = response.getCode();
                if (rcode != HttpStatus.SC_OK) {
                  logger.error("probe {} {}", request.getUri(), rcode);
                  return rcode;
                }
                final HttpEntity obody      = response.getEntity();
                // consume drains the body so the pooled connection can be reused.
                EntityUtils.consume(obody);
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

  public int probe() {
    return 200;
  }

  public String getCustomerId() {
    return "__TBD__";
  }

  protected void updateRateLimits(ClassicHttpResponse response) {
    
  }

  /**
   * Registered on the shared client, so it runs for token and API responses alike, error codes
   * included, and forwards each code to the provider.
   */
  protected class Capi3HttpResponseInterceptor implements HttpResponseInterceptor {
    /**
     *
     * @param response The response
     * @param entityDetails If response has a message body, wraps message entity
     * @param context The execution context
     * @throws org.apache.hc.core5.http.HttpException In case of an HTTP protocol violation.
     * @throws java.io.IOException If an I/O error occurs.
     */
    public void process(final HttpResponse response, EntityDetails entityDetails, final HttpContext context) throws HttpException, IOException {
      int rcode = response.getCode();
      capi3Provider.trackHttpStatusCode(rcode);
    }

  }
}
