package com.vmware.ph.common;

import com.vmware.ph.exceptions.Bug;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Creates the connection managers of the HTTP clients, with the TLS trust that they are given.
 */
public class TlsRestClientBuilderFactory {

   /**
    * Gives a pooling manager for http and https. A null trustManagers uses the JVM's own.
    */
   public HttpClientConnectionManager createCustomizedConnectionManager(TrustManager[] trustManagers) {
      SSLContext sslContext;
      try {
         sslContext = SSLContext.getInstance("TLS");
         sslContext.init(null, trustManagers, null);
      } catch (GeneralSecurityException e) {
         throw new Bug("Could not create the TLS context.", e);
      }
      return new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", new SSLConnectionSocketFactory(sslContext))
            .build());
   }
}
