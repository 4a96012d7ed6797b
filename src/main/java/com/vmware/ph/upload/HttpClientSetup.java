/*
 * Configures an Apache HttpClientBuilder in one pass. It installs a connection manager from
 * TlsRestClientBuilderFactory using the config's trust managers, then applies connection limits
 * and timeouts from HttpConnectionConfig, an optional proxy with credentials, and the default
 * request config. A null connectionConfig skips the limits and timeouts, and a blank proxy
 * hostname clears the proxy. The credentials provider gets proxy credentials only when a proxy
 * username is present, and it is always installed as the builder's default.
 */
package com.vmware.ph.upload;

import com.vmware.ph.common.TlsRestClientBuilderFactory;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;

import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.ConnPoolControl;

public class HttpClientSetup {
   public static void setupHttpClientBuilder(
         HttpClientBuilder httpClientBuilder,
         HttpConnectionConfig connectionConfig,
         ProxySettings proxySettings,
         CredentialsProvider credentialsProvider) {
      // Public entry point that uses a fresh default factory; the overload below takes the factory
      // as a parameter.
      setupHttpClientBuilder(
            httpClientBuilder,
            connectionConfig,
            proxySettings,
            credentialsProvider,
            new TlsRestClientBuilderFactory());
   }

   static void setupHttpClientBuilder(
         HttpClientBuilder httpClientBuilder,
         HttpConnectionConfig connectionConfig,
         ProxySettings proxySettings,
         CredentialsProvider credentialsProvider,
         TlsRestClientBuilderFactory connMgrFactory) {
      /**
       * useSystemProperties() can be used for JVM proxy configuration. However, it takes lowest
       * priority below the proxySettings, so the latter can be used to override any
       * system-properties defined proxy.
       */
      httpClientBuilder.useSystemProperties();

      // Without a config, null trust managers go to the factory.
      TrustManager[] trustManagers = (connectionConfig == null) ? null : connectionConfig.getTrustManagers();
      HttpClientConnectionManager connManager = createHttpClientConnectionManager(
            connMgrFactory,
            connectionConfig,
            trustManagers);
      httpClientBuilder.setConnectionManager(connManager);

      RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();

      if (connectionConfig != null) {
         // Pooling managers take the limits directly, and a value of 0 or less leaves the
         // manager's own default in place.
         if (connManager instanceof ConnPoolControl) {
            if (connectionConfig.getMaxConnectionsPerRoute() > 0) {
               ((ConnPoolControl<?>) connManager).setDefaultMaxPerRoute(
                  connectionConfig.getMaxConnectionsPerRoute());
            }
            if (connectionConfig.getMaxConnectionsTotal() > 0) {
               ((ConnPoolControl<?>) connManager).setMaxTotal(
                  connectionConfig.getMaxConnectionsTotal());
            }
         } else {
            // For managers that are not pools, the values are handed to the builder unchecked,
            // including zero or negative ones.
            httpClientBuilder.setMaxConnPerRoute(connectionConfig.getMaxConnectionsPerRoute());
            httpClientBuilder.setMaxConnTotal(connectionConfig.getMaxConnectionsTotal());
         }

         // The same value serves as both connect timeout and socket read timeout, for example
         // 30000 for each; createHttpClientConnectionManager also applies it to pooled sockets.
         requestConfigBuilder.setConnectTimeout(connectionConfig.getConnectionTimeout())//
            .setSocketTimeout(connectionConfig.getConnectionTimeout());
      }

      // A proxy is used only when settings exist and the hostname is not blank; the port and
      // scheme come unchecked from the settings.
      if (proxySettings != null && !StringUtils.isBlank(proxySettings.getHostname())) {
         HttpHost proxy = new HttpHost(
               proxySettings.getHostname(),
               proxySettings.getPort(),
               proxySettings.getScheme());

         // The credentials are scoped to the proxy host, so they are not offered to the target
         // server; credentialsProvider must be non-null here.
         if (!StringUtils.isBlank(proxySettings.getUsername())) {
            AuthScope proxyAuthScope = new AuthScope(proxy);
            UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials(
                  proxySettings.getUsername(),
                  proxySettings.getPassword());
            credentialsProvider.setCredentials(proxyAuthScope, proxyCredentials);
         }
         httpClientBuilder.setProxy(proxy);
         // Restricts proxy authentication to the schemes listed in the settings.
         requestConfigBuilder.setProxyPreferredAuthSchemes(proxySettings.getProxyAuthenticationSchemes());
      } else {
         // Clears any proxy set earlier on a reused builder.
         httpClientBuilder.setProxy(null);
      }

      httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
      httpClientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());
   }

   /**
    * Creates a new builder and applies the default-factory setup to it; the caller still has to
    * call build().
    */
   public static HttpClientBuilder createHttpClientBuilder(HttpConnectionConfig connectionConfig,
         ProxySettings proxySettings, CredentialsProvider credentialsProvider) {
      HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
      setupHttpClientBuilder(httpClientBuilder, connectionConfig, proxySettings, credentialsProvider);
      return httpClientBuilder;
   }

   private static HttpClientConnectionManager createHttpClientConnectionManager(
         TlsRestClientBuilderFactory connMgrFactory,
         HttpConnectionConfig connectionConfig,
         TrustManager[] trustManagers) {
      HttpClientConnectionManager connManager =
            connMgrFactory.createCustomizedConnectionManager(trustManagers);

      // The socket timeout for kept-alive connections is set only for the pooling and basic
      // manager types; other types are returned as they are.
      if (connectionConfig != null) {
         // set connection timeout for connections that are kept in the pool
         int socketTimeout = connectionConfig.getConnectionTimeout();
         SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(socketTimeout).build();

         if (connManager instanceof PoolingHttpClientConnectionManager) {
            ((PoolingHttpClientConnectionManager) connManager)
                  .setDefaultSocketConfig(socketConfig);
         } else if (connManager instanceof BasicHttpClientConnectionManager) {
            ((BasicHttpClientConnectionManager) connManager)
                  .setSocketConfig(socketConfig);
         }
      }
      return connManager;
   }
}
