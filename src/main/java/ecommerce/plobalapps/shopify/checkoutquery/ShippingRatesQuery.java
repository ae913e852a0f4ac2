package ecommerce.plobalapps.shopify.checkoutquery;

import com.shopify.buy3.Storefront;

/**
 * The checkout's shipping rates: whether they are ready yet, and each rate as ShippingRateQuery
 * selects it.
 */
final class ShippingRatesQuery implements Storefront.AvailableShippingRatesQueryDefinition {
    @Override
    public void define(Storefront.AvailableShippingRatesQuery query) {
        // ready is selected with the rates, so a caller can tell an unfinished list from an empty
        // one.
        query
                .ready()
                .shippingRates(new ShippingRateQuery());
    }
}
