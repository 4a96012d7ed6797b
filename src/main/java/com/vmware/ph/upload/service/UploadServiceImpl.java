package com.vmware.ph.upload.service;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.upload.Uploader;
import com.vmware.ph.upload.UploaderAbstractFactory;
import com.vmware.ph.upload.exception.ConnectionException;
import com.vmware.ph.upload.exception.UploadFailedException;
import com.vmware.ph.upload.model.UploadDetails;
import com.vmware.ph.upload.model.UploadServerInfo;
import com.vmware.ph.upload.rest.PhRestClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link UploadService} used by the upload client to send
 * upload-type requests to a configured VMware upload server.
 * It internally relies on this upload system's components that are responsible
 * for upload and server communication.
 *
 * @see UploadService
 */
class UploadServiceImpl implements UploadService {

   private static final Logger log = LoggerFactory.getLogger(UploadServiceImpl.class);

   private final ExecutorService uploadTaskExecutor;
   private final UploadFacility uploadFacility;
   private final int maxRetries;
   private final ProxySettingsProvider proxySettingsProvider;
   private final PhRestClient phRestClient;
   private final HttpConnectionConfig connConfig;

   /**
    * Instantiates {@link UploadServiceImpl} that will use this upload system's components,
    * and will retry server requests at most <code>maxRetries</code> times.
    *
    * @param uploadFacility
    *    The upload component. {@link UploadFacility}
    *
    * @param maxRetries
    *    The maximum number of attempts for server requests, also used as the
    *    maximum number of resumes when uploading to a single server.
    *
    * @param proxySettingsProvider
    *    a proxy provider to be used when connecting to PH
    *
    * @param phRestClient
    *    The client used for communication with the server.
    *
    * @param connConfig
    *    The connection configuration used when refreshing the proxy settings.
    */
   UploadServiceImpl(UploadFacility uploadFacility,
                     int maxRetries,
                     ProxySettingsProvider proxySettingsProvider,
                     PhRestClient phRestClient,
                     HttpConnectionConfig connConfig) {
      this.uploadFacility = uploadFacility;
      this.maxRetries = maxRetries;
      this.proxySettingsProvider = proxySettingsProvider;
      this.phRestClient = phRestClient;
      this.connConfig = connConfig;
      // A single daemon thread runs uploads one at a time in submission order and does not keep
      // the JVM alive.
      uploadTaskExecutor = singleThreadExecutorWithNamedThread("ph-file-upload-task");
   }

   @Override
   public Future<?> upload(final String collectorId, final String instanceId,
                           final String uploadId, final InputStream stream,
                           final long streamSizeInBytes) throws ConnectionException {
      // A null target name makes the upload use the file name given by the server.
      return upload(collectorId, instanceId, uploadId, null, stream, streamSizeInBytes);
   }

