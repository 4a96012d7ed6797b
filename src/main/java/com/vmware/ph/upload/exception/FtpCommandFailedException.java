package com.vmware.ph.upload.exception;

/**
 * An exception indicating that an FTP request returned an invalid response code.
 */
public class FtpCommandFailedException extends FtpException {
   /**
    * Leaves message and cause unset; the two-argument form keeps the failing cause.
    */
   public FtpCommandFailedException() {
   }
   
   public FtpCommandFailedException(String message, Throwable e) {
      super(message, e);
   }
}
