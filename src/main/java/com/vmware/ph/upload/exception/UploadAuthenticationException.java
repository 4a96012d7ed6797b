package com.vmware.ph.upload.exception;

/**
 * Indicates that the upload host denied access due to authentication failure.
 */
public class UploadAuthenticationException extends UploadFailedException {

   /**
    * Uses the fixed message "Login failed." when no more detail is available.
    */
   public UploadAuthenticationException() {
      super("Login failed.");
   }
   
   public UploadAuthenticationException(String msg) {
      super(msg);
   }
   
   public UploadAuthenticationException(Throwable cause) {
      super(cause);
   }

   public UploadAuthenticationException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
