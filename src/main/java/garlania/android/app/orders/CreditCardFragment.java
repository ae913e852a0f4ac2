package garlania.android.app.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Checkout2;
import garlania.android.app.R;
import garlania.android.app.activities.SinglePageCheckoutActivity;

/** The checkout's payment options (argument source_screen); picking one goes on to the card's details. */
public class CreditCardFragment extends BaseBottomSheetFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 48, 48, 48);
        TextView title = new TextView(activity);
        title.setText(R.string.payment_options);
        root.addView(title);
        Checkout2 checkout = SDKUtility.getInstance(activity).getCheckoutNew();
        if (checkout != null) {
            for (Object option : checkout.availableOptions.options) {
                TextView row = new TextView(activity);
                row.setPadding(0, 24, 0, 24);
                row.setText(String.valueOf(option));
                row.setOnClickListener(v -> {
                    dismiss();
                    if (activity instanceof SinglePageCheckoutActivity) {
                        ((SinglePageCheckoutActivity) activity).showCardDetails("");
                    }
                });
                root.addView(row);
            }
        }
        return root;
    }
}
