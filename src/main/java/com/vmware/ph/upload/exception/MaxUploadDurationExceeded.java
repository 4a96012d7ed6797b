/*
 * Reports an upload that still had not succeeded after the given number of hours.
 */
package com.vmware.ph.upload.exception;

public class MaxUploadDurationExceeded extends UploadFailedException {
   public MaxUploadDurationExceeded(int maxDurationHours) {
      super("Max duration for upload (" + maxDurationHours + " hours)" +
            " reached without successful upload.");
   }
}
