/*
 * Called by the MetafieldsObserver base with a product and its key-value map, apply sets the title
 * from "name" and each variant's price from the key equal to that variant's id.
 */
package ecommerce.plobalapps.shopify.common;

import java.util.ArrayList;
import java.util.HashMap;

import io.reactivex.disposables.CompositeDisposable;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.Variant;

/** Puts the store's titles ("name") and variant prices (by variant id) into the products. */
public class ProductVariantPriceObserver extends MetafieldsObserver {

    public ProductVariantPriceObserver(CompositeDisposable disposables, TaskCallback callback, ArrayList<ProductModel> products) {
        super(disposables, callback, products);
    }

    @Override
    protected void apply(ProductModel product, HashMap<String, String> values) {
        if (values.containsKey("name")) product.setTitle(values.get("name"));
        for (Variant variant : product.getVariantList()) {
            String price = values.get(variant.getVariants_Id());
            // Example: {"name":"Tee","123":"9.50"} sets the title to Tee and variant 123's price
            // to 9.5f; a price that is not a number throws NumberFormatException.
            if (price != null) variant.setPrice(Float.parseFloat(price));
        }
    }
}
