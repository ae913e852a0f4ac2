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
    /**
     * Created lazily in getInstance under the class lock, and then shared by every caller.
     */
    private static AppDataHandler instance;
    private final ArrayList<ShoppingCartItem> cartItems = new ArrayList<>();
    private ShoppingCartItem cartItem;
    private Context context;

    public static synchronized AppDataHandler getInstance(Context context) {
        if (instance == null) {
            instance = new AppDataHandler();
        }
        // This keeps the application context rather than the caller's, so an Activity passed in is
        // not held past its life. A null context keeps the last one.
        if (context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /** The signed-in user's stored data. */
    public static Storage getStorage(Context context) {
        // Each call makes a new Storage. All of them use the same preferences file and hold no
        // state of their own.
        return new Storage(context.getApplicationContext());
    }

    /** What the app stores about the signed-in user (the customer kept at login). */
    public static final class Storage {
        private final Context context;

        private Storage(Context context) {
            this.context = context;
        }

        /** Forgets the signed-in customer. */
        public void clearUserData() {
            // apply() writes to disk in the background. A read straight after already sees the
            // cleared values.
            context.getSharedPreferences("user_new_basic_details", Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    /** Unread messages of the CleverTap app inbox (0 when CleverTap is not set up). */
    public int getUnreadCount() {
        // Until getInstance is called with a context, context is null and this returns 0.
        CleverTapAPI cleverTap = context == null ? null : getCleverTapInstance(context);
        return cleverTap != null ? cleverTap.getInboxMessageUnreadCount() : 0;
    }

    /** The CleverTap instance, or null when no credentials were set up. */
    public static CleverTapAPI getCleverTapInstance(Context context) {
        return CleverTapAPI.getDefaultInstance(context);
    }

    /**
     * Returns a copy, so callers may change it without touching the cart held here.
     */
    public synchronized ArrayList<ShoppingCartItem> getCartItems() {
        return new ArrayList<>(cartItems);
    }

    /**
     * A null list throws at addAll after the clear, which leaves the cart empty.
     */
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
            // Every value becomes text; numbers and nested objects become their JSON text.
            attributes.put(key, json.optString(key));
        }
        return attributes;
    }
}
