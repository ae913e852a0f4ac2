package garlania.android.app.activities

import android.app.AlertDialog
import android.content.Context
import android.graphics.Paint
import android.net.Uri
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ecommerce.privaza.shopify.model.OrderLineItem
import java.net.URLDecoder
import kotlin.math.roundToInt
import privaza.android.baselib.customView.DotProgressBar
import privaza.android.baselib.listeners.BaseListener
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.Variant
import privaza.android.baselib.utils.AnalyticsTracker
import privaza.android.baselib.utils.AppDataHandler
import garlania.android.app.R
import garlania.android.app.AppIds
import garlania.android.app.databinding.CheckoutBinding
import garlania.android.app.utils.CheckoutCallback
import garlania.android.app.utils.ImageLoader

// Single-page checkout screen. Its two RecyclerView adapters, with their view holders,
// bind cart and product rows.
class SinglePageCheckoutActivity : BaseActivity(), BaseListener, CheckoutCallback {

    private lateinit var binding: CheckoutBinding
    private var hasCheckout: Boolean = false
    private var canCheckout: Boolean = false
    private var isFromBuyNow: Boolean = false

    private var appDataHandler: AppDataHandler? = null
    private var couponCode: String? = null
    private var alertDialog: AlertDialog? = null
    private var isAddressSaved: Boolean = false

    private var isLoading: Boolean = false

    companion object

    /**
     * This adapter binds order line items, each carrying its own price, quantity and discounts,
     * into the shared checkout row layout.
     */
    class ProductListAdapter(mContext: Context, productList: List<OrderLineItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var halfScreenWidth: Int = 0
        private val itemViewType = 1
        private val context: Context = mContext
        private val productList: List<OrderLineItem> = productList
        private val analyticsTracker: AnalyticsTracker = AnalyticsTracker.getInstance(mContext.applicationContext)

        init {
            halfScreenWidth = (analyticsTracker.getScreenWidth() / 2)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.shopping_cart_item_checkout_new, viewGroup, false)
            return ProductViewHolder(v)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
            // There is only one view type, so every position binds as a ProductViewHolder.
            if (getItemViewType(i) == itemViewType) {
                val recyclerViewHolder = viewHolder as ProductViewHolder
                recyclerViewHolder.bindCartItem(productList[i], i, context)
            }
        }

        override fun getItemCount(): Int {
            // An empty list yields zero rows.
            return if (productList != null && productList.size > 0) productList.size else 0
        }

        override fun getItemViewType(position: Int): Int {
            return itemViewType
        }


