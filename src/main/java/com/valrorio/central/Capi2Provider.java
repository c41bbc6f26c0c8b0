/*
 * Probes an API gateway through an HTTPS client and keeps an OAuth access token and refresh token
 * current. Credentials and tokens live in the inherited centralInfo properties. loadState restores
 * them from a serialized file at statePath, renew swaps in new tokens, and startTimer starts a
 * chain of timers in which each run renews, calls saveState on success and schedules the next run.
 * Later steps cast stored values, so expires_in must stay an Integer and expires_at a Long.
 * Credentials pass through redacted before any of these properties are logged.
 */
package com.valrorio.central;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Capi2Provider extends AbstractCentralProvider {
  private static final Logger logger = LoggerFactory.getLogger(Capi2Provider.class);

  /**
   * These defaults are strings because the getters parse them only when max_cpd or max_cps is
   * absent from centralInfo.
   */
  protected static final String DEFAULT_MAX_CALLS_PER_DAY = "5000";
  protected static final String DEFAULT_MAX_CALLS_PER_SECOND = "7";

  protected static final String DEFAULT_CLEAR_OUTPUT = "true";
  protected static final int DEFAULT_RESPONSE_TIMEOUT = 30;

  /**
   * One client per provider, created with this provider and a 30 second response timeout.
   */
  protected Capi2HttpsClient capi2Client = new Capi2DefaultHttpsClient("ALL", System.out, this, DEFAULT_RESPONSE_TIMEOUT);
  protected String customerId;

  public Capi2Provider(String name, Path statePath, Properties centralInfo) {
    super(name, statePath, centralInfo);
  }

  public String getFQDN() {
    return centralInfo.getProperty("central_apigw");
  }

  public String getAccessToken() {
    return centralInfo.getProperty("access_token");
  }

  public String getCustomerId() {
    return customerId;
  }

  public long getMaxCallsPerDay() {
    // Long.valueOf throws NumberFormatException if max_cpd holds a non-numeric value.
    return Long.valueOf(centralInfo.getProperty("max_cpd", DEFAULT_MAX_CALLS_PER_DAY));
  }

  public long getMaxCallsPerSecond() {
    return Long.valueOf(centralInfo.getProperty("max_cps", DEFAULT_MAX_CALLS_PER_SECOND));
  }

  @Override
  public int probe() {
    int rcode = capi2Client.probe();
    // The customer id is copied from the client only here, so getCustomerId returns null until
    // probe has run once.
    customerId = capi2Client.getCustomerId();
    logger.debug("customerId: {} ", customerId);
    return rcode;
  }

  @Override
  protected boolean renew(Properties info) {
    logger.debug("renew using {}", redacted(info));
    // Credentials are read from info, but results are always written into centralInfo, whatever
    // info was passed. When renewToken returns null, centralInfo is left unchanged and false is
    // returned.
    JSONObject newInfo = renewToken(capi2Client, info);
    if (newInfo != null) {
      centralInfo.put("access_token",  newInfo.getString("access_token"));
      centralInfo.put("refresh_token", newInfo.getString("refresh_token"));
      // expires_in is stored as an Integer and expires_at as a Long because startTimer and
      // loadState cast them to exactly those types.
      centralInfo.put("expires_in",    newInfo.getInt("expires_in"));
      centralInfo.put("expires_at",    newInfo.getLong("expires_at"));
      logger.debug("renew done {}", redacted(centralInfo));
      return true;
    }
    return false;
  }

  @Override
  protected void startTimer() {
    logger.debug("startTimer using {} {}", Thread.currentThread().getName(), redacted(centralInfo));
    // renew after 90% of the token lifetime
    long expires_in = ((Integer) centralInfo.get("expires_in")).intValue();
    // expires_in is in seconds. For example, 3600 becomes 3240, which the schedule call turns into
    // 3,240,000 ms.
    expires_in = (expires_in * 90) / 100;
    // Every scheduling creates a new Timer and so a new thread. The task captures this timer so it
    // can cancel it.
    Timer timer = new Timer("refresh_token");
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        // one task per timer, so its thread ends after this run
        timer.cancel();
        logger.debug("timer renew using {} {}", Thread.currentThread().getName(), redacted(centralInfo));
        boolean ok = false;
        try {
          // The timer passes centralInfo itself, so renew reads from and overwrites the same
          // object. A RuntimeException from the client is logged and handled as a failed renewal.
          ok = Capi2Provider.this.renew(centralInfo);
        } catch (RuntimeException e) {
          logger.debug("startTimer renew failed {}", e.getMessage());
        }
        if (ok) {
          // The state file is written with the new tokens before the next delay is computed from
          // them.
          saveState();
          // On success the task schedules the next renewal from the new lifetime. On failure
          // the renewal is tried again after the same delay as before.
          startTimer();
          logger.debug("startTimer renew complete {} {}", statePath.toString(), redacted(centralInfo));
        } else {
          logger.debug("startTimer renew failed");
          startTimer();
        }
      }
    };

    logger.debug("startTimer schedule {} {}", Thread.currentThread().getName(), expires_in);
    timer.schedule(task, expires_in * 1000);		
  }
  
  @Override
  protected Properties loadState() {
    FileInputStream fi = null;
    ObjectInputStream oi = null;
    try {
      fi = new FileInputStream(new File(statePath.toString()));
      oi = new ObjectInputStream(fi);
      // Read objects
      Properties stateCentralInfo = (Properties) oi.readObject();
      // do some minimum checks
      String central_apigw = stateCentralInfo.getProperty("central_apigw");
      String client_id = stateCentralInfo.getProperty("client_id");
      String client_secret = stateCentralInfo.getProperty("client_secret");
      String access_token = stateCentralInfo.getProperty("access_token");
      String refresh_token = stateCentralInfo.getProperty("refresh_token");
      // expires_at must have been stored as a Long. A missing key or a value of another type
      // throws, and the Throwable catch below turns that into a null result.
      long expires_at = (Long) stateCentralInfo.get("expires_at");
      // All five strings must be non-empty and expires_at positive. Otherwise control falls
      // through to return null, so unreadable and incomplete state look the same to the caller.
      if (central_apigw.length() > 0 && client_id.length() > 0 && client_secret.length() > 0 &&
          access_token.length() > 0 && refresh_token.length() > 0 &&
          expires_at > 0) {
        logger.debug("loadState success {} {}", statePath.toString(), redacted(stateCentralInfo));
        return stateCentralInfo;
      }
    } catch (IOException e) {
      
    } catch (ClassNotFoundException e) {
      
    } catch (Throwable t) {
      
    } finally {
      try {
        // The ObjectInputStream is closed first, then the file stream beneath it. Close errors are
        // ignored so they cannot replace the result.
        if (oi != null)
          oi.close();
      } catch (IOException e) {
      }
      try {
        if (fi != null)
          fi.close();
      } catch (IOException e) {
      }
    }

    return null;
  }

  private JSONObject renewToken(Capi2HttpsClient client, Properties info) {
    logger.debug("renewToken {} {}", client, redacted(info));
    // The token request goes to the API gateway host, with the client credentials and both current
    // tokens.
    JSONObject status = client.refreshToken(info.getProperty("central_apigw"),
        info.getProperty("client_id"),
        info.getProperty("client_secret"),
        info.getProperty("access_token"),
        info.getProperty("refresh_token"));
    if (status == null) {
      logger.debug("renewToken failed with NULL");
      return null;
    }
    // A missing _rcode counts as success, so only an explicit non-200 code from the client rejects
    // the response.
    int rcode = status.optInt("_rcode", 200);
    if (rcode != 200) {
      logger.debug("renewToken failed with status: {}", rcode);
      return null;
    }
    String new_refresh_token = status.optString("refresh_token", "");
    String new_access_token = status.optString("access_token", "");
    int new_expires_in = status.optInt("expires_in", -1);
    // All three fields must be present and expires_in positive. For example, expires_in 3600
    // received at time T gives expires_at T + 3,600,000 ms. The 1000L keeps the product in long
    // arithmetic.
    if (new_refresh_token.length() > 0 && new_access_token.length() > 0 && new_expires_in > 0) {
      status.put("expires_at", new_expires_in * 1000L + System.currentTimeMillis());
      logger.debug("renewToken success expires_at {}", status.get("expires_at"));
      return status;
    }
    
    logger.debug("renewToken failed data checks");
    return null;
  }

  // copy of the given info with credentials masked, for logging
  private static Properties redacted(Properties info) {
    if (info == null) {
      return null;
    }
    // Only the copy is masked, so the live properties keep their real values. Keys that are absent
    // are not added.
    Properties copy = new Properties();
    copy.putAll(info);
    for (String key : new String[] {"client_secret", "access_token", "refresh_token"}) {
      if (copy.containsKey(key)) {
        copy.put(key, "***");
      }
    }
    return copy;
  }
}
