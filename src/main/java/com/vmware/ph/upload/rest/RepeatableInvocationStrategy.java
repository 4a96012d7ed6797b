/*
 * Defines how one attempt of a retried task is invoked.
 */
package com.vmware.ph.upload.rest;

import java.util.concurrent.Callable;

public interface RepeatableInvocationStrategy {

    <T> T invoke(Callable<T> task, int timesInvoked) throws Exception;

}
