// Stand-in for the unavailable Storefront Android SDK (buy3): the Storefront API 2022-04 client.
// Written from this project's callers, not from the SDK's source.
package com.shopify.buy3;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * Posts operations to {@code https://<shopDomain>/api/2022-04/graphql}. Query answers without
 * errors are kept in a small in-memory cache keyed by the operation text and used as the cache
 * policy says; mutations always go to the server.
 */
public final class GraphClient {
    static final String API_VERSION = "2022-04";
    private static final int CACHE_SIZE = 50;

    final OkHttpClient httpClient;
    final String endpoint;
    final String accessToken;
    final HttpCachePolicy.Policy cachePolicy;
    private final Map<String, CachedAnswer> cache = new LinkedHashMap<String, CachedAnswer>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, CachedAnswer> eldest) { return size() > CACHE_SIZE; }
    };

    private GraphClient(Builder builder) {
        httpClient = builder.httpClient != null ? builder.httpClient : new OkHttpClient();
        endpoint = "https://" + builder.shopDomain + "/api/" + API_VERSION + "/graphql";
        accessToken = builder.accessToken;
        cachePolicy = builder.cachePolicy;
    }

    public static Builder builder(Context context) {
        if (context == null) throw new IllegalArgumentException("context == null");
        return new Builder();
    }

    public QueryGraphCall queryGraph(Storefront.QueryRootQuery query) {
        return new RealGraphCall.QueryCall(this, query.toString(), cachePolicy);
    }

    public MutationGraphCall mutateGraph(Storefront.MutationQuery mutation) {
        return new RealGraphCall.MutationCall(this, mutation.toString());
    }

    /** The cached answer text for an operation, or null when there is none or it expired. */
    synchronized String cached(String operation, long expireMillis) {
        CachedAnswer answer = cache.get(operation);
        if (answer == null) return null;
        if (expireMillis > 0 && System.currentTimeMillis() - answer.storedAt > expireMillis) {
            cache.remove(operation);
            return null;
        }
        return answer.body;
    }

    synchronized void store(String operation, String body) {
        cache.put(operation, new CachedAnswer(body, System.currentTimeMillis()));
    }

    private static final class CachedAnswer {
        final String body;
        final long storedAt;

        CachedAnswer(String body, long storedAt) {
            this.body = body;
            this.storedAt = storedAt;
        }
    }

    public static final class Builder {
        private String shopDomain;
        private String accessToken;
        private OkHttpClient httpClient;
        private HttpCachePolicy.Policy cachePolicy = HttpCachePolicy.Default.NETWORK_ONLY;

        private Builder() {}

        public Builder shopDomain(String shopDomain) { this.shopDomain = shopDomain; return this; }

        public Builder accessToken(String accessToken) { this.accessToken = accessToken; return this; }

        public Builder httpClient(OkHttpClient httpClient) { this.httpClient = httpClient; return this; }

        /** Accepts a {@link HttpCachePolicy.Default} value or one made by its obtain(...). */
        public Builder defaultHttpCachePolicy(HttpCachePolicy.Policy cachePolicy) { this.cachePolicy = cachePolicy; return this; }

        public GraphClient build() {
            if (shopDomain == null || shopDomain.isEmpty()) throw new IllegalStateException("shopDomain is not set");
            if (accessToken == null || accessToken.isEmpty()) throw new IllegalStateException("accessToken is not set");
            if (cachePolicy == null) throw new IllegalStateException("defaultHttpCachePolicy is null");
            return new GraphClient(this);
        }
    }
}
