/*
 * Runs PhRestClientImpl against a local HttpServer on a free port, whose one handler answers every
 * request with the status and body last set by answer. Each test sets a response and then checks
 * which result or exception getManifest or sendUploadRequest gives. Server errors, proxy and
 * timeout codes, 404, 409 and a 200 that is not 201 are all covered.
 */
package com.vmware.ph.upload.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.collector.InvalidCollectorException;
import com.vmware.ph.upload.exception.ConnectionException;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * How the client turns the collector server's status codes into results and exceptions.
 */
public class PhRestClientImplTest {
   private HttpServer server;
   private PhRestClientImpl client;
   /**
    * Volatile because the handler reads status and body on the server's threads while the test
    * thread writes them.
    */
   private volatile int status;
   private volatile String body;

   @Before
   public void start() throws Exception {
      server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/", exchange -> {
         byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(status, bytes.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
         }
      });
      server.start();
      // The server was bound to port 0, so the base URL uses the port it actually got.
      client = new PhRestClientImpl("http://localhost:" + server.getAddress().getPort() + "/ph/",
            ProxySettings.NO_PROXY, new HttpConnectionConfig(2, 4, 5000, null));
   }

   @After
   public void stop() {
      // The client is closed before the server stops, and stop(0) does not wait for exchanges
      // still in progress.
      client.close();
      server.stop(0);
   }

   @Test
   public void serverErrorsWithAndWithoutServiceException() throws Exception {
      answer(500, "{\"exceptionType\":\"InvalidCollector\",\"message\":\"no such collector\"}");
      assertEquals("no such collector", failure(InvalidCollectorException.class).getMessage());

      answer(500, "{\"message\":\"database down\"}");
      assertEquals("database down", failure(RuntimeException.class).getMessage());

      answer(500, "<html>Internal error</html>");
      // Without a JSON body there is no message to take, so only the generic prefix is expected.
      assertTrue(failure(RuntimeException.class).getMessage().startsWith("Request failed"));
   }

   @Test
   public void proxyAuthenticationAndTimeoutAreConnectionFailures() throws Exception {
      answer(407, "proxy says no");
      failure(ConnectionException.class);
      answer(408, "too slow");
      failure(ConnectionException.class);

      answer(404, "no manifest here");
      String message = failure(RuntimeException.class).getMessage();
      assertTrue(message, message.startsWith("Request failed: 404") && message.endsWith("no manifest here"));
   }

   @Test
   public void uploadRequestTakesConflictAsDoneAndOnlyCreatedAsSuccess() throws Exception {
      answer(409, "uploaded already");
      // 409 means the upload id was seen already, and the client returns null instead of throwing.
      assertNull(client.sendUploadRequest("c", "i", "u", 10));

      answer(200, "{}");
      try {
         client.sendUploadRequest("c", "i", "u", 10);
         fail("200 is not 201");
      } catch (RuntimeException e) {
         assertTrue(e.getMessage().startsWith("Request failed: 200"));
      }
   }

   private void answer(int status, String body) {
      this.status = status;
      this.body = body;
   }

   /** The exception that getManifest throws, which must be of exactly the given type. */
   private Exception failure(Class<? extends Exception> type) {
      try {
         client.getManifest("c", "i");
      } catch (Exception e) {
         // Compares classes exactly, so a subclass of the expected type fails the test.
         assertEquals(type, e.getClass());
         return e;
      }
      // Reached only when getManifest returned normally; it is thrown outside the try, so the
      // catch cannot swallow it.
      throw new AssertionError("getManifest gave no exception");
   }
}
