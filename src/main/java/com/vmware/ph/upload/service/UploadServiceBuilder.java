package com.vmware.ph.upload.service;

import com.vmware.ph.client.extension.ExtensionUtil;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.common.net.SingleProxySettingsProvider;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.extension.ProxyAutodiscoveryExtension;
import com.vmware.ph.upload.UploaderAbstractFactory;
import com.vmware.ph.upload.rest.PhRestClientImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * build() may change proxySettingsProvider through autodiscovery. A second build() then reuses
 * that provider instead of loading the extension again.
 */
public class UploadServiceBuilder {
   private static final Logger log = LoggerFactory.getLogger(UploadServiceBuilder.class);


   public enum Environment {
      PRODUCTION, TESTING
   }

   private int maxRetries = 3;
   private int maxConnectionsTotal = 30;
   private int maxConnectionsPerRoute = 10;
   private int connectionTimeout = 60 * 1000; // ms

   /**
    * Resolved through the class loader, so the name is relative to the classpath root.
    */
   private static String CLIENT_CONFIG_PROPERTIES = "client-config.properties";
   /**
    * Loads the default configuration properties.
    */
   private static PropertiesLoader propertiesLoader = new PropertiesLoader();
   /**
    * Creates the HttpConnectionConfig instances.
    */
   private final HttpConnectionConfigInstantiator httpConnectionConfigInstantiator;


   static final String PH_PRODUCTION_SERVER_URL_KEY = "ph-prod-server.url";
   static final String PH_TEST_SERVER_URL_KEY = "ph-test-server.url";

   private final String phServerUrl;

   private final ExtensionUtil extensionUtil = ExtensionUtil.getInstance();

   private ProxySettingsProvider proxySettingsProvider = null;

   private ProxySettings customProxySettings;

   private final UploaderAbstractFactory uploaderFactory;

   private TrustManager[] trustManagers = null;

   /**
    * Neither argument is checked here. The URL must be absolute and end with a slash, because
    * request paths are appended to it directly.
    */
   private UploadServiceBuilder(String phServerUrl, UploaderAbstractFactory uploaderFactory) {
      this.phServerUrl = phServerUrl;
      this.uploaderFactory = uploaderFactory;
      this.httpConnectionConfigInstantiator = new HttpConnectionConfigInstantiator();
   }

   /**
    * Allows using a custom proxy provider for obtaining the proxy settings.
    * If neither a proxy provider nor proxy settings are set, the proxy
    * autodiscovery extension is tried on build().
    *
    * @param proxyProvider
    *
    * @return the current instance of the builder, to support call chaining.
    */
   public UploadServiceBuilder withProxyProvider(ProxySettingsProvider proxyProvider) {
      // Null is allowed. If custom settings are also absent, build() then tries autodiscovery.
      this.proxySettingsProvider = proxyProvider;
      return this;
   }

