/*
 * Takes the result of a task and, when it is a ShoppingCartItem, marks it available for sale and
 * sends it as a RequestService.CART request through the host reached by listener.owner.host, with
 * a progress dialog shown first. Null results and results of any other type are ignored.
 */
package garlania.android.app.orders;

import android.os.Bundle;

import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.model.ShoppingCartItem;

import garlania.android.app.R;
import garlania.android.app.services.RequestService;
import garlania.android.app.utils.AppLogger;

class CartAddTaskCallback implements TaskCallback {
    /**
     * Supplies the product for the log line, the row position sent with the request, and the path
     * to the host that owns the progress dialog and runCartTask.
     */
    final AddToCartClickListener listener;

    CartAddTaskCallback(AddToCartClickListener clickListener) {
        listener = clickListener;
    }

    @Override
    public void onTaskCompleted(Object object) {
        if (object != null) {
            // The instanceof test also rejects null, so only a real cart item goes on.
            if (object instanceof ShoppingCartItem) {
                ShoppingCartItem item = (ShoppingCartItem) object;
                item.setAvailableForSale(true);
                AppLogger.log(listener.owner.host.screenTag + "VariantsChooser-add-setOnClickListener-id-" + listener.product.getProduct_id());
                listener.owner.host.progressDialog.setMessage(listener.owner.host.getResources().getString(R.string.please_wait));
                listener.owner.host.progressDialog.show();
                Bundle bundle = new Bundle();
                bundle.putString("TAG", listener.owner.host.getString(R.string.add));
                bundle.putString(listener.owner.host.getString(R.string.tag_analytics_feature_name), listener.owner.host.getString(R.string.tag_analytics_search));
                // The receiver of the cart request must read the item back with the same cart_item
                // string key.
                bundle.putParcelable(listener.owner.host.getString(R.string.cart_item), item);
                bundle.putInt("product_position", listener.position);
                listener.owner.host.runCartTask(RequestService.CART, bundle);
            }
        }
    }

    @Override
    public void onTaskFailed(Object object) {
    }
}
