package com.vmware.ph.exceptions.collector;

import com.vmware.ph.exceptions.SystemException;

/**
 * The collector server does not know the collector id it was given.
 */
public class InvalidCollectorException extends SystemException {

   public InvalidCollectorException(String msg) {
      super(msg);
   }
}
