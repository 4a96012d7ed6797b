package com.vmware.ph.exceptions;

/**
 * A state that correct code never reaches. It is never retried.
 */
public class Bug extends RuntimeException {

   public Bug(String msg) {
      super(msg);
   }

   public Bug(String msg, Throwable cause) {
      super(msg, cause);
   }
}
