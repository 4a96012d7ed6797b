package com.vmware.ph.upload.exception;

/**
 * An exception indicating that the upload of a file to an FTP server failed.
 */
public class FtpUploadFailedException extends FtpException {
   public FtpUploadFailedException(String msg) {
      super(msg);
   }
   
   /**
    * Keeps the underlying cause so the original failure stays in the stack trace.
    */
   public FtpUploadFailedException(String msg, Throwable e) {
      super(msg, e);
   }
}
