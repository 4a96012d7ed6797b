package com.vmware.ph.upload.rest;

import java.util.concurrent.Callable;

/**
 * A very simple strategy that just runs the code immediately - without backoffs\jitter or any waits whatsoever.  
 * 
 */
public class ImmediateRepeatableInvocationStrategy implements RepeatableInvocationStrategy {
   
   @Override
   public <T> T invoke(Callable<T> task, int invocationCycle) throws Exception {
      // invocationCycle is ignored, and any exception from the task propagates unchanged.
      return task.call();
   }
}
