package ecommerce.plobalapps.shopify.checkoutquery;

import com.shopify.buy3.Storefront;

/**
 * Selects the countries the shop sells to and the buyer's country, each with its currency. The
 * text argument is the callers'; this selection takes no arguments.
 */
public class LocalizationQuery implements Storefront.LocalizationQueryDefinition {
    /**
     * The argument is ignored.
     */
    public LocalizationQuery(String unused) {
    }

    @Override
    public void define(Storefront.LocalizationQuery query) {
        // The list and the buyer's country use the same fields, so both map alike.
        query.availableCountries(LocalizationQuery::countryFields).country(LocalizationQuery::countryFields);
    }

    private static void countryFields(Storefront.CountryQuery country) {
        country.isoCode().name().currency(currency -> currency.isoCode().name().symbol());
    }
}
