package com.vmware.ph.upload.exception;

/**
 * An exception indicating that the upload of a file to an HTTP server failed.
 */
public class HttpUploadFailedException extends UploadFailedException {
   /**
    * Extends UploadFailedException directly, unlike the FTP exceptions, which go through
    * FtpException.
    */
   public HttpUploadFailedException(String msg) {
      super(msg);
   }
   
   public HttpUploadFailedException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
