// Stand-in for the unavailable Storefront Android SDK (buy3): why a GraphQL call produced no
// answer. Written from this project's callers, not from the SDK's source.
package com.shopify.buy3;

import java.io.IOException;

public class GraphError extends Exception {
    public GraphError(String message) { super(message); }

    public GraphError(String message, Throwable cause) { super(message, cause); }

    /** The server answered with a non-2xx HTTP status. */
    public static final class HttpError extends GraphError {
        private final int code;

        public HttpError(int code, String message) {
            super("HTTP " + code + " " + message);
            this.code = code;
        }

        public int code() { return code; }
    }

    /** The request could not be sent or its answer could not be read (also after cancel()). */
    public static final class NetworkError extends GraphError {
        public NetworkError(IOException cause) { super("Network error: " + cause.getMessage(), cause); }
    }

    /** The answer was not a GraphQL JSON object. */
    public static final class ParseError extends GraphError {
        public ParseError(Throwable cause) { super("Unreadable GraphQL answer: " + cause.getMessage(), cause); }
    }
}
