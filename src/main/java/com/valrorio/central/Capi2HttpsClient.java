package com.valrorio.central;

import org.json.JSONObject;

public interface Capi2HttpsClient {

    /**
     * Returns the token reply as JSON; a non-200 reply gives only an "_rcode" field.
     */
    public JSONObject refreshToken(String fqdn, String client_id, String client_secret, String access_token, String refresh_token);

    /* probe the API endpoint.
     * returns 200 on success, otherwise the http status
     */
    public int probe();

    /* return the customer id, or null on failure */
    public String getCustomerId();
}
