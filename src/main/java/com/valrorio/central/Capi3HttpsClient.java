/*
 * Lists the HTTPS calls a provider makes: a token request, a status-code probe and a customer-id
 * lookup.
 */
package com.valrorio.central;

import org.json.JSONObject;

public interface Capi3HttpsClient {
  public JSONObject refreshToken(String fqdn, String client_id, String client_secret, String access_token, String refresh_token);
  public int probe();
  public String getCustomerId();
}
