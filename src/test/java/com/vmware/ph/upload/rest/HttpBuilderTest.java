/*
 * Checks that HttpBuilder builds a client whose construction asks the proxy autodiscovery
 * extension to test the server_time URI. It also checks that the builder's executor runs an upload
 * request against the StandIns servers and returns the parsed upload details.
 */
package com.vmware.ph.upload.rest;

import static org.junit.Assert.assertEquals;

import com.vmware.ph.StandIns;
import com.vmware.ph.extension.RecordingProxyAutodiscoveryExtension;
import com.vmware.ph.upload.model.UploadAlgorithm;
import com.vmware.ph.upload.model.UploadDetails;
import com.vmware.ph.upload.model.UploadServerInfo;

import java.net.URI;

import org.junit.ClassRule;
import org.junit.Test;

public class HttpBuilderTest {
   @ClassRule
   public static final StandIns standIns = new StandIns(0, 2048);

   @Test
   public void builtClientGetsUploadDetailsThroughTheExecutor() throws Exception {
      // Cleared first, so the assertion below can only pass if build itself set it.
      RecordingProxyAutodiscoveryExtension.lastTestUri = null;
      HttpBuilder builder = new HttpBuilder(standIns.url()).withMaxRetries(2);
      try (PhRestClient client = builder.build()) {
         assertEquals(URI.create(standIns.url() + "server_time"), RecordingProxyAutodiscoveryExtension.lastTestUri);

         UploadDetails details = builder.buildExecutor(client).executeWithRetry("upload details",
               () -> client.sendUploadRequest(StandIns.COLLECTOR, "instance-1", "u7", 4096));

         UploadServerInfo server = details.servers.iterator().next();
         assertEquals(UploadAlgorithm.JSCAPE_REST_v8, server.algorithm);
         assertEquals("localhost", server.urlHost);
         assertEquals(standIns.upload.getPort(), server.urlPort);
         // The 2048 passed to StandIns comes back as the chunk size.
         assertEquals(2048, server.chunkSize);
         // The collector id and upload id name the folder and the file, with the requested size
         // 4096 in front of the file name.
         assertEquals("/demo-collector_u7/4096_demo-collector_u7.tar", server.targetFileName);
         assertEquals(0, details.servers.defaultTimeWindow.startAfter);
      }
   }
}