   /**
    * Allows using custom proxy settings for creating all transports.
    * The provided proxy settings will be used as if provided from
    * a custom proxy provider. {@code ProxyAutodiscoveryExtension} will
    * be disabled because there is no need to discover the proxy settings
    * when explicitly provided.
    *
    * @param proxySettings
    *
    * @return the current instance of the builder, to support call chaining.
    */
   public UploadServiceBuilder withProxySettings(ProxySettings proxySettings) {
      try {
         Validate.notNull(proxySettings);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      // customProxySettings win in build(). The provider is set too, so UploadServiceImpl receives
      // one that returns these same settings.
      this.customProxySettings = proxySettings;
      return withProxyProvider(new SingleProxySettingsProvider(proxySettings));
   }

   /**
    * Default value is 3.
    *
    * @param maxRetries
    *
    * @return the current instance of the builder, to support call chaining.
    */
   public UploadServiceBuilder withMaxRetries(int maxRetries) {
      try {
         // Zero or negative values are rejected with IllegalArgumentException from
         // Validate.isTrue.
         Validate.isTrue(
               maxRetries > 0,
               "The maxRetries argument must be a non-zero, positive interger.");
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      this.maxRetries = maxRetries;
      return this;
   }

   /**
    * Default value is 30.
    *
    * @param maxConnectionsTotal
    *
    * @return the current instance of the builder, to support call chaining.
    */
   public UploadServiceBuilder withMaxConnectionsTotal(int maxConnectionsTotal) {
      // The connection limits and timeout are not checked and are passed unchanged to
      // HttpConnectionConfig.
      this.maxConnectionsTotal = maxConnectionsTotal;
      return this;
   }

   /**
    * Default value is 10.
    *
    * @param maxConnectionsPerRoute
    *
    * @return the current instance of the builder, to support call chaining.
    */
   public UploadServiceBuilder withMaxConnectionsPerRoute(int maxConnectionsPerRoute) {
      this.maxConnectionsPerRoute = maxConnectionsPerRoute;
      return this;
   }

   /**
    * Default value is 60000 ms.
    *
    * @param connectionTimeout
    *
    * @return the current instance of the builder, to support call chaining.
    */
   public UploadServiceBuilder withConnectionTimeout(int connectionTimeout) {
      this.connectionTimeout = connectionTimeout;
      return this;
   }

   /**
    * Default value is null.
    *
    * @param trustManagers
    *
    * @return the current instance of the builder, to support call chaining.
    */
   public UploadServiceBuilder withTrustManagers(TrustManager[] trustManagers) {
      this.trustManagers = trustManagers;
      return this;
   }

   /**
    * Creates a builder for the production or the testing PH server, whose URL
    * is read from the default configuration file.
    *
    * @param env The Environment used
    * @param uploaderFactory The AbstractFactory used to instantiate uploaders.
    *
    * @return the new UploadServiceBuilder of the current library with the
    * appropriate PH server attached
    */
   public static UploadServiceBuilder create(Environment env,
         UploaderAbstractFactory uploaderFactory) {
      // Throws Bug when the config file is missing or unreadable.
      Properties props = propertiesLoader.loadDefaultConfigProps();

      String serverUrl = null;
      // Any value other than PRODUCTION, null included, selects the test server URL.
      if (Environment.PRODUCTION.equals(env)) {
         serverUrl = props.getProperty(PH_PRODUCTION_SERVER_URL_KEY);
      } else {
         serverUrl = props.getProperty(PH_TEST_SERVER_URL_KEY);
      }

      if (serverUrl == null) {
         throw new RuntimeException(
               "The UploadServiceBuilder is configured with empty serverUrl property." +
                     " This is not programatically recoverable error and the program cannot continue." +
                     " This issue may occur if the configuration file " + CLIENT_CONFIG_PROPERTIES +
                     " is missing from the classpath, or if its content is incorrectly changed." +
                     " Please contact the PH library dev team.");
      }

      return new UploadServiceBuilder(serverUrl, uploaderFactory);
   }

   /**
    * Allows to build an UploadService for a custom server.
    *
    * The custom provided server URL MUST be an absolute URL like http://example.com/.
    * Furthermore it MUST END with a slash, so that relative path of the server may be combined
    * easily.
    *
    * @param serverUrl The custom server URL on which the UploadService will operate
    * @param uploaderFactory The AbstractFactory used to instantiate uploaders.
    *
    * @return the new UploadServiceBuilder of the current library with the
    * custom server attached
    */
   public static UploadServiceBuilder createForCustomServer(String serverUrl,
         UploaderAbstractFactory uploaderFactory) {
      // The URL is stored as given, with no check for an absolute form or a trailing slash.
      return new UploadServiceBuilder(serverUrl, uploaderFactory);
   }

   /**
    * @return an UploadService instance according to the attached proxy
    * provider and/or proxy settings. If neither has been explicitly provided,
    * the proxy autodiscovery extension is loaded if available, otherwise
    * {@code ProxySettingsProvider.NO_PROXY_SETTINGS} will be used.
    */
   public UploadService build() {
      // Must run before proxySettingsProvider is read below, because it may assign it.
      loadProxyAutodiscoveryExtensionIfNeeded();

      HttpConnectionConfig connConfig = httpConnectionConfigInstantiator
            .create(maxConnectionsPerRoute, maxConnectionsTotal, connectionTimeout, trustManagers);

      // order of preference for proxy settings:
      // - if customProxySettings are set, use them.
      // - else if there is a proxySettingsProvider (explicitly added or via autodiscovery extension)
      //   - use the proxySettings provided by it
      // - else use NO_PROXY
      ProxySettings ps = ProxySettings.NO_PROXY;
      if (customProxySettings != null) {
         ps = customProxySettings;
      } else if (proxySettingsProvider != null) {
         // The provider is queried once per build, with the connection config it may use to test
         // connectivity.
         ps = proxySettingsProvider.getProxySettings(connConfig);
      }

      // The REST client and the upload facility share the same proxy settings and connection
      // config.
      PhRestClientImpl phRestServerClient = new PhRestClientImpl(phServerUrl, ps, connConfig);

      UploadServiceImpl.UploadFacility uploadFacility = new UploadServiceImpl.UploadFacility(uploaderFactory, ps, connConfig);

      return new UploadServiceImpl(uploadFacility,
            maxRetries, proxySettingsProvider, phRestServerClient, connConfig);
   }

   private void loadProxyAutodiscoveryExtensionIfNeeded() {
      if (proxySettingsProvider == null && customProxySettings == null) {
         // try to load the proxy autodiscovery extension if neither proxySettingsProvider nor
         // proxySettings have been explicitly provided to the builder.
         // if no extension is loaded, we set proxySettingsProvider to ProxySettingsProvider.NO_PROXY_SETTINGS

         ProxyAutodiscoveryExtension extension = extensionUtil
               .loadExtension(ProxyAutodiscoveryExtension.class);
         if (extension == null) {
            log.debug("No ProxyAutodiscoveryExtension loaded. Proxy autodiscovery is disabled - using " +
                  "ProxySettingsProvider.NO_PROXY_SETTINGS.");
            // Storing this provider means later build() calls skip extension loading.
            this.proxySettingsProvider = ProxySettingsProvider.NO_PROXY_SETTINGS;
         } else {
            String phServerTimeUri = phServerUrl + PhRestClientImpl.SERVER_TIME_CONTEXT_PATH;
            extension.setProxyConnectionTestUri(URI.create(phServerTimeUri));
            log.debug("ProxyAutodiscoveryExtension successfully loaded. Setting phServerTimeUri = {}",
                  phServerTimeUri);
            this.proxySettingsProvider = extension;
         }
      } else {
         log.debug("There's excplicitly specified proxySettings or proxySettingsProvider, that's why will not load " +
               "the automatic proxy discovery extension.");
      }
   }

   static class PropertiesLoader {

      private final ClassLoader classLoader = UploadServiceBuilder.class.getClassLoader();

      public Properties loadDefaultConfigProps() {
         // System properties serve as defaults, so a system property with a server URL key is used
         // when the file lacks that key.
         Properties props = new Properties(System.getProperties());
         try (InputStream inputStream = classLoader.getResourceAsStream(CLIENT_CONFIG_PROPERTIES)) {
            // A missing resource yields a null stream, and load(null) throws NullPointerException,
            // which is caught and turned into Bug.
            props.load(inputStream);
         } catch (IOException | NullPointerException e) {
            log.error(e.toString(), e);
            throw new Bug(
                  String.format("Failed to load the default config '%s'", CLIENT_CONFIG_PROPERTIES), e);
         }
         return props;
      }

   }

   static class HttpConnectionConfigInstantiator {

      public HttpConnectionConfig create(
            int maxConnectionsPerRoute,
            int maxConnectionsTotal,
            int connectionTimeout,
            TrustManager[] trustManagers) {
         return new HttpConnectionConfig(maxConnectionsPerRoute,
               maxConnectionsTotal,
               connectionTimeout,
               trustManagers);
      }

   }
}
