/*
 * Talks to the PH server over HTTP: getManifest issues a GET and sendUploadRequest a POST, each to
 * serverBasePath plus a context path with query parameters and the library version. Both run
 * through one shared CloseableHttpClient built from the kept HttpClientBuilder, and
 * setProxySettings rebuilds that client with new proxy settings. Non-success statuses are turned
 * into exceptions by handlePhServerException for 500 and handleGenericProblem for the rest, which
 * quotes at most 16 kB of the error body. The base path is joined without a separator, so it needs
 * its own trailing slash to yield paths such as base/manifest.
 */
package com.vmware.ph.upload.rest;

import com.fasterxml.jackson.core.JsonParseException;
import com.vmware.ph.LibVersion;
import com.vmware.ph.common.json.JsonSerializer;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.exceptions.collector.InvalidCollectorException;
import com.vmware.ph.model.exceptions.ExceptionType;
import com.vmware.ph.model.exceptions.ServiceException;
import com.vmware.ph.upload.HttpClientSetup;
import com.vmware.ph.upload.exception.ConnectionException;
import com.vmware.ph.upload.model.UploadDetails;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.annotation.ThreadSafe;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only setProxySettings is synchronized; the request methods call execute on whichever client the
 * field holds at that moment.
 */
@ThreadSafe
public class PhRestClientImpl implements PhRestClient {

   private static final String EXCEPTION_WHILE_GETTING_INITIAL_PROBLEM = "Exception while trying to build human readable message " +
         "for another connection problem. Cause: ";

   /**
    * Filled with the status code and reason phrase, e.g. 503 and "Service Unavailable" give
    * "Request failed with 503:Service Unavailable".
    */
   private static final String GENERIC_REQUEST_FAILED_MESSAGE = "Request failed with %s:%s";

   /**
    * Public because UploadServiceBuilder appends it to the server URL to form the proxy connection
    * test URI.
    */
   public static final String SERVER_TIME_CONTEXT_PATH = "server_time";

   private static final String UPLOAD_REQUEST_CONTEXT_PATH = "upload_request";

   private static final String MANIFEST_CONTEXT_PATH = "manifest";

   private static final Logger log = LoggerFactory.getLogger(PhRestClientImpl.class);

   /**
    * Kept so createHttpClient can configure and build a fresh client from it each time the proxy
    * settings change.
    */
   private final HttpClientBuilder httpClientBuilder;

   // not final, because setProxySettings replaces the client
   private CloseableHttpClient phServerClient;

   private final String serverBasePath;

   /**
    * The constructor stores this unchecked, so it may be null; setProxySettings only accepts
    * non-null values.
    */
   private ProxySettings proxySettings;

   /**
    * 16 * 1024 = 16384 bytes, the most of an error body that buildExceptionMessage quotes.
    */
   private static final int ERROR_MESSAGE_MAX_SIZE_IN_BYTES = 16 * 1024; // 16 kB

   private final HttpConnectionConfig connectionConfig;

   public PhRestClientImpl(String serverBasePath,
                           ProxySettings simpleProxySettings,
                           HttpConnectionConfig httpConnectionConfig) {
      // Uses a fresh builder; the package-private constructor lets a prepared builder be passed in
      // instead.
      this(serverBasePath, simpleProxySettings, HttpClientBuilder.create(), httpConnectionConfig);
   }

   PhRestClientImpl(
           String serverBasePath,
           ProxySettings simpleProxySettings,
           HttpClientBuilder httpClientBuilder,
           HttpConnectionConfig httpConnectionConfig) {
      // Validate.notNull throws NullPointerException, which is rethrown as
      // IllegalArgumentException.
      try {
         Validate.notNull(serverBasePath);
         Validate.notNull(httpClientBuilder);
         Validate.notNull(httpConnectionConfig);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }

      this.serverBasePath = serverBasePath;
      this.proxySettings = simpleProxySettings;
      this.httpClientBuilder = httpClientBuilder;
      connectionConfig = httpConnectionConfig;
      // Must come last, since createHttpClient reads proxySettings, httpClientBuilder and
      // connectionConfig.
      phServerClient = createHttpClient();
   }

   private CloseableHttpClient createHttpClient() {
      log.trace("Rebuilding the underlying HTTP client...");

      BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();

      // Configures the shared builder in place, with a new credentials provider on every rebuild.
      HttpClientSetup.setupHttpClientBuilder(httpClientBuilder, connectionConfig, proxySettings, credentialsProvider);

      CloseableHttpClient client = httpClientBuilder.build();

      log.trace("Underlying HTTP client is built.");

      return client;
   }

