/*
 * Shows a bottom sheet of six card fields, filled from the card_data JSON when given, and on save
 * returns them to the activity as one JSON string. IDS and KEYS are read in step, so index i ties
 * a field to its JSON key both when filling and when saving.
 */
package garlania.android.app.orders;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import garlania.android.app.R;
import privaza.android.baselib.listeners.FeatureListener;

/**
 * The card the checkout pays with (argument card_data: the card entered before, to edit). Saving
 * hands it to the checkout as onFeatureData("credit_card_details", {number, firstName, lastName,
 * expireMonth, expireYear, verificationCode}).
 */
public class CardDetailsFragment extends BaseBottomSheetFragment {
    /**
     * Must keep the same length and order as KEYS, because each index pairs a field with its key.
     */
    private static final int[] IDS = {R.id.card_number, R.id.card_first_name, R.id.card_last_name,
            R.id.card_expire_month, R.id.card_expire_year, R.id.card_verification_code};
    private static final String[] KEYS = {"number", "firstName", "lastName", "expireMonth", "expireYear", "verificationCode"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_card_details, container, false);
        String cardData = getArguments() != null ? getArguments().getString("card_data") : null;
        // A card_data that is not valid JSON leaves every field empty, and a missing key fills its
        // field with the empty string through optString.
        if (!TextUtils.isEmpty(cardData)) {
            try {
                JSONObject card = new JSONObject(cardData);
                for (int i = 0; i < IDS.length; i++) {
                    ((EditText) root.findViewById(IDS[i])).setText(card.optString(KEYS[i]));
                }
            } catch (JSONException ignored) {
            }
        }
        root.findViewById(R.id.card_save).setOnClickListener(v -> save(root));
        return root;
    }

    private void save(View root) {
        JSONObject card = new JSONObject();
        try {
            for (int i = 0; i < IDS.length; i++) {
                String value = ((EditText) root.findViewById(IDS[i])).getText().toString().trim();
                // Values are trimmed first, so a field holding only spaces counts as empty; the
                // first empty field stops the save with a toast and keeps the sheet open.
                if (value.isEmpty()) {
                    showToast(getString(R.string.fill_card));
                    return;
                }
                card.put(KEYS[i], value);
            }
        } catch (JSONException e) {
            return;
        }
        // Only a FeatureListener activity receives the card, but the sheet closes either way.
        if (activity instanceof FeatureListener) {
            ((FeatureListener) activity).onFeatureData("credit_card_details", card.toString());
        }
        dismiss();
    }
}
