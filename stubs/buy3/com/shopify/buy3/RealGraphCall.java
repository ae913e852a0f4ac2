// Stand-in for the unavailable Storefront Android SDK (buy3): the HTTP work behind GraphCall.
// Written from this project's callers, not from the SDK's source.
package com.shopify.buy3;

import android.os.Handler;
import android.os.Looper;

import com.shopify.graphql.support.Error;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

abstract class RealGraphCall<T> implements GraphCall<T> {
    private static final MediaType GRAPHQL = MediaType.get("application/graphql");

    private final GraphClient client;
    private final String operation;
    private final HttpCachePolicy.Policy cachePolicy; // null: never cached (mutations)
    private volatile Call httpCall;
    private volatile boolean canceled;

    RealGraphCall(GraphClient client, String operation, HttpCachePolicy.Policy cachePolicy) {
        this.client = client;
        this.operation = operation;
        this.cachePolicy = cachePolicy;
    }

    /** Builds the typed root object from the answer's "data". */
    abstract T data(JSONObject data);

    @Override public GraphResponse<T> execute() throws GraphError {
        if (cachePolicy == null) return parse(fetch());
        String cached = client.cached(operation, cachePolicy.expireMillis());
        String body;
        switch (cachePolicy.strategy()) {
            case CACHE_ONLY:
                if (cached == null) throw new GraphError("No cached answer for this query");
                return parse(cached);
            case CACHE_FIRST:
                if (cached != null) return parse(cached);
                body = fetch();
                break;
            case NETWORK_FIRST:
                try {
                    body = fetch();
                } catch (GraphError e) {
                    if (cached == null) throw e;
                    return parse(cached);
                }
                break;
            default:
                body = fetch();
        }
        GraphResponse<T> response = parse(body);
        if (!response.hasErrors()) client.store(operation, body);
        return response;
    }

    @Override public void enqueue(Callback<T> callback) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        client.httpClient.dispatcher().executorService().execute(() -> {
            GraphResponse<T> response = null;
            GraphError error = null;
            try {
                response = execute();
            } catch (GraphError e) {
                error = e;
            }
            GraphResponse<T> finalResponse = response;
            GraphError finalError = error;
            mainThread.post(() -> {
                if (canceled) return;
                if (finalError != null) callback.onFailure(finalError);
                else callback.onResponse(finalResponse);
            });
        });
    }

    @Override public void cancel() {
        canceled = true;
        Call call = httpCall;
        if (call != null) call.cancel();
    }

    private String fetch() throws GraphError {
        Request request = new Request.Builder()
                .url(client.endpoint)
                .header("X-Shopify-Storefront-Access-Token", client.accessToken)
                .header("Accept", "application/json")
                .post(RequestBody.create(operation.getBytes(StandardCharsets.UTF_8), GRAPHQL))
                .build();
        Call call = client.httpClient.newCall(request);
        httpCall = call;
        if (canceled) call.cancel();
        try (Response response = call.execute()) {
            ResponseBody responseBody = response.body();
            String body = responseBody == null ? "" : responseBody.string();
            if (!response.isSuccessful()) throw new GraphError.HttpError(response.code(), response.message());
            return body;
        } catch (IOException e) {
            throw new GraphError.NetworkError(e);
        }
    }

    private GraphResponse<T> parse(String body) throws GraphError {
        try {
            JSONObject json = new JSONObject(body);
            List<Error> errors = new ArrayList<>();
            JSONArray errorArray = json.optJSONArray("errors");
            if (errorArray != null) {
                for (int i = 0; i < errorArray.length(); i++) {
                    JSONObject error = errorArray.optJSONObject(i);
                    errors.add(new Error(error != null ? error.optString("message") : String.valueOf(errorArray.opt(i))));
                }
            }
            JSONObject data = json.optJSONObject("data");
            return new GraphResponse<>(data == null ? null : data(data), errors);
        } catch (JSONException e) {
            throw new GraphError.ParseError(e);
        }
    }

    static final class QueryCall extends RealGraphCall<Storefront.QueryRoot> implements QueryGraphCall {
        QueryCall(GraphClient client, String operation, HttpCachePolicy.Policy cachePolicy) { super(client, operation, cachePolicy); }

        @Override Storefront.QueryRoot data(JSONObject data) { return new Storefront.QueryRoot(data); }
    }

    static final class MutationCall extends RealGraphCall<Storefront.Mutation> implements MutationGraphCall {
        MutationCall(GraphClient client, String operation) { super(client, operation, null); }

        @Override Storefront.Mutation data(JSONObject data) { return new Storefront.Mutation(data); }
    }
}
