/*
 * Builds a list of payment options in code: the credit card first, then each PaymentOptionsModel
 * among the current checkout's available options. Tapping a row closes the sheet and passes that
 * option to the host when it is a SinglePageCheckoutActivity.
 */
package garlania.android.app.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Checkout2;
import garlania.android.app.R;
import garlania.android.app.activities.SinglePageCheckoutActivity;
import privaza.android.baselib.model.PaymentOptionsModel;

/** The checkout's ways of paying (argument source_screen): the card and the checkout's other options; a pick goes back to the checkout. */
public class CreditCardFragment extends BaseBottomSheetFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, not density-independent units.
        root.setPadding(48, 48, 48, 48);
        TextView title = new TextView(activity);
        title.setText(R.string.payment_options);
        root.addView(title);
        // The card option is built from string resources, so it is listed even when there is no
        // checkout.
        ArrayList<PaymentOptionsModel> options = new ArrayList<>();
        PaymentOptionsModel card = new PaymentOptionsModel();
        card.setId(getString(R.string.credit_card));
        card.setName(getString(R.string.credit_card_label));
        options.add(card);
        Checkout2 checkout = SDKUtility.getInstance(activity).getCheckoutNew();
        if (checkout != null) {
            // Entries of any other type are skipped.
            for (Object option : checkout.availableOptions.options) {
                if (option instanceof PaymentOptionsModel) options.add((PaymentOptionsModel) option);
            }
        }
        for (PaymentOptionsModel option : options) {
            TextView row = new TextView(activity);
            row.setPadding(0, 24, 0, 24);
            row.setText(option.getName());
            // Each lambda captures the option of its own loop pass.
            row.setOnClickListener(v -> {
                // The sheet closes whether or not the host can take the option.
                dismiss();
                if (activity instanceof SinglePageCheckoutActivity) {
                    ((SinglePageCheckoutActivity) activity).selectPaymentOption(option);
                }
            });
            root.addView(row);
        }
        return root;
    }
}