   /**
    * Returns the body of a 200 response as text. Every other status throws: a 500 whose handler
    * returns normally falls through to handleGenericProblem, so the entity check below is reached
    * only on 200.
    */
   @Override
   public String getManifest(String collectorId, String instanceId) throws ConnectionException {

      // create the URI
      URIBuilder builder = null;
      try {
         builder = new URIBuilder(serverBasePath + MANIFEST_CONTEXT_PATH);
         builder.setParameter("collectorId", collectorId);
         builder.setParameter("instanceId", instanceId);
         builder.setParameter("v", LibVersion.getFullVersion());
      } catch (URISyntaxException e) {
         // URIBuilder rejects only a malformed base path, which is treated as a programming error
         // rather than a connection problem.
         throw new Bug(e.getMessage(), e);
      }
      String uri = builder.toString();

      log.debug("Executing request: {}", uri);

      HttpGet request = new HttpGet(uri);
      request.setHeader("accept", "text/plain");

      CloseableHttpResponse response = null;
      try {
         response = phServerClient.execute(request);

         StatusLine statusLine = response.getStatusLine();
         int statusCode = statusLine.getStatusCode();
         log.debug("Status code: {}", statusLine);
         if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            handlePhServerException(response);
         }
         if (statusCode != HttpStatus.SC_OK) {
            handleGenericProblem(response, statusLine, statusCode);
         }

         if (response.getEntity() == null) {
            throw new Bug("response.getEntity should not be null in case of SC_OK http status");
         }

         // The response's declared charset is used, with UTF-8 when none is declared.
         return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

      } catch (IOException e) {
         // Transport failures, and IOExceptions from reading the body, become the checked
         // ConnectionException.
         throw new ConnectionException(e);
      } catch (RuntimeException e) {
         // Runtime exceptions, including those thrown by the status handlers, are logged with the
         // URI and rethrown unchanged.
         log.warn("Failed to execute request: " + uri);
         throw e;
      } finally {
         // Runs on every exit; closeQuietly tolerates the null response left when execute itself
         // threw.
         request.reset();
         IOUtils.closeQuietly(response);
      }

   }

   /**
    * Sends a body-less POST. 201 yields the JSON body parsed as UploadDetails, 409 yields null,
    * and any other status throws through the same handlers as getManifest.
    */
   @Override
   public UploadDetails sendUploadRequest(
           String collectorId,
           String instanceId,
           String uploadId,
           long fileSize)
           throws ConnectionException{

      // create the URI
      URIBuilder builder = null;
      try {
         builder = new URIBuilder(serverBasePath + UPLOAD_REQUEST_CONTEXT_PATH);
         builder.setParameter("collectorId", collectorId);
         builder.setParameter("uploadId", uploadId);
         builder.setParameter("instanceId", instanceId);
         // Sent as a decimal string, e.g. 1048576 becomes "1048576".
         builder.setParameter("size", Long.toString(fileSize));
         builder.setParameter("v", LibVersion.getFullVersion());
      } catch (URISyntaxException e) {
         throw new Bug(e.getMessage(), e);
      }
      String uri = builder.toString();

      log.debug("Executing request: {}", uri);

      HttpPost request = new HttpPost(uri);
      request.setHeader("accept", "application/json");

      CloseableHttpResponse response = null;
      try {
         response = phServerClient.execute(request);

         StatusLine statusLine = response.getStatusLine();
         int statusCode = statusLine.getStatusCode();
         log.debug("Create UploadDetails request's status code: {}", statusLine);

         // 409 CONFLICT is not treated as an error; null is returned instead
         if (statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            handlePhServerException(response);
         } else if (statusCode == HttpStatus.SC_CONFLICT) {
            return null;
         }

         // Also reached when handlePhServerException returned without throwing for a 500, which
         // then throws here.
         if (statusCode != HttpStatus.SC_CREATED) {
            handleGenericProblem(response, statusLine, statusCode);
         }


         if (response.getEntity() == null) {
            throw new Bug("response.getEntity should not be null in case of SC_CREATED http status");
         }

         // The content stream is closed here, before the finally block closes the response.
         try (InputStream content = response.getEntity().getContent()) {
            return JsonSerializer.readObject(content, UploadDetails.class);
         }
      } catch (IOException e) {
         throw new ConnectionException(e);
      } finally {
         request.reset();
         IOUtils.closeQuietly(response);
      }

   }

   /**
    * A failure to close is logged and swallowed, so callers never see it.
    */
   @Override
   public void close() {
      try {
         phServerClient.close();
      } catch (IOException e) {
         log.error(
               "Error closing the underlying HttpClient while closing the PhRestClient." +
                     "This may result in resource leak and may be caused by bug in the code." +
                     " Check the exception cause and if needed reconsider the HTTP request logic." +
                     " Continuing as if nothing happened.", e);
      }
   }

   @Override
   public synchronized void setProxySettings(ProxySettings proxySettings) {
      log.debug("Setting new proxy settings {}", proxySettings);
      try {
         Validate.notNull(proxySettings);
      } catch (NullPointerException npe) {
         throw new IllegalArgumentException(npe);
      }
      this.proxySettings = proxySettings;
      if (phServerClient != null) {
         IOUtils.closeQuietly(phServerClient);
      }
      phServerClient = createHttpClient();
   }

   /**
    * Parses a 500 body as a ServiceException: InvalidCollector becomes InvalidCollectorException,
    * any other type a RuntimeException with the server's message. It returns normally when there
    * is no body or the body is not JSON, leaving the caller to throw; other IOExceptions propagate
    * and become ConnectionException.
    */
   private void handlePhServerException(HttpResponse response) throws IOException {

      HttpEntity entity = response.getEntity();
      if (entity == null) {
         return;
      }
      try (InputStream content = response.getEntity().getContent()) {
         ServiceException serviceException = JsonSerializer.readObject(content, ServiceException.class);

         if (serviceException.getExceptionType() == ExceptionType.InvalidCollector) {
            throw new InvalidCollectorException(serviceException.getMessage());
         } else {
            throw new RuntimeException(serviceException.getMessage());
         }
      } catch (JsonParseException e) {
         // the body holds no ServiceException, so only a warning is logged
         String msg =
               "The HTTP response's status is 500, but there's no instance of type " +
                     ServiceException.class.getSimpleName() + " in the body." +
                     " This means an unknown exception was thrown by the server.";
         log.warn(msg);
      }

   }

   /**
    * Never returns normally. 407 and 408 become the checked ConnectionException, which callers may
    * treat as retryable, and every other status becomes a RuntimeException.
    */
   private void handleGenericProblem(HttpResponse response, StatusLine statusLine, int statusCode)
         throws ConnectionException
   {
      String exceptionMessage;
      try {
         exceptionMessage = buildExceptionMessage(response);
      } catch (IOException e) {
         // the response body could not be read, so fall back to the status line
         String msg = EXCEPTION_WHILE_GETTING_INITIAL_PROBLEM + e.getMessage();
         log.warn(msg, e);
         // For a 404 this gives "Request failed with 404:Not Found".
         exceptionMessage = String.format(GENERIC_REQUEST_FAILED_MESSAGE, statusCode, statusLine.getReasonPhrase());
      }

      if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED
            || statusCode == HttpStatus.SC_REQUEST_TIMEOUT)
      {

         throw new ConnectionException(exceptionMessage);
      }

      throw new RuntimeException(exceptionMessage);
   }

   /**
    * For a 404 with a body the result is "Request failed: 404 Not Found; Reason: " followed by a
    * newline and up to 16384 bytes of the body.
    */
   private String buildExceptionMessage(HttpResponse response) throws IOException {
      StatusLine statusLine = response.getStatusLine();
      StringBuilder errorMessageBuilder = new StringBuilder("Request failed: ");
      errorMessageBuilder.append(statusLine.getStatusCode())
            .append(" ").append(statusLine.getReasonPhrase());

      HttpEntity entity = response.getEntity();
      if (entity != null) {
         errorMessageBuilder.append("; Reason: \n");
         // The charset of the Content-Type is used, with UTF-8 when it is absent. An unknown name
         // throws UnsupportedEncodingException, an IOException that handleGenericProblem catches.
         String encoding = EntityUtils.getContentCharSet(entity);
         try (InputStream input = entity.getContent()) {
            String errorCause = readFirstBytes(input, ERROR_MESSAGE_MAX_SIZE_IN_BYTES, encoding);
            errorMessageBuilder.append(errorCause);
         }
      }
      return errorMessageBuilder.toString();
   }

   /**
    * Makes a single read call, so it may return fewer than limit bytes even when the stream holds
    * more; a stream already at its end gives "". A multi-byte character cut at the end of the read
    * may decode as a replacement character.
    */
   static String readFirstBytes(InputStream input, int limit, String encoding) throws IOException {
      // The buffer is always limit bytes long, whatever the body size.
      byte[] errorMessageBytes = new byte[limit];
      int readBytes = input.read(errorMessageBytes);
      if (readBytes == -1) {
         return "";
      }
      if (encoding == null) {
         encoding = "UTF-8";
      }
      return new String(errorMessageBytes, 0, readBytes, encoding);
   }

}
