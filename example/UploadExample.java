/*
 * Reads a collector id and a file path from the arguments and builds an upload service for the
 * testing environment. The service is given a factory that makes one UploaderImpl for each upload
 * server, taking the user and password from that server's "user:password" credentials. Inside one
 * service, it prints the collector's manifest, then uploads the file under a fresh upload id. It
 * then waits on the returned future and prints either success or the cause of the failure.
 */
import com.vmware.ph.client.upload.impl.http.js8.UploaderImpl;
import com.vmware.ph.upload.UploaderAbstractFactory;
import com.vmware.ph.upload.service.UploadService;
import com.vmware.ph.upload.service.UploadServiceBuilder;
import com.vmware.ph.upload.service.UploadServiceBuilder.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Prints a collector's manifest, then uploads a file for it, as a caller of the library does.
 * Usage: UploadExample COLLECTOR_ID FILE
 */
public class UploadExample {

   public static void main(String[] args) throws Exception {
      // With fewer than two arguments, these lines throw ArrayIndexOutOfBoundsException before
      // anything connects.
      String collectorId = args[0];
      File file = new File(args[1]);

      // The caller hands in how an uploader is made for each server that the collector names.
      UploaderAbstractFactory uploaderFactory = (serverInfo, proxySettings, progressListener, maxResumes, connectionConfig) -> {
         // The limit of 2 keeps any later ':' inside the password: "user:pa:ss" gives "user" and
         // "pa:ss". Credentials without a colon give one element, and credentials[1] then throws.
         String[] credentials = serverInfo.credentials.split(":", 2);
         return new UploaderImpl(serverInfo.urlProtocol, serverInfo.urlHost, serverInfo.urlPort,
               credentials[0], credentials[1], serverInfo.chunkSize, proxySettings, "",
               progressListener, maxResumes, connectionConfig);
      };

      // try-with-resources closes the service only after the upload has finished or failed, since
      // get() below blocks inside the block.
      try (UploadService service = UploadServiceBuilder.create(Environment.TESTING, uploaderFactory).build()) {
         String instanceId = "example-instance";
         System.out.println("Manifest of " + collectorId + ":");
         System.out.println(service.getManifest(collectorId, instanceId));

         // A random UUID gives every run its own upload id.
         String uploadId = UUID.randomUUID().toString();
         // The length is passed alongside the stream so the service knows the size without reading
         // the stream first.
         Future<?> upload = service.upload(collectorId, instanceId, uploadId, new FileInputStream(file), file.length());
         try {
            // Blocks until the upload ends. A failure inside the upload arrives wrapped in
            // ExecutionException, and an interruption leaves main through its throws clause.
            upload.get();
            System.out.println("Uploaded " + file + " (" + file.length() + " bytes) as upload " + uploadId + ".");
         } catch (ExecutionException e) {
            System.out.println("The upload of " + file + " failed: " + e.getCause());
         }
      }
   }
}
