/*
 * Tests HttpClientSetup. One test sends a request through a CredentialsProxy and checks what
 * arrives. The other hands setupHttpClientBuilder a factory that returns a known pool, then reads
 * back the limits and timeout written into it.
 */
package com.vmware.ph.upload;

import static org.junit.Assert.assertEquals;

import com.vmware.ph.CredentialsProxy;
import com.vmware.ph.common.TlsRestClientBuilderFactory;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.TrustManager;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class HttpClientSetupTest {

   @Test
   public void requestsGoThroughTheProxyWithItsCredentials() throws Exception {
      // The handler echoes the request URI. A proxied request carries the absolute URI, so the
      // echo shows what the client asked the proxy for.
      try (CredentialsProxy proxy = new CredentialsProxy(exchange -> {
               byte[] body = exchange.getRequestURI().toString().getBytes(StandardCharsets.UTF_8);
               exchange.sendResponseHeaders(200, body.length);
               try (OutputStream out = exchange.getResponseBody()) {
                  out.write(body);
               }
            });
            CloseableHttpClient client = HttpClientSetup.createHttpClientBuilder(new HttpConnectionConfig(2, 4, 5000, null),
               proxy.settings, new BasicCredentialsProvider()).build();
            CloseableHttpResponse response = client.execute(new HttpGet("http://collector.invalid/ph/manifest"))) {
         // A 200 rather than a 407 shows that the credentials reached the proxy. The credentials
         // provider passed in is empty, so they come from proxy.settings.
         assertEquals(200, response.getStatusLine().getStatusCode());
         // The .invalid host cannot be resolved, so this answer can only have come from the proxy.
         assertEquals("http://collector.invalid/ph/manifest", EntityUtils.toString(response.getEntity()));
      }
   }

   @Test
   public void thePoolGetsTheConnectionLimitsAndTimeout() {
      // The overridden factory returns this pool, so the test can read what setup wrote into it.
      PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
      HttpClientSetup.setupHttpClientBuilder(HttpClientBuilder.create(), new HttpConnectionConfig(3, 7, 1234, null),
            ProxySettings.NO_PROXY, new BasicCredentialsProvider(), new TlsRestClientBuilderFactory() {
               @Override
               public HttpClientConnectionManager createCustomizedConnectionManager(TrustManager[] trustManagers) {
                  return pool;
               }
            });
      assertEquals(3, pool.getDefaultMaxPerRoute());
      assertEquals(7, pool.getMaxTotal());
      // The config's 1234 ms connection timeout ends up as the socket timeout of the pool's
      // default socket config.
      assertEquals(1234, pool.getDefaultSocketConfig().getSoTimeout());
   }
}
