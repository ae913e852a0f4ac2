// Stand-in for the unavailable Storefront Android SDK (graphql support): base of the field
// argument writers. Written from this project's callers, not from the SDK's source.
package com.shopify.graphql.support;

import java.util.Collection;

/**
 * Appends {@code name:value} pairs of one field's arguments to the shared query text. The first
 * pair opens the parenthesis; {@link Query} closes it only when a pair was written.
 */
public class Arguments {
    protected final StringBuilder builder;
    private boolean first = true;

    protected Arguments(StringBuilder builder) { this.builder = builder; }

    protected final void add(String name, Object value) {
        builder.append(first ? '(' : ',').append(name).append(':');
        first = false;
        appendValue(builder, value);
    }

    /** GraphQL literal: quoted string or ID, bare number/boolean/enum, [list], {input object}. */
    static void appendValue(StringBuilder b, Object value) {
        if (value == null) {
            b.append("null");
        } else if (value instanceof String || value instanceof ID) {
            appendString(b, value.toString());
        } else if (value instanceof Enum) {
            b.append(((Enum<?>) value).name());
        } else if (value instanceof InputObject) {
            ((InputObject) value).appendTo(b);
        } else if (value instanceof Collection) {
            b.append('[');
            String separator = "";
            for (Object item : (Collection<?>) value) {
                b.append(separator);
                appendValue(b, item);
                separator = ",";
            }
            b.append(']');
        } else {
            b.append(value);
        }
    }

    private static void appendString(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }
}
