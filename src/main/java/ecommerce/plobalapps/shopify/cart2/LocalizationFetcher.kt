/*
 * Queries the storefront localization through StorefrontRepository, maps the result to a JSONArray
 * with LocalizationMapper, and reports repository failures as CheckoutException.
 */
package ecommerce.plobalapps.shopify.cart2

import android.content.Context

import com.shopify.buy3.Storefront
import com.shopify.buy3.GraphClient

import ecommerce.plobalapps.shopify.checkoutquery.LocalizationQuery
import ecommerce.plobalapps.shopify.mapper.LocalizationMapper
import ecommerce.plobalapps.shopify.model.CheckoutException
import ecommerce.plobalapps.shopify.repository.RepositoryException
import ecommerce.plobalapps.shopify.repository.StorefrontRepository

import io.reactivex.Single

import org.json.JSONArray

class LocalizationFetcher(graphClient: GraphClient?) {

    /**
     * Built eagerly from the constructor's client, so a null graphClient throws
     * NullPointerException at construction rather than at fetch time.
     */
    private var repository: StorefrontRepository? = StorefrontRepository(graphClient!!)

    fun fetchLocalization(
        context: Context?,
        shopDomain: String?,
        defaultCurrency: String
    ): Single<JSONArray> {
        return repository!!
            .queryLocalization(LocalizationQuery(""), "")
            .map { localization: Storefront.Localization ->
                LocalizationMapper.toJsonArray(context, localization, shopDomain, defaultCurrency)
            }
            // repository failures are reported as checkout errors
            .onErrorResumeNext { t: Throwable -> Single.error<JSONArray>(if (t is RepositoryException) CheckoutException(t.message) else t) }
    }
}
