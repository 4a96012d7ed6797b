/*
 * Tests chunked uploads by UploaderImpl and Jscape8PutFile against the upload server that the
 * StandIns rule starts around each test, with 1000-byte chunks. FlakyClients takes the place of
 * the client factory so a test can make a chosen file request fail, or every login from a chosen
 * client on. It also counts clients and file requests and records which clients log out. The
 * progress list collects what the listener reports. Assertions compare the bytes stored on the
 * server with those sent, and check resends, retried or refused logins, and logouts.
 */
package com.vmware.ph.client.upload.impl.http.js8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.vmware.ph.CredentialsProxy;
import com.vmware.ph.StandIns;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.upload.Uploader;
import com.vmware.ph.upload.exception.HttpUploadFailedException;
import com.vmware.ph.upload.exception.UploadFailedException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.HttpClients;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Jscape8PutFileTest {
   /**
    * Two connections per route, four in all, a 5000 ms timeout and, through null, the JVM's own
    * trust managers.
    */
   private static final HttpConnectionConfig CONFIG = new HttpConnectionConfig(2, 4, 5000, null);

   @Rule
   public final StandIns standIns = new StandIns(0, 1000);
   @Rule
   public final TemporaryFolder temp = new TemporaryFolder();

   /**
    * JUnit makes a new instance for each test, so each test starts with an empty list.
    */
   private final List<Long> progress = new ArrayList<>();

   @Test
   public void uploaderSendsTheFileAndReportsProgress() throws Exception {
      byte[] data = bytes(2500);
      File local = temp.newFile();
      Files.write(local.toPath(), data);
      Uploader uploader = new UploaderImpl("http", "localhost", standIns.upload.getPort(), "uploader", "secret", 1000,
            ProxySettings.NO_PROXY, "dp-", progress::add, 3, CONFIG);
      File remote = new File(Uploader.Name.getRemoteFolder("7", "u1", "dp-"), Uploader.Name.getRemoteName(local, "7", "u1"));

      uploader.uploadStream(new FileInputStream(local), remote, true, ProxySettings.NO_PROXY);

      // The 2500 bytes go as 0–999, 1000–1999 and 2000–2499, and the listener gets the last offset
      // of each chunk: 999, 1999, 2499.
      assertEquals(Arrays.asList(999L, 1999L, 2499L), progress);
      assertArrayEquals(data, standIns.uploaded("dp-7_u1/2500_7_u1.tar"));
   }

   @Test
   public void chunksGoUpThroughAProxyThatAsksForCredentials() throws Exception {
      byte[] data = bytes(2500);
      // A request reaches forward only once it carries the proxy's Basic credentials, which the
      // uploader has to take from proxy.settings.
      try (CredentialsProxy proxy = new CredentialsProxy(Jscape8PutFileTest::forward)) {
         new UploaderImpl("http", "localhost", standIns.upload.getPort(), "uploader", "secret", 1000, proxy.settings, "",
               null, 3, CONFIG).uploadStream(new ByteArrayInputStream(data), new File("/dir/file.tar"), true, proxy.settings);
      }
      assertArrayEquals(data, standIns.uploaded("dir/file.tar"));
   }

   @Test
   public void aFailedChunkIsResentWithTheSameBytesAfterANewLogin() throws Exception {
      byte[] data = bytes(2500);
      FlakyClients clients = new FlakyClients(2);
      putFile(new ByteArrayInputStream(data), "secret", true, clients).call();

      // The second file request fails. Client 1 sends chunk one and fails on chunk two. Client 2
      // then logs in, resends chunk two and sends chunk three: four file requests in all. Progress
      // is still reported once per chunk.
      assertEquals(2, clients.created);
      assertEquals(4, clients.fileRequests);
      assertEquals(Arrays.asList(999L, 1999L, 2499L), progress);
      assertArrayEquals(data, standIns.uploaded("dir/file.tar"));
   }

   @Test
   public void aStreamEndingOnAChunkBoundarySendsNoEmptyChunk() throws Exception {
      byte[] data = bytes(3000);
      FlakyClients clients = new FlakyClients(0);
      putFile(new ByteArrayInputStream(data), "secret", true, clients).call();

      // 3000 bytes are exactly three full chunks; an empty fourth request would raise the count to
      // 4.
      assertEquals(3, clients.fileRequests);
      assertArrayEquals(data, standIns.uploaded("dir/file.tar"));
   }

   @Test
   public void aLoginWithoutSessionCookieIsNotRetried() throws Exception {
      FlakyClients clients = new FlakyClients(0);
      try {
         putFile(new ByteArrayInputStream(bytes(10)), "wrong password", true, clients).call();
         fail("the upload server refused the login");
      } catch (Bug expected) {
      }
      // The server refuses the wrong password. The test expects a Bug and a single client, so that
      // login is not tried again.
      assertEquals(1, clients.created);
   }

   @Test
   public void aLastFailedChunkAttemptReachesTheCallerAndTheNewSessionIsLoggedOut() throws Exception {
      FlakyClients clients = new FlakyClients(0);
      try {
         // The folder is not created, so the upload server answers 404 to each chunk attempt.
         putFile(new ByteArrayInputStream(bytes(2500)), "secret", false, clients).call();
         fail("the folder does not exist");
      } catch (HttpUploadFailedException expected) {
      }
      // Each of the three sessions opened for the failing attempts logs out, the last one
      // included, before the exception reaches the caller.
      assertEquals(Arrays.asList(1, 2, 3), clients.loggedOut);
   }

   @Test
   public void aFailedNewLoginAfterAFailedChunkReachesTheCaller() throws Exception {
      FlakyClients clients = new FlakyClients(1);
      // Client 1 loses its connection on the first file request, and every client numbered 2 or
      // more then fails at login.
      clients.failingLoginsFrom = 2;
      try {
         putFile(new ByteArrayInputStream(bytes(2500)), "secret", true, clients).call();
         fail("no new login succeeded");
      } catch (UploadFailedException expected) {
         assertTrue(expected.getCause() instanceof Jscape8PutFile.LoginFailedException);
      }
      // The cause shows the failed new login is what gets reported. Only client 1, which had
      // logged in, logs out.
      assertEquals(Arrays.asList(1), clients.loggedOut);
   }

   @Test
   public void aReadErrorInTheStreamFailsTheUpload() throws Exception {
      // The 1500 readable bytes fill one chunk; reading on for the second chunk reaches the
      // IOException.
      InputStream failing = new SequenceInputStream(new ByteArrayInputStream(bytes(1500)), new InputStream() {
         @Override
         public int read() throws IOException {
            throw new IOException("disk read error");
         }
      });
      try {
         putFile(failing, "secret", true, new FlakyClients(0)).call();
         fail("the stream could not be read to its end");
      } catch (Bug expected) {
      }
      // Only the first chunk, ending at offset 999, was sent before the read failed.
      assertEquals(Arrays.asList(999L), progress);
   }

   private Jscape8PutFile putFile(InputStream stream, String password, boolean createFolder, FlakyClients clients) {
      // Uploads to /dir/file.tar, which the server stores as dir/file.tar, in 1000-byte chunks
      // with three resumes, through the given client factory.
      return new Jscape8PutFile("http", "localhost", standIns.upload.getPort(), "uploader", "", password,
            ProxySettings.NO_PROXY, stream, "/dir", "file.tar", 1000, progress::add, 3, createFolder, clients, CONFIG);
   }

   /** Sends the request on to its target, with its session cookie and body, and hands back the status and cookie. */
   private static void forward(HttpExchange exchange) throws IOException {
      // A proxy receives the absolute target URI, so it opens as it is. Proxy.NO_PROXY keeps the
      // relayed request from going through a proxy again.
      HttpURLConnection target = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
      target.setRequestMethod(exchange.getRequestMethod());
      // Only the session cookie and the body's content type are carried over; every other request
      // header, Proxy-Authorization included, is dropped.
      for (String header : Arrays.asList("Cookie", "Content-Type")) {
         String value = exchange.getRequestHeaders().getFirst(header);
         if (value != null) {
            target.setRequestProperty(header, value);
         }
      }
      byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
      // The output stream is opened only for a non-empty body, because HttpURLConnection turns a
      // GET into a POST once it is opened.
      if (body.length > 0) {
         target.setDoOutput(true);
         try (OutputStream out = target.getOutputStream()) {
            out.write(body);
         }
      }
      int status = target.getResponseCode();
      // getHeaderField gives a single Set-Cookie value, the last one if the target sends several.
      String cookie = target.getHeaderField("Set-Cookie");
      if (cookie != null) {
         exchange.getResponseHeaders().add("Set-Cookie", cookie);
      }
      // A length of -1 sends the status with no body, so the target's response body is not
      // relayed.
      exchange.sendResponseHeaders(status, -1);
   }

   private static byte[] bytes(int count) {
      byte[] data = new byte[count];
      // Seeding with the count makes the data the same on every run for a given size.
      new Random(count).nextBytes(data);
      return data;
   }

   /**
    * Makes clients whose connection fails on the given file request, counted over all clients, and
    * on each login from the client numbered failingLoginsFrom; records the number of each client
    * that logs out.
    */
   private static class FlakyClients extends Jscape8PutFile.Jscape8ClientFactory {
      private final int failingFileRequest;
      int created;
      /**
       * Counted over all clients of this factory. A failingFileRequest of 2 therefore hits the
       * second chunk attempt, whichever client sends it. A value of 0 never matches, because the
       * count starts at 1.
       */
      int fileRequests;
      final List<Integer> loggedOut = new ArrayList<>();
      /**
       * Integer.MAX_VALUE means no login fails unless a test lowers it.
       */
      int failingLoginsFrom = Integer.MAX_VALUE;

      FlakyClients(int failingFileRequest) {
         this.failingFileRequest = failingFileRequest;
      }

      @Override
      public Jscape8PutFile.Jscape8Client createJscape8Client(ProxySettings ps, String host, int port,
            String domainName, String username, String password, String remoteDirectoryPath,
            String remoteFileName, InputStream streamToUpload, HttpConnectionConfig connectionConfig) {
         // Numbers start at 1, and each executor below keeps its own number.
         int number = ++created;
         Jscape8PutFile.Jscape8Executor executor = new Jscape8PutFile.Jscape8Executor(HttpClients.createDefault()) {
            @Override
            public CloseableHttpResponse executeMethod(HttpRequestBase method) throws IOException {
               // A logout is recorded before it is sent, so it counts even if the request then
               // fails.
               if (method.getURI().getPath().equals("/rest/logout")) {
                  loggedOut.add(number);
               }
               if (method.getURI().getPath().equals("/rest/login") && number >= failingLoginsFrom) {
                  throw new IOException("connection refused");
               }
               if (method.getURI().getPath().equals("/rest/files") && ++fileRequests == failingFileRequest) {
                  throw new IOException("connection reset");
               }
               return super.executeMethod(method);
            }
         };
         // Only the folder, name and stream are used. The executor wraps a default client, so the
         // proxy settings and connection config passed in have no effect here.
         return new Jscape8PutFile.Jscape8Client(remoteDirectoryPath, remoteFileName, streamToUpload, executor);
      }
   }
}
