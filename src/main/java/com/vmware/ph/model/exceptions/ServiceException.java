package com.vmware.ph.model.exceptions;

/**
 * The JSON body of the collector server's 500 answer:
 * {@code {"exceptionType":"InvalidCollector","message":"..."}}.
 */
public class ServiceException {
   private ExceptionType exceptionType;
   private String message;

   public ExceptionType getExceptionType() {
      return exceptionType;
   }

   public String getMessage() {
      return message;
   }
}