        inner class ProductViewHolder(cartViewHolder: View) : RecyclerView.ViewHolder(cartViewHolder) {

            private val cartView: View = cartViewHolder

            fun bindCartItem(item: OrderLineItem, position: Int, context: Context) {
                // Each row is 70% of the screen width. On a 1080 px wide screen that gives 756 px,
                // so the next row peeks in on a horizontal list.
                cartView.layoutParams.width = (analyticsTracker.getScreenWidth() * 0.7).roundToInt()
                val productImage: ImageInfo? = item.image
                if (productImage != null && !TextUtils.isEmpty(productImage.src)) {
                    try {
                        // Image load errors are caught and printed, so a bad URL does not abort
                        // binding of the rest of the row.
                        ImageLoader.loadImage(this@ProductListAdapter.context, itemView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image), productImage.src, itemView.findViewById(AppIds.LoadingIds.imgView_product_image_pb) as DotProgressBar)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else {
                    // The placeholder state has three parts: a gray background, a hidden progress
                    // dots view and the no-image icon. All three are set together so the row never
                    // shows a spinner with no load behind it.
                    cartView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image).setBackgroundColor(this@ProductListAdapter.context.resources.getColor(R.color.image_background_gray))
                    cartView.findViewById<DotProgressBar>(AppIds.LoadingIds.imgView_product_image_pb).visibility = View.GONE
                    cartView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image).setImageResource(R.drawable.icon_product_no_image)
                }

                if (!TextUtils.isEmpty(item.title)) {
                    // Titles may contain HTML markup, so they are rendered through Html.fromHtml.
                    // An empty title clears any text left from a recycled row.
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_product_title).text = Html.fromHtml(item.title)
                } else {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_product_title).text = ""
                }

                val productPriceValue = item.price.toFloat()
                // A zero or negative price skips the discount branch, so it is shown as a plain
                // price even when discounts are attached.
                if (productPriceValue > 0) {
                    if (item.discountLineItem != null && item.discountLineItem.size > 0) {
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_original_price).visibility = View.VISIBLE
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_original_price).text = analyticsTracker.formatPrice(productPriceValue.toString())
                        // OR-ing in the strike-through flag keeps the view's existing paint flags.
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_original_price).paintFlags = cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_original_price).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).visibility = View.VISIBLE
                        // The offer price is the unit price minus the first discount's total
                        // amount spread over the quantity. For example, a price of 20.0 with a
                        // discount of 10.0 on 2 units shows 15.0. Only discountLineItem[0] is
                        // used.
                        val offer_price = productPriceValue - ((item.discountLineItem[0].amount.toFloat()) / (item.quantity))
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).text = analyticsTracker.formatPrice(offer_price.toString())
                        // The discount label appears only when the first discount has a first
                        // application with a non-null title. Otherwise the label's visibility is
                        // left as it was.
                        if (item.discountLineItem[0].discountApplications != null && item.discountLineItem[0].discountApplications.size > 0) {
                            if (item.discountLineItem[0].discountApplications[0].title != null) {
                                cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_discount).visibility = View.VISIBLE
                                cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_discount).text = item.discountLineItem[0].discountApplications[0].title
                            }
                        }
                    } else {
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).visibility = View.VISIBLE
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).text = analyticsTracker.formatPrice(productPriceValue.toString())
                    }
                } else {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).visibility = View.VISIBLE
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).text = analyticsTracker.formatPrice(productPriceValue.toString())
                }

                // The variant title is hidden when it is empty or exactly equal, with case
                // sensitivity, to the default title string resource.
                if (item.variantTitle.length > 0 && !item.variantTitle.equals(context.resources.getString(R.string.default_title_value), ignoreCase = false)) {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_variant_title).visibility = View.VISIBLE
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_variant_title).text = item.variantTitle
                } else {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_variant_title).visibility = View.GONE
                }

            }
        }
    }

    /**
     * This adapter binds shopping cart items. Price, image and variant title are looked up from
     * the product's variant that matches the item's variant_id.
     */
    class ShoppingCartAdapter(mContext: Context, mShoppingCartItems: ArrayList<ShoppingCartItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val itemViewType = 1
        private val context: Context = mContext
        private val shoppingCartItems: ArrayList<ShoppingCartItem> = mShoppingCartItems
        private val analyticsTracker: AnalyticsTracker = AnalyticsTracker.getInstance(mContext.applicationContext)
        private var halfScreenWidth: Int = analyticsTracker.getScreenWidth() / 2

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
            // The cart rows reuse the same layout as the order line rows, so both adapters address
            // the same view ids.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.shopping_cart_item_checkout_new, parent, false)
            return ShoppingCartViewHolder(v)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // There is only one view type, so every position binds as a ShoppingCartViewHolder.
            if (getItemViewType(position) == itemViewType) {
                val recyclerViewHolder = viewHolder as ShoppingCartViewHolder
                recyclerViewHolder.bindCartItem(shoppingCartItems[position], position, context)
            }
        }

        override fun getItemCount(): Int {
            return if (shoppingCartItems != null && shoppingCartItems.size > 0) shoppingCartItems.size else 0
        }

        override fun getItemViewType(position: Int): Int {
            return itemViewType
        }


        inner class ShoppingCartViewHolder(cartViewHolder: View) : RecyclerView.ViewHolder(cartViewHolder) {

            private val cartView: View = cartViewHolder

            fun bindCartItem(item: ShoppingCartItem, position: Int, context: Context) {
                // Each row is 70% of the screen width. For example, 1080 px gives 756 px.
                cartView.layoutParams.width = (analyticsTracker.getScreenWidth() * 0.7).roundToInt()
                val variantId = item.variant_id
                val productInfo = item.product
                if (productInfo.imageInfoList != null && productInfo.imageInfoList.size > 0) {
                    var imageId = ""
                    var matchImageVar: ImageInfo? = null
                    var productImage: ImageInfo? = null
                    val variants = productInfo.variantList
                    if (variants != null && variants.size > 0) {
                        for (variant in variants) {
                            // Variant ids are compared ignoring case, and both must be non-empty.
                            // There is no break, so the last matching variant that has images
                            // supplies imageId and matchImageVar.
                            if (!TextUtils.isEmpty(variant.variants_Id) && !TextUtils.isEmpty(variantId) && variantId.equals(variant.variants_Id, ignoreCase = true)) {
                                if (variant.imageInfoArrayList != null && variant.imageInfoArrayList.size > 0) {
                                    val imageList = variant.imageInfoArrayList
                                    imageId = imageList[0].imageId
                                    matchImageVar = imageList[0]
                                }
                            }
                        }
                    }
                    // A variant image id is resolved against the product's own image list. With no
                    // variant image id, the product's first image is used.
                    if (!TextUtils.isEmpty(imageId)) {
                        for (Info in productInfo.imageInfoList) {
                            if (!TextUtils.isEmpty(Info.imageId) && Info.imageId.equals(imageId, true)) {
                                productImage = Info
                                break
                            }
                        }
                    } else {
                        productImage = productInfo.imageInfoList[0]
                    }
                    // This step runs only when the variant image id matched no product image. It
                    // falls back to comparing file names, meaning the last path segment of each
                    // URL, so ".../a/shirt.jpg" matches ".../b/shirt.jpg". Only product images
                    // whose type is null are considered.
                    if (productImage == null && matchImageVar != null) {
                        try {
                            val varImageUri = Uri.parse(matchImageVar.src).lastPathSegment
                            if (!TextUtils.isEmpty(varImageUri)) {
                                for (Info in productInfo.imageInfoList) {
                                    if (Info.type == null && varImageUri.equals(Uri.parse(Info.src).lastPathSegment,
                                            true)) {
                                        productImage = Info
                                        break
                                    }
                                }
                            }
                        } catch (ignore: Exception) {

                        }

                    }
                    if (productImage != null && !TextUtils.isEmpty(productImage.src)) {
                        try {
                            ImageLoader.loadImage(this@ShoppingCartAdapter.context, itemView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image), productImage.src, itemView.findViewById(AppIds.LoadingIds.imgView_product_image_pb) as DotProgressBar)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } else {
                        // The placeholder covers the case where no usable image was found or its
                        // src is empty.
                        cartView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image).setBackgroundColor(this@ShoppingCartAdapter.context.resources.getColor(R.color.image_background_gray))
                        cartView.findViewById<DotProgressBar>(AppIds.LoadingIds.imgView_product_image_pb).visibility = View.GONE
                        cartView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image).setImageResource(R.drawable.icon_product_no_image)
                    }
                } else {
                    // The placeholder covers a product with no images at all.
                    cartView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image).setBackgroundColor(this@ShoppingCartAdapter.context.resources.getColor(R.color.image_background_gray))
                    cartView.findViewById<DotProgressBar>(AppIds.LoadingIds.imgView_product_image_pb).visibility = View.GONE
                    cartView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image).setImageResource(R.drawable.icon_product_no_image)
                }

                var matchingVarient: Variant? = null
                val variants = productInfo.variantList
                if (variants != null && variants.size > 0) {
                    for (variant in variants) {
                        if (!TextUtils.isEmpty(variant.variants_Id) && !TextUtils.isEmpty(variantId) && variantId.equals(
                                variant.variants_Id,
                                ignoreCase = true
                            )
                        ) {
                            matchingVarient = variant
                        }
                    }
                }
                // The displayed price comes from the matching product variant, not from the cart
                // item. When several variants share the id, the last one in the list wins, because
                // the loop does not break.
                val productPriceValue = matchingVarient!!.price
                // The discount label is set only when a title exists. Otherwise its visibility is
                // left unchanged.
                if (item.cartLineDetailsModel != null && item.cartLineDetailsModel.discountTile != null) {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_discount).visibility = View.VISIBLE
                    // The discount title is stored URL-encoded and is decoded as UTF-8 before
                    // display. For example, "10%25+off" becomes "10% off".
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_discount).text = URLDecoder.decode(item.cartLineDetailsModel.discountTile, "utf-8")
                }
                cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).visibility = View.VISIBLE
                cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).text = analyticsTracker.formatPrice(productPriceValue.toString())
                if (!TextUtils.isEmpty(productInfo.title)) {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_product_title).text = Html.fromHtml(productInfo.title)
                } else {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_product_title).text = ""
                }
                // The same rule as the product adapter applies. An empty variant title, or one
                // that is exactly the default title string, hides the label.
                if (matchingVarient.title.length > 0 && !matchingVarient.title.equals(context.resources.getString(R.string.default_title_value), ignoreCase = false)) {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_variant_title).visibility = View.VISIBLE
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_variant_title).text = matchingVarient.title
                } else {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_variant_title).visibility = View.GONE
                }

            }
        }
    }

}
