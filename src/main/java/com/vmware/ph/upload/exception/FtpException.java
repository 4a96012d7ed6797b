package com.vmware.ph.upload.exception;

/**
 * Base of the exceptions of uploads to an FTP server.
 */
public class FtpException extends UploadFailedException {

   public FtpException() {
   }

   public FtpException(String msg) {
      super(msg);
   }

   public FtpException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
