package com.elveto.playanywhere_backend_v3.util;

/**
 * Creates the retry state of one logical web service call.
 */
public class RequestContextFactory {

    /**
     * Calls made at most for one logical request, the first one included.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Delay before the first retry; it doubles with each further retry.
     */
    private static final long BASE_DELAY_MS = 1000;

    public static RequestContext createRequestContext(String logName) {
        return new RequestContext(logName);
    }

    public static class RequestContext {

        private final String logName;
        private int failedAttempts = 0;

        private RequestContext(String logName) {
            this.logName = logName;
        }

        /**
         * Counts one more failed call. Returns true once MAX_ATTEMPTS calls have failed, so no
         * further call may be made.
         */
        public boolean incrementAndCheckIfExceedsMaxAttempts() {
            return ++failedAttempts >= MAX_ATTEMPTS;
        }

        /**
         * 1000 ms after the first failure, 2000 ms after the second, and so on.
         */
        public long getNextDelayMs() {
            return BASE_DELAY_MS << Math.max(0, failedAttempts - 1);
        }

        @Override
        public String toString() {
            return logName + " failed " + failedAttempts + "/" + MAX_ATTEMPTS;
        }
    }
}
