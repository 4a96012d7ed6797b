/*
 * Tests UploadService against the StandIns servers, built through UploadServiceBuilder either for
 * a custom URL or for the TESTING environment. It also tests UploadServiceImpl directly, with a
 * FakeRestClient and fake uploaders. The servers listen on the port that the default client
 * configuration gives the testing server URL, so both kinds of build reach them. The direct tests
 * set the retry count and proxy settings provider through the service helper. They then check the
 * order of REST calls and proxy refreshes, which failure is reported, and which upload servers are
 * tried.
 */
package com.vmware.ph.upload.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.ph.StandIns;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.common.net.SingleProxySettingsProvider;
import com.vmware.ph.extension.RecordingProxyAutodiscoveryExtension;
import com.vmware.ph.upload.UploaderAbstractFactory;
import com.vmware.ph.upload.exception.ConnectionException;
import com.vmware.ph.upload.exception.UploadFailedException;
import com.vmware.ph.upload.model.UploadDetails;
import com.vmware.ph.upload.model.UploadServerInfo;
import com.vmware.ph.upload.model.UploadServers;
import com.vmware.ph.upload.model.UploadTimeWindow;
import com.vmware.ph.upload.rest.PhRestClient;
import com.vmware.ph.upload.service.UploadServiceBuilder.Environment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

public class UploadServiceTest {
   /**
    * Shared by the upload facility and by the service in every UploadServiceImpl that the service
    * helper builds.
    */
   private static final HttpConnectionConfig CONFIG = new HttpConnectionConfig(2, 4, 5000, null);

   /** The collector stand-in listens where client-config.properties points the testing environment. */
   @ClassRule
   public static final StandIns standIns = new StandIns(configuredTestServerPort(), 1000);

   /**
    * Runs during static initialisation, when the class rule is created; it reads the testing
    * server URL from the default properties and keeps only its port.
    */
   private static int configuredTestServerPort() {
      Properties config = new UploadServiceBuilder.PropertiesLoader().loadDefaultConfigProps();
      return URI.create(config.getProperty(UploadServiceBuilder.PH_TEST_SERVER_URL_KEY)).getPort();
   }

   @Test
   public void getManifestFromCustomServer() throws Exception {
      // Cleared first, so the assertion after the block shows that this build set it.
      RecordingProxyAutodiscoveryExtension.lastTestUri = null;
      try (UploadService service = UploadServiceBuilder.createForCustomServer(standIns.url(), StandIns.JS8_UPLOADERS).build()) {
         assertEquals(StandIns.manifest(), service.getManifest(StandIns.COLLECTOR, "instance-1"));
      }
      // No proxy was given, so the registered autodiscovery extension is asked to test the server time URI.
      assertEquals(URI.create(standIns.url() + "server_time"), RecordingProxyAutodiscoveryExtension.lastTestUri);
   }

   @Test
   public void testingEnvironmentReachesTheConfiguredServer() throws Exception {
      // Environment.TESTING takes its URL from the same properties, so it reaches the server on
      // the configured port.
      try (UploadService service = UploadServiceBuilder.create(Environment.TESTING, StandIns.JS8_UPLOADERS).build()) {
         assertEquals(StandIns.manifest(), service.getManifest(StandIns.COLLECTOR, "instance-1"));
      }
   }

   @Test
   public void uploadSendsTheStreamInChunksOnlyOnce() throws Exception {
      byte[] data = new byte[3500];
      // A fixed seed gives the same bytes on every run; 3500 is no multiple of the 1000 given to
      // StandIns, so a short final chunk is part of the check.
      new Random(1).nextBytes(data);
      try (UploadService service = UploadServiceBuilder.createForCustomServer(standIns.url(), StandIns.JS8_UPLOADERS)
            .withProxySettings(ProxySettings.NO_PROXY).withMaxRetries(2).build()) {
         Future<?> upload = service.upload(StandIns.COLLECTOR, "instance-1", "u1", new ByteArrayInputStream(data), data.length);
         // The future yields null on success; the 30 s bound keeps a hung upload from stalling the
         // test.
         assertNull(upload.get(30, TimeUnit.SECONDS));
         // The stored path follows the collector's pattern: a collectorId_uploadId folder and a
         // size_collectorId_uploadId file.
         assertArrayEquals(data, standIns.uploaded("demo-collector_u1/3500_demo-collector_u1.tar"));

         // With an explicit target name, the file lands there instead of at the generated name.
         Future<?> named = service.upload(StandIns.COLLECTOR, "instance-1", "u2", "/mine/named.tar",
               new ByteArrayInputStream(data), data.length);
         named.get(30, TimeUnit.SECONDS);
         assertArrayEquals(data, standIns.uploaded("mine/named.tar"));

         // The collector server answers 409 for an uploadId that it has seen: the upload is done.
         Future<?> again = service.upload(StandIns.COLLECTOR, "instance-1", "u1", new ByteArrayInputStream(data), data.length);
         // No get is needed, because the returned future is already complete.
         assertTrue(again.isDone());
      }
   }

