/*
 * Base failure type for bundle uploads, extending SystemException with message-only,
 * message-and-cause and cause-only constructors.
 */
package com.vmware.ph.upload.exception;

import com.vmware.ph.exceptions.SystemException;

/**
 * An exception indicating that a bundle upload failed.
 */
public class UploadFailedException extends SystemException {
   private static final long serialVersionUID = 5619855945194194688L;

   public UploadFailedException() {
   }

   public UploadFailedException(String msg) {
      super(msg);
   }
   
   public UploadFailedException(String msg, Throwable cause) {
      super(msg, cause);
   }

   public UploadFailedException(Throwable cause) {
      super(cause);
   }

   /**
    * Returns null here; subclasses may override it to supply extra detail for debugging.
    */
   public String getDebugMessage() {
      return null;
   }
}
