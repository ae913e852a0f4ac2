// Stand-in for the unavailable Storefront Android SDK (buy3): how query calls use the client's
// response cache. Written from this project's callers, not from the SDK's source.
package com.shopify.buy3;

import java.util.concurrent.TimeUnit;

public final class HttpCachePolicy {
    private HttpCachePolicy() {}

    /** A fetch strategy plus how long a cached answer stays usable (0 = no limit). */
    public interface Policy {
        Default strategy();

        long expireMillis();
    }

    public enum Default implements Policy {
        /** Always ask the server. */
        NETWORK_ONLY,
        /** Only use a cached answer; fail when there is none. */
        CACHE_ONLY,
        /** Use a cached answer when there is one, otherwise ask the server. */
        CACHE_FIRST,
        /** Ask the server; fall back to a cached answer when that fails. */
        NETWORK_FIRST;

        @Override public Default strategy() { return this; }

        @Override public long expireMillis() { return 0; }

        /** This strategy with cached answers expiring after the given time. */
        public Policy obtain(long expireTimeout, TimeUnit unit) {
            long millis = unit.toMillis(expireTimeout);
            Default strategy = this;
            return new Policy() {
                @Override public Default strategy() { return strategy; }

                @Override public long expireMillis() { return millis; }
            };
        }
    }
}
