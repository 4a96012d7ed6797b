package com.vmware.ph.upload.rest;

import com.vmware.ph.client.extension.ExtensionUtil;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.common.net.SingleProxySettingsProvider;
import com.vmware.ph.extension.ProxyAutodiscoveryExtension;

import java.net.URI;

import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A builder of the {@link PhRestClient} that allows for some RestClient parameters customizing. 
 * If needed, the automatically discovered {@link ProxySettings} (via {@link ProxyAutodiscoveryExtension})
 * could be overridden explicitly by providing a {@link ProxySettingsProvider} via {@link #withProxyProvider(ProxySettingsProvider)}
 * or a {@link ProxySettings} instance via the {@link #withProxySettings(ProxySettings)} method. 
 * Additionally, you can provide custom {@link TrustManager}s via {@link #withTrustManagers(TrustManager[])} 
 * in order to supply the underlying HTTP client with specific security semantics.
 * <br><br>
 * By default the proxySettings are not set, but are set automatically via the {@link ProxyAutodiscoveryExtension}
 * when it can be loaded; otherwise no proxy is used.
 */
public class HttpBuilder {

   private static final Logger log = LoggerFactory.getLogger(HttpBuilder.class);
   
   /**
    * The max number of HTTP retries to be used when sending HTTP requests.
    */
   protected int maxRetries = 3;
   /**
    * Default max total connections per http client. Users of this library can choose to override this
    * value.
    */
   protected int maxConnectionsTotal = 30;
   /**
    * Default max connections per HTTP route per http client. Users of this library can choose to override this
    * value.
    */
   protected int maxConnectionsPerRoute = 10;

   /**
    * Connection timeout for the underlying HTTP client. 
    */
   protected int connectionTimeout = 60 * 1000;

   /**
    *  Factory for {@link HttpConnectionConfig}.
    */
   protected final HttpConnectionConfigInstantiator httpConnectionConfigInstantiator;

   /**
    * The URL to the PH collector.
    */
   protected final String phServerUrl;

   /**
    * Shared singleton instance; consulted only when no proxy provider was set explicitly.
    */
   private final ExtensionUtil extensionUtil = ExtensionUtil.getInstance();

   /**
    * The object which provides {@link ProxySettings} when creating a connection to a particular destination.
    */
   protected ProxySettingsProvider proxySettingsProvider = null;

   protected TrustManager[] trustManagers = null;

   /**
    * Constructor for the HTTP builder.
    * 
    * @param phServerUrl The URL to the PH collector.
    */
   public HttpBuilder(String phServerUrl) {
      this.phServerUrl = phServerUrl;
      this.httpConnectionConfigInstantiator = new HttpConnectionConfigInstantiator();
   }
   
   /**
    * Defines the {@link ProxySettingsProvider} to be used when creating a connection to a particular destination.
    */
   public HttpBuilder withProxyProvider(ProxySettingsProvider proxySettingsProvider) {
      // Passing null here makes build() fall back to autodiscovery again.
      this.proxySettingsProvider = proxySettingsProvider;
      return this;
   }

   public HttpBuilder withProxySettings(ProxySettings proxySettings) {
      try {
         // Validate.notNull throws NullPointerException; it is rethrown as
         // IllegalArgumentException so a null argument fails like other invalid builder input.
         Validate.notNull(proxySettings);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      return withProxyProvider(new SingleProxySettingsProvider(proxySettings));
   }

   /**
    * Defines the maximum number of cycles to be used when uploading chunks to the destination
    * server. The value of 1 means just 1 attempt, no further retries.
    * If you want to disable the retries, set this to 1.
    */
   public HttpBuilder withMaxRetries(int maxRetries) {
      // Validate.isTrue throws IllegalArgumentException for zero or negative values.
      Validate.isTrue(maxRetries > 0, "The maxRetries argument must be a non-zero, positive interger.");
      this.maxRetries = maxRetries;
      return this;
   }

   public HttpBuilder withMaxConnectionsTotal(int maxConnectionsTotal) {
      this.maxConnectionsTotal = maxConnectionsTotal;
      return this;
   }

   public HttpBuilder withMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
      this.maxConnectionsPerRoute = maxConnectionsPerRoute;
      return this;
   }

   public HttpBuilder withConnectionTimeout(int connectionTimeout) {
      this.connectionTimeout = connectionTimeout;
      return this;
   }

   public HttpBuilder withTrustManagers(TrustManager[] trustManagers) {
      this.trustManagers = trustManagers;
      return this;
   }

   /**
    * Creates a fully configured {@link PhRestClient} based on the defined parameters.
    */
   public PhRestClient build() {
      // Must run before getProxySettings, because with no explicit provider the field stays null
      // until this step fills it.
      loadProxyAutodiscoveryExtensionIfNeeded();
      final HttpConnectionConfig connConfig = buildConnConfig();
      // The client starts with these settings; an executor from buildExecutor can replace them
      // later through setProxySettings.
      final ProxySettings ps = proxySettingsProvider.getProxySettings(connConfig);
      return new PhRestClientImpl(phServerUrl, ps, connConfig);
   }
   
   /**
    * Creates an HTTP request executor configured using the values of the members in this builder,
    * which reports changed proxy settings back to the given client.
    */
   public ProxyAwareHttpExecutor buildExecutor(PhRestClient client) {
      // Unlike build(), this does not load the autodiscovery extension, so the provider is
      // whatever was set explicitly or chosen by an earlier build() call. It also gets its own
      // connection config instance.
      final HttpConnectionConfig connConfig = buildConnConfig();
      return new ProxyAwareHttpExecutor(maxRetries, proxySettingsProvider, connConfig, client::setProxySettings);
   }

   protected HttpConnectionConfig buildConnConfig() {
      // The per-route limit comes before the total; both are int, so swapping them would still
      // compile.
      return httpConnectionConfigInstantiator.create(maxConnectionsPerRoute,
         maxConnectionsTotal, connectionTimeout, trustManagers);
   }

   /**
    * Loads the proxy autodiscovery extension, unless a {@link ProxySettings} or {@link ProxySettingsProvider}
    * has been set explicitly.
    */
   private void loadProxyAutodiscoveryExtensionIfNeeded() {
      if (proxySettingsProvider == null) {
         ProxyAutodiscoveryExtension extension = extensionUtil.loadExtension(ProxyAutodiscoveryExtension.class);
         if (extension == null)  {
            // no ProxyAutodiscoveryExtension could be loaded
            log.debug("No ProxyAutodiscoveryExtension loaded. Proxy autodiscovery is disabled - using ProxySettingsProvider.NO_PROXY_SETTINGS.");
            // Stored in the field, so the extension lookup happens only once per builder.
            proxySettingsProvider = ProxySettingsProvider.NO_PROXY_SETTINGS;

         } else {
            // Plain concatenation, so phServerUrl needs a trailing slash. For example, a base
            // ending in "/ph/" gives ".../ph/server_time".
            final String phServerTimeUri = phServerUrl + PhRestClientImpl.SERVER_TIME_CONTEXT_PATH;
            extension.setProxyConnectionTestUri(URI.create(phServerTimeUri));
            log.debug("ProxyAutodiscoveryExtension successfully loaded. Setting phServerTimeUri = {}", phServerTimeUri);
            // Kept in the field, so later build() calls reuse the same extension without loading
            // it again.
            proxySettingsProvider = extension;
         }
      } else {
         log.debug("There's explicitly specified proxySettings or proxySettingsProvider, that's why will not load the automatic proxy discovery extension.");
      }
   }

   /**
    * Creates the {@link HttpConnectionConfig} objects; can be overridden to stub out the {@code create} method.
    */
   protected static class HttpConnectionConfigInstantiator {

      public HttpConnectionConfig create(int maxConnectionsPerRoute, int maxConnectionsTotal,
                                         int connectionTimeout, TrustManager[] trustManagers) {

         return new HttpConnectionConfig(maxConnectionsPerRoute, maxConnectionsTotal, connectionTimeout, trustManagers);
      }

   }

}
