/*
 * Gives the client a provider's base URL and shared cookie store, plus FQDN and version strings.
 */
package com.valrorio.central;

public interface CentralRcsProvider {
  public String getUrl();
  public String getFQDN();
  public String getVersion();
  public CentralCookieStore getCookieStore();
}
