/*
 * Logs a user into a web portal by walking a SAML single sign-on sequence with one Apache
 * HttpClient and one shared cookie store, then hands that store back so the session cookies can be
 * reused. login calls the step methods in a fixed order. It finds the portal origin from the UI
 * URL's redirect, asks the portal for an auth URL, and posts the username. It then runs either a
 * six-request chain of form posts, for usernames ending in one fixed domain, or a single
 * credential post, and finally relays the closing forms. Each step parses the HTML or JSON of its
 * response with jsoup or org.json and passes an action URL plus two hidden field values to the
 * next as a three-element array. The redirect strategy records the last Location header it saw,
 * and while its flag is set it stops at 308 responses so that finishAuthentication can read the
 * redirect itself.
 */
package com.valrorio.central;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.http.protocol.HttpCoreContext;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one session's state in instance fields that login writes and the step methods read, so one
 * instance runs one login at a time; every failure inside a step surfaces as a RuntimeException
 * that login catches.
 */
public class CentralGuiSSO {

    private static final Logger logger = LoggerFactory.getLogger(CentralGuiSSO.class);

    /**
     * Built once by the constructor and used for every request, so cookies set by one step's
     * responses are sent with the next step's request.
     */
    private CloseableHttpClient httpclient;
    /**
     * Passed to every execute call; it carries the same cookie store as the client default, so
     * per-request cookie handling reads and writes the store that login returns.
     */
    private HttpCoreContext localContext;
    /**
     * Cleared at the start of each login and returned on success; it is the only session output of
     * this class.
     */
    private CookieStore cookieStore;
    /**
     * fetchPortalUrl reads it for the last redirect target, and login switches its 308 handling on
     * and off around finishAuthentication.
     */
    private RecordLastRedirect redirectStrategy;

    private String username;
    private String password;
    private String customerid;
    private String baseUrl;

