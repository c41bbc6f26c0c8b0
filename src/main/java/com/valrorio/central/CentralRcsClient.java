/*
 * Drives one remote console for a single serial number over HTTP. open starts the console and
 * retries once after a reset, then polls until it is processed, follows the token redirect and
 * obtains a terminal session id; send and recv then exchange keystrokes and output, and close
 * stops the console. Every request first goes through refreshAndThrottle, which copies the
 * provider's cookies when its store has changed and spaces requests apart. That copy also picks up
 * the CSRF token sent on the start, stop and reset posts. send, recv and close read rcsLocation,
 * rcsSessionId and consoleInfo, which only open sets, so open must succeed first. lastTimestamp
 * and the cookie store are shared by all methods without locking.
 */
package com.valrorio.central;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.protocol.RedirectStrategy;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.http.protocol.HttpCoreContext;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Remote console client: starts a console for a device via the provider
// (/console/ssh/start, status, reset, stop), follows the RCS token redirect
// to the terminal root url, then talks to the terminal with form posts
// (width, height, rooturl / session, keys) that return JSON.
public class CentralRcsClient {
  private static final Logger logger = LoggerFactory.getLogger(CentralRcsClient.class);

  /**
   * Sent as User-Agent on every request except the status poll.
   */
  private static final String fakeUA = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.15; rv:75.0) Gecko/20100101 Firefox/75.0";

  /**
   * A request made less than this many milliseconds after the previous one is delayed, and the
   * delay is never shorter than THROTTLE_MIN_ELAPSED.
   */
  private static final long THROTTLE_ELAPSED_THRESHOLD = 100;
  private static final long THROTTLE_MIN_ELAPSED = 10;

  /**
   * Paths appended to rcsLocation and fetched in this order by open when terminalLaunchDelay is
   * positive; the empty entry fetches the root URL itself.
   */
  private static final String terminalLaunchUrls[] = {
    "",
    "/",
    "/styles.css",
    "/ShellInABox.js",
    "/keyboard.png",
    "/keyboard.html",
  };

  private CloseableHttpClient httpclient;
  private HttpCoreContext localContext;
  /**
   * The same store is the client's default and the context's cookie store, so cookies set by
   * responses land here. refreshCookieStore can clear it.
   */
  private CentralCookieStore cookieStore;

  private CentralRcsProvider rcsProvider = null;
  private String rcspUrl = null;
  private String serialno = null;
  /**
   * Null until refreshCookieStore copies a "csrftoken" cookie for the provider host.
   */
  private String csrfToken = null;

  /**
   * Sent as form fields on every terminal post.
   */
  private String width = "1024";
  private String height = "128";
  /**
   * Starts at 0, so the first request's elapsed time is far above the threshold and it is not
   * delayed.
   */
  private long lastTimestamp = 0;

  private String rcsLocation;
  private String rcsSessionId;
  /**
   * Reply from the start call. rcsStart reads its "host" and "otc" fields and consoleStop reads
   * its "port" field.
   */
  private JSONObject consoleInfo;
  /**
   * May be null, in which case printStatus prints nothing.
   */
  private PrintStream printStream;

  public CentralRcsClient(CentralRcsProvider rcsProvider, String serialNo, PrintStream printStream) {
    this.rcsProvider = rcsProvider;
    this.rcspUrl = rcsProvider.getUrl();
    this.serialno = serialNo;
    this.printStream = printStream;
    this.cookieStore = new CentralCookieStore();

    // Redirects are off so the 302 from the token URL reaches rcsStart unchanged, and it can read
    // the Location header itself.
    RequestConfig globalConfig = RequestConfig.custom().setRedirectsEnabled(false).build();
    RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    this.httpclient = HttpClients.custom().
      setDefaultRequestConfig(globalConfig).
      setDefaultCookieStore(this.cookieStore).
      setRedirectStrategy(redirectStrategy).
      build();
    this.localContext = new HttpCoreContext();
    // Each execute call passes this context, so every request shares the cookie store.
    localContext.setAttribute("http.cookie-store", cookieStore);
  }

  /**
   * On 200, returns the parsed JSON body; a body that isn't JSON throws the unchecked
   * JSONException. On any other code, returns an object whose "status" is the response's string
   * form, which is never "queued", so open records "not queued". Checked exceptions are rethrown
   * as RuntimeException.
   */
  private JSONObject consoleStart() {
    try {
      long stamp = refreshAndThrottle();
      HttpPost request = new HttpPost(this.rcspUrl + "/console/ssh/start/" + this.serialno + "?stamp=" + stamp);
      logger.debug("start console {} {}", this.serialno, request.getUri());
      request.setHeader("Content-Type","application/json");
      request.setHeader("x-requested-with","XMLHttpRequest");
      request.setHeader("Referer",this.rcspUrl + "/frontend/");
      request.setHeader("User-Agent",fakeUA);
      request.setHeader("X-CSRF-Token",this.csrfToken);
      CloseableHttpResponse response = this.httpclient.execute(request,localContext);
      String obody_text = EntityUtils.toString(response.getEntity());
      if (response.getCode() != 200) {
        JSONObject obody = new JSONObject().put("status", String.valueOf(response));
        logger.debug("start console failed {} {}", this.serialno, obody);
        return obody;
      } else {
        JSONObject obody = new JSONObject(obody_text);
        logger.debug("start console succeeded {} {}", this.serialno, obody);
        return obody;
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  private boolean consoleStop(JSONObject consoleInfo) {
    try {
      long stamp = refreshAndThrottle();
      // The port comes from the start reply; if consoleInfo lacks "port", getInt throws
      // JSONException.
      HttpPost request = new HttpPost(this.rcspUrl + "/console/ssh/stop/" + this.serialno + "/" + consoleInfo.getInt("port") + "?stamp=" + stamp);
      logger.debug("stop console {} {}", this.serialno, request.getUri());
      request.setHeader("Content-Type","application/json");
      request.setHeader("x-requested-with","XMLHttpRequest");
      request.setHeader("User-Agent",fakeUA);
      request.setHeader("Referer",this.rcspUrl + "/frontend/");
      request.setHeader("X-CSRF-Token",this.csrfToken);
      CloseableHttpResponse response = this.httpclient.execute(request,localContext);
      String obody_text = EntityUtils.toString(response.getEntity());
      // Only 200 counts as stopped; the body is read but used only in the log.
      if (response.getCode() != 200) {
        logger.debug("stop console failed {} {}", this.serialno, response);
        return false;
      } else {
        logger.debug("stop console succeeded {} {}", this.serialno, obody_text);
        return true;
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Asks the provider to reset this serial number's console; only a 200 reply returns true.
   */
  private boolean consoleReset() {
    try {
      long stamp = refreshAndThrottle();
      HttpPost request = new HttpPost(this.rcspUrl + "/console/ssh/reset/" + this.serialno + "?stamp=" + stamp);
      logger.debug("reset console {} {}", this.serialno, request.getUri());
      request.setHeader("Content-Type","application/json");
      request.setHeader("x-requested-with","XMLHttpRequest");
      request.setHeader("User-Agent",fakeUA);
      request.setHeader("Referer",this.rcspUrl + "/frontend/");
      request.setHeader("X-CSRF-Token",this.csrfToken);
      CloseableHttpResponse response = this.httpclient.execute(request,localContext);
      String obody_text = EntityUtils.toString(response.getEntity());
      if (response.getCode() != 200) {
        logger.debug("reset console failed {} {}", this.serialno, response);
        return false;
      } else {
        logger.debug("reset console succeeded {} {}", this.serialno, obody_text);
        return true;
      }
     } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The body is parsed whatever the status code is, so an error page that isn't JSON throws
   * JSONException instead of returning.
   */
  private JSONObject consoleStatus() {
    try {
      long stamp = refreshAndThrottle();
      HttpGet request = new HttpGet(this.rcspUrl + "/console/ssh/status/" + this.serialno + "?stamp=" + stamp);
      logger.debug("status console for {} {}", this.serialno, request.getUri());
      request.setHeader("Content-Type","application/json");
      request.setHeader("Referer",this.rcspUrl + "/frontend/");
      CloseableHttpResponse response = this.httpclient.execute(request,localContext);
      String obody_text = EntityUtils.toString(response.getEntity());
      JSONObject obody = new JSONObject(obody_text);
      logger.debug("status console is {} {}", this.serialno, obody_text);
      return obody;
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  private String rcsStart(JSONObject consoleInfo) {
    try {
      refreshAndThrottle();
      // Host and one-time code come from the start reply; the request goes to that host over
      // https, not to rcspUrl.
      HttpGet request = new HttpGet("https://" + consoleInfo.getString("host") + "/rcs/token/" + consoleInfo.getString("otc"));
      logger.debug("start RCS {} {}", this.serialno, request.getUri());
      request.setHeader("Content-Type","application/json");
      request.setHeader("Referer",this.rcspUrl + "/frontend/");
      request.setHeader("User-Agent",fakeUA);
      CloseableHttpResponse response = this.httpclient.execute(request,localContext);
      EntityUtils.consume(response.getEntity());
      // Only a 302 counts as success, which redirects being off makes visible here.
      if (response.getCode() != 302) {
        logger.debug("start RCS no 302 {} {}", this.serialno, response);
        return null;
      } else {
        // Takes the first Location header; a 302 without one makes index 0 throw
        // ArrayIndexOutOfBoundsException.
        String location = response.getHeaders("Location")[0].getValue();
        logger.debug("start RCS got 302 {} {}", this.serialno, location);
        return location;
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Fetches one URL and consumes its body so the connection can be reused. A non-200 reply is only
   * logged, and open carries on regardless.
   */
  private void terminalLaunch(String rcsUrl) {
    try {
      refreshAndThrottle();
      HttpGet request = new HttpGet(rcsUrl);
      logger.debug("terminal launch {} {}", this.serialno, request.getUri());
      request.setHeader("Referer",this.rcspUrl + "/frontend/");
      request.setHeader("User-Agent",fakeUA);
      CloseableHttpResponse response = this.httpclient.execute(request,localContext);
      EntityUtils.consume(response.getEntity());
      if (response.getCode() != 200) {
        logger.debug("terminal launch failed {} {}", this.serialno, response);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  private String terminalSession(String rcsUrl) {
    try {
      refreshAndThrottle();
      HttpPost request = new HttpPost(rcsUrl + "/?");
      logger.debug("terminal session {} {}", this.serialno, request.getUri());
      request.setHeader("Referer",this.rcspUrl + "/frontend/");
      request.setHeader("User-Agent",fakeUA);
      List<NameValuePair> postParameters = new LinkedList<NameValuePair>();
      postParameters.add(new BasicNameValuePair("width",this.width));
      postParameters.add(new BasicNameValuePair("height",this.height));
      postParameters.add(new BasicNameValuePair("rooturl",rcsUrl));
      request.setEntity(new UrlEncodedFormEntity(postParameters));
      CloseableHttpResponse response = this.httpclient.execute(request,localContext);
      String obody_text = EntityUtils.toString(response.getEntity());
      // On 200, the JSON body's "session" string becomes the session id; if that field is missing,
      // getString throws JSONException.
      if (response.getCode() != 200) {
        logger.debug("terminal session failed {} {}", this.serialno, response);
        return null;
      } else {
        JSONObject obody = new JSONObject(obody_text);
        String sessionId = obody.getString("session");
        logger.debug("terminal session succeeded {} {}", this.serialno, obody_text);
        return sessionId;
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    } catch (URISyntaxException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Posts the keys as hex and returns data.length() in characters, not bytes, or -1 on a non-200
   * reply. For example, "ls\n" is sent as "6C730A" and returns 3.
   */
  private int terminalSend(String rcsUrl, String sessionId, String data) {
    try {
      refreshAndThrottle();
      String keys = encodeData(data);
      HttpPost request = new HttpPost(rcsUrl + "/?");
      request.setHeader("Referer",rcsUrl);
      request.setHeader("User-Agent",fakeUA);
      List<NameValuePair> postParameters = new LinkedList<NameValuePair>();
      postParameters.add(new BasicNameValuePair("width",this.width));
      postParameters.add(new BasicNameValuePair("height",this.height));
      postParameters.add(new BasicNameValuePair("session",sessionId));
      postParameters.add(new BasicNameValuePair("keys",keys));
      request.setEntity(new UrlEncodedFormEntity(postParameters));
      CloseableHttpResponse response = this.httpclient.execute(request,localContext);
      EntityUtils.consume(response.getEntity());
      if (response.getCode() != 200) {
        logger.debug("terminal send failed {} {}", this.serialno, response);
        return -1;
      } else {
        logger.debug("terminal send succeeded {} {}", this.serialno, data.length());
        return data.length();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Appends the bytes of the data field to buffer, which needs that many bytes remaining or put
   * throws BufferOverflowException. Returns their count, or -1 on a non-200 status.
   */
  private int terminalRecv(String rcsUrl, String sessionId, ByteBuffer buffer) {
    try {
      refreshAndThrottle();
      HttpPost request = new HttpPost(rcsUrl + "/?");
      request.setHeader("Referer",rcsUrl);
      request.setHeader("User-Agent",fakeUA);
      List<NameValuePair> postParameters = new LinkedList<NameValuePair>();
      postParameters.add(new BasicNameValuePair("width",this.width));
      postParameters.add(new BasicNameValuePair("height",this.height));
      postParameters.add(new BasicNameValuePair("session",sessionId));
      request.setEntity(new UrlEncodedFormEntity(postParameters));
      CloseableHttpResponse response = this.httpclient.execute(request,localContext);
      String obody_text = EntityUtils.toString(response.getEntity());
      if (response.getCode() != 200) {
        logger.debug("terminal recv failed {} {}", this.serialno, response);
        return -1;
      } else {
        JSONObject obody = new JSONObject(obody_text);
        // getBytes uses the platform default charset, so for text outside ASCII the count returned
        // is bytes, not characters.
        byte[] data = obody.getString("data").getBytes();
        buffer.put(data);
        logger.debug("terminal recv succeeded {} {}", this.serialno, data.length);
        return data.length;
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (ParseException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Encodes the default-charset bytes as upper-case hex (false selects upper case), two characters
   * per byte.
   */
  private String encodeData(String data) {
    char[] encoded = Hex.encodeHex(data.getBytes(),false);
    return new String(encoded);
  }

  // TODO: synchronized
  private long throttle() {
    // The sleep equals the elapsed time, not the time left until the threshold. For example, a
    // previous request at 1000 and a new one at 1030 give elapsed 30, so the thread sleeps 30 ms
    // and lastTimestamp becomes about 1060. At 1005, elapsed 5 is raised to 10; at 1200, elapsed
    // 200 causes no sleep. The returned time is used as the "stamp" query value.
    long currentTime = System.currentTimeMillis();
    long elapsed = currentTime - lastTimestamp;
    if (elapsed < THROTTLE_ELAPSED_THRESHOLD) {
      if (elapsed <= THROTTLE_MIN_ELAPSED) {
        elapsed = THROTTLE_MIN_ELAPSED;
      }
      logger.debug("throttle {} {}", this.serialno, elapsed);
      try {
        Thread.sleep(elapsed);
      } catch (InterruptedException e) {}
      lastTimestamp = System.currentTimeMillis();
    } else {
      lastTimestamp = currentTime;
    }
    return lastTimestamp;
  }

  // copies the provider's unexpired cookies for its host when they changed
  private void refreshCookieStore() {
    CentralCookieStore rcspCookieStore = this.rcsProvider.getCookieStore();
    long rcspUpdatedAt = rcspCookieStore.getUpdatedAt();
    // Rebuilds when the local store is empty or the provider's store is newer. If no provider
    // cookie matches, the local store stays empty and the rebuild repeats on the next request.
    if (this.cookieStore.getCookies().size() == 0 ||
        rcspUpdatedAt > cookieStore.getUpdatedAt()) {
      // Clearing also drops cookies that responses added to this client's store, such as any from
      // the RCS host. Resetting the token keeps an old value from being sent if the new cookies
      // have none.
      cookieStore.clear();
      this.csrfToken = null;
      Date now = new Date();
      String rcspDomain = null;
      try {
        URI rcspUri = new URI(rcspUrl);
        rcspDomain = rcspUri.getHost();
      } catch (URISyntaxException e) {
        throw new RuntimeException(e);
      }
      List<Cookie> rcspCookies = rcspCookieStore.getCookies();
      for (Cookie cookie : rcspCookies) {
        if (cookie.isExpired(now)) continue; // NOTE: not purging
        // Exact string match against the host of rcspUrl, so a cookie whose domain differs in any
        // way, such as a parent domain, is not copied.
        if (!cookie.getDomain().equals(rcspDomain)) continue;
        cookieStore.addCookie(cookie);
        if (cookie.getName().equals("csrftoken")) {
          this.csrfToken = cookie.getValue();
        }
      }
      // Takes the provider's time, not the clock, so later calls skip the rebuild until the
      // provider's store changes again.
      cookieStore.setUpdatedAt(rcspUpdatedAt);
    }
  }

  /**
   * Cookies are refreshed first so the CSRF token is current before the request is built; the
   * throttle's time becomes the request stamp.
   */
  private long refreshAndThrottle() {
    this.refreshCookieStore();
    return this.throttle();
  }

  private void printStatus(String status, boolean nl) {
    if (this.printStream == null) return;
    if (nl) {
      this.printStream.println(status);
    } else {
      // Pads to 50 characters and then prints that many backspaces, so the next status overwrites
      // this one on a terminal. A status longer than 50 characters is not cut, and it gets one
      // backspace per character.
      String f = String.format("%-50s",status);
      int len = f.length();
      this.printStream.print(f);
      for (int i = 0; i < len; i++) {
        this.printStream.print('\b');
      }
      this.printStream.flush();
    }
  }

  /**
   * Returns null when a terminal session is open, or else a short reason string. At most two
   * starts are tried, with one reset and a 5-second pause between them. timeout is the polling
   * limit in milliseconds, and terminalLaunchDelay is the pause after each launch fetch.
   */
  public String open(long timeout, int terminalLaunchDelay) {
    String rc = "unknown";

    // Emptying the store makes the first refreshCookieStore rebuild it from the provider.
    this.cookieStore.clear();
    logger.debug("open {} {}", this.serialno, timeout);
    this.printStatus("RCS: " + this.serialno + ": start",false);

    int tries = 0;
    while (true) {
      tries += 1;
      consoleInfo = consoleStart();
      if (consoleInfo.has("status")) {
        String cstatus = consoleInfo.getString("status");
        // Only "queued" from the start reply leads to polling; any other status, including the one
        // consoleStart makes from a failed reply, gives "not queued".
        if (!cstatus.equals("queued")) {
          logger.debug("open failed {} {}", this.serialno, cstatus);
          rc = "not queued";
        } else {
          rc = null;
        }
      } else {
        logger.debug("open failed {} {}", this.serialno, consoleInfo);
        rc = "no status";
      }

      if (rc == null) {
        // poll for the 'processed' status until the timeout, otherwise reset and retry
        long t0 = System.currentTimeMillis();
        long t1 = t0 + timeout;
        while (t0 < t1) {
          JSONObject consoleStatus = consoleStatus();
          if (consoleStatus.has("status")) {
            String cstatus = consoleStatus.getString("status");
            logger.debug("open status {} {}", this.serialno, cstatus);
            this.printStatus("RCS: " + this.serialno + ": " + cstatus,false);
            if (cstatus.equals("processed")) {
              rc = null;
              break;
            } else if (cstatus.equals("error")) {
              rc = "error status";
              break;
            } else {
              // NOTE: queued or ?
            }
          } else {
            logger.debug("open status {} {}",this.serialno, consoleStatus);
          }
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
          }
          t0 = System.currentTimeMillis();
        }
        // Reached with rc non-null only after "error", which keeps its reason; "timeout" is set
        // only when the deadline passed with rc still null.
        if (rc == null && t0 < t1) {
          logger.debug("open processed {}", this.serialno);
          this.printStatus("RCS: " + this.serialno + ": done",false);
          break;
        } else {
          logger.debug("open timeout {}", this.serialno);
          this.printStatus("RCS: " + this.serialno + ": timeout",false);
          if (rc == null) rc = "timeout";
        }
      }
      if (rc == null) {
        break;
      }
      // The second failed attempt returns here, so a reset only follows the first.
      if (tries >= 2) return rc;
      boolean reset = consoleReset();
      logger.debug("console reset {} {}", this.serialno, reset);
      this.printStatus("RCS: " + this.serialno + ": reset",false);
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e) {}
    }

    {
      if (rc == null) {
        // The loop above only ends with a break when rc is null, so this block always runs after
        // it.
        this.rcsLocation = rcsStart(consoleInfo);
        logger.debug("open RCS location {} {}",this.serialno, this.rcsLocation);
        this.printStatus("RCS: " + this.serialno + ": console",false);
        if (this.rcsLocation == null) {
          return "rcs start failed";
        }
        // Zero or a negative delay skips the six launch fetches entirely.
        if (terminalLaunchDelay > 0) {
          for (String terminalLaunchUrl : terminalLaunchUrls) {
            terminalLaunch(this.rcsLocation + terminalLaunchUrl);
            try {
              Thread.sleep(terminalLaunchDelay);
            } catch (InterruptedException e) {}
          }
        }
        this.rcsSessionId = terminalSession(rcsLocation);
        logger.debug("open RCS session {} {}", this.serialno, rcsSessionId);
        if (this.rcsSessionId == null) {
          return "no rcs session";
        }
        // Passing true ends the line that the earlier statuses kept overwriting.
        this.printStatus("RCS: " + this.serialno + ": session: " + rcsSessionId,true);
        logger.debug("open succeeded {}", this.serialno);
        return null;
      }
    }

    return rc;
  }

  /**
   * Needs consoleInfo from the start reply in open; the stop result only goes to the log. The
   * HTTP client and its connections are closed.
   */
  public void close() {
    boolean status = consoleStop(this.consoleInfo);
    logger.debug("close {} {}", this.serialno, status);
    try {
      this.httpclient.close();
    } catch (IOException e) {}
  }

  /**
   * Posts the reset; its result is discarded.
   */
  public void reset() {
    consoleReset();
  }

  /**
   * Uses the location and session set by a successful open.
   */
  public int send(String data) {
    return terminalSend(this.rcsLocation,this.rcsSessionId,data);
  }

  public int recv(ByteBuffer buffer) {
    return terminalRecv(this.rcsLocation,this.rcsSessionId,buffer);
  }

}
