/*
 * Builds Shopify Storefront image query definitions and sized image URLs. Their size and crop
 * follow the app-wide image config in AppConfig, or, for the detail screen, a JSON config stored
 * in shared preferences. getImageQuery picks the detail or list builder by comparing the source to
 * a string resource. Both builders return a lambda, so resources, config and preferences are read
 * only when the SDK applies the definition to a query, not when it is created. Every query branch
 * ends in imageTransformInput, which turns the crop flag, scale flag and two size bounds into a
 * transform argument. getCustomImageURL applies the same square and vertical rules to a plain URL
 * string.
 */
package ecommerce.plobalapps.shopify.common

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.shopify.buy3.Storefront
import ecommerce.plobalapps.shopify.R
import org.json.JSONObject
import privaza.android.baselib.utils.AnalyticsTracker
import privaza.android.baselib.utils.AppConfig
import privaza.android.baselib.model.ImageConfigModel

object ImageQueryGenerator {
    fun getImageQuery(
        context: Context,
        source: String,
        width: Int = -1
    ): Storefront.ImageQueryDefinition {
        // An empty source, or any value other than the detail-source string, takes the list path,
        // and the width argument is then ignored.
        return if (!TextUtils.isEmpty(source) && source == context.getString(R.string.productDetailSource)) {
            // width goes to the detail builder as its height input, where the default -1 stands
            // for half the screen height.
            getPDPImageQuery(context, width)
        } else {
            getPLPImageQuery(context)
        }
    }

    /**
     * Returns a URL from ImageUtility.getSizedImageUrl, and context is not read. Square asks for
     * size by size and vertical for a height of 1.5 times the size. A fill alignment passes the
     * crop_top argument, and any other alignment passes none.
     */
    fun getCustomImageURL(context: Context?, imageURL: String?, size: Int): String {
        var rtn = ""
        // With no config, or with an image_view_type other than square or vertical, the call asks
        // for size by size with the 2x argument and no crop.
        if (AppConfig.instance.imageConfigModel != null) {
            val imageConfigModel = AppConfig.instance.imageConfigModel
            val imageViewType = imageConfigModel.image_view_type
            if (imageViewType == "square") {
                rtn =
                    if (imageConfigModel.image_alignment_type == "fill") ImageUtility.getSizedImageUrl(
                        imageURL,
                        size,
                        size,
                        "crop_top",
                        ""
                    ) else ImageUtility.getSizedImageUrl(
                        imageURL,
                        size,
                        size,
                        "",
                        ""
                    )
            } else if (imageViewType == "vertical") {
                // Example: size 300 gives 300 by 450. toInt truncates, so size 301 gives 451 from
                // 451.5.
                rtn =
                    if (imageConfigModel.image_alignment_type == "fill") ImageUtility.getSizedImageUrl(
                        imageURL,
                        size,
                        (size.toDouble() * 1.5).toInt(),
                        "crop_top",
                        ""
                    ) else ImageUtility.getSizedImageUrl(
                        imageURL,
                        size,
                        (size.toDouble() * 1.5).toInt(),
                        "",
                        ""
                    )
            } else {
                rtn = ImageUtility.getSizedImageUrl(
                    imageURL,
                    size,
                    size,
                    "",
                    "2x"
                )
            }
        } else {
            rtn = ImageUtility.getSizedImageUrl(imageURL, size, size, "", "2x")
        }
        return rtn
    }

    /**
     * List images start from the list width dimension. A positive half_width_px overrides it with
     * half of that value, so 720 gives 360. A zero or negative value keeps the dimension.
     */
    private fun getPLPImageQuery(context: Context): Storefront.ImageQueryDefinition {
        // The width is worked out inside the lambda, so the dimension resource and AppConfig are
        // read each time the definition is applied.
        val imageQueryDefinition: Storefront.ImageQueryDefinition =
            Storefront.ImageQueryDefinition { query ->
                var width = context.resources.getDimension(R.dimen.listImageWidth)
                    .toInt()
                if (AppConfig.instance.imageConfigModel != null) {
                    val imageConfigModel = AppConfig.instance.imageConfigModel
                    val imageViewType = imageConfigModel.image_view_type
                    if (imageViewType == "square") {
                        // Only square and vertical honour half_width_px. The unknown-type branch
                        // and the no-config branch keep the resource width.
                        if (imageConfigModel.half_width_px > 0) {
                            width = imageConfigModel.half_width_px / 2
                        }
                        // fill asks for a top crop. Any other alignment sends the bounds only,
                        // with no crop and no scale.
                        if (imageConfigModel.image_alignment_type == "fill") {
                            query.id().url { arguments ->
                                arguments.transform(imageTransformInput(
                                    true,
                                    false,
                                    width,
                                    width
                                ))
                            }.altText()
                        } else {
                            query.id().url { arguments ->
                                arguments.transform(imageTransformInput(
                                    false,
                                    false,
                                    width,
                                    width
                                ))
                            }.altText()
                        }
                    } else if (imageViewType == "vertical") {
                        if (imageConfigModel.half_width_px > 0) {
                            width = imageConfigModel.half_width_px / 2
                        }
                        // Example: half_width_px 720 gives width 360 and height 540.
                        if (imageConfigModel.image_alignment_type == "fill") {
                            // 2:3: the width, then 1.5 times the width as the height.
                            query.id().url { arguments ->
                                arguments.transform(
                                    imageTransformInput(
                                        true,
                                        false,
                                        width,
                                        (width.toDouble() * 1.5).toInt()
                                    )
                                )
                            }.altText()
                        } else {
                            query.id().url { arguments ->
                                arguments.transform(
                                    imageTransformInput(
                                        false,
                                        false,
                                        width,
                                        (width.toDouble() * 1.5).toInt()
                                    )
                                )
                            }.altText()
                        }
                    } else {
                        // Unknown view types, and the no-config case below, ask for a square at
                        // scale 2 without cropping.
                        query.id().url { arguments ->
                            arguments.transform(imageTransformInput(
                                false,
                                true,
                                width,
                                width
                            ))
                        }.altText()
                    }
                } else {
                    query.id().url { arguments ->
                        arguments.transform(imageTransformInput(
                            false,
                            true,
                            width,
                            width
                        ))
                    }.altText()
                }
            }
        return imageQueryDefinition
    }

