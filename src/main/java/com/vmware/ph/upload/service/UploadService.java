package com.vmware.ph.upload.service;

import com.vmware.ph.upload.exception.ConnectionException;

import java.io.InputStream;
import java.util.concurrent.Future;

/**
 * The UploadService supports uploading data to the PH server.
 */
public interface UploadService extends AutoCloseable {

   /**
    * Uploads the data read from the given stream for a previously created
    * upload request.
    *
    * @param collectorId The collectorId of the data container.
    * @param instanceId The instanceId of the data provider.
    * @param uploadId The Id of an upload request that was previously created.
    * @param dataStream An InputStream to the data for this part of the upload.
    * @param dataSize the size of the data stream.
    * @return a Future object tracking the upload.
    * @throws ConnectionException
    */
   public Future<?> upload(
         String collectorId,
         String instanceId,
         String uploadId,
         InputStream dataStream,
         long dataSize)
         throws ConnectionException;

   /**
    * Same as the upload method above, with an optional name for the uploaded file.
    *
    * @param collectorId The collectorId of the data container.
    * @param instanceId The instanceId of the data provider.
    * @param uploadId The Id of an upload request that was previously created.
    * @param filename Optional name for the uploaded file.
    * @param dataStream An InputStream to the data for this part of the upload.
    * @param dataSize the size of the data stream.
    * @return a Future object tracking the upload.
    * @throws ConnectionException
    */
   public Future<?> upload(
         String collectorId,
         String instanceId,
         String uploadId,
         String filename,
         InputStream dataStream,
         long dataSize)
         throws ConnectionException;

   /**
    * Retrieves the manifest.
    *
    * @param collectorId the collector id for which the manifest is retrieved
    * @param instanceId the instance id for which the manifest is retrieved.
    *
    * @return The manifest as a String.
    * @throws ConnectionException If a ConnectionException occurred while
    * executing the request.
    */
   public abstract String getManifest(String collectorId, String instanceId) throws ConnectionException;

   /**
    * A call to {@code close()} allows this instance to release resources
    * acquired by it.
    */
   @Override
   public abstract void close();
}
