package ecommerce.plobalapps.shopify.mapper;

import android.content.Context;

import com.shopify.buy3.Storefront;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop's localization as JSON: one object per country it sells to, with country_code,
 * country_name, currency_code, currency_name, currency_symbol and selected (the buyer's country).
 * A country without a currency gets the default currency.
 */
public final class LocalizationMapper {
    private LocalizationMapper() {
    }

    public static JSONArray toJsonArray(Context context, Storefront.Localization localization, String shopDomain,
                                        String defaultCurrency) throws JSONException {
        JSONArray countries = new JSONArray();
        Storefront.Country current = localization.getCountry();
        for (Storefront.Country country : localization.getAvailableCountries()) {
            // With no currency, code, name and symbol all hold defaultCurrency.
            Storefront.Currency currency = country.getCurrency();
            countries.put(new JSONObject()
                    .put("country_code", country.getIsoCode().name())
                    .put("country_name", country.getName())
                    .put("currency_code", currency != null ? currency.getIsoCode().name() : defaultCurrency)
                    .put("currency_name", currency != null ? currency.getName() : defaultCurrency)
                    .put("currency_symbol", currency != null ? currency.getSymbol() : defaultCurrency)
                    .put("selected", current != null && current.getIsoCode() == country.getIsoCode()));
        }
        return countries;
    }
}
