/*
 * Turns a retry failure into an exception built from its last failed attempt, so callers see the
 * real cause or bad result and not the retry wrapper.
 */
package com.aliyun.akless.idprovider.utils;

import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.Attempt;
import com.aliyun.akless.idprovider.shaded.com.github.rholder.retry.RetryException;

public class ExceptionUtil {

    public static Exception normalizeRetryException(Exception e) {
        if (!(e instanceof RetryException)) {
            return e;
        }

        Attempt<?> attempt = ((RetryException) e).getLastFailedAttempt();
        if (attempt.hasException()) {
            Throwable lastException = attempt.getExceptionCause();
            return lastException == null ? e : new RuntimeException(lastException);
        } else if (attempt.hasResult()) {
            Object lastResult = attempt.getResult();
            // A result-based failure has no throwable, so the result's toString becomes the
            // message; a null result keeps the original exception.
            return lastResult == null ? e : new RuntimeException(lastResult.toString());
        }
        return e;
    }
}
