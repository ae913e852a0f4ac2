// Stand-in for the unavailable Storefront Android SDK (graphql support): a GraphQL ID value.
// Written from this project's callers, not from the SDK's source.
package com.shopify.graphql.support;

/** An opaque GraphQL ID; {@link #toString()} gives the raw id text. */
public final class ID {
    private final String id;

    public ID(String id) {
        if (id == null) throw new IllegalArgumentException("id == null");
        this.id = id;
    }

    @Override public String toString() { return id; }

    @Override public boolean equals(Object other) { return other instanceof ID && ((ID) other).id.equals(id); }

    @Override public int hashCode() { return id.hashCode(); }
}
