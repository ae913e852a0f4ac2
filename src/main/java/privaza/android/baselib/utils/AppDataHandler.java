package privaza.android.baselib.utils;

import android.content.Context;

import com.clevertap.android.sdk.CleverTapAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import privaza.android.baselib.model.ShoppingCartItem;

/** Access to the app's shared SDK instances, and the cart as held in memory. */
public class AppDataHandler {
    private static AppDataHandler instance;
    private final ArrayList<ShoppingCartItem> cartItems = new ArrayList<>();
    private ShoppingCartItem cartItem;

    public static synchronized AppDataHandler getInstance(Context context) {
        if (instance == null) {
            instance = new AppDataHandler();
        }
        return instance;
    }

    /** The CleverTap instance, or null when no credentials were set up. */
    public static CleverTapAPI getCleverTapInstance(Context context) {
        return CleverTapAPI.getDefaultInstance(context);
    }

    public synchronized ArrayList<ShoppingCartItem> getCartItems() {
        return new ArrayList<>(cartItems);
    }

    public synchronized void setCartItems(ArrayList<ShoppingCartItem> items) {
        cartItems.clear();
        cartItems.addAll(items);
    }

    public synchronized void addCartItem(ShoppingCartItem item) {
        cartItems.add(item);
    }

    public synchronized void clearCartData() {
        cartItems.clear();
    }

    /** The item being bought on its own (buy now), if any. */
    public ShoppingCartItem getCartItem() {
        return cartItem;
    }

    public void setCartItem(ShoppingCartItem cartItem) {
        this.cartItem = cartItem;
    }

    /** Custom attributes as a JSON object, in their order (the text is part of a cart row's key). */
    public JSONObject toJsonObject(LinkedHashMap<String, String> attributes) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    public LinkedHashMap<String, String> toCustomAttributes(JSONObject json) {
        LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            attributes.put(key, json.optString(key));
        }
        return attributes;
    }
}
