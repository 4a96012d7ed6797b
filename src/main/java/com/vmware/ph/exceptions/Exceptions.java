package com.vmware.ph.exceptions;

import org.slf4j.Logger;

/**
 * Tracing and logging helpers for methods that enter, exit and fail.
 */
public class Exceptions {

   public static void traceEntering(Logger log) {
      if (log.isTraceEnabled()) {
         log.trace("Entering {}", callerName());
      }
   }

   public static void traceEnteringWithInput(Logger log, Object input) {
      if (log.isTraceEnabled()) {
         log.trace("Entering {} with input: {}", callerName(), input);
      }
   }

   public static void traceExiting(Logger log) {
      if (log.isTraceEnabled()) {
         log.trace("Exiting {}", callerName());
      }
   }

   public static void traceExitingWithResult(Logger log, Object result) {
      if (log.isTraceEnabled()) {
         log.trace("Exiting {} with result: {}", callerName(), result);
      }
   }

   /**
    * Logs the message and the exception at error level, then throws the exception, checked or not.
    */
   public static <E extends Throwable> void logAsErrorAndThrow(Logger log, String message, E e) throws E {
      log.error(message, e);
      throw e;
   }

   private static String callerName() {
      // [0] is getStackTrace, [1] this method, [2] the trace method, [3] its caller.
      StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
      return caller.getClassName() + "." + caller.getMethodName();
   }
}
