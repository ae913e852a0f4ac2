/*
 * On a tap, takes the variant index chosen in the owning fragment and queries the store for that
 * variant on an io thread. Back on the main thread it builds a one-unit cart item for
 * CartAddTaskCallback's onTaskCompleted, while a query error goes to its onTaskFailed. The
 * product's own Variant object is changed in place with the store's stock before the item is
 * built.
 */
package garlania.android.app.orders;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import ecommerce.plobalapps.shopify.api.queries.products.CartVariantsQuery;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import garlania.android.app.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.ShoppingCartItem;
import privaza.android.baselib.model.Variant;
import privaza.android.baselib.model.integrations.subscriptions.SubscriptionPlanModel;

/**
 * The add-to-cart button of the variant chooser: the chosen variant's stock is checked with the
 * store (CartVariantsQuery), and the cart item that results goes to CartAddTaskCallback, which
 * starts the cart task on the host. An out-of-stock variant carries a stock of 0, so the cart
 * refuses it.
 */
class AddToCartClickListener implements View.OnClickListener {
    final VariantChooserFragment owner;
    final ProductModel product;
    final int position;

    AddToCartClickListener(VariantChooserFragment owner, ProductModel product, int position) {
        this.owner = owner;
        this.product = product;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        int index = owner.selectedIndex();
        // A negative index means no variant is chosen yet: a toast asks for one and nothing is
        // queried.
        if (index < 0) {
            Toast.makeText(owner.host, R.string.choose_variant, Toast.LENGTH_SHORT).show();
            return;
        }
        Variant variant = product.getVariantList().get(index);
        TaskCallback callback = new CartAddTaskCallback(this);
        // The index captured here is reused by cartItem when the result arrives, even if the
        // choice in the fragment has changed by then.
        new CartVariantsQuery(SDKUtility.getNoCacheGraphClient(), owner.host).fetchVariants(variant.getVariants_Id())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(products -> callback.onTaskCompleted(cartItem(products, index)), callback::onTaskFailed);
    }

    private ShoppingCartItem cartItem(ArrayList<ProductModel> inStore, int index) {
        Variant variant = product.getVariantList().get(index);
        variant.setQuantityCheck(true);
        // Stock starts at 0 and is replaced only by a store variant with the same id whose
        // quantity check is on; with several matches the last wins, e.g. a match with quantity 5
        // gives 5, while a match with the check off leaves 0.
        variant.setQuantity(0);
        for (ProductModel found : inStore) {
            for (Variant v : found.getVariantList()) {
                if (v.getVariants_Id().equals(variant.getVariants_Id()) && v.isQuantityCheck()) {
                    variant.setQuantity(v.getQuantity());
                }
            }
        }
        ShoppingCartItem item = new ShoppingCartItem();
        item.setProduct(product);
        item.setVariant_id(variant.getVariants_Id());
        item.setVariantIndex(index);
        item.setQuantity(1);
        // With no plan chosen the item's selling plan fields stay unset.
        SubscriptionPlanModel plan = owner.selectedPlan();
        if (plan != null) {
            item.setSelling_plan_id(plan.getPlanId());
            item.setSelling_plan_name(plan.getPlanName());
        }
        return item;
    }
}
