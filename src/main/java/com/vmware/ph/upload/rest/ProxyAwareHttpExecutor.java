/*
 * Runs an HTTP task for up to a fixed number of attempts, passing each attempt and its zero-based
 * index to a pluggable invocation strategy. After every failed attempt it synchronously reloads
 * proxy settings from the provider and passes them to the consumer, so the next attempt can use
 * them. When the attempts run out, or a non-retryable failure stops the loop, it logs a warning
 * and rethrows one stored failure.
 */
package com.vmware.ph.upload.rest;

import com.vmware.ph.common.net.HttpConnectionConfig;
import com.vmware.ph.common.net.ProxySettings;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.upload.exception.ConnectionException;
import com.vmware.ph.upload.exception.NonRetryableException;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyAwareHttpExecutor {

    private static final Logger log = LoggerFactory.getLogger(ProxyAwareHttpExecutor.class);

    private final int maxRetries;
    private final ProxySettingsProvider proxySettingsProvider;
    private final HttpConnectionConfig connConfig;
    private final Consumer<ProxySettings> proxySettingsConsumer;
    /**
     * Defaults to immediate invocation until replaced through the setter.
     */
    private RepeatableInvocationStrategy invocationStrategy = new ImmediateRepeatableInvocationStrategy();

    public ProxyAwareHttpExecutor(int maxRetries,
            ProxySettingsProvider proxySettingsProvider,
            HttpConnectionConfig connConfig,
            Consumer<ProxySettings> proxySettingsConsumer) {
        this.maxRetries = maxRetries;
        this.proxySettingsProvider = proxySettingsProvider;
        this.connConfig = connConfig;
        this.proxySettingsConsumer = proxySettingsConsumer;
    }

    public void setRepeatableInvocationStrategy(RepeatableInvocationStrategy repeatableInvocationStrategy) {
        this.invocationStrategy = repeatableInvocationStrategy;
    }

    /**
     * Returns the first successful result. Checked exceptions other than ConnectionException are
     * wrapped in RuntimeException. A NonRetryableException supplies its runtime cause and ends the
     * loop after that iteration's proxy refresh.
     */
    public <T> T executeWithRetry(String resourceName, Callable<T> task) throws ConnectionException {
        ConnectionException clientException = null;
        RuntimeException rte = null;
        boolean shouldRetry = true;
        for (int i = 0; i < maxRetries && shouldRetry; i++) {
            try {
                // i is passed as the count of earlier invocations, so the first call sees 0.
                return invocationStrategy.invoke(task, i);
            } catch (NonRetryableException nonRetryableException) {
                rte = nonRetryableException.getRuntimeCause();
                shouldRetry = false;
            } catch (ConnectionException phe) {
                // Attempt numbers are logged one-based, so the third of 3 attempts is logged as "3
                // of 3".
                logRetryFailed(resourceName, i + 1, maxRetries, phe);
                clientException = phe;
            } catch (RuntimeException e) {
                logRetryFailed(resourceName, i + 1, maxRetries, e);
                rte = e;
            } catch (Exception e) {
                logRetryFailed(resourceName, i + 1, maxRetries, e);
                rte = new RuntimeException(e);
            }
            // If HTTP request fails, synchronously try to refresh proxy settings - it will be used when retrying HTTP
            // request
            tryToRefreshProxySettings();
        }

        Exception finalFailure = null;
        try {
            // A stored ConnectionException wins over a runtime failure even if it happened
            // earlier. If 3 attempts fail with a ConnectionException and then two
            // RuntimeExceptions, the ConnectionException is thrown.
            if (clientException != null) {
                finalFailure = clientException;
                throw clientException;
            } else {
                finalFailure = rte;
                throw rte;
            }
        } finally {
            // The finally block logs the warning whichever branch throws.
            String message = String.format(
                    "Failed %s of %s attempts to get %s from VMware server. The reason for the last failure was (enable 'debug' level logging to see the error of every failed attempt): %s.",
                    maxRetries, maxRetries, resourceName, finalFailure);
            log.warn(message);
        }
    }

    protected void logRetryFailed(String resourceName, int attempt, int maxAttempts, Exception e) {
        // The check skips building the message when debug is off. The full stack trace goes only
        // to trace level.
        if (log.isDebugEnabled()) {
            String message = "Failed to get %s from VMware server during attempt %s of %s; Reason: %s.\nFor now there are no consequences - I'll try again.";
            String retryMessage = String.format(message, resourceName, attempt, maxAttempts, e);
            log.trace(retryMessage, e);
            log.debug(retryMessage);
        }
    }

    /**
     * Synchronized so that concurrent callers fetch and apply settings one at a time.
     */
    public synchronized void tryToRefreshProxySettings() {
        ProxySettings proxySettings = proxySettingsProvider.getProxySettings(connConfig);
        proxySettingsConsumer.accept(proxySettings);

    }
}
