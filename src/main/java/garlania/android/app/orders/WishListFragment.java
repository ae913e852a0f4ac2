/*
 * Lists the stored wish list with the cart's layouts, hiding the checkout button and each row's
 * quantity controls so that only a title and a remove button remain. onResume reloads the list
 * every time the screen returns. The items come from CartHelper, and showItems rebuilds every row
 * on the main thread. A tap on a row opens its product page. Remove deletes the product from the
 * database and reloads the list.
 */
package garlania.android.app.orders;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ecommerce.plobalapps.shopify.cart.CartHelper;
import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import garlania.android.app.R;
import garlania.android.app.activities.ProductDetailsActivity;
import io.reactivex.android.schedulers.AndroidSchedulers;
import privaza.android.baselib.model.WishListItem;

/**
 * The favourites feature (container "6"): the stored wish list's products in the cart's layouts,
 * each opening its product page, with a button taking it off the wish list.
 */
public class WishListFragment extends BaseFragment {
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        root = inflater.inflate(R.layout.fragment_cart, group, false);
        ((TextView) root.findViewById(R.id.cart_empty)).setText(R.string.wish_list_empty);
        root.findViewById(R.id.checkout).setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        load(); // a product page opened from here may have taken its product off
    }

    private void load() {
        // Results are delivered on the main thread, where showItems updates the views.
        CartHelper.getInstance().getWishListItems(activity).observeOn(AndroidSchedulers.mainThread()).subscribe(this::showItems);
    }

    private void showItems(ArrayList<WishListItem> items) {
        LinearLayout lines = root.findViewById(R.id.cart_lines);
        lines.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            WishListItem item = items.get(i);
            // A final copy of i for the click lambda below.
            int position = i;
            View row = LayoutInflater.from(activity).inflate(R.layout.list_item_cart, lines, false);
            row.findViewById(R.id.line_minus).setVisibility(View.GONE);
            row.findViewById(R.id.line_quantity).setVisibility(View.GONE);
            row.findViewById(R.id.line_plus).setVisibility(View.GONE);
            ((TextView) row.findViewById(R.id.line_title)).setText(item.getProduct().getTitle());
            row.setOnClickListener(v -> startActivity(new Intent(activity, ProductDetailsActivity.class)
                    .putExtra("TAG", item.getProduct()).putExtra("ID", position)));
            row.findViewById(R.id.line_remove).setOnClickListener(v -> {
                // Removal is by product id, and the whole list is reloaded instead of dropping a
                // single row.
                new ShopifyDbHelper(activity).removeWishListItem(item.getProduct().getProduct_id());
                load();
            });
            lines.addView(row);
        }
        // The empty message shows only when the loaded list has no items.
        root.findViewById(R.id.cart_empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
