package com.vmware.ph.extension;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;

import java.net.URI;

/**
 * Registered in the test resources; keeps the last test URI that it was handed.
 */
public class RecordingProxyAutodiscoveryExtension implements ProxyAutodiscoveryExtension {
   public static volatile URI lastTestUri;

   @Override
   public void setProxyConnectionTestUri(URI uri) {
      lastTestUri = uri;
   }

   @Override
   public ProxySettings getProxySettings(HttpConnectionConfig connectionConfig) {
      return ProxySettings.NO_PROXY;
   }
}
