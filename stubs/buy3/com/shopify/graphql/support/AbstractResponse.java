// Stand-in for the unavailable Storefront Android SDK (graphql support): base of the typed
// response objects. Written from this project's callers, not from the SDK's source.
package com.shopify.graphql.support;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Wraps one JSON object of a GraphQL answer; a field that was not selected (or is null) reads as null. */
public abstract class AbstractResponse {
    protected final JSONObject json;

    protected AbstractResponse(JSONObject json) { this.json = json; }

    private Object raw(String key) {
        Object value = json.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    protected final String string(String key) {
        Object value = raw(key);
        return value == null ? null : value.toString();
    }

    protected final Integer integer(String key) {
        Object value = raw(key);
        return value == null ? null : ((Number) value).intValue();
    }

    protected final Boolean bool(String key) { return (Boolean) raw(key); }

    protected final ID id(String key) {
        String value = string(key);
        return value == null ? null : new ID(value);
    }

    protected final <E> E enumValue(String key, Function<String, E> fromGraphQl) {
        String value = string(key);
        return value == null ? null : fromGraphQl.apply(value);
    }

    protected final <R> R object(String key, Function<JSONObject, R> make) {
        Object value = raw(key);
        return value == null ? null : make.apply((JSONObject) value);
    }

    /** A list of objects; null entries stay null. */
    protected final <R> List<R> list(String key, Function<JSONObject, R> make) {
        return items(key, item -> make.apply((JSONObject) item));
    }

    protected final List<String> strings(String key) { return items(key, Object::toString); }

    private <R> List<R> items(String key, Function<Object, R> make) {
        JSONArray array = (JSONArray) raw(key);
        if (array == null) return null;
        List<R> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            result.add(item == null || item == JSONObject.NULL ? null : make.apply(item));
        }
        return result;
    }
}
