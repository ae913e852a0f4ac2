/*
 * Downloads a product's image list from the store's admin images endpoint using Basic credentials,
 * then groups the images into lists keyed by variant id, plus a "showcase" list for leading images
 * that name no variant. executeImageRequest first calls isAutomatorEnabled, which decides from the
 * automator config and the product tags whether to fetch at all. As a side effect, it sets
 * showcasePosition and showcaseImagesToSkip. parseImages and sortShowcaseImages read those fields,
 * so calling parseImages directly uses their defaults. sortShowcaseImages trims the showcase list
 * and merges it into every variant list, and ShopAuthenticator supplies the credentials again if
 * the server answers with an authentication challenge.
 */
package ecommerce.plobalapps.shopify.cart2

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import ecommerce.plobalapps.shopify.common.Utility
import ecommerce.plobalapps.shopify.parser.ShopifyJsonParser
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import org.json.JSONObject
import privaza.android.baselib.utils.AppConfig
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.ProductModel
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Fetches product images from Shopify Admin and partitions them
 * into variant-specific image buckets.
 */
class ProductImageFetcher(
    private var context: Context,
    private val productModel: ProductModel,
    private val variantImageAutomator: JSONObject
) {
    companion object {
        private const val TAG = "ShopHandler"
    }

    private val utility = Utility.getInstance(context)
    /**
     * Any value other than "at_end" makes sortShowcaseImages prepend the showcase images, and an
     * empty value skips that step entirely.
     */
    private var showcasePosition = "at_end"
    /**
     * How many images to drop from the front of the showcase list; 0 or a negative value drops
     * none.
     */
    private var showcaseImagesToSkip = 0

    fun fetchProductImages(): Observable<HashMap<String, ArrayList<ImageInfo>>> {
        var imagesUrl = "https://${AppConfig.clientBasicInfo.myshopify_domain}/admin/api/2022-04/products/<product_id>/images.json"
        if (imagesUrl.contains("<product_id>")) {
            // The placeholder is replaced with the product id; the contains check always passes,
            // because the template is fixed above.
            imagesUrl = imagesUrl.replace("<product_id>", productModel.product_id)
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(1L, TimeUnit.MINUTES)
            .writeTimeout(1L, TimeUnit.MINUTES)
            .readTimeout(1L, TimeUnit.MINUTES)
            .authenticator(ShopAuthenticator())
            .build()

        // The credentials are "api_key:token" encoded as Base64 with NO_WRAP, which keeps the
        // header value free of line breaks.
        val base64EncodedCredentials = "Basic " + Base64.encodeToString(
            "${utility.app_api_key}:${utility.app_token}".toByteArray(),
            Base64.NO_WRAP
        )

        val request = Request.Builder()
            .url(imagesUrl)
            .addHeader("Authorization", base64EncodedCredentials)
            .get()
            .build()

        // The request runs only on subscription; since execute() blocks, subscribers need a
        // background scheduler.
        return Observable.create<HashMap<String, ArrayList<ImageInfo>>> { subscriber ->
            executeImageRequest(client, request, subscriber)
        }
    }

    private fun executeImageRequest(client: OkHttpClient, request: Request, subscriber: ObservableEmitter<HashMap<String, ArrayList<ImageInfo>>>) {
        try {
            var success = false
            // When the automator is disabled no request is made, and the subscriber gets an error
            // with an empty message, the same error as for a failed call or a null parse result.
            if (isAutomatorEnabled()) {
                val response = client.newCall(request).execute()
                success = response.isSuccessful
                if (success) {
                    val result = parseImages(response.body!!.string())
                    if (result != null) {
                        subscriber.onNext(result)
                        subscriber.onComplete()
                    } else {
                        success = false
                    }
                }
                // The response is closed after the body has been read, and also when the status
                // was not successful.
                response.close()
            }

            if (!success) {
                subscriber.tryOnError(Throwable(""))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            subscriber.tryOnError(e)
        }
    }

    private fun isAutomatorEnabled(): Boolean {
        try {
            // Any exception while reading the config is swallowed and the method returns true, so
            // a malformed config still allows the fetch with whatever fields were set before the
            // failure.
            if (variantImageAutomator != null && !variantImageAutomator.isNull("variant_image_automator_config")) {
                val variantImageAutomatorConfig = variantImageAutomator.getJSONObject("variant_image_automator_config")
                if (!variantImageAutomatorConfig.isNull("limit_on_product")) {
                    val limitOnProduct = variantImageAutomatorConfig.getString("limit_on_product")
                    if (limitOnProduct == "include_selected") {
                        // The tags check is a substring match on the tags string, so a tag that
                        // merely contains "via_enabled" also counts.
                        if (TextUtils.isEmpty(productModel.tags) || !productModel.tags.contains("via_enabled")) {
                            return false
                        }
                    } else if (limitOnProduct == "exclude_selected") {
                        // With "exclude_selected", only products whose tags contain "via_disabled"
                        // are blocked; any other "limit_on_product" value blocks nothing.
                        if (!TextUtils.isEmpty(productModel.tags) && productModel.tags.contains("via_disabled")) {
                            return false
                        }
                    }
                }

                if (!variantImageAutomatorConfig.isNull("showcase_image_position")) {
                    showcasePosition = variantImageAutomatorConfig.getString("showcase_image_position")
                }

                if (!variantImageAutomatorConfig.isNull("showcase_images_to_skip")) {
                    showcaseImagesToSkip = variantImageAutomatorConfig.getInt("showcase_images_to_skip")
                }
            }
        } catch (e2: Exception) {
        }
        return true
    }

    /**
     * Parse image response into variant-grouped HashMap.
     */
    fun parseImages(dataResponse: String): HashMap<String, ArrayList<ImageInfo>>? {
        var result: HashMap<String, ArrayList<ImageInfo>>? = null
        try {
            // The result stays null for an empty body, a missing "images" key, an images array
            // that yields no buckets, or any parse exception.
            if (!TextUtils.isEmpty(dataResponse)) {
                val productJSONObject = JSONObject(dataResponse)
                val sortedImages = HashMap<String, ArrayList<ImageInfo>>()

                if (!productJSONObject.isNull("images")) {
                    val imagesJSONArray = productJSONObject.getJSONArray("images")
                    val parser = ShopifyJsonParser(context)

                    if (imagesJSONArray.length() > 0) {
                        // The first group is "showcase", so images before the first one with
                        // variant ids land in the showcase list.
                        var variantIds = "showcase"
                        val tempImageList = ArrayList<ImageInfo>()

                        val imageItemsCount = imagesJSONArray.length()
                        var imageItemsIndex = 0
                        if (imageItemsCount > 0) {
                            do {
                                val index = imageItemsIndex
                                imageItemsIndex++
                                val imageItemObject = imagesJSONArray.getJSONObject(index)

                                // Images without variant ids keep the ids of the previous group
                                var variantIdsList: String = variantIds
                                // For example, images A with no ids, B with ids [1,2] and C with
                                // an empty ids array give showcase:[A], "1":[B,C] and "2":[B,C],
                                // because an empty array leaves the carried-over list as it was.
                                if (!imageItemObject.isNull("variant_ids")) {
                                    val variantIdsArray = imageItemObject.getJSONArray("variant_ids")
                                    val variantIdsCount = variantIdsArray.length()
                                    if (variantIdsCount > 0) {
                                        var vIdIndex = 0
                                        do {
                                            val variantIndex = vIdIndex
                                            vIdIndex++
                                            if (variantIndex == 0) {
                                                variantIdsList = ""
                                            }
                                            variantIdsList += variantIdsArray.getString(variantIndex)
                                            if (variantIndex != variantIdsArray.length() - 1) {
                                                variantIdsList += ","
                                            }
                                        } while (vIdIndex < variantIdsCount)
                                    }
                                }

                                // Each comma-separated id becomes its own key, and the image JSON
                                // is parsed again for every key it goes into.
                                val splits = variantIdsList.split(",")
                                val splitsCount = splits.size

                                if (splitsCount > 0) {
                                    var splitsIndex = 0
                                    do {
                                        val currentSplitIndex = splitsIndex
                                        splitsIndex++
                                        val variantId = splits[currentSplitIndex]

                                        if (sortedImages.containsKey(variantId)) {
                                            val imagesList = sortedImages[variantId]!!
                                            val image = parser.parseImageInfo(imageItemObject)
                                            if (image != null) {
                                                imagesList.add(image)
                                            }
                                        } else {
                                            val imageList = ArrayList<ImageInfo>()
                                            val image = parser.parseImageInfo(imageItemObject)
                                            if (image != null) {
                                                imageList.add(image)
                                            }
                                            // A new key is created even when parseImageInfo
                                            // returns null, so a bucket can exist with an empty
                                            // list.
                                            sortedImages[variantId] = imageList
                                        }
                                    } while (splitsIndex < splitsCount)
                                }
                                if (variantIds != variantIdsList) {
                                    variantIds = variantIdsList
                                }
                            } while (imageItemsIndex < imageItemsCount)
                        }
                    }

                    if (sortedImages.size > 0) {
                        // showcasePosition defaults to "at_end", so reordering happens unless the
                        // config set it to an empty string.
                        result = if (!TextUtils.isEmpty(showcasePosition)) {
                            sortShowcaseImages(sortedImages)
                        } else {
                            sortedImages
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Reorder 'showcase' images based on position and skip config.
     */
    fun sortShowcaseImages(sortedImages: HashMap<String, ArrayList<ImageInfo>>): HashMap<String, ArrayList<ImageInfo>> {
        // The lists in the given map are changed in place, and the same map object is returned.
        if (sortedImages.containsKey("showcase")) {
            val showcaseImages = sortedImages["showcase"]
            if (showcaseImages != null && showcaseImages.size > 0) {
                // Items are removed one at a time from the front, and the loop stops early if the
                // list runs out; with a skip of 5 and 3 showcase images, all 3 are removed.
                if (showcaseImagesToSkip > 0) {
                    var i = 0
                    do {
                        i++
                        if (showcaseImages.size <= 0) {
                            break
                        } else {
                            showcaseImages.removeAt(0)
                        }
                    } while (i < showcaseImagesToSkip)
                }

                // For example, showcase [S1,S2,S3] with a skip of 1 and position "at_start" turns
                // bucket "1" from [V1] into [S2,S3,V1]. The "showcase" bucket itself keeps only
                // [S2,S3].
                for ((key, value) in sortedImages.entries) {
                    if (key != "showcase") {
                        if (showcasePosition == "at_end") {
                            value?.addAll(showcaseImages)
                        } else {
                            value?.addAll(0, showcaseImages)
                        }
                    }
                }
            }
        }
        return sortedImages
    }

    inner class ShopAuthenticator : Authenticator {
        @Throws(IOException::class)
        override fun authenticate(route: Route?, response: Response): Request? {
            val basicAuth = "Basic " + Base64.encodeToString(
                "${utility.app_api_key}:${utility.app_token}".toByteArray(),
                Base64.NO_WRAP
            )
            // OkHttp calls this after an authentication challenge; if the failed request already
            // carried these credentials, returning null stops further retries instead of repeating
            // the same header.
            return if (basicAuth == response.request.header("Authorization")) {
                null
            } else {
                response.request.newBuilder()
                    .header("Authorization", basicAuth)
                    .build()
            }
        }
    }
}