    /**
     * Configures the client once: default request settings, the shared cookie store and the
     * recording redirect strategy.
     */
    public CentralGuiSSO() {
        RequestConfig globalConfig = RequestConfig.custom().build();
        this.cookieStore = new BasicCookieStore();
        this.redirectStrategy = new RecordLastRedirect();
        this.httpclient =
                HttpClients.custom()
                        .setDefaultRequestConfig(globalConfig)
                        .setDefaultCookieStore(cookieStore)
                        .setRedirectStrategy(this.redirectStrategy)
                        .build();
        this.localContext = new HttpCoreContext();
        // The cookie store is registered both as the client default and as this context attribute,
        // and both point to the same object, so cookies end up in the store handed to callers
        // whichever source the client uses.
        this.localContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);
    }

    /**
     * A status other than 200 throws with the status line, after the body is drained so that the
     * connection goes back to the pool.
     */
    private static void requireOk(CloseableHttpResponse response) throws IOException {
        if (response.getCode() != 200) {
            EntityUtils.consume(response.getEntity());
            // The exception message is the response's text form, so callers see the failing status
            // rather than the body, which has already been discarded.
            throw new RuntimeException(response.toString());
        }
    }

    private String fetchPortalUrl(String centralUiUrl) {
        try {
            HttpGet request = new HttpGet(centralUiUrl);
            logger.debug("fetching {} {}", request.getMethod(), request.getUri());
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            // Only the status and the recorded redirect are needed, so the body is drained at once
            // and the connection can be reused.
            EntityUtils.consume(response.getEntity());
            if (response.getCode() != 200) {
                throw new RuntimeException(response.toString());
            }
            String redirectUrl = redirectStrategy.getLastRedirect();
            // No redirect was recorded, so there is no origin to derive and the login cannot
            // continue.
            if (redirectUrl == null) {
                throw new RuntimeException("unable to fetch portal URL from " + centralUiUrl);
            }
            URL url = new URL(redirectUrl);
            return url.getProtocol() + "://" + url.getAuthority();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts the username as a form together with a fixed language, and expects a JSON body whose
     * auth_url names the next endpoint, which startAuthentication posts to.
     */
    private String validateUserid() {
        try {
            HttpPost request = new HttpPost(baseUrl + "/platform/login/validate/userid");
            logger.debug("validate userid {} {}", username, request.getUri());
            List<NameValuePair> postParameters = new LinkedList<>();
            postParameters.add(new BasicNameValuePair("userid", username));
            postParameters.add(new BasicNameValuePair("language", "en_US"));
            request.setEntity(new UrlEncodedFormEntity(postParameters));
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            requireOk(response);
            String obody_text = EntityUtils.toString(response.getEntity());
            JSONObject obody = new JSONObject(obody_text);
            // Reached on a 200 status whose JSON lacks the key; the message is the status line,
            // not the body.
            if (!obody.has("auth_url")) {
                throw new RuntimeException(response.toString());
            }
            String auth_url = obody.getString("auth_url");
            logger.debug("found auth_url {}", auth_url);
            return auth_url;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts the username to the auth URL and returns the action attribute of the form with id
     * login_form exactly as written in the HTML, without resolving it; login prefixes it with the
     * fixed SSO host in the non-domain branch.
     */
    private String startAuthentication(String auth_url) {
        try {
            HttpPost request = new HttpPost(auth_url);
            logger.debug("starting authentication {} {}", username, request.getUri());
            List<NameValuePair> postParameters = new LinkedList<>();
            postParameters.add(new BasicNameValuePair("pf.username", username));
            request.setEntity(new UrlEncodedFormEntity(postParameters));
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            requireOk(response);
            String obody_text = EntityUtils.toString(response.getEntity());
            Document htmlDoc = Jsoup.parse(obody_text);
            // getElementById returns null when no such form exists, and the next line then throws
            // a NullPointerException, which is a RuntimeException that login catches.
            Element loginForm = htmlDoc.getElementById("login_form");
            String idpUrl = loginForm.attributes().get("action");
            logger.debug("found IDP URL {}", idpUrl);
            return idpUrl;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Submits username and password as a form with pf.ok set to clicked, as a button press would.
     * The reply is a form carrying RelayState and SAMLResponse hidden inputs, returned as [action
     * URL, RelayState, SAMLResponse] for idpDone.
     */
    private String[] idpAthena(String idpUrl) {
        try {
            HttpPost request = new HttpPost(idpUrl);
            logger.debug("IDP athena {} {}", username, request.getUri());
            List<NameValuePair> postParameters = new LinkedList<>();
            postParameters.add(new BasicNameValuePair("pf.ok", "clicked"));
            postParameters.add(new BasicNameValuePair("pf.cancel", ""));
            postParameters.add(new BasicNameValuePair("pf.username", username));
            postParameters.add(new BasicNameValuePair("pf.pass", password));
            request.setEntity(new UrlEncodedFormEntity(postParameters));
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            requireOk(response);
            String obody_text = EntityUtils.toString(response.getEntity());
            Document htmlDoc = Jsoup.parse(obody_text);
            Elements htmlRelayState = htmlDoc.select("input[name=RelayState]");
            Elements htmlSAMLResponse = htmlDoc.select("input[name=SAMLResponse]");
            String relayState = htmlRelayState.first().attributes().get("value");
            String SAMLResponse = htmlSAMLResponse.first().attributes().get("value");
            // Takes the action from the direct parent of the SAMLResponse input, so this relies on
            // that input sitting directly inside its form.
            String postUrl = htmlSAMLResponse.first().parent().attributes().get("action");
            // Only the length of the SAML payload is logged, not its contents.
            logger.debug("found relayState {} SAMLResponse ({} chars)", relayState, SAMLResponse.length());
            return new String[] { postUrl, relayState, SAMLResponse };
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the domain branch with a GET built from a fixed start URL plus the value of the
     * TargetResource cookie, which earlier responses stored for the fixed SSO host. The reply
     * carries a SAMLRequest form, returned as [action URL, RelayState, SAMLRequest].
     */
    private String[] idpHpe1() {
        try {
            Cookie targetResource =
                    CentralHelpers.getCookie(cookieStore, "TargetResource", "sso.valrorio.com");
            String idpUrl =
                    "https://sso.valrorio.com/sp/startSSO.ping?PartnerIdpId=login.ext.hpe.com&TargetResource=https%3A%2F%2Fsso.valrorio.com%2Fidp%2FstartSSO.ping%3FPartnerSpId%3DPRD%3AAthena%3ASP%26TargetResource="
                            + targetResource.getValue();
            HttpGet request = new HttpGet(idpUrl);
            logger.debug("IDP HPE1 {} {}", username, request.getUri());
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            requireOk(response);
            String obody_text = EntityUtils.toString(response.getEntity());
            Document htmlDoc = Jsoup.parse(obody_text);
            Elements htmlRelayState = htmlDoc.select("input[name=RelayState]");
            Elements htmlSAMLRequest = htmlDoc.select("input[name=SAMLRequest]");
            String relayState = htmlRelayState.first().attributes().get("value");
            String SAMLRequest = htmlSAMLRequest.first().attributes().get("value");
            String postUrl = htmlSAMLRequest.first().parent().attributes().get("action");
            logger.debug("found relayState {} SAMLRequest {}", relayState, SAMLRequest);
            return new String[] { postUrl, relayState, SAMLRequest };
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Relays the SAMLRequest form from idpHpe1 as a form post with submit=Resume and returns the
     * next SAMLRequest form in the same three-element layout, so idpHpe3 can take the result
     * unchanged.
     */
    private String[] idpHpe2(String[] args) {
        try {
            HttpPost request = new HttpPost(args[0]);
            logger.debug("IDP HPE2 {} {}", username, request.getUri());
            List<NameValuePair> postParameters = new LinkedList<>();
            postParameters.add(new BasicNameValuePair("RelayState", args[1]));
            postParameters.add(new BasicNameValuePair("SAMLRequest", args[2]));
            postParameters.add(new BasicNameValuePair("submit", "Resume"));
            request.setEntity(new UrlEncodedFormEntity(postParameters));
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            requireOk(response);
            String obody_text = EntityUtils.toString(response.getEntity());
            Document htmlDoc = Jsoup.parse(obody_text);
            Elements htmlRelayState = htmlDoc.select("input[name=RelayState]");
            Elements htmlSAMLRequest = htmlDoc.select("input[name=SAMLRequest]");
            String relayState = htmlRelayState.first().attributes().get("value");
            String SAMLRequest = htmlSAMLRequest.first().attributes().get("value");
            String postUrl = htmlSAMLRequest.first().parent().attributes().get("action");
            logger.debug("found relayState {} SAMLRequest {}", relayState, SAMLRequest);
            return new String[] { postUrl, relayState, SAMLRequest };
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    private String[] idpHpe3(String[] args) {
        try {
            HttpPost request = new HttpPost(args[0]);
            logger.debug("IDP HPE3 {} {}", username, request.getUri());
            List<NameValuePair> postParameters = new LinkedList<>();
            postParameters.add(new BasicNameValuePair("RelayState", args[1]));
            postParameters.add(new BasicNameValuePair("SAMLRequest", args[2]));
            postParameters.add(new BasicNameValuePair("submit", "Resume"));
            request.setEntity(new UrlEncodedFormEntity(postParameters));
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            requireOk(response);
            String obody_text = EntityUtils.toString(response.getEntity());
            Document htmlDoc = Jsoup.parse(obody_text);
            Elements htmlPassword = htmlDoc.select("input[id=password]");
            // Locates the form as the parent of the input with id password, the same direct-child
            // assumption used for the SAML inputs.
            String postUrl = htmlPassword.first().parent().attributes().get("action");
            logger.debug("found relative postUrl {} ", postUrl);
            URL url = new URL(args[0]);
            postUrl = url.getProtocol() + "://" + url.getAuthority() + postUrl;
            logger.debug("found postUrl {} ", postUrl);
            return new String[] { postUrl, args[1], args[2] };
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts the credentials to the password form URL from idpHpe3, using the same fields as
     * idpAthena, and returns the resulting SAMLResponse form as [action URL, RelayState,
     * SAMLResponse].
     */
    private String[] idpHpe4(String idpUrl) {
        try {
            HttpPost request = new HttpPost(idpUrl);
            logger.debug("IDP HPE4 {} {}", username, request.getUri());
            List<NameValuePair> postParameters = new LinkedList<>();
            postParameters.add(new BasicNameValuePair("pf.ok", "clicked"));
            postParameters.add(new BasicNameValuePair("pf.cancel", ""));
            postParameters.add(new BasicNameValuePair("pf.username", username));
            postParameters.add(new BasicNameValuePair("pf.pass", password));
            request.setEntity(new UrlEncodedFormEntity(postParameters));
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            requireOk(response);
            String obody_text = EntityUtils.toString(response.getEntity());
            Document htmlDoc = Jsoup.parse(obody_text);
            Elements htmlRelayState = htmlDoc.select("input[name=RelayState]");
            Elements htmlSAMLResponse = htmlDoc.select("input[name=SAMLResponse]");
            String relayState = htmlRelayState.first().attributes().get("value");
            String SAMLResponse = htmlSAMLResponse.first().attributes().get("value");
            String postUrl = htmlSAMLResponse.first().parent().attributes().get("action");
            logger.debug("found relayState {} SAMLResponse ({} chars)", relayState, SAMLResponse.length());
            return new String[] { postUrl, relayState, SAMLResponse };
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Relays one SAMLResponse form with submit=Resume and returns the next one in the same layout;
     * step only changes the log label. login calls it with "5" and then "6", feeding each result
     * into the next call.
     */
    private String[] idpHpe56(String[] args, String step) {
        try {
            HttpPost request = new HttpPost(args[0]);
            // The step label is concatenated into the pattern, giving for example "IDP HPE5 {}
            // {}", so the two placeholders still take username and URI.
            logger.debug("IDP HPE" + step + " {} {}", username, request.getUri());
            List<NameValuePair> postParameters = new LinkedList<>();
            postParameters.add(new BasicNameValuePair("RelayState", args[1]));
            postParameters.add(new BasicNameValuePair("SAMLResponse", args[2]));
            postParameters.add(new BasicNameValuePair("submit", "Resume"));
            request.setEntity(new UrlEncodedFormEntity(postParameters));
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            requireOk(response);
            String obody_text = EntityUtils.toString(response.getEntity());
            Document htmlDoc = Jsoup.parse(obody_text);
            Elements htmlRelayState = htmlDoc.select("input[name=RelayState]");
            Elements htmlSAMLResponse = htmlDoc.select("input[name=SAMLResponse]");
            String relayState = htmlRelayState.first().attributes().get("value");
            String SAMLResponse = htmlSAMLResponse.first().attributes().get("value");
            String postUrl = htmlSAMLResponse.first().parent().attributes().get("action");
            logger.debug("found relayState {} SAMLResponse ({} chars)", relayState, SAMLResponse.length());
            return new String[] { postUrl, relayState, SAMLResponse };
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Relays the last SAMLResponse form from either branch; the reply is a form with REF and
     * TargetResource inputs, returned as [action URL, REF, TargetResource] for
     * finishAuthentication.
     */
    private String[] idpDone(String[] args) {
        try {
            HttpPost request = new HttpPost(args[0]);
            logger.debug("IDP done {}", request.getUri());
            List<NameValuePair> postParameters = new LinkedList<>();
            postParameters.add(new BasicNameValuePair("RelayState", args[1]));
            postParameters.add(new BasicNameValuePair("SAMLResponse", args[2]));
            postParameters.add(new BasicNameValuePair("submit", "Resume"));
            request.setEntity(new UrlEncodedFormEntity(postParameters));
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            requireOk(response);
            String obody_text = EntityUtils.toString(response.getEntity());
            Document htmlDoc = Jsoup.parse(obody_text);
            Elements htmlREF = htmlDoc.select("input[name=REF]");
            Elements htmlTargetResource = htmlDoc.select("input[name=TargetResource]");
            String REF = htmlREF.first().attributes().get("value");
            String TargetResource = htmlTargetResource.first().attributes().get("value");
            String postUrl = htmlTargetResource.first().parent().attributes().get("action");
            logger.debug("found REF {} TargetResource {}", REF, TargetResource);
            return new String[] { postUrl, REF, TargetResource };
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts REF and TargetResource and reads the result while login has redirect following stopped
     * at 308. A 200 status returns null, which tells login to select a customer, and a 308 returns
     * the Location value to use as the frontend URL. Any other final status throws.
     */
    private String finishAuthentication(String[] args) {
        try {
            HttpPost request = new HttpPost(args[0]);
            logger.debug("authentication finish {}", request.getUri());
            request.setHeader("Accept", "*/*");
            request.setHeader("Accept-Encoding", "gzip, deflate");
            request.setHeader("Accept-Language", "en-US,en;q=0.5");
            List<NameValuePair> postParameters = new LinkedList<>();
            postParameters.add(new BasicNameValuePair("REF", args[1]));
            postParameters.add(new BasicNameValuePair("TargetResource", args[2]));
            request.setEntity(new UrlEncodedFormEntity(postParameters));
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            // Only the status and the Location header are used, so the body is drained here.
            EntityUtils.consume(response.getEntity());
            int rc = response.getCode();
            if (rc == 200) {
                logger.debug("authentication done {}", response);
                return null;
            } else if (rc == HttpStatus.SC_PERMANENT_REDIRECT) {
                // Header name lookup is case-insensitive, so "location" matches a Location header;
                // a 308 without that header makes getValue fail with a NullPointerException.
                Header locationHeader = response.getFirstHeader("location");
                final String redirectLocation = locationHeader.getValue();
                logger.debug("authentication done {} {}", response, redirectLocation);
                return redirectLocation;
            } else {
                logger.debug("authentication failed {}", response);
                throw new RuntimeException(response.toString());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Requests the customer redirect page for its status and its cookies only, and discards the
     * body; login calls it only when finishAuthentication returned null.
     */
    private void redirectCustomer() {
        try {
            HttpGet request = new HttpGet(baseUrl + "/platform/login/redirect/customer");
            logger.debug("redirect customer {}", request.getUri());
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            EntityUtils.consume(response.getEntity());
            if (response.getCode() != 200) {
                throw new RuntimeException(response.toString());
            }
            logger.debug("redirect done {}", response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts the configured customer id as JSON, for example id "abc" gives {"cid":"abc"}, and
     * returns redirect_url from the reply, or null when the key is absent.
     */
    private String selectCustomer() {
        try {
            HttpPost request = new HttpPost(baseUrl + "/platform/login/customers/selection");
            logger.debug("select customer {} {}", customerid, request.getUri());
            request.setHeader("Content-Type", "application/json");
            // The id is inserted by plain concatenation without JSON escaping.
            request.setEntity(new StringEntity("{\"cid\":\"" + customerid + "\"}"));
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            requireOk(response);
            String obody_text = EntityUtils.toString(response.getEntity());
            JSONObject obody = new JSONObject(obody_text);
            if (!obody.has("redirect_url")) {
                return null;
            }
            String redirect_url = obody.getString("redirect_url");
            logger.debug("found redirect URL {} {}", customerid, redirect_url);
            return redirect_url;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Follows the frontend URL, with redirects enabled again, so the cookies set along that chain
     * land in the shared store; only a final status of 200 is accepted.
     */
    private void fetchFrontend(String frontendUrl) {
        try {
            HttpGet request = new HttpGet(frontendUrl);
            logger.debug("fetch frontend {}", request.getUri());
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            EntityUtils.consume(response.getEntity());
            if (response.getCode() != 200) {
                throw new RuntimeException(response.toString());
            }
            logger.debug("fetched frontend {}", response);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends the current time in milliseconds as the "_" query value, so each launch URL differs
     * from the one before.
     */
    private void launchNMS() {
        try {
            HttpGet request =
                    new HttpGet(baseUrl + "/platform/login/apps/nms/launch?_=" + System.currentTimeMillis());
            logger.debug("launchNMS {} {}", customerid, request.getUri());
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            // The status is logged but never checked, so a non-200 here does not fail the login.
            logger.debug("launchNMS status {} {}", customerid, response.toString());
            EntityUtils.consume(response.getEntity());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts an empty body with a JSON content type to the keepalive path and throws on any status
     * other than 200.
     */
    private void keepalive() {
        try {
            HttpPost request = new HttpPost(baseUrl + "/admin/user/keepalive");
            logger.debug("keepalive {}", customerid, request.getUri());
            request.setHeader("Content-Type", "application/json");
            CloseableHttpResponse response = httpclient.execute(request, localContext);
            EntityUtils.consume(response.getEntity());
            if (response.getCode() != 200) {
                throw new RuntimeException(response.toString());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Extends the library's default redirect handling to record the target of each redirect it
     * resolves and, on request, to stop at 308 responses; it uses the outer class's logger.
     */
    private class RecordLastRedirect extends DefaultRedirectStrategy {
        /**
         * False by default, so 308 responses are followed like any other redirect until login sets
         * the flag.
         */
        private boolean stopOn308 = false;
        private String lastRedirect;

        @Override
        protected URI createLocationURI(String locationUri) throws ProtocolException {
            // Stores the Location value as sent, before the library resolves it against the
            // request; each hop overwrites it, so after a chain it holds the final hop. A relative
            // value later makes new URL fail in fetchPortalUrl.
            this.lastRedirect = locationUri;
            return super.createLocationURI(locationUri);
        }

        @Override
        public boolean isRedirected(
                final HttpRequest request, final HttpResponse response, final HttpContext context)
                throws ProtocolException {
            // Returning false ends redirect handling, so execute returns the 308 response itself
            // and its Location header stays readable.
            if (this.stopOn308 && response.getCode() == HttpStatus.SC_PERMANENT_REDIRECT) {
                logger.debug("stop on 308");
                return false;
            } else {
                return super.isRedirected(request, response, context);
            }
        }

        /**
         * Affects every request made through this client until it is reset, which is why login
         * sets it only around the one request that needs it.
         */
        public void setStopOn308(boolean stopOn308) {
            this.stopOn308 = stopOn308;
        }

        public String getLastRedirect() {
            return lastRedirect;
        }
    }

    /**
     * Runs the whole sign-on for the given account and customer and returns the cookie store
     * holding the session, or null if any step fails. The same store object stays attached to the
     * client, so a later login on this instance clears it.
     */
    public CookieStore login(
            String centralUiUrl, String username, String password, String customerid) {
        try {
            this.username = username;
            this.password = password;
            this.customerid = customerid;
            // Clearing first ensures no cookies from an earlier session are sent during this
            // login.
            cookieStore.clear();
            this.baseUrl = fetchPortalUrl(centralUiUrl);
            String authUrl = validateUserid();
            String idpUrl = startAuthentication(authUrl);
            String[] idpInfo = null;
            // Chooses the chain by the username's domain suffix; in the domain branch the idpUrl
            // from startAuthentication is not used, because the chain starts from the
            // TargetResource cookie instead.
            if (username.endsWith("@hpe.com")) {
                idpInfo = idpHpe1();
                idpInfo = idpHpe2(idpInfo);
                idpInfo = idpHpe3(idpInfo);
                // Only the rebuilt absolute password form URL from idpHpe3 is passed on.
                idpInfo = idpHpe4(idpInfo[0]);
                idpInfo = idpHpe56(idpInfo, "5");
                idpInfo = idpHpe56(idpInfo, "6");
            } else {
                // The form action from startAuthentication is a path, so it is prefixed with the
                // fixed SSO host; for example, "/idp/form" becomes that host followed by
                // "/idp/form".
                idpInfo = idpAthena("https://sso.valrorio.com" + idpUrl);
            }
            String[] authInfo = idpDone(idpInfo);
            // Stopping at 308 lets finishAuthentication return the redirect target; the flag is
            // reset immediately afterwards so the remaining requests follow redirects normally.
            this.redirectStrategy.setStopOn308(true);
            String frontendUrl = finishAuthentication(authInfo);
            this.redirectStrategy.setStopOn308(false);
            // Null means the finish step answered 200 with no redirect, so the customer must be
            // chosen explicitly before the frontend can be fetched.
            if (frontendUrl == null) {
                redirectCustomer();
                frontendUrl = selectCustomer();
            }
            fetchFrontend(frontendUrl);
            launchNMS();
            return this.cookieStore;
        } catch (RuntimeException e) {
            // a failed step must not leave the next login stopping at 308 redirects
            this.redirectStrategy.setStopOn308(false);
            // Only the username and the exception message are logged; the password is not passed
            // to the logger.
            logger.error("login {} {}", username, e.getMessage());
            return null;
        }
    }
}
