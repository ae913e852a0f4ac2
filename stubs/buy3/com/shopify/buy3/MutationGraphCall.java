// Stand-in for the unavailable Storefront Android SDK (buy3): a call for a mutation operation.
// Written from this project's callers, not from the SDK's source.
package com.shopify.buy3;

public interface MutationGraphCall extends GraphCall<Storefront.Mutation> {}
