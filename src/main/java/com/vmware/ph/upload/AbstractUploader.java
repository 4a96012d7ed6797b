/*
 * Base class for uploaders. It stores the connection settings and one UploadState per instance,
 * and wraps the subclass transfer in uploadOverride with trace logging and error conversion.
 * uploadStream is the entry point: it calls uploadOverride once, and on any exception it converts
 * the error to UploadFailedException and hands it to Exceptions.logAsErrorAndThrow. Static helpers
 * split user@domain credentials, and toUnixPathIfNeeded changes the separators only when os.name
 * starts with windows.
 */
package com.vmware.ph.upload;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.exceptions.Exceptions;
import com.vmware.ph.upload.exception.UploadFailedException;

import java.io.File;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUploader implements Uploader {
	protected final Logger log = LoggerFactory.getLogger(this.getClass());

   /* ==================================
    * Non Public Fields
    */
   protected final String protocol;
   protected final String host;
   protected final int port;
   protected final String username;
   protected final String password;
   protected final long chunkSize;
   protected final String deploymentTypeFolderPrefix;
   /**
    * Built once in the constructor around the caller's listener, so successive uploads through
    * this instance share one offset record.
    */
   protected final UploadState uploadState;
   protected final ProxySettings proxySettings;
   protected final int maxResumesBeforeFailure;

   public AbstractUploader(
         String protocol,
         String host,
         int port,
         String username,
         String password,
         long chunkSize,
         ProxySettings ps,
         String deploymentTypeFolderPrefix,
         TransferProgressListener progressListener,
         int maxResumesBeforeFailure) {
      this.protocol = protocol;
      this.host = host;
      this.port = port;
      this.username = username;
      this.password = password;
      this.proxySettings = ps;
      this.chunkSize = chunkSize;
      this.deploymentTypeFolderPrefix = deploymentTypeFolderPrefix;
      this.uploadState = new UploadState(progressListener);
      this.maxResumesBeforeFailure = maxResumesBeforeFailure;
   }

   @Override
   public void uploadStream(InputStream stream, File destinationFile, boolean shouldCreateFolder, ProxySettings proxySettings) throws UploadFailedException {
   	Exceptions.traceEnteringWithInput(log, "uploadStream, remoteFile=" + destinationFile.getPath() +
   			", proxySettings=" + proxySettings);
		// Stays FAILED unless uploadOverride returns normally, and the finally block traces the
		// result either way.
		String res = "FAILED";
		try {
			uploadOverride(stream, destinationFile, shouldCreateFolder, proxySettings);
			res = "SUCCESS";
   	} catch (Exception e) {
			UploadFailedException ufe = toUploadFailedException(e);
			Exceptions.logAsErrorAndThrow(log,
					"Upload failed. Could not upload stream to " + destinationFile.getAbsolutePath(), ufe);
		} finally {
			Exceptions.traceExitingWithResult(log, res);
		}
   }

   protected abstract void uploadOverride(InputStream stream, File remoteFile, boolean shouldCreateFolder, ProxySettings proxySettings)
      throws Exception;

   /**
    * Returns the second '@' piece, for example "a@b" gives "b", "a" gives "" and "a@b@c" gives
    * "b"; a null argument throws NullPointerException.
    */
   protected static String getDomainOnly(String usernameWithDomain) {
      final String[] tuple = usernameWithDomain.split("@");
      return (1 < tuple.length) ? tuple[1] : "";
   }

   protected static String getUsernameWithoutDomain(String usernameWithDomain) {
      final String[] tuple = usernameWithDomain.split("@");
      return tuple[0];
   }

   /**
    * On Windows "a\b" becomes "a/b"; on other systems, and for null, the input is returned
    * unchanged.
    */
   protected String toUnixPathIfNeeded(final String pathName) {
      if (null != pathName) {
         final String os = System.getProperty("os.name");
         if (null != os && os.toLowerCase().startsWith("windows")) {
            return pathName.replace("\\", "/");
         }
      }
      return pathName;
   }

	/**
	 * An existing UploadFailedException is reused as it is, so it is not wrapped a second time.
	 */
	private UploadFailedException toUploadFailedException(Exception e) {
		UploadFailedException ufe;
		if (e instanceof UploadFailedException) {
			ufe = (UploadFailedException)e;
		} else {
			ufe = new UploadFailedException(e);
		}
		return ufe;
	}
}
