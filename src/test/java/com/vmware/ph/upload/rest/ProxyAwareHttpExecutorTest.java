/*
 * Tests ProxyAwareHttpExecutor and JitteringRepeatableInvocationStrategy. The executor allows
 * three attempts and has a provider that always yields the refreshed settings. It also has a
 * listener that appends each refresh to the same events list the tasks write to, so one list
 * records the order of attempts and proxy refreshes. The jitter test swaps in fixed Random
 * generators that pin every draw at its highest or lowest value.
 */
package com.vmware.ph.upload.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.SingleProxySettingsProvider;
import com.vmware.ph.upload.exception.ConnectionException;
import com.vmware.ph.upload.exception.NonRetryableException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ProxyAwareHttpExecutorTest {
   private final ProxySettings refreshed = new ProxySettings("proxy.test", 3128, "http", null, null, null);
   private final List<Object> events = new ArrayList<>();
   private final ProxyAwareHttpExecutor executor =
         new ProxyAwareHttpExecutor(3, new SingleProxySettingsProvider(refreshed), null, events::add);

   @Test
   public void retriesWithTheAttemptIndexAndRefreshesTheProxyAfterEachFailure() throws Exception {
      executor.setRepeatableInvocationStrategy(new RepeatableInvocationStrategy() {
         @Override
         public <T> T invoke(Callable<T> task, int timesInvoked) throws Exception {
            events.add(timesInvoked);
            return task.call();
         }
      });
      String result = executor.executeWithRetry("manifest", () -> {
         // Trace: attempt 0 leaves size 1 and throws, and the refresh makes 2. Attempt 1 leaves 3
         // and throws, and the refresh makes 4. Attempt 2 leaves 5 and returns, so the third and
         // last allowed attempt succeeds and no refresh follows it.
         if (events.size() < 4) {
            throw new IllegalStateException("not yet");
         }
         return "manifest";
      });
      assertEquals("manifest", result);
      assertEquals(Arrays.asList(0, refreshed, 1, refreshed, 2), events);
   }

   @Test
   public void nonRetryableEndsAtOnceAndAConnectionFailureIsPreferred() throws Exception {
      IllegalArgumentException bad = new IllegalArgumentException("bad request");
      try {
         executor.executeWithRetry("manifest", () -> {
            events.add("call");
            throw new NonRetryableException(bad);
         });
         fail();
      } catch (IllegalArgumentException e) {
         assertSame(bad, e);
      }
      // The proxy is still refreshed once after the non-retryable failure, but no second call is
      // made.
      assertEquals(Arrays.asList("call", refreshed), events);

      ConnectionException unreachable = new ConnectionException("unreachable");
      try {
         executor.executeWithRetry("manifest", () -> {
            events.add("call");
            // events already holds two entries, so the first call of this run makes size 3 and
            // throws the connection failure; the next two calls throw server errors.
            throw events.size() == 3 ? unreachable : new IllegalStateException("server error");
         });
         fail();
      } catch (ConnectionException e) {
         assertSame(unreachable, e);
      }
      // Two earlier entries plus three calls and three refreshes; the connection failure from the
      // first attempt wins over the later server errors.
      assertEquals(8, events.size());
   }

   @Test
   public void jitterLiesBetweenTheMinimumAndTheMaximumBackoff() throws Exception {
      Random highest = new Random() {
         @Override
         public int nextInt(int bound) {
            // Pins every draw at its highest value, bound - 1.
            return bound - 1;
         }
      };
      JitteringRepeatableInvocationStrategy strategy =
            new JitteringRepeatableInvocationStrategy(Duration.ofSeconds(5), Duration.ofSeconds(1));
      strategy.setFixedRandomGenerator(Optional.of(highest));
      // Cycle 0 has no jitter at all.
      assertEquals(Duration.ZERO, strategy.getJitterDuration(0));
      // The highest draw reaches exactly the 5 s maximum and no more.
      assertEquals(Duration.ofMillis(5000), strategy.getJitterDuration(1));

      // With room to spare, the range grows with the cycle: 8 s at cycle 1, back to 2 s at cycle 19.
      JitteringRepeatableInvocationStrategy wide =
            new JitteringRepeatableInvocationStrategy(Duration.ofSeconds(100), Duration.ZERO);
      wide.setFixedRandomGenerator(Optional.of(highest));
      assertEquals(Duration.ofMillis(7999), wide.getJitterDuration(1));
      assertEquals(Duration.ofMillis(1999), wide.getJitterDuration(19));

      strategy.setFixedRandomGenerator(Optional.of(new Random() {
         @Override
         public int nextInt(int bound) {
            return 0;
         }
      }));
      // A draw of 0 gives exactly the 1 s minimum.
      assertEquals(Duration.ofSeconds(1), strategy.getJitterDuration(3));

      try {
         new JitteringRepeatableInvocationStrategy(Duration.ofSeconds(1), Duration.ofSeconds(2));
         fail("the maximum lies below the minimum");
      } catch (IllegalArgumentException expected) {
      }
      try {
         strategy.invoke(() -> "never", -1);
         fail("a negative cycle");
      } catch (IllegalArgumentException expected) {
      }
   }
}
