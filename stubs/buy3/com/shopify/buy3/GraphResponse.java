// Stand-in for the unavailable Storefront Android SDK (buy3): a GraphQL answer, its data and its
// errors. Written from this project's callers, not from the SDK's source.
package com.shopify.buy3;

import com.shopify.graphql.support.Error;

import java.util.Collections;
import java.util.List;

public final class GraphResponse<T> {
    private final T data;
    private final List<Error> errors;

    public GraphResponse(T data, List<Error> errors) {
        this.data = data;
        this.errors = errors == null ? Collections.emptyList() : Collections.unmodifiableList(errors);
    }

    /** The typed "data" object, or null when the answer had none. */
    public T data() { return data; }

    /** The entries of the answer's "errors" list (empty when there were none). */
    public List<Error> errors() { return errors; }

    public boolean hasErrors() { return !errors.isEmpty(); }
}
