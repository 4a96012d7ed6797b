/*
 * Stand-in for the collector server, which can't be had here. Under the base URL
 * http://localhost:PORT/ph/ it serves each collector's manifest from a folder of manifest files
 * (one a collector id) and answers upload requests by naming the upload-server stand-in
 * (UploadServerStandIn). Its main method starts both; the README gives the command.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CollectorServerStandIn {
   /** How long, in seconds, an upload server that it names may be used. */
   private static final long VALID_FOR_SECONDS = 24 * 60 * 60;

   private final HttpServer server;
   private final File manifestDir;
   private final int uploadPort;
   private final String credentials;
   private final long chunkSize;
   private final Set<String> requestedUploads = ConcurrentHashMap.newKeySet();

   /**
    * @param port 0 takes a free port
    * @param uploadPort the port of the upload-server stand-in on this machine
    * @param credentials "user:password" on the upload-server stand-in
    */
   public CollectorServerStandIn(int port, File manifestDir, int uploadPort, String credentials, long chunkSize)
         throws IOException {
      this.manifestDir = manifestDir;
      this.uploadPort = uploadPort;
      this.credentials = credentials;
      this.chunkSize = chunkSize;
      server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
      server.createContext("/ph/manifest", this::manifest);
      server.createContext("/ph/upload_request", this::uploadRequest);
      server.start();
   }

   public int getPort() {
      return server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }

   private void manifest(HttpExchange exchange) throws IOException {
      if (!"GET".equals(exchange.getRequestMethod())) {
         Exchanges.send(exchange, 405, null, null);
         return;
      }
      String collectorId = Exchanges.query(exchange).get("collectorId");
      File manifest = manifestOf(collectorId);
      if (manifest == null) {
         invalidCollector(exchange, collectorId);
         return;
      }
      String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
      Exchanges.send(exchange, 200, "text/plain", text);
   }

   private void uploadRequest(HttpExchange exchange) throws IOException {
      if (!"POST".equals(exchange.getRequestMethod())) {
         Exchanges.send(exchange, 405, null, null);
         return;
      }
      Map<String, String> params = Exchanges.query(exchange);
      String collectorId = params.get("collectorId");
      String uploadId = params.get("uploadId");
      if (manifestOf(collectorId) == null) {
         invalidCollector(exchange, collectorId);
         return;
      }
      if (!requestedUploads.add(collectorId + "/" + uploadId)) {
         Exchanges.send(exchange, 409, "text/plain", "Upload " + uploadId + " was requested already.");
         return;
      }
      long size = Long.parseLong(params.get("size"));
      // The folder and the file name take the shape that Uploader.Name gives them.
      String targetFileName = "/" + collectorId + "_" + uploadId + "/" + size + "_" + collectorId + "_" + uploadId + ".tar";
      String details = "{\"servers\":{\"serverInfos\":[{"
            + "\"algorithm\":\"JSCAPE_REST_v8\",\"urlProtocol\":\"http\",\"urlHost\":\"localhost\","
            + "\"urlPort\":" + uploadPort + ",\"credentials\":" + Exchanges.json(credentials) + ","
            + "\"chunkSize\":" + chunkSize + ",\"targetFileName\":" + Exchanges.json(targetFileName) + ","
            + "\"shouldCreateFolder\":true}],"
            + "\"defaultTimeWindow\":{\"startAfter\":0,\"validFor\":" + VALID_FOR_SECONDS + "}}}";
      Exchanges.send(exchange, 201, "application/json", details);
   }

   /** The collector's manifest file, or null for a collector that it does not know. */
   private File manifestOf(String collectorId) {
      if (collectorId == null) {
         return null;
      }
      File manifest = new File(manifestDir, collectorId);
      return manifest.isFile() && manifestDir.equals(manifest.getParentFile()) ? manifest : null;
   }

   private static void invalidCollector(HttpExchange exchange, String collectorId) throws IOException {
      Exchanges.send(exchange, 500, "application/json", "{\"exceptionType\":\"InvalidCollector\",\"message\":"
            + Exchanges.json("Unknown collector id: " + collectorId) + "}");
   }

   /**
    * Starts both stand-ins. Settings, as system properties: standin.collectorPort (18080, the
    * port of client-config.properties), standin.uploadPort (18081), standin.manifestDir
    * (stubs/manifests), standin.uploadDir (target/uploads), standin.user (uploader),
    * standin.password (secret), standin.chunkSize (4096 bytes).
    */
   public static void main(String[] args) throws IOException {
      File uploadDir = new File(System.getProperty("standin.uploadDir", "target/uploads"));
      uploadDir.mkdirs();
      String user = System.getProperty("standin.user", "uploader");
      String password = System.getProperty("standin.password", "secret");
      UploadServerStandIn upload = new UploadServerStandIn(Integer.getInteger("standin.uploadPort", 18081),
            uploadDir, user, password);
      CollectorServerStandIn collector = new CollectorServerStandIn(Integer.getInteger("standin.collectorPort", 18080),
            new File(System.getProperty("standin.manifestDir", "stubs/manifests")), upload.getPort(),
            user + ":" + password, Long.getLong("standin.chunkSize", 4096));
      System.out.println("Collector-server stand-in: http://localhost:" + collector.getPort() + "/ph/");
      System.out.println("Upload-server stand-in: http://localhost:" + upload.getPort() + "/rest/, files under "
            + uploadDir.getAbsolutePath());
   }
}
