/*
 * Observer for an emission of metafield values keyed by product id. onNext writes the values into
 * the matching products in place and hands the same list to the callback, onError passes on only
 * the failure's message, and onSubscribe registers the subscription with the shared
 * CompositeDisposable so that its owner can dispose it.
 */
package ecommerce.plobalapps.shopify.common;

import java.util.ArrayList;
import java.util.HashMap;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.Variant;

/**
 * Puts an integration's metafield values (MetafieldFetcher, by product id) into the products: "name"
 * is the title, "price" the price of every variant; then hands the products to the callback.
 */
public class MetafieldsObserver implements Observer<Object> {
    protected final CompositeDisposable disposables;
    protected final TaskCallback callback;
    protected final ArrayList<ProductModel> products;

    public MetafieldsObserver(CompositeDisposable disposables, TaskCallback callback, ArrayList<ProductModel> products) {
        this.disposables = disposables;
        this.callback = callback;
        this.products = products;
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (disposables != null) disposables.add(d);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onNext(Object result) {
        // The result must be a map from product id to that product's field values; products with
        // no entry keep their data.
        HashMap<String, HashMap<String, String>> values = (HashMap<String, HashMap<String, String>>) result;
        for (ProductModel product : products) {
            HashMap<String, String> productValues = values.get(product.getProduct_id());
            if (productValues != null) apply(product, productValues);
        }
        // The callback gets the same list it was given, now changed, and is called once for each
        // emission.
        if (callback != null) callback.onTaskCompleted(products);
    }

    protected void apply(ProductModel product, HashMap<String, String> values) {
        if (values.containsKey("name")) product.setTitle(values.get("name"));
        // The single price text is parsed as a float and set on every variant alike.
        if (values.containsKey("price")) {
            for (Variant variant : product.getVariantList()) variant.setPrice(Float.parseFloat(values.get("price")));
        }
    }

    @Override
    public void onError(Throwable e) {
        if (callback != null) callback.onTaskFailed(e.getMessage());
    }

    /**
     * There is nothing to do on completion, because the callback has already been called in
     * onNext.
     */
    @Override
    public void onComplete() {
    }
}
