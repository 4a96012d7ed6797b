/*
 * Unchecked base of the library's exceptions. Its four constructors pass the message and cause
 * straight to RuntimeException, so callers need not declare it.
 */
package com.vmware.ph.exceptions;

/**
 * Base of the library's unchecked exceptions.
 */
public class SystemException extends RuntimeException {

   public SystemException() {
   }

   public SystemException(String msg) {
      super(msg);
   }

   public SystemException(String msg, Throwable cause) {
      super(msg, cause);
   }

   public SystemException(Throwable cause) {
      super(cause);
   }
}
