/*
 * Starts background metafield and variant-price lookups for a product list through
 * MetafieldFetcher. Each method builds a fetcher on the GraphQL client from SDKUtility and runs
 * its request for the products on the io scheduler. Results are delivered on the Android main
 * thread to an observer that is given the disposables, the callback and the same list. Both
 * methods return before the request completes.
 */
package ecommerce.plobalapps.shopify.common

import android.content.Context
import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.api.requests.integrations.MetafieldFetcher
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.model.ProductModel

object RequestHandlerNew {
    fun fetchMetafieldsForIntegrations(
        context: Context,
        mProductModelArrayList: ArrayList<ProductModel>?,
        disposables: CompositeDisposable?,
        mIsMetafieldNamePresent: Boolean,
        mIsMetafieldPricePresent: Boolean,
        callback: TaskCallback?
    ) {
        // A null or empty list starts no request and never reaches the callback.
        if (mProductModelArrayList != null && mProductModelArrayList.size > 0) {
            MetafieldFetcher(
                SDKUtility.graphClient(),
                context,
                context.getString(R.string.metafieldKey),
                mIsMetafieldNamePresent,
                mIsMetafieldPricePresent
            )
                .forProducts(mProductModelArrayList)
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(MetafieldsObserver(disposables, callback, mProductModelArrayList))
        }
    }

    fun fetchProductVariantPriceForIntegrations(
        context: Context, mProductModelArrayList: ArrayList<ProductModel>?,
        disposables: CompositeDisposable?, mIsMetafieldNamePresent: Boolean,
        mIsMetafieldPricePresent: Boolean, callback: TaskCallback?
    ) {
        if (mProductModelArrayList != null && mProductModelArrayList.size > 0) {
            // This constructor takes no metafield key, and it receives the price flag before the
            // name flag.
            MetafieldFetcher(
                SDKUtility.graphClient(), context,
                mIsMetafieldPricePresent, mIsMetafieldNamePresent
            ).forProducts(mProductModelArrayList)
                .toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(ProductVariantPriceObserver(disposables, callback, mProductModelArrayList))
        }
    }
}
