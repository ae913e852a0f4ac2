// Stand-in for the unavailable Storefront Android SDK (graphql support): one entry of a GraphQL
// answer's "errors" list. Written from this project's callers, not from the SDK's source.
package com.shopify.graphql.support;

public final class Error {
    private final String message;

    public Error(String message) { this.message = message; }

    public String message() { return message; }

    @Override public String toString() { return message; }
}
