package com.vmware.ph.upload.exception;

/**
 * A request to a server could not be completed: no connection, a proxy that asks for
 * authentication, a timeout, or every upload server failing.
 */
public class ConnectionException extends Exception {

   public ConnectionException(String msg) {
      super(msg);
   }

   public ConnectionException(String msg, Throwable cause) {
      super(msg, cause);
   }

   public ConnectionException(Throwable cause) {
      super(cause);
   }
}