    /**
     * height is the caller's width argument, and -1 uses the tracker's screen height. Both bounds
     * are halved. For example, a 1920 px screen and a 720 px detail dimension give a maximum of
     * 360 wide by 960 high.
     */
    private fun getPDPImageQuery(context: Context, height: Int): Storefront.ImageQueryDefinition {
        val imageQueryDefinition: Storefront.ImageQueryDefinition =
            Storefront.ImageQueryDefinition { query ->
                var dataAdded = false
                val tracker = AnalyticsTracker.getInstance(context.getApplicationContext())
                val halfHeight = if (height == -1) tracker.getScreenHeight() / 2 else height / 2
                val halfWidth =
                    context.resources.getDimension(R.dimen.detailImageWidth)
                        .toInt() / 2
                val sharedPref: SharedPreferences = context.getSharedPreferences(
                    context.getPackageName(),
                    Context.MODE_PRIVATE
                )
                // The preference key is the detail-source string followed by image_config.
                if (sharedPref.contains(context
                        .getString(R.string.productDetailSource) + "image_config")
                ) {
                    try {
                        // A stored value that is not valid JSON makes this throw into the catch
                        // below.
                        val obj = JSONObject(
                            sharedPref.getString(
                                context
                                    .getString(R.string.productDetailSource) + "image_config",
                                ""
                            )
                        )
                        val config = ImageConfigModel()
                        // A missing or null field becomes an empty string, which falls through to
                        // the non-square branch.
                        config.image_alignment_type =
                            if (obj.isNull("image_alignment_type")) "" else obj.getString("image_alignment_type")
                        config.image_view_type =
                            if (obj.isNull("image_view_type")) "" else obj.getString("image_view_type")
                        config.half_width_px = halfHeight
                        // With the stored config, only square with fill asks for a crop. Vertical
                        // and every other type send the halved bounds with no crop and no scale.
                        if (config.image_view_type == "square") {
                            if (config.image_alignment_type == "fill") {
                                // originalSrc also requests the untransformed source URL alongside
                                // the transformed one.
                                query.id().url { arguments ->
                                    arguments.transform(imageTransformInput(
                                        true,
                                        false,
                                        halfWidth,
                                        halfHeight
                                    ))
                                }.altText().originalSrc()
                            } else {
                                query.id().url { arguments ->
                                    arguments.transform(imageTransformInput(
                                        false,
                                        false,
                                        halfWidth,
                                        halfHeight
                                    ))
                                }.altText().originalSrc()
                            }
                        } else {
                            query.id().url { arguments ->
                                arguments.transform(imageTransformInput(
                                    false,
                                    false,
                                    halfWidth,
                                    halfHeight
                                ))
                            }.altText().originalSrc()
                        }
                        dataAdded = true
                    } catch (e: Exception) {
                        // unreadable stored config: fall back to the app-wide image config below
                    }
                }
                // In the app-wide fallback, square and vertical both crop from the top whatever
                // the alignment, and other types send the bounds only. With no config at all, the
                // request uses scale 2 without a crop.
                if (!dataAdded) {
                    if (AppConfig.instance.imageConfigModel != null) {
                        val imageViewType = AppConfig.instance.imageConfigModel.image_view_type
                        if (imageViewType == "square") {
                            query.id().url { arguments ->
                                arguments.transform(imageTransformInput(
                                    true,
                                    false,
                                    halfWidth,
                                    halfHeight
                                ))
                            }.altText().originalSrc()
                        } else if (imageViewType == "vertical") {
                            query.id().url { arguments ->
                                arguments.transform(imageTransformInput(
                                    true,
                                    false,
                                    halfWidth,
                                    halfHeight
                                ))
                            }.altText().originalSrc()
                        } else {
                            query.id().url { arguments ->
                                arguments.transform(imageTransformInput(
                                    false,
                                    false,
                                    halfWidth,
                                    halfHeight
                                ))
                            }.altText().originalSrc()
                        }
                    } else {
                        query.id().url { arguments ->
                            arguments.transform(imageTransformInput(
                                false,
                                true,
                                halfWidth,
                                halfHeight
                            ))
                        }.altText().originalSrc()
                    }
                }
            }
        return imageQueryDefinition
    }

    /**
     * Builds the transform argument used by every query branch. crop sets the top crop region and
     * scale sets a scale of 2, and both bounds are always set. For example, (true, false, 360,
     * 540) yields a top crop within 360 by 540 with no scale.
     */
    fun imageTransformInput(
        crop: Boolean,
        scale: Boolean,
        maxWidth: Int,
        maxHeight: Int
    ): Storefront.ImageTransformInput {
        val input: Storefront.ImageTransformInput =
            Storefront.ImageTransformInput()
        if (crop) {
            input.setCrop(Storefront.CropRegion.TOP)
        }
        if (scale) {
            // A scale of 2 asks the Storefront API for an image at twice the pixel density of the
            // bounds.
            input.setScale(2)
        }
        input.setMaxHeight(maxHeight)
        input.setMaxWidth(maxWidth)
        return input
    }
}
