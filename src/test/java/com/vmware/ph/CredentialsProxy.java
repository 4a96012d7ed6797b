package com.vmware.ph;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vmware.ph.common.net.ProxySettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

/**
 * An HTTP proxy on this machine that answers 407 until a request carries the Basic credentials
 * of its settings, and hands each request that does to the handler that it is given.
 */
public class CredentialsProxy implements AutoCloseable {
   private final HttpServer server;
   public final ProxySettings settings;

   public CredentialsProxy(HttpHandler authorised) throws IOException {
      String expected = "Basic " + Base64.getEncoder().encodeToString("proxy-user:proxy-pass".getBytes(StandardCharsets.UTF_8));
      server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/", exchange -> {
         if (expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
            authorised.handle(exchange);
         } else {
            exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            exchange.sendResponseHeaders(407, -1);
         }
         exchange.close();
      });
      server.start();
      settings = new ProxySettings("localhost", server.getAddress().getPort(), "http", "proxy-user", "proxy-pass",
            Collections.singletonList("Basic"));
   }

   @Override
   public void close() {
      server.stop(0);
   }
}