   /**
    * {@inheritDoc}
    * <p> This overload behaves as
    * {@link UploadService#upload(String, String, String, InputStream, long)}, which
    * delegates to it with a <code>null</code> <code>targetFileName</code>.
    *
    * If <code>targetFileName</code> is provided, it is used as the name to be
    * given to the stream when uploading. If it is <code>null</code>, the
    * {@link UploadServiceImpl} will default to use the name in the
    * {@link UploadServerInfo} object it receives from the server when it
    * requests the upload details for a stream.
    *
    * @param targetFileName
    *    if not <code>null</code>, the name the stream will have once uploaded,
    *    no matter the name the server provides.
    * @return
    *    see {@link UploadService#upload(String, String, String, InputStream, long)}
    * @throws ConnectionException
    *    if the upload details could not be retrieved from the server.
    * @see UploadService#upload(String, String, String, InputStream, long)
    */
   @Override
   public Future<?> upload(final String collectorId, final String instanceId,
                           final String uploadId, final String targetFileName,
                           final InputStream stream, final long streamSizeInBytes) throws ConnectionException {

      // No task will own the stream if the details cannot be fetched, so it is closed before the
      // exception is rethrown.
      final UploadDetails uploadDetails;
      try {
         uploadDetails = getUploadDetails(collectorId, instanceId, uploadId, streamSizeInBytes);
      } catch (final ConnectionException | RuntimeException e) {
         closeQuietly(uploadId, stream);
         throw e;
      }

      // No details means nothing to upload. The stream is closed here, and the caller gets a
      // Future that is already done and whose get returns null.
      if (uploadDetails == null) {
         log.debug("The UploadDetails object contains no servers to upload to so the" +
            " upload finishes successfully. This situation may happen in case the client" +
            " request a retry of upload with the same uploadId and the previous upload was" +
            " succesfull.");
         closeQuietly(uploadId, stream);
         return new Future<Void>() {

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
               return true;
            }

            @Override
            public boolean isCancelled() {
               return false;
            }

            @Override
            public boolean isDone() {
               return true;
            }

            @Override
            public Void get() throws InterruptedException, ExecutionException {
               return null;
            }

            @Override
            public Void get(long timeout, TimeUnit unit) throws InterruptedException,
                                                                ExecutionException,
                                                                TimeoutException {
               return null;
            }
         };
      }
      // Taken at submission, not when the task starts. Time spent queued behind earlier uploads on
      // the single upload thread counts against every server's window.
      final long startTime = System.currentTimeMillis();
      Callable<Void> task = new Callable<Void>() {
         @Override
         public Void call() throws ConnectionException {

            final String currentThreadName = Thread.currentThread().getName();
            try {
               Thread.currentThread().setName("upload-" + uploadId);
               // An empty server list is also treated as success. The stream is closed by the
               // finally block below.
               if (uploadDetails.servers.serverInfos.length == 0) {
                  log.debug("The UploadDetails object contains no servers to upload to so the" +
                     " upload finishes successfully. This situation may happen in case the client" +
                     " request a retry of upload with the same uploadId and the previous upload was" +
                     " succesfull.");
                  return null;
               }
               int serverIndex = 0;
               RuntimeException causeException = null;
               for (UploadServerInfo serverInfo : uploadDetails.servers) {
                  // close() interrupts the upload thread through shutdownNow. Remaining servers
                  // are then abandoned, and the finally block still closes the stream.
                  if (Thread.currentThread().isInterrupted()) {
                     return null;
                  }
                  long startAfterSeconds;
                  long validForSeconds;
                  // A server without its own time window uses the default one.
                  if (serverInfo.timeWindow != null) {
                     startAfterSeconds = serverInfo.timeWindow.startAfter;
                     validForSeconds = serverInfo.timeWindow.validFor;
                  } else {
                     startAfterSeconds = uploadDetails.servers.defaultTimeWindow.startAfter;
                     validForSeconds = uploadDetails.servers.defaultTimeWindow.validFor;
                  }

                  long now = System.currentTimeMillis();
                  // The window for a server ends (startAfter + validFor) seconds after startTime.
                  // With startAfter 60 and validFor 300, a server reached more than 360000 ms
                  // after submission is skipped without an attempt.
                  boolean uploadHasExpired = startTime + (startAfterSeconds + validForSeconds) * 1000 < now;
                  if (uploadHasExpired) {
                     log.debug("The window of opportunity for upload is missed. There will be no" +
                        " upload for this server: " + serverInfo);
                     continue;
                  }
                  try {
                     // Whole seconds since start are rounded down, so the sleep never ends before
                     // the window opens. With startAfter 60 and 25.9 s passed, it sleeps 35 s. A
                     // zero or negative result means the window is already open, and
                     // TimeUnit.sleep returns at once.
                     long timePassedFromStartInSeconds = (now - startTime) / 1000;
                     long timeToWindowStartInSeconds = startAfterSeconds - timePassedFromStartInSeconds;
                     TimeUnit.SECONDS.sleep(timeToWindowStartInSeconds);
                  } catch (InterruptedException ie) {
                     log.warn(ie.getMessage(), ie);
                     return null;
                  }
                  try {
                     uploadFacility.uploadStream(
                        stream,
                        targetFileName,
                        maxRetries,
                        serverInfo);
                     // The first server that accepts the stream ends the task. Later servers are
                     // only fallbacks.
                     return null;
                  } catch (RuntimeException e) {
                     String message = String.format(
                        "Failed to upload data to VMware server # %s of %s (%s)." +
                           " This was my last attempt, and I'm giving up. Data will" +
                           " not be uploaded. If you need this data uploaded please" +
                           " inspect and fix the reasons the upload attempts failed (see logs above).",
                        serverIndex + 1, uploadDetails.servers.serverInfos.length, serverInfo);
                     log.error(message, e);

                     causeException = e;
                  } finally {
                     // Only servers that reached an upload attempt advance this count. Servers
                     // skipped for an expired window do not.
                     serverIndex++;
                  }
               }

               // Reached when every server failed or was skipped. If all windows expired, the
               // cause is null. Otherwise it is the failure from the last server tried.
               throw new ConnectionException("Upload failed after trying " + uploadDetails.servers.serverInfos.length + " servers.", causeException);

            } finally {
               // The executor reuses one thread, so its name is restored for the next task. The
               // stream is closed here on every exit path of the task.
               Thread.currentThread().setName(currentThreadName);
               closeQuietly(uploadId, stream);
            }
         }
      };
      return uploadTaskExecutor.submit(task);
   }

   @Override
   public String getManifest(final String collectorId, final String instanceId) throws ConnectionException {
      return executeWithRetry("manifest", new Callable<String>() {
         @Override
         public String call() throws Exception {
            return phRestClient.getManifest(collectorId, instanceId);
         }
      });
   }

   @Override
   public void close() {
      shutdownExecutorService(uploadTaskExecutor);
      phRestClient.close();
   }

   private void closeQuietly(String uploadId, InputStream stream) {
      try {
         stream.close();
      } catch(IOException e) {
         log.warn("Could not clean up after stream-upload for uploadId = " + uploadId +
            ". The stream " + stream.getClass().getSimpleName() + " could not be closed." +
            " Upload is unaffected, swallowing the exception and continuing.", e);
      }
   }

   private UploadDetails getUploadDetails(final String collectorId,
                                          final String instanceId,
                                          final String uploadId,
                                          final long sizeInBytes) throws ConnectionException {
      return executeWithRetry("upload details", new Callable<UploadDetails>() {
         @Override
         public UploadDetails call() throws Exception {
            return phRestClient.sendUploadRequest(collectorId, instanceId, uploadId, sizeInBytes);
         }
      });
   }

   /**
    * Calls the task up to <code>maxRetries</code> times, refreshing the proxy
    * settings after every failed attempt, and rethrows the last failure.
    */
   private <T> T executeWithRetry(String resourceName, Callable<T> task) throws ConnectionException {
      ConnectionException clientException = null;
      RuntimeException rte = null;
      // With maxRetries of zero or less, no attempt is made. Both failures stay null, and the
      // throw of a null rte raises a NullPointerException.
      for (int i = 0; i < maxRetries; i++) {
         try {
            return task.call();
         } catch (ConnectionException phe) {
            logRetryFailed(resourceName, i + 1, maxRetries, phe);
            clientException = phe;
         } catch (RuntimeException e) {
            logRetryFailed(resourceName, i + 1, maxRetries, e);
            rte = e;
         } catch (Exception e) {
            logRetryFailed(resourceName, i + 1, maxRetries, e);
            // Checked exceptions other than ConnectionException are wrapped, so this method
            // declares only ConnectionException.
            rte = new RuntimeException(e);
         }
         // Runs after every failed attempt, including the last, so later calls start with the
         // refreshed proxy.
         tryToRefreshProxySettings();
      }

      // A connection failure takes precedence over any other failure.
      Exception e = null;
      // e is assigned before each throw, so the finally block can log the failure that propagates.
      try {
         if (clientException != null) {
            e = clientException;
            throw clientException;
         } else {
            e = rte;
            throw rte;
         }
      } finally {
         String message = String.format("Failed %s of %s attempts to get %s from VMware server." +
            " The reason for the last failure was (enable 'debug' level logging to see the error" +
            " of every failed attempt): %s.", maxRetries, maxRetries, resourceName, e);
         log.warn(message);
      }
   }

   protected void logRetryFailed(String resourceName, int attempt, int maxRetries, Exception e) {
      // The message is built only when debug is enabled. The full stack trace goes to trace level,
      // and debug gets only the summary line.
      if(log.isDebugEnabled()) {
         String retryMessage = "Failed to get %s from VMware server during attempt %s of %s; Reason: %s.\n" +
            "For now there are no consequences - I'll try again.";
         String message = String.format(retryMessage, resourceName, attempt, maxRetries, e);
         log.trace(message, e);
         log.debug(message);
      }
   }

   /**
    * Called from every thread that runs executeWithRetry. Synchronizing keeps concurrent refreshes
    * from interleaving, so both clients end with the settings of the same refresh.
    */
   private synchronized void tryToRefreshProxySettings() {
      ProxySettings proxySettings = proxySettingsProvider.getProxySettings(connConfig);
      phRestClient.setProxySettings(proxySettings);
      uploadFacility.setProxySettings(proxySettings);
   }

   static class UploadFacility {

      private final UploaderAbstractFactory uploadFactory;
      /**
       * Written by proxy refreshes on caller threads and read on the upload thread.
       */
      private volatile ProxySettings proxySettings;
      private final HttpConnectionConfig connectionConfig;

      public UploadFacility(UploaderAbstractFactory factory, ProxySettings proxySettings, HttpConnectionConfig connectionConfig) {
         this.uploadFactory = factory;
         this.connectionConfig = connectionConfig;
         setProxySettings(proxySettings);
      }

      void setProxySettings(ProxySettings proxySettings) {
         this.proxySettings = proxySettings;
      }

      /**
       * @param streamToUpload {@link InputStream} stream to upload
       * @param targetFileName name for the uploaded stream, or <code>null</code> to use the server's
       * @param maxResumesBeforeFailure number of attempts before permanent failure
       * @param serverInfo holds details on a server to upload to
       * @throws UploadFailedException
       */
      void uploadStream(InputStream streamToUpload, String targetFileName, int maxResumesBeforeFailure, UploadServerInfo serverInfo) throws UploadFailedException {

         File targetFile;
         try {
            // new File(null) throws NullPointerException, so a null targetFileName falls back to
            // the name the server supplied.
            targetFile = new File(targetFileName);
         } catch (NullPointerException e) {
            targetFile = new File(serverInfo.targetFileName);
         }

         Uploader uploader = uploadFactory.buildUploader(
            serverInfo,
            proxySettings,
            null,
            maxResumesBeforeFailure,
            connectionConfig);

         uploader.uploadStream(
            streamToUpload,
            targetFile,
            serverInfo.shouldCreateFolder, proxySettings);
      }
   }

   private void shutdownExecutorService(ExecutorService executorService) {
      // Interrupts a running upload and waits up to 2 seconds for it. The REST client is closed
      // whether or not the thread has finished.
      executorService.shutdownNow();
      try {
         executorService.awaitTermination(2, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         log.debug("There was an error while closing the UploadService - an executor service" +
            " was not shutdown. The upload operations are not affected, but potential system" +
            " resources may not be freed. Swallowing - nothing we can do. Nothing you can do too" +
            ", relax, it's OK.", e);
      }
   }

   private ExecutorService singleThreadExecutorWithNamedThread(String threadName) {
      ThreadFactory factory = new BasicThreadFactory.Builder()
         .namingPattern(threadName)
         .daemon(true)
         .build();
      return Executors.newSingleThreadExecutor(factory);
   }
}
