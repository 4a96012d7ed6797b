package com.vmware.ph.upload.rest;

import java.time.Duration;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * A strategy that runs the task, pausing before the second and subsequent invocations for the minimum jitter
 * duration plus a pseudo-random additional backoff, whose range grows exponentially with the invocation cycle
 * and is capped by the configured maximum backoff duration.
 *
 */
public class JitteringRepeatableInvocationStrategy implements RepeatableInvocationStrategy {

   private static final long ONE_SECOND_IN_MILLIS = TimeUnit.SECONDS.toMillis(1);

   private final Duration maxBackoffDuration;
   private final Duration minJitterDuration;

   private Optional<Random> fixedRandom = Optional.empty();

   /**
    * @param maxBackoffDuration Defines the maximum {@link Duration} to wait before the subsequent invocation of the
    *        {@link Callable}. The real duration to sleep for lies within the interval
    *        {@code [minJitterDuration, maxBackoffDuration]}.
    * @param minJitterDuration The minimum {@link Duration} to wait before the subsequent invocation.<br>
    *        <b>Both must be non-negative</b>
    */
   public JitteringRepeatableInvocationStrategy(Duration maxBackoffDuration, Duration minJitterDuration) {
      // Equal durations are allowed; from the second cycle on, they give a fixed wait of
      // minJitterDuration.
      if (maxBackoffDuration.toMillis() < minJitterDuration.toMillis()) {
         throw new IllegalArgumentException(
               "Maximum backoff duration must be larger or equal to the minimum jitter duration.");
      }
      this.maxBackoffDuration = maxBackoffDuration;
      this.minJitterDuration = minJitterDuration;
   }

   /**
    * Allows setting a fixed random generator.<br>
    * <b>Allows passing {@link Optional#empty()} in order to reset the jitterer to the default random.</b>
    */
   void setFixedRandomGenerator(Optional<Random> fixedRandom) {
      this.fixedRandom = fixedRandom;
   }

   @Override
   public <T> T invoke(Callable<T> task, int invocationCycle) throws Exception {
      if (invocationCycle < 0) {
         throw new IllegalArgumentException("Provide a non-negative invocation cycle.");
      }
      final Duration jitterDuration = getJitterDuration(invocationCycle);
      // Cycle 0 sleeps zero milliseconds. An interrupt during the sleep surfaces as
      // InterruptedException before the task runs.
      Thread.sleep(jitterDuration.toMillis());
      return task.call();
   }

   Duration getJitterDuration(int invocationCycle) {
      if (invocationCycle == 0) {
         // no waiting before the first invocation
         return Duration.ZERO;
      }

      // Tests may fix the generator for repeatable waits; otherwise each thread's own
      // ThreadLocalRandom is used.
      final Random random = fixedRandom.orElseGet(ThreadLocalRandom::current);
      final long jitterIntervalMillis = maxBackoffDuration.toMillis() - minJitterDuration.toMillis();

      long additionalBackoff = 0L;

      final boolean isThereRoomForAdditionalBackoff = jitterIntervalMillis > 0;

      if (isThereRoomForAdditionalBackoff) {

         // The exponent is taken modulo 20 so the shift stays small; the resulting range is further
         // capped by the configured jitter interval.

         final long backoffCap = jitterIntervalMillis + 1;

         // % binds tighter than <<, so this is 2 << ((cycle + 1) % 20). Cycle 1 gives 2 << 2 = 8,
         // an 8000 ms range, and cycle 18 gives 2 << 19 = 1,048,576,000 ms. Cycle 19 wraps to 2 <<
         // 0, a 2000 ms range.
         final long nextBackoffRange = ONE_SECOND_IN_MILLIS * (2 << (invocationCycle + 1) % 20);
         // nextBackoffRange never exceeds Integer.MAX_VALUE, so the minimum fits into an int

         final int exponentialSpread = (int) Math.min(backoffCap, nextBackoffRange);
         // nextInt's bound is exclusive, so backoffCap = interval + 1 lets the wait reach
         // maxBackoffDuration. For example, with min 1 s, max 5 s and cycle 1, the spread is
         // min(4001, 8000) = 4001 and the wait falls between 1000 and 5000 ms.
         additionalBackoff = random.nextInt(exponentialSpread);

      }

      // From cycle 1 on, the wait is never below minJitterDuration.
      return minJitterDuration.plus(Duration.ofMillis(additionalBackoff));
   }
}
