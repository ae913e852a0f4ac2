/*
 * Mutable cart line that ties a ProductModel and a chosen variant to a quantity, along with custom
 * attributes, selling-plan details and its state on the server cart. It crosses a Parcel as one
 * Gson JSON string of the whole object, so the product, its variants and the line details are
 * carried together, and any field Gson can write survives, setter-only ones included.
 */
package privaza.android.baselib.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

/** One cart line: a product variant, its quantity and the line's state on the server cart. */
public class ShoppingCartItem implements Parcelable {
    private ProductModel product;
    private int quantity;
    private String variant_id;
    private int variantIndex;
    /**
     * A LinkedHashMap keeps the attributes in insertion order; the field is null until
     * setCustomAttributes runs.
     */
    private LinkedHashMap<String, String> customAttributes;
    private int has_discount_allocation;
    /**
     * Defaults to "" rather than null, so an item without a plan has an empty id.
     */
    private String selling_plan_id = "";
    private String selling_plan_name;
    private String subscriptionString;
    private String subscriptionOnly;
    /**
     * Starts at -1, so a line never checked against the server cart is not capped.
     */
    private int availQuantity = -1;
    private boolean availableForSale = true;
    /**
     * Has only a setter, yet Gson still writes and reads it, so it survives parceling.
     */
    private String line_item_unique_id;
    /**
     * Starts as null until set.
     */
    private String cartLineItemId;
    private CartLineDetailsModel cartLineDetailsModel;

    public ProductModel getProduct() {
        return product;
    }

    public void setProduct(ProductModel product) {
        this.product = product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getVariant_id() {
        return variant_id;
    }

    public void setVariant_id(String variant_id) {
        this.variant_id = variant_id;
    }

    public int getVariantIndex() {
        return variantIndex;
    }

    public void setVariantIndex(int variantIndex) {
        this.variantIndex = variantIndex;
    }

    public LinkedHashMap<String, String> getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(LinkedHashMap<String, String> customAttributes) {
        this.customAttributes = customAttributes;
    }

    /** 1 when the server cart line carries a discount allocation, else 0. */
    public int getHas_discount_allocation() {
        return has_discount_allocation;
    }

    public void setHas_discount_allocation(int has_discount_allocation) {
        this.has_discount_allocation = has_discount_allocation;
    }

    public String getSelling_plan_id() {
        return selling_plan_id;
    }

    public void setSelling_plan_id(String selling_plan_id) {
        this.selling_plan_id = selling_plan_id;
    }

    public String getSelling_plan_name() {
        return selling_plan_name;
    }

    public void setSelling_plan_name(String selling_plan_name) {
        this.selling_plan_name = selling_plan_name;
    }

    public String getSubscriptionString() {
        return subscriptionString;
    }

    public void setSubscriptionString(String subscriptionString) {
        this.subscriptionString = subscriptionString;
    }

    public String getSubscriptionOnly() {
        return subscriptionOnly;
    }

    public void setSubscriptionOnly(String subscriptionOnly) {
        this.subscriptionOnly = subscriptionOnly;
    }

    /** -1: as ordered; 0: not available; n: the server cart caps the line at n. */
    public int getAvailQuantity() {
        return availQuantity;
    }

    public void setAvailQuantity(int availQuantity) {
        this.availQuantity = availQuantity;
    }

    public boolean isAvailableForSale() {
        return availableForSale;
    }

    public void setAvailableForSale(boolean availableForSale) {
        this.availableForSale = availableForSale;
    }

    public void setLine_item_unique_id(String line_item_unique_id) {
        this.line_item_unique_id = line_item_unique_id;
    }

    /** The id of this item's line in the server cart ("" when it has none). */
    public String getCartLineItemId() {
        return cartLineItemId;
    }

    public void setCartLineItemId(String cartLineItemId) {
        this.cartLineItemId = cartLineItemId;
    }

    public CartLineDetailsModel getCartLineDetailsModel() {
        return cartLineDetailsModel;
    }

    public void setCartLineDetailsModel(CartLineDetailsModel cartLineDetailsModel) {
        this.cartLineDetailsModel = cartLineDetailsModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Serializes the whole item, product included, as one string. Gson skips the product's
        // transient jsonObject, so it is null on the copy read back.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<ShoppingCartItem> CREATOR = new Creator<ShoppingCartItem>() {
        @Override
        public ShoppingCartItem createFromParcel(Parcel in) {
            // Gson builds the item through the implicit no-arg constructor, so the field defaults
            // apply to any key the JSON lacks. Gson leaves null fields out by default: a
            // selling_plan_id set to null comes back as "", and a null availQuantity cannot occur,
            // but an unset cartLineItemId stays null.
            return new Gson().fromJson(in.readString(), ShoppingCartItem.class);
        }

        @Override
        public ShoppingCartItem[] newArray(int size) {
            return new ShoppingCartItem[size];
        }
    };
}
