package com.vmware.ph.common.net;

/**
 * Gives the proxy settings to use for the next connections.
 */
public interface ProxySettingsProvider {
   /**
    * Always gives {@link ProxySettings#NO_PROXY}.
    */
   ProxySettingsProvider NO_PROXY_SETTINGS = new SingleProxySettingsProvider(ProxySettings.NO_PROXY);

   /**
    * @param connectionConfig the connection settings a provider may use to test a proxy
    */
   ProxySettings getProxySettings(HttpConnectionConfig connectionConfig);
}
