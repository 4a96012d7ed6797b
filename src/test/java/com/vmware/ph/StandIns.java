package com.vmware.ph;

import com.vmware.ph.client.upload.impl.http.js8.UploaderImpl;
import com.vmware.ph.upload.UploaderAbstractFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

import standin.CollectorServerStandIn;
import standin.UploadServerStandIn;

/**
 * Starts the two stand-ins of stubs/ around a test: the upload server on a free port, keeping its
 * files in a temporary folder, and the collector server on the port that it is given.
 */
public class StandIns extends ExternalResource {
   public static final String COLLECTOR = "demo-collector";

   /** Makes the js8 uploader for each server, as the library's caller does. */
   public static final UploaderAbstractFactory JS8_UPLOADERS = (info, proxySettings, listener, maxResumes, config) -> {
      String[] credentials = info.credentials.split(":", 2);
      return new UploaderImpl(info.urlProtocol, info.urlHost, info.urlPort, credentials[0], credentials[1],
            info.chunkSize, proxySettings, "", listener, maxResumes, config);
   };

   private final int collectorPort;
   private final long chunkSize;
   public File uploadDir;
   public UploadServerStandIn upload;
   public CollectorServerStandIn collector;

   /** @param collectorPort 0 takes a free port */
   public StandIns(int collectorPort, long chunkSize) {
      this.collectorPort = collectorPort;
      this.chunkSize = chunkSize;
   }

   @Override
   protected void before() throws IOException {
      uploadDir = Files.createTempDirectory("uploads").toFile();
      upload = new UploadServerStandIn(0, uploadDir, "uploader", "secret");
      collector = new CollectorServerStandIn(collectorPort, new File("stubs/manifests"), upload.getPort(),
            "uploader:secret", chunkSize);
   }

   @Override
   protected void after() {
      collector.stop();
      upload.stop();
      FileUtils.deleteQuietly(uploadDir);
   }

   public String url() {
      return "http://localhost:" + collector.getPort() + "/ph/";
   }

   public static String manifest() throws IOException {
      return new String(Files.readAllBytes(new File("stubs/manifests", COLLECTOR).toPath()), StandardCharsets.UTF_8);
   }

   public byte[] uploaded(String path) throws IOException {
      return Files.readAllBytes(new File(uploadDir, path).toPath());
   }
}
