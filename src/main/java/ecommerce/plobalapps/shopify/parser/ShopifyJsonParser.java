package ecommerce.plobalapps.shopify.parser;

import android.content.Context;

import com.google.gson.Gson;

import org.json.JSONObject;

import privaza.android.baselib.model.CartLineDetailsModel;
import privaza.android.baselib.model.ImageInfo;
import privaza.android.baselib.model.ProductModel;

/** Reads the library's models from their stored JSON. */
public class ShopifyJsonParser {

    public ShopifyJsonParser(Context context) {
    }

    /** A product from its stored JSON (as ProductModel writes it), or null when it is not one. */
    public ProductModel parseProduct(JSONObject json, String sourceTag, boolean isListing) {
        // Gson fills ProductModel by its field names. JSON without product_id yields null rather
        // than an empty product.
        ProductModel product = new Gson().fromJson(json.toString(), ProductModel.class);
        return product != null && product.getProduct_id() != null ? product : null;
    }

    /** An image of the shop Admin API (src, ...), or null when it has none. */
    public ImageInfo parseImageInfo(JSONObject json) {
        // optString gives "" for a missing key, so such an image is null.
        String src = json.optString("src");
        if (src.isEmpty()) return null;
        ImageInfo image = new ImageInfo();
        image.setSrc(src);
        // The one URL serves as both src and original src.
        image.setOriginalSrc(src);
        return image;
    }

    /** A cart line's discount from its stored form {discountedAmount:.., title:..}. */
    public CartLineDetailsModel parseCartLineDetails(JSONObject json) {
        CartLineDetailsModel details = new CartLineDetailsModel();
        details.discountedAmount = json.optString("discountedAmount");
        // Missing keys give "". The "title" key goes into discountTile.
        details.discountTile = json.optString("title");
        return details;
    }
}
