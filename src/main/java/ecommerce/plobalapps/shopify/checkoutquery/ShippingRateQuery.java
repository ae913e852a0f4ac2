/*
 * Selects a shipping rate's title, handle and price amount. CheckoutFullQuery uses it for the
 * checkout's chosen shipping line.
 */
package ecommerce.plobalapps.shopify.checkoutquery;

import com.shopify.buy3.Storefront;

final class ShippingRateQuery implements Storefront.ShippingRateQueryDefinition {
    @Override
    public void define(Storefront.ShippingRateQuery query) {
        query
                .title()
                .handle()
                .priceV2(ShippingRateQuery::addPriceFields);
    }

    private static void addPriceFields(Storefront.MoneyV2Query query) {
        query.amount();
    }
}
