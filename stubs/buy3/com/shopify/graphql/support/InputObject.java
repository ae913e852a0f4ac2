// Stand-in for the unavailable Storefront Android SDK (graphql support): base of the GraphQL input
// objects. Written from this project's callers, not from the SDK's source.
package com.shopify.graphql.support;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the fields that were set, in order, and writes them as {@code {key:value,...}}. */
public abstract class InputObject {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    protected final void set(String name, Object value) { fields.put(name, value); }

    final void appendTo(StringBuilder b) {
        b.append('{');
        String separator = "";
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            b.append(separator).append(field.getKey()).append(':');
            Arguments.appendValue(b, field.getValue());
            separator = ",";
        }
        b.append('}');
    }
}
