package com.vmware.ph.upload.exception;

/**
 * Used to mark a {@link RuntimeException} that should never be retried.
 */
public class NonRetryableException extends RuntimeException {

   public NonRetryableException(RuntimeException e) {
      super(e);
   }

   /**
    * The cast always holds because the only constructor takes a RuntimeException as the cause.
    */
   public RuntimeException getRuntimeCause() {
      return (RuntimeException) getCause();
   }
}
