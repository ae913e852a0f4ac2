/*
 * Holds one checkout line item and lets Android pass it between components as a Parcelable. The
 * main constructor rejects a null variant id, title, cart line item id or price through
 * ValidationUtils.checkNotNull, and every other field may be null. Only the two ids of
 * cartLineItemId and productId, the variant id, title, sku, vendor, quantity and price go into the
 * parcel. So an item read back has null discount allocations, custom attributes and image URL, and
 * false for taxable and requiresShipping.
 */
package ecommerce.plobalapps.shopify.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import ecommerce.plobalapps.shopify.data.util.ValidationUtils;

public class CheckoutLineItem implements Parcelable{
    public String cartLineItemId;
    public String productId;
    public String variantId;
    public String title;
    public String sku;
    public String vendor;
    public int quantity;
    public BigDecimal price;
    public List<DiscountAllocation> discountAllocations;
    public HashMap<String, String> customAttributes;
    public boolean taxable;
    public boolean requiresShipping;
    public String imageUrl;


    /**
     * sku comes before title here, while the fields list title first, so two Strings can be
     * swapped without a compile error. productId, sku and vendor are not checked for null.
     */
    public CheckoutLineItem(String cartLineItemId, String productId, String variantId, String sku, String title, String vendor, int qty, BigDecimal price, List<DiscountAllocation> discountAllocations, HashMap<String, String> customAttributtes, boolean taxable, boolean requiresShipping, String imageUrl) {
        this.variantId = ValidationUtils.checkNotNull(variantId, "variantId == null");
        this.title = ValidationUtils.checkNotNull(title, "title == null");
        this.cartLineItemId = ValidationUtils.checkNotNull(cartLineItemId, "cartLineItemId == null");
        this.quantity = qty;
        this.sku = sku;
        this.vendor = vendor;
        this.price = ValidationUtils.checkNotNull(price, "price == null");
        this.discountAllocations = discountAllocations;
        this.customAttributes = customAttributtes;
        this.taxable = taxable;
        this.requiresShipping = requiresShipping;
        this.imageUrl = imageUrl;
        this.productId = productId;
    }

    @Override
    public String toString() {
        return "LineItem{" +
                "variantId='" + variantId + '\'' +
                ", title='" + title + '\'' +
                ", quantity=" + quantity +
                ", price=" + price +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. A new field has to
        // be added at the same position in both, or every later value is read into the wrong
        // field.
        dest.writeString(cartLineItemId);
        dest.writeString(productId);
        dest.writeString(variantId);
        dest.writeString(title);
        dest.writeString(sku);
        dest.writeString(vendor);
        dest.writeInt(quantity);
        dest.writeSerializable(price);
    }
    /**
     * Skips the null checks of the main constructor and takes the values exactly as read, in the
     * order writeToParcel wrote them.
     */
    protected CheckoutLineItem(Parcel in) {
        cartLineItemId = in.readString();
        productId=in.readString();
        variantId = in.readString();
        title = in.readString();
        sku = in.readString();
        vendor = in.readString();
        quantity = in.readInt();
        price = (BigDecimal) in.readSerializable();
    }

    /**
     * Android uses this to rebuild single items and arrays from a parcel. Both overrides delegate
     * to the helper methods below.
     */
    public static final Creator<CheckoutLineItem> CREATOR = new Creator() {
        @Override
        public CheckoutLineItem createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public CheckoutLineItem[] newArray(int size) {
            return createArray(size);
        }

        public CheckoutLineItem readFromParcel(Parcel in) {
            return new CheckoutLineItem(in);
        }

        public CheckoutLineItem[] createArray(int size) {
            return new CheckoutLineItem[size];
        }
    };

    public final static class DiscountAllocation {
        public final BigDecimal discountedAmount;
        public final String title;


        public DiscountAllocation(BigDecimal discountedAmount, String title) {
            this.discountedAmount = discountedAmount;
            this.title = title;
        }

        /**
         * Returns an empty string when title is null or when encoding fails. Otherwise the title
         * is URL-encoded as UTF-8, so for example "10% off" prints as "10%25+off".
         */
        @Override
        public String toString() {
            String output="";
            if(title!=null){
                try{
                output="{discountedAmount:"+discountedAmount+", title:"+ URLEncoder.encode(title,"utf-8")+"}";}
                catch (Exception e) {
                    e.printStackTrace();
                }}
            return output;
        }
    }

}
