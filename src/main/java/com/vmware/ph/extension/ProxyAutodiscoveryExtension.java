/*
 * A proxy settings provider that can also be given a URI to test proxy connections against.
 */
package com.vmware.ph.extension;

import com.vmware.ph.common.net.ProxySettingsProvider;

import java.net.URI;

public interface ProxyAutodiscoveryExtension extends ProxySettingsProvider {
   void setProxyConnectionTestUri(URI uri);
}
