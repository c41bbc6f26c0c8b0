/*
 * Obtains OAuth access tokens from an SSO host through a client-credentials grant and keeps them
 * current. State lives in the inherited centralInfo properties. loadState accepts a serialized
 * copy from statePath only while its token has more than ten minutes left. renew reuses a token
 * with that much time left and otherwise requests a new one. startTimer schedules renewals at 90%
 * of the remaining time and calls saveState after each success. No refresh token is used, and
 * expiry is tracked as an absolute expires_at in milliseconds, stored as a Long.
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

public class Capi3Provider extends AbstractCentralProvider {
	private static final Logger logger = LoggerFactory.getLogger(Capi3Provider.class);

  protected static final String DEFAULT_MAX_CALLS_PER_DAY = "9223372036854775807";
  protected static final String DEFAULT_MAX_CALLS_PER_SECOND = "7";
  protected static final String DEFAULT_SSO_FQDN = "sso.common.cloud.hpe.com";
  /**
   * Ten minutes in milliseconds. renew treats a token with no more than this left as due, and
   * loadState treats such saved state as unusable.
   */
  protected static final long TOKEN_EXPIRE_REMAIN_MS = 600_000L;

  /**
   * Built in a field initializer, which runs after the superclass constructor. The client's
   * constructor then reads max_cps from this provider.
   */
  protected Capi3HttpsClient capi3Client = new Capi3DefaultHttpsClient("ALL", System.out, this);
  protected String customerId;

  public Capi3Provider(String name, Path statePath, Properties centralInfo) {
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
    return Long.valueOf(centralInfo.getProperty("max_cpd", "5000"));
  }

  public long getMaxCallsPerSecond() {
    return Long.valueOf(centralInfo.getProperty("max_cps", DEFAULT_MAX_CALLS_PER_SECOND));
  }

  @Override
  public int probe() {
    int rcode = capi3Client.probe();
    // The customer id is copied from the client only here, so it stays null until probe has run.
    customerId = capi3Client.getCustomerId();
    logger.debug("customerId: {} ", customerId);
    return rcode;
  }

  @Override
  protected boolean renew(Properties info) {
    logger.debug("renew using {}", redacted(info));
    // if currentTime closer than 10min to expires_at then renew token
    Object _currentExpiresAt = info.get("expires_at");
    if (_currentExpiresAt != null) {
      // The cast unboxes, so the stored value must be a Long.
      long currentExpiresAt = (long) _currentExpiresAt;
      long now = System.currentTimeMillis();
      if ((now < currentExpiresAt) && ((currentExpiresAt - now) > TOKEN_EXPIRE_REMAIN_MS)) {
        logger.debug("token still valid now: {} expires_at: {}", now, currentExpiresAt);
        // The still-valid token is copied into centralInfo. When info is centralInfo, as in a
        // timer run, the same values are written back.
        centralInfo.put("access_token", info.get("access_token"));
        centralInfo.put("expires_at", (long) currentExpiresAt);
        return true;
      }
    }
    // A RuntimeException thrown by the client passes through to the caller. The timer task catches
    // it.
    JSONObject newInfo = renewToken(capi3Client, info);
    if (newInfo != null) {
      centralInfo.put("access_token",  newInfo.getString("access_token"));
      // Only access_token and expires_at change; the client credentials in centralInfo stay as
      // they were.
      centralInfo.put("expires_at",    newInfo.getLong("expires_at"));
      logger.debug("renew done {}", redacted(centralInfo));
      return true;
    }
    return false;
  }

  @Override
  protected void startTimer() {
    logger.debug("startTimer using {} {}", Thread.currentThread().getName(), redacted(centralInfo));
    // renew after 90% of the remaining token lifetime
    long expires_at = ((Long) centralInfo.get("expires_at")).longValue();
    long now = System.currentTimeMillis();
    // A token with 7,200,000 ms left fires after 6,480,000 ms. The 720,000 ms still left exceed
    // ten minutes, so renew reuses the token and reschedules at 648,000 ms. Only the next run
    // fetches a new one. A failed renewal is retried the same way, and every ten seconds once the
    // token has run out.
    long expires_in_ms = ((expires_at - now) * 90) / 100;
    // Timer.schedule rejects a negative delay, so a non-positive value becomes ten seconds.
    if (expires_in_ms <= 0) {
      expires_in_ms = 10_000L;
    }
    Timer timer = new Timer("refresh_token");
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        // one task per timer, so its thread ends after this run
        timer.cancel();
        logger.debug("timer renew using {} {}", Thread.currentThread().getName(), redacted(centralInfo));
        boolean ok = false;
        try {
          // renew receives centralInfo itself. A RuntimeException counts as a failed attempt and
          // is retried after the recomputed delay.
          ok = Capi3Provider.this.renew(centralInfo);
        } catch (RuntimeException e) {
          logger.debug("startTimer renew failed {}", e.getMessage());
        }
        if (ok) {
          // State is saved before rescheduling, so the file holds the token that the next delay is
          // based on.
          saveState();
          startTimer();
          logger.debug("startTimer renew complete {} {}", statePath.toString(), redacted(centralInfo));
        } else {
          logger.debug("startTimer renew failed");
          startTimer();
        }
      }
    };

    logger.debug("startTimer schedule {} {} ms", Thread.currentThread().getName(), expires_in_ms);
    timer.schedule(task, expires_in_ms);		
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
      // expires_at must be a Long. A missing or differently typed value throws, and the method
      // then returns null.
      long expires_at = (long) stateCentralInfo.get("expires_at");
      long now = System.currentTimeMillis();
      // Besides non-empty strings, the saved token must have more than 600,000 ms left. Otherwise
      // the method returns null.
      if (central_apigw.length() > 0 && client_id.length() > 0 && client_secret.length() > 0 &&
          access_token.length() > 0 &&
          expires_at > 0 && (now < expires_at) && ((expires_at - now) > TOKEN_EXPIRE_REMAIN_MS)) {
        logger.debug("loadState success {} {}", statePath.toString(), redacted(stateCentralInfo));
        return stateCentralInfo;
      }
    } catch (IOException e) {
      
    } catch (ClassNotFoundException e) {
      
    } catch (Throwable t) {
      
    } finally {
      try {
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

  private JSONObject renewToken(Capi3HttpsClient client, Properties info) {
    logger.debug("renewToken {} {}", client, redacted(info));
    // Tokens come from the SSO host, not the API gateway. The refresh-token argument is null, and
    // the client sends a client-credentials grant.
    JSONObject status = client.refreshToken(getSsoFQDN(),
        info.getProperty("client_id"),
        info.getProperty("client_secret"),
        info.getProperty("access_token"),
        null );
    if (status == null) {
      logger.debug("renewToken failed with NULL");
      return null;
    }
    // A missing _rcode counts as 200. The default client sets it only on non-200 replies.
    int rcode = status.optInt("_rcode", 200);
    if (rcode != 200) {
      logger.debug("renewToken failed with status: {}", rcode);
      return null;
    }
    String new_access_token = status.optString("access_token", "");
    int new_expires_in = status.optInt("expires_in", -1);
    // expires_in is in seconds. For example, 7200 received at time T gives expires_at T +
    // 7,200,000 ms.
    long new_expires_at = System.currentTimeMillis() + (new_expires_in * 1000);
    if (new_access_token.length() > 0 && new_expires_at > 0) {
      status.put("expires_at", new_expires_at);
      logger.debug("renewToken success expires_at {}", status.get("expires_at"));
      return status;
    }

    logger.debug("renewToken failed data checks");
    return null;
  }

  private String getSsoFQDN() {
    // The central_sso property, when set, replaces the default SSO host.
    return centralInfo.getProperty("central_sso", DEFAULT_SSO_FQDN);
  }

  // copy of the given info with credentials masked, for logging
  private static Properties redacted(Properties info) {
    if (info == null) {
      return null;
    }
    // Only the copy is masked, so the live properties keep their real values.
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