   @Test
   public void retriesRefreshTheProxyAndPreferAConnectionFailure() throws Exception {
      ProxySettings refreshed = new ProxySettings("proxy.test", 3128, "http", null, null, null);
      ConnectionException connectionFailure = new ConnectionException("unreachable");
      List<Object> calls = new ArrayList<>();
      // The first getManifest throws the connection failure and every later one a server error,
      // while setProxySettings records each refresh.
      PhRestClient client = new FakeRestClient(null) {
         @Override
         public String getManifest(String collectorId, String instanceId) throws ConnectionException {
            calls.add("getManifest");
            if (calls.size() == 1) {
               throw connectionFailure;
            }
            throw new IllegalStateException("server error");
         }

         @Override
         public void setProxySettings(ProxySettings proxySettings) {
            calls.add(proxySettings);
         }
      };
      UploadServiceImpl service = service(StandIns.JS8_UPLOADERS, 3, new SingleProxySettingsProvider(refreshed), client);
      try {
         service.getManifest("c", "i");
         fail("every attempt failed");
      } catch (ConnectionException e) {
         assertSame(connectionFailure, e);
      }
      // Three attempts, each followed by a refresh; the first failure is the one thrown, even
      // though the last was a server error.
      assertEquals(Arrays.asList("getManifest", refreshed, "getManifest", refreshed, "getManifest", refreshed), calls);
   }

   @Test
   public void expiredServersAreSkippedAndAllFailingEndsInConnectionException() throws Exception {
      UploadServerInfo expired = new UploadServerInfo();
      expired.urlHost = "expired";
      expired.timeWindow = new UploadTimeWindow();
      // A negative validFor puts this server's window already in the past.
      expired.timeWindow.validFor = -1;
      UploadServerInfo failing = new UploadServerInfo();
      failing.urlHost = "failing";
      // This server has no window of its own, and the assertion at the end shows it is the one
      // tried.
      failing.targetFileName = "/f/file.tar";
      UploadDetails details = new UploadDetails();
      details.servers = new UploadServers();
      details.servers.serverInfos = new UploadServerInfo[] { expired, failing };
      details.servers.defaultTimeWindow = new UploadTimeWindow();
      details.servers.defaultTimeWindow.validFor = 60;

      List<String> tried = new ArrayList<>();
      // The factory ignores every argument but info, and each uploader it returns records its host
      // and fails.
      UploaderAbstractFactory uploaders = (info, proxySettings, listener, maxResumes, config) ->
         (stream, file, createFolder, ps) -> {
            tried.add(info.urlHost);
            throw new UploadFailedException("server down");
         };
      // One attempt only, no proxy refresh, and a REST client that answers the upload request with
      // these details.
      UploadServiceImpl service = service(uploaders, 1, ProxySettingsProvider.NO_PROXY_SETTINGS, new FakeRestClient(details));
      try {
         service.upload("c", "i", "u", new ByteArrayInputStream(new byte[3]), 3).get(30, TimeUnit.SECONDS);
         fail("no server took the upload");
      } catch (ExecutionException e) {
         // The upload failure comes back wrapped in a ConnectionException, which the future in
         // turn wraps.
         assertTrue(e.getCause() instanceof ConnectionException);
         assertEquals("server down", e.getCause().getCause().getMessage());
      } finally {
         service.close();
      }
      // The expired server never reached an upload call.
      assertEquals(Arrays.asList("failing"), tried);
   }

   /**
    * Builds the service directly, with NO_PROXY and CONFIG for the upload facility as well.
    */
   private static UploadServiceImpl service(UploaderAbstractFactory uploaders, int maxRetries,
         ProxySettingsProvider provider, PhRestClient client) {
      return new UploadServiceImpl(new UploadServiceImpl.UploadFacility(uploaders, ProxySettings.NO_PROXY, CONFIG),
            maxRetries, provider, client, CONFIG);
   }

   /** Answers every upload request with the details that it is given. */
   private static class FakeRestClient implements PhRestClient {
      /**
       * Returned as it is for every upload request; the retry test passes null because it only
       * asks for manifests.
       */
      private final UploadDetails details;

      FakeRestClient(UploadDetails details) {
         this.details = details;
      }

      @Override
      public String getManifest(String collectorId, String instanceId) throws ConnectionException {
         return "";
      }

      @Override
      public UploadDetails sendUploadRequest(String collectorId, String instanceId, String uploadId, long size) {
         return details;
      }

      @Override
      public void close() {
      }

      @Override
      public void setProxySettings(ProxySettings proxySettings) {
      }
   }
}
