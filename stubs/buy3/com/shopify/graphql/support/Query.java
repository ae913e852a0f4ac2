// Stand-in for the unavailable Storefront Android SDK (graphql support): base of the selection
// builders. Written from this project's callers, not from the SDK's source.
package com.shopify.graphql.support;

/**
 * One selection set of a GraphQL operation. All queries of one operation append to the same
 * StringBuilder; fields of one selection set are separated by a space.
 */
public abstract class Query<T extends Query<T>> {
    protected final StringBuilder builder;
    private boolean empty = true;

    protected Query(StringBuilder builder) { this.builder = builder; }

    protected final T select(String name) { return select(name, null, null); }

    protected final T select(String name, Runnable selection) { return select(name, null, selection); }

    /** Appends {@code name(args){selection}}; args and selection may be null. */
    @SuppressWarnings("unchecked")
    protected final T select(String name, Runnable arguments, Runnable selection) {
        if (!empty) builder.append(' ');
        empty = false;
        builder.append(name);
        if (arguments != null) {
            int start = builder.length();
            arguments.run();
            if (builder.length() > start) builder.append(')');
        }
        if (selection != null) {
            builder.append('{');
            selection.run();
            builder.append('}');
        }
        return (T) this;
    }

    /** Appends the inline fragment {@code ... on type{selection}}. */
    protected final T on(String type, Runnable selection) { return select("... on " + type, selection); }

    /** Writes fixed arguments given as name, value, name, value, ... */
    protected final Runnable args(Object... namesAndValues) {
        return () -> {
            Arguments arguments = new Arguments(builder);
            for (int i = 0; i < namesAndValues.length; i += 2) {
                arguments.add((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        };
    }

    /** The operation text written so far. */
    @Override public String toString() { return builder.toString(); }
}
