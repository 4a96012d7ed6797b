package com.vmware.ph.common.net;

import java.util.Collection;

/**
 * The HTTP proxy to connect through. A blank hostname means no proxy.
 */
public class ProxySettings {
   public static final ProxySettings NO_PROXY = new ProxySettings(null, -1, null, null, null, null);

   private final String hostname;
   private final int port;
   private final String scheme;
   private final String username;
   private final String password;
   private final Collection<String> proxyAuthenticationSchemes;

   /**
    * @param scheme "http" or "https"; null means "http"
    * @param proxyAuthenticationSchemes the preferred proxy authentication schemes, such as
    *        "Basic"; null keeps the HTTP client's default order
    */
   public ProxySettings(String hostname, int port, String scheme, String username, String password,
         Collection<String> proxyAuthenticationSchemes) {
      this.hostname = hostname;
      this.port = port;
      this.scheme = scheme;
      this.username = username;
      this.password = password;
      this.proxyAuthenticationSchemes = proxyAuthenticationSchemes;
   }

   public String getHostname() {
      return hostname;
   }

   public int getPort() {
      return port;
   }

   public String getScheme() {
      return scheme;
   }

   public String getUsername() {
      return username;
   }

   public String getPassword() {
      return password;
   }

   public Collection<String> getProxyAuthenticationSchemes() {
      return proxyAuthenticationSchemes;
   }

   /**
    * The password is left out, because the settings are logged.
    */
   @Override
   public String toString() {
      return "ProxySettings[scheme=" + scheme + ", hostname=" + hostname + ", port=" + port
            + ", username=" + username + ", proxyAuthenticationSchemes=" + proxyAuthenticationSchemes + "]";
   }
}
