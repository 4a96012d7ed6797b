/*
 * Holds one ProxySettings and gives it back on every call, ignoring the connection config.
 * ProxySettingsProvider.NO_PROXY_SETTINGS is one of these.
 */
package com.vmware.ph.common.net;

/**
 * Always gives the same proxy settings.
 */
public class SingleProxySettingsProvider implements ProxySettingsProvider {
   private final ProxySettings proxySettings;

   public SingleProxySettingsProvider(ProxySettings proxySettings) {
      this.proxySettings = proxySettings;
   }

   @Override
   public ProxySettings getProxySettings(HttpConnectionConfig connectionConfig) {
      return proxySettings;
   }
}
