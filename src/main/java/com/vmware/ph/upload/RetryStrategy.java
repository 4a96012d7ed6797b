package com.vmware.ph.upload;

/**
 * Policy for the wait before the next retry, given the retries made so far.
 */
public interface RetryStrategy {
   /**
    * Calculates the delay for the next retry.
    * @param retriesAttempted The number of retries attempted so far.
    * @return The delay which should pass before next retry happens.
    */
   long calculateNextRetryDelay(int retriesAttempted);
}
