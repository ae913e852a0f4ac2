package ecommerce.plobalapps.shopify.cart2

import android.content.Context

import com.shopify.buy3.Storefront
import com.shopify.buy3.i

import ecommerce.plobalapps.shopify.checkoutquery.LocalizationQuery
import ecommerce.plobalapps.shopify.mapper.LocalizationMapper
import ecommerce.plobalapps.shopify.model.CheckoutException
import ecommerce.plobalapps.shopify.repository.RepositoryException
import ecommerce.plobalapps.shopify.repository.StorefrontRepository

import io.a.j_2

import org.json.JSONArray

class LocalizationFetcher(graphClient: i?) {

    /**
     * A null graphClient throws here on construction.
     */
    private var repository: StorefrontRepository? = StorefrontRepository(graphClient!!)

    /**
     * Maps the shop's localization to a JSONArray, using the given currency as the default.
     */
    fun fetchLocalization(
        context: Context?,
        shopDomain: String?,
        defaultCurrency: String
    ): j_2<JSONArray> {
        return repository!!
            .queryLocalization(LocalizationQuery(""), "")
            .b { localization: Storefront.Localization ->
                LocalizationMapper.toJsonArray(context, localization, shopDomain, defaultCurrency)
            }
            // repository failures are reported as checkout errors
            .c { t: Throwable -> j_2.a<JSONArray>(if (t is RepositoryException) CheckoutException(t.message) else t) }
    }
}
