/*
 * Uploads a stream to a remote file by building a Jscape8PutFile task from the connection fields
 * of AbstractUploader plus the HttpConnectionConfig kept here. AbstractUploader.uploadStream calls
 * uploadOverride, which turns the parent path into a forward-slash folder and splits the username
 * at '@' into user and domain. It then runs the task on the caller's thread. Every call passes the
 * same uploadState object, which is created once per uploader.
 */
package com.vmware.ph.client.upload.impl.http.js8;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.upload.AbstractUploader;
import com.vmware.ph.upload.TransferProgressListener;

import java.io.File;
import java.io.InputStream;

public class UploaderImpl extends AbstractUploader {
   private final HttpConnectionConfig connectionConfig;

   public UploaderImpl(
         final String protocol,
         final String host,
         final int port,
         final String username,
         final String password,
         final long chunkSize,
         final ProxySettings proxySettings,
         final String deploymentTypeFolderPrefix,
         final TransferProgressListener progressListener,
         final int maxResumesBeforeFailure,
         final HttpConnectionConfig connectionConfig) {
      super(protocol, host, port, username, password, chunkSize, proxySettings, deploymentTypeFolderPrefix, progressListener, maxResumesBeforeFailure);
      this.connectionConfig = connectionConfig;
   }

   @Override
   protected void uploadOverride(
         final InputStream stream,
         final File remoteFile,
         final boolean shouldCreateFolder,
         final ProxySettings ps)
      throws Exception {
      // remoteFile must have a parent directory, because getParentFile() is dereferenced directly;
      // on Windows a parent of \a\b becomes /a/b.
      String unixFolder = toUnixPathIfNeeded(remoteFile.getParentFile().getPath());
      Jscape8PutFile u =
            new Jscape8PutFile(
                  protocol,
                  host,
                  port,
                  getUsernameWithoutDomain(username),
                  getDomainOnly(username),
                  password,
                  ps,
                  stream,
                  unixFolder,
                  remoteFile.getName(),
                  chunkSize,
                  uploadState,
                  maxResumesBeforeFailure,
                  shouldCreateFolder,
                  connectionConfig);
      // Runs synchronously, so any exception goes straight back to uploadStream, which wraps it as
      // UploadFailedException.
      u.call();
   }
}
