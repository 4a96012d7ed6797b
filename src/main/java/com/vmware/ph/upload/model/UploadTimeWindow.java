package com.vmware.ph.upload.model;

/**
 * When an upload server may be used, counted from the moment the upload is submitted.
 */
public class UploadTimeWindow {
   /**
    * Seconds to wait before the first attempt.
    */
   public long startAfter;

   /**
    * Seconds after startAfter during which the server may still be tried.
    */
   public long validFor;
}
