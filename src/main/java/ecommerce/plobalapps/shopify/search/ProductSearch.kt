/*
 * Runs a keyword product search against an integration endpoint and turns the JSON reply into a
 * ConfigModel. search builds a GET URL from the integration URL, the page and the keyword, then
 * wraps a blocking OkHttp call in an Observable. On subscription the companion's executeRequest
 * sends the call and passes the body to parseResponse. parseResponse fills object1 with products,
 * object3 with categories and object2 with a status object holding REQUEST_STATUS, products_end
 * and the next page under TAG. The page field is shared state: parseResponse advances it after a
 * non-empty result, so a later search on the same instance asks for the following page.
 */
package ecommerce.plobalapps.shopify.search

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.google.gson.Gson
import ecommerce.plobalapps.shopify.R2
import ecommerce.plobalapps.shopify.common.Utility
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import privaza.android.baselib.utils.AppConfig
import privaza.android.baselib.utils.AppLogger
import privaza.android.baselib.utils.ErrorReportTask
import privaza.android.baselib.model.CategoryModel
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.Variant

/**
 * This class is used to search products from a shop domain.
 * */
class ProductSearch(private var context: Context, private val integrationsModel: IntegrationsModel,
		private val keyword: String, private var page: String?, private val isSearchEnabled: Boolean,
		private val withCategories: Boolean) {
	/**
	 * Supplies shop_url, which parseProduct uses to build each product's web address.
	 */
	private val utility: Utility = Utility.getInstance(context)

	/**
	 * An empty page defaults to "1". The keyword is appended to the URL encoded, so its
	 * delimiter characters stay part of the keyword.
	 */
	fun search(): Observable<ConfigModel> {
		if (TextUtils.isEmpty(page)) page = "1"
		val url = integrationsModel.url
		// Parameters are joined with "&", so the integration URL is expected to already contain a
		// query part.
		val url1 = if (withCategories) {
			url + "&page_num=" + page + "&with_categories=1&q=" + Uri.encode(keyword)
		} else {
			url + "&page_num=" + page + "&q=" + Uri.encode(keyword)
		}
		AppLogger.log("Customer URL", url1)
		// Only the request is built here; nothing is sent until the Observable is subscribed, and
		// each subscription sends it again.
		val okHttpClient = OkHttpClient()
		val request = Request.Builder().url(url1).get().build()
		// The call runs synchronously on whichever thread subscribes.
		return Observable.create { e -> executeRequest(okHttpClient, request, this, e) }
	}

	/**
	 * Returns null on an empty body or on any exception, which executeRequest turns into an error.
	 */
	fun parseResponse(dataResponse: String): ConfigModel? {
		try {
			if (!TextUtils.isEmpty(dataResponse)) {
				val configModel = ConfigModel()
				val jsonObject = JSONObject(dataResponse)
				val responseObject = JSONObject()
				var itemLength: Int
				if (jsonObject.has("items")) {
					val items = jsonObject.getJSONArray("items")
					itemLength = items.length()
				} else {
					itemLength = 0
				}
				responseObject.put(context.getString(R2.Keys.search_keyword), keyword)


				var categoryLength = 0
				var categories: JSONArray? = if (jsonObject.has("categories")) {
					jsonObject.getJSONArray("categories")
				} else {
					null
				}

				if (categories != null && categories.length() > 0) {
					categoryLength = categories.length()
					val categoryModels = parseCategories(categories)
					configModel.object3 = categoryModels
				}


				// Only when both counts are zero does the response count as empty. For example, 0
				// items and 2 categories still reports success.
				if (itemLength > 0 || categoryLength > 0) {
					val products = ArrayList<ProductModel>()
					// A response with categories but no "items" key counts as no items.
					val items = jsonObject.optJSONArray("items") ?: JSONArray()
					if (items.length() > 0) {
						for (i in 0 until items.length()) {
							val json = items.getJSONObject(i)
							val product = parseProduct(json)
							// Items that fail to parse are skipped, so the product list can be
							// shorter than totalItems.
							if (product != null) {
								products.add(product)
							}
						}
					}
					responseObject.put("REQUEST_STATUS", true)
					responseObject.put("totalItems", itemLength)
					configModel.object1 = products
					// The results end when the server's total_results is this page's item count;
					// otherwise a page with items asks for the next page.
					if (jsonObject.optInt("total_results") == items.length()) {
						responseObject.put("products_end", true)
					} else if (items.length() > 0) {
						responseObject.put("products_end", false)
					} else {
						responseObject.put("products_end", true)
					}
					// Page "1" becomes TAG "2". A non-numeric page throws here, and the catch
					// below turns that into a null result.
					if (!TextUtils.isEmpty(page)) {
						var pagenum = Integer.parseInt(page!!)
						pagenum += 1
						page = pagenum.toString()
					}
					responseObject.put("TAG", page)
				} else {
					// An empty answer past the first page is a successful end of paging; an empty
					// first page sets REQUEST_STATUS to false.
					if (!TextUtils.isEmpty(page) && !page.equals("1")) {
						responseObject.put("products_end", true)
						responseObject.put("REQUEST_STATUS", true)
					} else {
						responseObject.put("REQUEST_STATUS", false)
					}
				}
				configModel.object2 = responseObject
				return configModel
			}
		} catch (e: Exception) {
			e.printStackTrace()
			val config = AppConfig.clientBasicInfo
			ErrorReportTask(context, e, config.app_id, "", this.javaClass.simpleName).execute()
		}

		return null
	}

	/**
	 * Parses one item of the search response
	 */
	private fun parseProduct(productPayload: JSONObject): ProductModel? {
		try {
			val productModel = ProductModel()
			val gson = Gson()
			val variantList = ArrayList<Variant>()
			val variant = Variant()


			// A missing or non-numeric "p" throws, and the item is dropped by returning null.
			val priceDouble: Double = productPayload.getDouble("p")
			val pFloat: Float = priceDouble.toFloat()

			var product_c: String? = null
			if (productPayload.has("p_c")) {
				product_c = productPayload.getString("p_c")
			}

			var compare_at_price = 0.0f
			if (!TextUtils.isEmpty(product_c)) {
				compare_at_price = product_c!!.toFloat()
			}


			// A compare price below 1 falls back to "p_min_c" when that key is present.
			if (compare_at_price < 1f && productPayload.has("p_min_c")) {
				val p_min_c = productPayload.getString("p_min_c")
				if (!TextUtils.isEmpty(p_min_c)) {
					compare_at_price = p_min_c.toFloat()
				}

			}

			var vid = productPayload.getString("s")
			// Takes the second "::" segment, so "a::b" gives "b".
			if (vid.contains("::")) {
				vid = vid.split("::")[1]
			}

			variant.variants_Id = vid
			variant.position = 0
			variant.original_price = compare_at_price
			variant.price = pFloat

			if (compare_at_price != 0f) {
				// Example: compare 20 and price 15 give 25. A price above the compare price gives
				// a negative value.
				var discount = (compare_at_price - pFloat) * 100 / compare_at_price
				variant.total_discount = discount
			}
			variant.quantity = 0

			variantList.add(variant)

			// image from t2
			if (!productPayload.isNull("t2")) {
				val imageurl = productPayload.getString("t2")
				if (!TextUtils.isEmpty(imageurl)) {
					val imageInfoList = ArrayList<ImageInfo>()
					val imageInfo = ImageInfo()
					imageInfo.src = imageurl
					imageInfo.originalSrc = imageurl
					imageInfoList.add(imageInfo)
					productModel.imageInfoList = imageInfoList
				}
			}

			// The list's first image becomes the main image only if none is set.
			if (productModel.imageInfo == null && productModel.imageInfoList != null && productModel.imageInfoList.size > 0) {
				productModel.imageInfo = productModel.imageInfoList[0]
			}

			productModel.title = productPayload.getString("l")

			var pHandle = productPayload.getString("u")
			if (!TextUtils.isEmpty(pHandle)) {
				// "/products/shirt" splits into "", "products" and "shirt", giving the handle
				// "shirt". With fewer than three segments the handle stays unset, but the raw "u"
				// value is still used in the URL below.
				val split = pHandle.split("/")
				if (split.size > 2) {
					pHandle = split[2]
					productModel.productHandle = pHandle
				}

			}

			productModel.product_id = productPayload.getString("id")


			val productURL = "https://" + utility.shop_url + "/products/" + pHandle
			productModel.productURL = productURL
			productModel.variantList = variantList

			productModel.setIsOutOfStock(false)

			productModel.published_at = "Integration"

			// The snapshot is taken after every field is set, so later changes to the model are
			// not reflected in it.
			val jsonString = gson.toJson(productModel)
			productModel.jsonObject = jsonString


			return productModel
		} catch (e: Exception) {
			return null
		}

	}

	/**
	 * A malformed entry stops the loop; categories parsed before it are kept.
	 */
	private fun parseCategories(array: JSONArray): List<CategoryModel> {
		val categoryModels = ArrayList<CategoryModel>()
		try {
			if (array.length() > 0) {
				for (i in 0 until array.length()) {
					val categoryModel = CategoryModel()
					val categoryObject: JSONObject = array.getJSONObject(i)
					categoryModel.category_name = categoryObject.getString("l")
					categoryModel.category_id = categoryObject.getString("id")


					categoryModels.add(categoryModel)
				}
			}
		} catch (e: JSONException) {
			e.printStackTrace()
		}

		return categoryModels
	}

	companion object {
		private val TAG = ProductSearch::class.java.simpleName

		/**
		 * Emits exactly one model, or one error, unless the subscriber has already disposed.
		 */
		private fun executeRequest(okHttpClient: OkHttpClient, request: Request, productSearch: ProductSearch, emitter: ObservableEmitter<ConfigModel>) {
			try {
				val response = okHttpClient.newCall(request).execute()
				var responseSuccess = response.isSuccessful

				if (responseSuccess) {
					val responseBody = response.body
					val dataResponse = responseBody!!.string()
					val configModel = productSearch.parseResponse(dataResponse)
					// A disposed emitter takes the failure path, which closes the response without
					// signalling anything.
					if (configModel != null && !emitter.isDisposed) {
						emitter.onNext(configModel)
						emitter.onComplete()
					} else {
						responseSuccess = false
					}
				}
				if (!responseSuccess) {
					// The success path reads the body with string(), which closes the response;
					// only the failure path closes it here.
					response.close()
					if (!emitter.isDisposed) {
						val errorMsg = ""
						val appException = Throwable(errorMsg)
						emitter.onError(appException)
					}
				}
			} catch (e: Exception) {
				// Network and I/O failures from execute() arrive here.
				if (!emitter.isDisposed)
					emitter.onError(e)
			}

		}
	}
}
