/*
 * Uploads one input stream to a file server's REST interface in fixed-size chunks. call() logs in
 * by posting JSON credentials and keeping the JSESSIONID cookie, optionally creates the remote
 * folder, then PUTs each chunk as a multipart body at a growing byte offset, and finally logs out
 * and closes the HTTP client. Login, folder creation and each chunk get up to maxAttempts tries; a
 * failed chunk drops the session, logs in again with a new client and resends the bytes already
 * read. Clients built by the default factory all read from the same input stream, so a new session
 * carries on at the next unread byte. Jscape8Executor runs the requests, and
 * LimitedLengthInputStream caps how much one chunk read or one error body may take.
 */
package com.vmware.ph.client.upload.impl.http.js8;

import com.vmware.ph.common.StringUtil;
import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.exceptions.Exceptions;
import com.vmware.ph.exceptions.SystemException;
import com.vmware.ph.upload.HttpClientSetup;
import com.vmware.ph.upload.TransferProgressListener;
import com.vmware.ph.upload.exception.HttpUploadFailedException;
import com.vmware.ph.upload.exception.UploadFailedException;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jscape8PutFile implements Callable<Void> {
   private static final Logger log = LoggerFactory.getLogger(Jscape8PutFile.class);

   static final String LOGIN_URL_TEMPLATE = "%s/rest/login";
   static final String LOGOUT_URL_TEMPLATE = "%s/rest/logout";
   /**
    * directory is the URL-encoded remote folder and offset the position of the chunk's first byte;
    * the file name is not in the URL but travels as the multipart part's file name.
    */
   static final String UPLOAD_URL_TEMPLATE = "%s/rest/files?directory=%s&offset=%s";
   static final String CREATE_FOLDER_TEMPLATE = "%s/rest/files/directories?path=%s";
   /**
    * Filled with domain, user name and password after escapeJson, giving a body such as
    * {"domain":"d","username":"u", "password":"p"}.
    */
   static final String AUTN_TEMPLATE = "{\"domain\":\"%s\",\"username\":\"%s\", \"password\":\"%s\"}";

   private static final Charset UTF8 = Charset.forName("UTF-8");

   private final String host;
   private final int port;
   private final String address;
   private final String username;
   private final String password;
   private final String domainName;
   private final String remoteDirectoryPath;
   private final String remoteFileName;
   private final InputStream streamToUpload;
   private final ProxySettings proxy;
   private final TransferProgressListener progressListener;
   private final long chunkSize;
   private final int maxAttempts;
   private final boolean shouldCreateFolder;
   private final Jscape8ClientFactory jscape8ClientFactory;
   private final HttpConnectionConfig connectionConfig;

   // The client of the current session. Chunk retries log in again and replace it; call()
   // releases whichever client is current when it ends, and none while a new login fails.
   private Jscape8Client client;

   /**
    * Uses a default Jscape8ClientFactory. maxResumesBeforeFailure is the total number of tries for
    * login, folder creation and each chunk, so 3 means one first try and two more, not three
    * retries after the first.
    */
   public Jscape8PutFile(String protocol,
                         String host,
                         int port,
                         String username,
                         String domainName,
                         String password,
                         ProxySettings proxy,
                         InputStream streamToUpload,
                         String remoteDirectoryPath,
                         String remoteFileName,
                         long chunkSize,
                         TransferProgressListener progressListener,
                         int maxResumesBeforeFailure,
                         boolean shouldCreateFolder,
                         HttpConnectionConfig connectionConfig) {
      this(protocol,
         host,
         port,
         username,
         domainName,
         password,
         proxy,
         streamToUpload,
         remoteDirectoryPath,
         remoteFileName,
         chunkSize,
         progressListener,
         maxResumesBeforeFailure,
         shouldCreateFolder,
         new Jscape8ClientFactory(),
         connectionConfig);
   }

   Jscape8PutFile(String protocol,
                  String host,
                  int port,
                  String username,
                  String domainName,
                  String password,
                  ProxySettings proxy,
                  InputStream streamToUpload,
                  String remoteDirectoryPath,
                  String remoteFileName,
                  long chunkSize,
                  TransferProgressListener progressListener,
                  int maxResumesBeforeFailure,
                  boolean shouldCreateFolder,
                  Jscape8ClientFactory jscape8ClientFactory,
                  HttpConnectionConfig connectionConfig) {
      this.host = host;
      this.port = port;
      this.shouldCreateFolder = shouldCreateFolder;
      address = protocol + "://" + host + ":" + port;
      this.username = username;
      this.domainName = domainName;
      this.password = password;
      // Wrapped once here, so every client created later shares this one stream and its read
      // position.
      this.streamToUpload = getMarkableStream(streamToUpload);
      this.remoteDirectoryPath = remoteDirectoryPath;
      this.remoteFileName = remoteFileName;
      this.proxy = proxy;
      this.chunkSize = chunkSize;
      this.progressListener = progressListener;
      maxAttempts = maxResumesBeforeFailure;
      this.connectionConfig = connectionConfig;
      this.jscape8ClientFactory = jscape8ClientFactory;
   }

   /**
    * A login that fails after all tries ends the call before the try block, so there is no client
    * to log out; once logged in, the finally block logs out and closes whichever client is
    * current, also after a failed upload.
    */
   @Override
   public Void call() throws UploadFailedException {
      log.debug(">> Starting upload as remote file '{}' at remote folder '{}'", remoteFileName,
            remoteDirectoryPath);

      client = loginWithRetriesOnError();

      try {
         if (shouldCreateFolder) {
            try {
               createFolderWithRetriesOnError(client);
            } catch (UploadFailedException e) {
               // Only a failure left after all tries reaches here, as the UploadFailedException
               // thrown by handleException on the last attempt.
               Exceptions
                     .logAsErrorAndThrow(
                           log,
                           "Could not create folder "
                                 + remoteDirectoryPath
                                 + " in which file "
                                 + remoteFileName
                                 + " was to be uploaded."
                                 + " As a result no upload attempt will be executed,"
                                 + " because the server will reject uploads in a folder that doesn't exist."
                                 + " See the underlying exception for the reason why the createFolder operation failed.",
                           e);
            }
         }

         uploadWithRetriesForEachChunk();

         log.info(">> Successfully uploaded a remote file '{}' at remote folder '{}'",
               remoteFileName, remoteDirectoryPath);
      } finally {
         // client is null when a re-login during a chunk retry failed, because the previous client
         // was already logged out and closed at that point.
         if (client != null) {
            client.logout(String.format(LOGOUT_URL_TEMPLATE, address));
            IOUtils.closeQuietly(client);
         }
      }
      return null;
   }

   /**
    * Each try builds a new client through loginClient, which closes a client whose login failed,
    * so failed tries leave no open HTTP client behind.
    */
   private Jscape8Client loginWithRetriesOnError() {
      return executeWithRetry("Login", new Callable<Jscape8Client>() {
         @Override
         public Jscape8Client call() throws Exception {
            Jscape8Client client = loginClient();
            log.info("Login is successful.");
            return client;
         }
      });
   }

   private void createFolderWithRetriesOnError(final Jscape8Client client) {
      executeWithRetry("Create folder", new Callable<Void>() {

         @Override
         public Void call() throws Exception {
            // URL-encoded as UTF-8 so the path fits in a query parameter, e.g. a/b c becomes
            // a%2Fb+c.
            String createFolderUrl = String.format(CREATE_FOLDER_TEMPLATE, address,
               URLEncoder.encode(remoteDirectoryPath, "UTF-8"));
            client.createFolder(createFolderUrl);
            log.info("Folder {} is successfully created.", createFolderUrl);
            return null;
         }
      });
   }

   /**
    * Returns the first successful result. A Bug is rethrown at once without another try; other
    * failures are retried, and on the last try handleException throws an UploadFailedException.
    * With maxAttempts of zero or less the loop never runs and the Bug below is thrown.
    */
   private <T> T executeWithRetry(String taskName, Callable<T> task) {
      for (int attempt = 1; attempt <= maxAttempts; attempt++) {
         log.info("{} - attempt {} of {}", taskName, attempt, maxAttempts);
         try {
            return task.call();
         } catch (Exception e) {
            handleException(attempt, e, taskName);
         }
      }
      throw new Bug("handleException should not allow this line to be reached");
   }

   private void uploadWithRetriesForEachChunk() {
      log.info("Start uploading chunk by chunk.");

      // Starting uploadedBytesCount at chunkSize makes the loop run at least once; it stops after
      // the first chunk shorter than chunkSize. With chunkSize 4 and 10 bytes the chunks are 0-3,
      // 4-7 and then 8-9, whose 2 bytes end it. With 8 bytes a third read finds 0 bytes, sends
      // nothing and ends the loop.
      long from = 0;
      long uploadedBytesCount = chunkSize;
      while (uploadedBytesCount == chunkSize) {
         // Reset for each chunk: the bytes read for it, and whether the next try must resend them
         // instead of reading new ones.
         byte[] lastUploadChunk = null;
         boolean lastUploadFailed = false;

         for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
               UploadResult uploadResult = attemptToUploadChunk(client, from, lastUploadFailed,
                  lastUploadChunk);

               // Taken before the exception check so the bytes of a failed read-and-send survive
               // for the next try, which runs on a new client that has no record of them.
               lastUploadChunk = uploadResult.lastUploadChunk;
               lastUploadFailed = uploadResult.uploadAttemptFailed;

               if (uploadResult.hasException()) {
                  throw uploadResult.exception;
               }

               uploadedBytesCount = lastUploadChunk.length;
               // Reports the offset of the last byte sent, inclusive: from 4 with 4 bytes reports
               // 7. An empty final read reports from - 1, repeating the previous value, or -1 for
               // an empty stream.
               progressListener.notifyForTransferProgressUpdate(from + uploadedBytesCount - 1);
               from += uploadedBytesCount;

               break;
            } catch (Exception e) {
               // On the last try this throws and ends the loop, so the logout and re-login below
               // run only when another try follows; a Bug also leaves at once.
               handleException(attempt, e, "chunk upload");

               // The session is dropped after every failed chunk and a new one opened. client is
               // cleared before the new login so that, if it fails, call() does not log out or
               // close this already closed client again.
               client.logout(String.format(LOGOUT_URL_TEMPLATE, address));
               IOUtils.closeQuietly(client);
               client = null;

               client = loginWithRetriesOnError();
            }
         }
      }
   }

   /**
    * Either resends the saved bytes of a failed try or reads and sends the next chunk. A failure
    * of read-and-send is returned rather than thrown so the bytes already taken from the stream
    * reach the caller; a failure of a resend is thrown, and the caller's saved bytes stay as they
    * were.
    */
   private UploadResult attemptToUploadChunk(Jscape8Client client, long from,
         boolean lastUploadFailed, byte[] lastUploadChunk) throws UnsupportedEncodingException {
      UploadResult result = new UploadResult();
      // Inclusive end offset, e.g. from 8 with chunkSize 4 gives 11; the read length and the log
      // text use it, while the URL carries only from.
      long to = from + chunkSize - 1;
      String uploadUrl = String.format(UPLOAD_URL_TEMPLATE, address,
         URLEncoder.encode(remoteDirectoryPath, "UTF-8"), from);

      if (lastUploadFailed) {
         client.uploadLastChunk(uploadUrl, lastUploadChunk, from, to);
         result.lastUploadChunk = lastUploadChunk;
      } else {
         try {
            result.lastUploadChunk = client.uploadChunk(uploadUrl, from, to);
         } catch (UploadFailedException e) {
            result.uploadAttemptFailed = true;
            result.lastUploadChunk = client.getLastReadDataChunk();
            result.exception = e;
         }
      }
      return result;
   }

   /**
    * Outcome of one chunk try: the bytes involved, the failure if any, and whether the next try
    * must resend instead of reading.
    */
   private static class UploadResult {
      private byte[] lastUploadChunk;
      private Exception exception;
      private boolean uploadAttemptFailed;

      boolean hasException() {
         return exception != null;
      }
   }

   /**
    * Below the last try the error is only logged and the caller's loop goes on. On the last try an
    * UploadFailedException or subclass is rethrown as it is and any other exception is wrapped in
    * one. A Bug is rethrown on any try.
    */
   private void handleException(int attempt, Exception e, String actionText) {
      if (e instanceof Bug) {
         throw (Bug) e;
      } else if (attempt < maxAttempts) {
         log.warn(actionText + " attempt " + attempt + "  of " + maxAttempts
               + " failed. Continuing with next attempt.", e);
      } else {
         log.error(">> FAILED " + actionText + " for a remote file '{}' at remote folder '{}'",
               remoteFileName, remoteDirectoryPath);

         log.error(e.getMessage(), e);

         if (UploadFailedException.class.isAssignableFrom(e.getClass())) {
            throw (UploadFailedException) e;
         }
         throw new UploadFailedException(e);
      }
   }

   /**
    * Builds a fresh HTTP client and session on each call; each JSON field is escaped before it is
    * put into the template.
    */
   private Jscape8Client loginClient() {
      Jscape8Client client = jscape8ClientFactory.createJscape8Client(proxy, host, port,
         domainName, username, password, remoteDirectoryPath, remoteFileName, streamToUpload,
         connectionConfig);

      String loginAddressUrl = String.format(LOGIN_URL_TEMPLATE, address);
      String authenticationString = String.format(AUTN_TEMPLATE, escapeJson(domainName),
         escapeJson(username), escapeJson(password));

      try {
         client.login(loginAddressUrl, authenticationString);
      } catch (RuntimeException e) {
         // The client of a failed login is never returned, so it is released here.
         IOUtils.closeQuietly(client);
         throw e;
      }
      return client;
   }

   /** Escapes backslashes and quotes so the value can be placed inside a JSON string. */
   private static String escapeJson(String value) {
      // A null value then reaches String.format, which writes the text null between the quotes.
      if (value == null) {
         return null;
      }
      // Backslashes are doubled before quotes are escaped, otherwise the backslash added for each
      // quote would be doubled too: a"b\c becomes a\"b\\c.
      return value.replace("\\", "\\\\").replace("\"", "\\\"");
   }

   /**
    * Streams without mark support are wrapped in a BufferedInputStream; others are used as given.
    */
   private InputStream getMarkableStream(InputStream stream) {
      return stream.markSupported() ? stream : new BufferedInputStream(stream);
   }

   /**
    * Each call gives a new HTTP client, so closing one Jscape8Client never affects another; the
    * package-private constructor of Jscape8PutFile accepts another factory instance.
    */
   static class Jscape8ClientFactory {
      public Jscape8Client createJscape8Client(ProxySettings ps, String host, int port,
            String domainName, String username, String password, String remoteDirectoryPath,
            String remoteFileName, InputStream streamToUpload, HttpConnectionConfig connectionConfig) {
         CloseableHttpClient httpClient = createClient(ps, host, port, domainName, username,
            password, connectionConfig);
         return new Jscape8Client(remoteDirectoryPath, remoteFileName, streamToUpload, httpClient);
      }

      private static CloseableHttpClient createClient(ProxySettings ps, String host, int port,
            String domainName, String username, String password,
            HttpConnectionConfig connectionConfig) {
         BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
         // Credentials are scoped to this host, port and domainName as the auth realm, so only
         // challenges from that host, port and realm receive them.
         AuthScope authScope = new AuthScope(host, port, domainName);
         Credentials credentials = new UsernamePasswordCredentials(username, password);
         credentialsProvider.setCredentials(authScope, credentials);
         HttpClientBuilder httpClientBuilder = HttpClientSetup.createHttpClientBuilder(
            connectionConfig, ps, credentialsProvider);
         return httpClientBuilder.build();
      }

   }

   /**
    * One server session: it keeps the session cookie from login, sends it with later requests, and
    * keeps the last chunk it read from the shared stream so a failed send can be repeated through
    * another client.
    */
   static class Jscape8Client implements Closeable {
      private final String remoteDirectoryPath;
      /**
       * Holds the cookie as name=value, e.g. JSESSIONID=abc, sent unchanged as the Cookie header;
       * null until a login succeeds.
       */
      private String sessionId;
      private final String remoteFileName;
      private final InputStream streamToUpload;
      private final Jscape8Executor executor;
      private final LimitedLengthInputStreamFactory streamFactory;
      private byte[] lastReadChunk;

      /**
       * @throws Bug
       *            if the client is {@code null}
       */
      public Jscape8Client(String remoteDirectoryPath, String remoteFileName,
            InputStream streamToUpload, CloseableHttpClient client) {
         this(remoteDirectoryPath, remoteFileName, streamToUpload, new Jscape8Executor(client));
      }

      Jscape8Client(String remoteDirectoryPath, String remoteFileName, InputStream streamToUpload,
            Jscape8Executor executor) {
         this(remoteDirectoryPath, remoteFileName, streamToUpload, null, executor);
      }

      Jscape8Client(String remoteDirectoryPath, String remoteFileName, InputStream streamToUpload,
            String sessionId, Jscape8Executor executor) {
         this(remoteDirectoryPath, remoteFileName, streamToUpload, sessionId, executor,
            new LimitedLengthInputStreamFactory());
      }

      Jscape8Client(String remoteDirectoryPath, String remoteFileName, InputStream streamToUpload,
            String sessionId, Jscape8Executor executor, LimitedLengthInputStreamFactory streamFactory) {
         this.remoteDirectoryPath = remoteDirectoryPath;
         this.remoteFileName = remoteFileName;
         this.streamToUpload = streamToUpload;
         this.sessionId = sessionId;
         this.executor = executor;
         this.streamFactory = streamFactory;
      }

      String getSessionId() {
         return sessionId;
      }

      /**
       * Success is judged only by a Set-Cookie header starting with JSESSIONID=, not by the status
       * code, and the first such header wins. No such cookie leads to a Bug, which
       * executeWithRetry rethrows without another try; an IOException becomes a
       * LoginFailedException.
       */
      public void login(String addressUrl, String authenticationString) {
         Exceptions.traceEntering(log);
         Header result = null;
         try {
            URL url = new URL(addressUrl);

            HttpPost method = new HttpPost("" + url);

            try {
               StringEntity body = new StringEntity(authenticationString, UTF8);
               body.setContentType("application/json");
               method.setEntity(body);

               CloseableHttpResponse response = null;
               try {
                  response = executor.executeMethod(method);

                  // executeMethod has already closed the response; its headers stay readable.
                  Header[] cookies = response.getHeaders("Set-Cookie");
                  for (Header h : cookies) {
                     String value = h.getValue();

                     if (value.startsWith("JSESSIONID=")) {
                        sessionId = getSessionId(value);
                        log.debug("Successfully logged in to {}, sessionId={}", addressUrl,
                           StringUtil.obfuscate(sessionId));
                        return;
                     }
                  }
               } finally {
                  IOUtils.closeQuietly(response);
               }
               String message = "Authentication data was not found.";
               Exceptions.logAsErrorAndThrow(log, message, new Bug(message));
            } catch (IOException e) {
               Exceptions.logAsErrorAndThrow(log, "login FAILED.", new LoginFailedException(e));
            }
         } catch (MalformedURLException e) {
            Exceptions.logAsErrorAndThrow(log, "Login cannot be executed. Failing.", new Bug(
               "URL for login in the code is wrong.", e));
         } finally {
            Exceptions.traceExitingWithResult(log, (null != result ? "OK" : null));
         }

         // Reached only if logAsErrorAndThrow returns instead of throwing.
         throw new Bug("Exceptions.logAsErrorAndThrow should not allow this line to be reached");
      }


      /**
       * Sends a PUT carrying the session cookie; any status outside 200-299 becomes an
       * HttpUploadFailedException naming the folder.
       */
      public void createFolder(String createFolderUrl) throws IOException {
         Exceptions.traceEnteringWithInput(log, remoteDirectoryPath);

         String result = "FAILED!";
         try {
            URL url = new URL(createFolderUrl);

            HttpPut method = new HttpPut("" + url);
            method.addHeader("Cookie", sessionId);

            CloseableHttpResponse resp = null;
            try {
               resp = executor.executeMethod(method);

               int statusCode = resp.getStatusLine().getStatusCode();

               boolean success = 200 <= statusCode && statusCode < 300;
               if (!success) {
                  throw new HttpUploadFailedException("Failed to create folder "
                        + remoteDirectoryPath + " . The server returned response: " + resp);
               }

               result = "" + resp;
            } catch (IOException e) {
               Exceptions.logAsErrorAndThrow(log, "Could not create folder " + remoteDirectoryPath
                     + "! ", e);
            } finally {
               IOUtils.closeQuietly(resp);
            }
         } catch (MalformedURLException e) {
            Exceptions.logAsErrorAndThrow(log, "Create folder cannot be executed. Failing.",
               new Bug("URL for REST call in the code is wrong.", e));
         } finally {
            Exceptions.traceExitingWithResult(log, (null != result ? "OK" : null));
         }
      }

      /**
       * Sends bytes saved from an earlier failed try without touching the stream, so the same
       * offset gets the same data again.
       */
      public void uploadLastChunk(String uploadUrl, byte[] lastChunk, long from, long to) {
         uploadInternal(uploadUrl, lastChunk, from, to);
      }

      /**
       * Reads up to one chunk from the shared stream and stores it before sending, so
       * getLastReadDataChunk can return it after a failed send; an empty read sends nothing. A
       * read error becomes a Bug, which handleException rethrows, so the chunk loop ends without a
       * new login.
       */
      public byte[] uploadChunk(String uploadUrl, long from, long to) {
         // Equals chunkSize narrowed to int, as one chunk is held in one byte array.
         int chunkLength = (int) (to - from + 1);
         try {
            lastReadChunk = readInput(streamToUpload, chunkLength);
         } catch (IOException e) {
            String message = String
                  .format(
                     "System error. Upload failed un recovarably. You should try to resend the data again."
                           + " Reason: Failed to read chunk with offset from %s to %s.", from, to);
            log.warn(message, e);
            throw new Bug(message, e);
         }
         if (lastReadChunk.length > 0) {
            uploadInternal(uploadUrl, lastReadChunk, from, to);
         }
         return lastReadChunk;
      }

      byte[] getLastReadDataChunk() {
         return lastReadChunk;
      }

      /**
       * Each chunk is a multipart body with one part named data whose file name is remoteFileName;
       * the offset in uploadUrl places it on the server.
       */
      private void uploadInternal(String uploadUrl, byte[] lastChunk, long from, long to) {
         String sOffset = "offset from " + from + " to " + to;
         Exceptions.traceEnteringWithInput(log, sOffset);

         String result = "FAILED!";
         try {
            URL url = new URL(uploadUrl);

            HttpPut put = new HttpPut("" + url);
            put.addHeader("Cookie", sessionId);

            String boundary = Long.toHexString(System.currentTimeMillis()); // Boundary derived from
                                                                            // the current time.
            MultipartEntityBuilder multiPartBuilder = MultipartEntityBuilder.create();
            multiPartBuilder.setStrictMode();
            multiPartBuilder.setBoundary(boundary);
            multiPartBuilder.setCharset(UTF8);

            ByteArrayBody body = new ByteArrayBody(lastChunk, remoteFileName);
            multiPartBuilder.addPart("data", body);
            put.setEntity(multiPartBuilder.build());

            CloseableHttpResponse response = null;
            try {
               response = executor.executeMethod(put);

               // A status outside 200-299 fails the chunk here, since executeMethod does not throw
               // for it.
               int statusCode = response.getStatusLine().getStatusCode();

               boolean success = 200 <= statusCode && statusCode < 300;
               if (!success) {
                  throw new HttpUploadFailedException("Failed uploading " + sOffset + " of "
                        + remoteDirectoryPath + "/" + remoteFileName + ". Server response was "
                        + response);
               }

               result = "" + response;
            } finally {
               IOUtils.closeQuietly(response);
            }
         } catch (IOException e) {
            // The IOException is wrapped in an UploadFailedException, the type
            // attemptToUploadChunk catches to keep the read bytes for a resend.
            String msg = "Failed uploading chunk [" + from + "," + to + ").";
            Exceptions.logAsErrorAndThrow(log, msg + "Wrapping and rethrowing.",
               new UploadFailedException(msg, e));
         } finally {
            Exceptions.traceExitingWithResult(log, result);
         }
      }

      /**
       * A new limit of chunkLength is put on the stream for each call, so it counts from the
       * current position. Returns an empty array at end of input and a trimmed copy for a short
       * last chunk, e.g. 2 bytes when 4 were asked for.
       */
      private byte[] readInput(InputStream inputStream, int chunkLength) throws IOException {
         LimitedLengthInputStream llis = streamFactory.createStream(inputStream, chunkLength);
         byte[] buff = new byte[chunkLength];
         // LimitedLengthInputStream's bulk read keeps reading byte by byte until the buffer is full
         // or the stream ends, and throws a read error, so a short result means end of input.
         int br = llis.read(buff);
         if (br == -1) {
            buff = new byte[0];
         } else if (br < chunkLength) {
            buff = Arrays.copyOf(buff, br);
         }
         return buff;
      }

      /**
       * Posts to the logout URL; a MalformedURLException is rethrown as a Bug, while the response
       * is closed either way.
       */
      public void logout(String logoutUrl) {
         Exceptions.traceEntering(log);
         try {
            URL url = new URL(logoutUrl);

            HttpPost method = new HttpPost("" + url);

            CloseableHttpResponse resp = null;
            try {
               resp = executor.executeMethod(method);

               log.trace("Successfully logged out.");
            } finally {
               IOUtils.closeQuietly(resp);
            }
         } catch (MalformedURLException e) {
            String msg = "Wrong URL template in the code: " + LOGOUT_URL_TEMPLATE;
            Bug bug = new Bug(msg, e);

            log.error(msg, bug);

            throw bug;
         } catch (IOException e) {
            // A failed logout is only logged.
            String msg = "Failed logging out. Continuing as if nothing happened ;)";
            log.error(msg, e);
         } finally {
            Exceptions.traceExiting(log);
         }
      }

      /**
       * Keeps the text before the first ';', e.g. JSESSIONID=abc; Path=/; HttpOnly gives
       * JSESSIONID=abc.
       */
      private static String getSessionId(String cookie) {
         Scanner scanner = new Scanner(cookie);
         String res = scanner.useDelimiter(";").next();
         scanner.close();
         return res;
      }

      static class LimitedLengthInputStreamFactory {
         public LimitedLengthInputStream createStream(InputStream decorated, long length) {
            return new LimitedLengthInputStream(decorated, length);
         }
      }

      /**
       * Closes the HTTP client through the executor, so this client can send no further requests.
       */
      @Override
      public void close() throws IOException {
         executor.close();
      }
   }

   /**
    * Runs one request and returns its response with the request reset and the response already
    * closed, so callers may use only the status line and headers. Statuses outside 200-299 are not
    * thrown here; their body is read only for trace logging.
    */
   static class Jscape8Executor implements Closeable {
      private final CloseableHttpClient client;
      private final ResponseContentReader contentReader;

      public Jscape8Executor(CloseableHttpClient client) {
         this(client, new ResponseContentReader());
      }

      /**
       * Creates a new {@link Jscape8Executor} instance
       * @param client
       *           - must not be {@code null}
       * @throws Bug
       *            if the param {@code client} is {@code null}
       */
      Jscape8Executor(CloseableHttpClient client, ResponseContentReader contentReader) {
         if (client == null) {
            throw new Bug("HttpClient must not be null.");
         }
         this.client = client;
         this.contentReader = contentReader;
      }

      public CloseableHttpResponse executeMethod(HttpRequestBase method) throws IOException,
            ClientProtocolException {
         log.trace("Executing {} ... ", method);

         CloseableHttpResponse response = null;
         try {
            response = client.execute(method);

            int statusCode = response.getStatusLine().getStatusCode();
            boolean success = 200 <= statusCode && statusCode < 300;

            if (success) {
               log.trace("Executing {} DONE. Response: {}", method, response);
            } else {
               log.trace("Executing {} FAILED. Response: {}", method, response);
               // Read the response body so it can be traced.
               String s = contentReader.readResponseContent(response);
               log.trace("Executing {} FAILED. Response body: {}", method, s);
            }

            return response;
         } finally {
            method.reset();
            IOUtils.closeQuietly(response);
         }
      }

      static class ResponseContentReader {
         /**
          * Takes the charset from a charset= parameter of Content-Type, e.g.
          * text/plain;charset=ISO-8859-1, and keeps UTF-8 when there is none or the named one is
          * not supported. At most 1048576 bytes, 1 MiB, of the body are read; a body without a
          * content stream gives n/a.
          */
         public String readResponseContent(HttpResponse response) throws IOException {
            HttpEntity entity = response.getEntity();

            Header contentType = entity.getContentType();
            Charset cs = UTF8;
            if (null != contentType) {
               String[] split = contentType.getValue().split(";");
               try {
                  for (String s : split) {
                     if (s.toLowerCase().startsWith("charset=")) {
                        String csName = s.substring("charset=".length());
                        boolean supported = Charset.isSupported(csName);
                        if (supported) {
                           cs = Charset.forName(csName);
                           break;
                        }
                     }
                  }
               } catch (Exception e) {
                  log.warn("Cannot figure out the charset of the error, will default to " + UTF8, e);
               }
            }

            InputStream content = entity.getContent();
            String result;
            if (null != content) {
               result = convertStreamToString(new LimitedLengthInputStream(content, 1048576), cs);
            } else {
               result = "n/a";
            }

            return result;
         }

         /**
          * Converts the content of the stream to a string using the specified charset.
          * @param is
          * @param charset
          * @return the text of the stream.
          * @throws IOException
          */
         public static String convertStreamToString(InputStream is, Charset charset)
               throws IOException {
            StringWriter writer = new StringWriter();
            IOUtils.copy(is, writer, charset);
            return writer.toString();
         }
      }

      @Override
      public void close() throws IOException {
         client.close();
      }
   }

   /**
    * Thrown for an I/O failure during login; executeWithRetry treats it like any other non-Bug
    * failure.
    */
   public static class LoginFailedException extends SystemException {

      public LoginFailedException() {
         super();
      }

      public LoginFailedException(String msg) {
         super(msg);
      }

      public LoginFailedException(String msg, Throwable cause) {
         super(msg, cause);
      }

      public LoginFailedException(Throwable cause) {
         super(cause);
      }

      public String getDebugMessage() {
         return null;
      }
   }

   /**
    * Passes on at most lengthLimit bytes from the wrapped stream, counting only bytes actually
    * returned; a negative limit means no limit. It does not override close, so closing it leaves
    * the wrapped stream open and positioned right after the last byte returned.
    */
   static class LimitedLengthInputStream extends InputStream {

      private final InputStream decorated;
      private final long lengthLimit;
      private long count = 0;

      public LimitedLengthInputStream(InputStream decorated, long length) {
         super();
         this.decorated = decorated;
         lengthLimit = length;
      }

      @Override
      public int read() throws IOException {
         // With a limit of 4, the fifth call returns -1 without reading, leaving the next byte in
         // the wrapped stream for a later reader.
         if (lengthLimit >= 0 && count >= lengthLimit) {
            return -1;
         }
         int result = decorated.read();
         if (result != -1) {
            count++;
         }
         return result;
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
         // As InputStream's default, but a read error after the first byte is thrown instead of
         // ending the read early as if the input had ended.
         int n = 0;
         for (int c; n < len && (c = read()) != -1; n++) {
            b[off + n] = (byte) c;
         }
         // -1 only when bytes were asked for and none came; a zero-length request returns 0.
         return n == 0 && len > 0 ? -1 : n;
      }

      /**
       * Bytes returned so far, never above a non-negative limit.
       */
      public long getCount() {
         return count;
      }
   }
}
