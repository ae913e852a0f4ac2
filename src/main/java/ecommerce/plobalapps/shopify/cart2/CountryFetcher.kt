/*
 * Fetches a country list over HTTP and turns it into CountryModel objects, optionally filtered by
 * a supported-countries list kept in shared preferences. getCountries builds a GET request with a
 * Basic Authorization header and wraps its blocking execution in an Observable. On an HTTP
 * success, the body goes through parseCountries. When the extras carry the all-countries key, the
 * fetched body is only cached through Utility and an empty list is emitted. A later response
 * containing a "*" code then rebuilds name-only models from that cache. TokenAuthenticator answers
 * auth challenges by resending the same credentials once.
 */
package ecommerce.plobalapps.shopify.cart2

import android.content.Context
import android.os.Bundle
import android.util.Base64
import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.common.LibConstants
import ecommerce.plobalapps.shopify.common.Utility
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.handler.BaseHandler
import privaza.android.baselib.model.CountryModel

class CountryFetcher(
    private val context: Context,
    private val extras: Bundle?
) : BaseHandler() {

    private val utility: Utility = Utility.getInstance(context)


    fun getCountries(): Observable<ArrayList<CountryModel>> {
        // This default address is replaced below whenever the extras carry the all-countries key.
        var link = utility.getURL(LibConstants.REQUEST_TYPE.GET_COUNTRY_LIST_REQUEST)
        // A new client is built for every call, so the one-minute timeouts and the authenticator
        // apply only to this request.
        val client = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .authenticator(TokenAuthenticator())
            .build()

        if (extras != null) {
            // Only the key's presence matters, not its value; parseCountries repeats the same
            // check to decide that the body is cached rather than parsed.
            if (extras.containsKey(context.resources.getString(R.string.key_all_countries))) {
                link = "https://cdn.shop.example/assets/json/countries.json"
            }
        }

        val builder = Request.Builder()
        builder.url(link).get()
        // The credential is "key:token" in Base64 with NO_WRAP so the header stays on one line,
        // e.g. "a:b" becomes "YTpi" and the header reads "Basic YTpi".
        val api_key = utility.app_api_key + ":" + utility.app_token
        val data = api_key.toByteArray(charset("UTF-8"))
        val base64 = Base64.encodeToString(data, Base64.NO_WRAP)

        builder.addHeader("Authorization", "Basic $base64")

        // Observable.create defers the call, so each subscription runs a new blocking request on
        // whichever scheduler the subscriber picks.
        return Observable.create(ObservableOnSubscribe<ArrayList<CountryModel>> { subscriber ->
            run {
                try {

                    val response = client.newCall(builder.build()).execute()
                    var success = response.isSuccessful
                    if (success) {
                        // The body is read only on success; any exception from parseCountries is
                        // caught below and delivered as the stream's error.
                        val result = response.body!!.string()
                        val countries = parseCountries(result)
                        subscriber.onNext(countries)
                    }
                    // A non-success status closes the response and signals an error whose message
                    // is empty.
                    if (!success) {
                        response.close()
                        subscriber.tryOnError(Throwable(""))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // tryOnError delivers the error only if the subscriber has not been disposed.
                    subscriber.tryOnError(e)
                }

            }
        })
    }

    inner class TokenAuthenticator : Authenticator {
        @Throws(IOException::class)
        override fun authenticate(route: Route?, response: Response): Request? {

            val api_key = utility.app_api_key + ":" + utility.app_token
            val data = api_key.toByteArray(charset("UTF-8"))
            val credential = "Basic " + Base64.encodeToString(data, Base64.NO_WRAP)
            // OkHttp calls this after an auth challenge; returning null ends the retries, so each
            // request is resent at most once with these credentials.
            return if (credential == response.request.header("Authorization")) {
                null // If we already failed with these credentials, don't retry.

            } else {
                response.request.newBuilder()
                    .header("Authorization", credential)
                    .build()
            }
        }
    }

    /**
     * Returns every country from the response when filtering is off, or only countries whose names
     * are keys of the stored supported map when it is on.
     */
    private fun parseCountries(response: String): ArrayList<CountryModel> {
        var countryModels: ArrayList<CountryModel> = ArrayList<CountryModel>()

        var preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

        // Missing preference means false, so nothing is filtered.
        var isEnabled = preferences.getBoolean(context.getString(R.string.key_supported_countries_enabled), false)


        // Expected to be a JSON object mapping each country name to an array of at least two
        // strings, e.g. {"Canada":["a","b"]} gives Canada -> [a, b]; fewer than two entries makes
        // getString throw.
        var supportedCountries = preferences.getString(context.getString(R.string.key_supported_countries), null)

        var supportedMaps: MutableMap<String, ArrayList<String>> =
            LinkedHashMap<String, ArrayList<String>>()


        // When enabled, only the stored supported countries are returned
        if (isEnabled) {
            // If filtering is on but nothing is stored, the map stays empty and both loops below
            // add nothing, so an empty list is returned.
            if (supportedCountries != null) {

                var jsonObject = JSONObject(supportedCountries)
                var itr = jsonObject.keys()
                while (itr.hasNext()) {
                    var key: String = itr.next()
                    var value = jsonObject.get(key) as JSONArray

                    var list = ArrayList<String>()
                    list.add(value.getString(0))
                    list.add(value.getString(1))
                    supportedMaps.put(key, list)

                }

            }
        }

        try {

            if (extras != null) {
                if (extras.containsKey(context.resources.getString(R.string.key_all_countries))) {
                    // The raw body is cached for the "*" branch below, and the caller gets an
                    // empty list.
                    utility.setAllCountriesResponse(response)
                    return countryModels
                }
            }
            // A plain substring test with no spaces around the colon, so a body written as "code":
            // "*" does not match and goes to the object branch.
            if (response.contains("\"code\":\"*\"")) {
                // Load from local all countries json
                var countriesLocal = utility.getAllCountriesResponse()
                // The cached body is expected to be a JSON array of plain name strings, and those
                // names are the only data these models get.
                val jsonArray = JSONArray(countriesLocal)
                val length = jsonArray.length()
                for (i in 0 until length) {
                    val countryName = jsonArray.getString(i)
                    // The two branches build the same model; together they mean "filtering off, or
                    // the name is supported".
                    if (isEnabled && supportedMaps.keys.contains(countryName)) {
                        val modal = CountryModel()
                        modal.setName(countryName)
                        modal.setProvinces(ArrayList<CountryModel>())
                        countryModels.add(modal)
                    } else if (!isEnabled) {
                        val modal = CountryModel()
                        modal.setName(countryName)
                        modal.setProvinces(ArrayList<CountryModel>())
                        countryModels.add(modal)
                    }
                }
            } else {
                // A body without a "countries" key yields an empty list instead of an error.
                val res = JSONObject(response)
                if (res.has("countries")) {
                    val jsonArray = res.getJSONArray("countries")
                    val length = jsonArray.length()
                    for (i in 0 until length) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val name = jsonObject.getString("name")

                        if (isEnabled && supportedMaps.keys.contains(name)) {
                            val country = parseCountry(jsonObject, name)
                            countryModels.add(country)
                        } else if (!isEnabled) {
                            val country = parseCountry(jsonObject, name)
                            countryModels.add(country)
                        }

                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Rethrown after logging so getCountries turns it into the stream's error.
            throw e
        }

        return countryModels
    }

    /**
     * id, tax, code and tax_name are required, so one country missing any of them throws and
     * aborts the whole list; without a "provinces" key, setProvinces is not called.
     */
    private fun parseCountry(jsonObject: JSONObject, name: String): CountryModel {
        val country = CountryModel()
        val id = jsonObject.getLong("id")
        val tax = jsonObject.getDouble("tax")
        val code = jsonObject.getString("code")
        val taxName = jsonObject.getString("tax_name")
        country.setId(id)
        country.setName(name)
        country.setTax(tax)
        country.setCode(code)
        country.setTax_name(taxName)

        if (jsonObject.has("provinces")) {
            val provinces = jsonObject.getJSONArray("provinces")
            val provinceModals = ArrayList<CountryModel>()
            for (x in 0 until provinces.length()) {
                // Each province must be a JSON object, or the cast throws; provinces reuse
                // CountryModel and also carry country_id and tax_type.
                val province = provinces.get(x) as JSONObject
                val provinceModal = CountryModel()
                val pId = province.getLong("id")
                val countryId = province.getLong("country_id")
                val pName = province.getString("name")
                val pCode = province.getString("code")
                val pTax = province.getDouble("tax")
                val pTaxName = province.getString("tax_name")
                val pTaxType = province.getString("tax_type")
                provinceModal.setId(pId)
                provinceModal.setCountry_id(countryId)
                provinceModal.setName(pName)
                provinceModal.setCode(pCode)
                provinceModal.setTax(pTax)
                provinceModal.setTax_name(pTaxName)
                provinceModal.setTax_type(pTaxType)
                provinceModals.add(provinceModal)
            }
            country.setProvinces(provinceModals)
        }
        return country
    }

    companion object {

        private val TAG = "ShopHandler"
    }
}
