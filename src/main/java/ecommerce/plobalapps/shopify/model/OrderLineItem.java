/*
 * Holds one line of a placed order and makes it Parcelable, so Customer.Order can carry its lines
 * through a parcel. The main constructor rejects a null variant id, title or price. The Parcel
 * constructor reads back every field that writeToParcel writes, including image, custom
 * attributes, discount allocations and variantTitle.
 */
package ecommerce.plobalapps.shopify.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ecommerce.plobalapps.shopify.data.util.ValidationUtils;
import privaza.android.baselib.model.ImageInfo;

public class OrderLineItem implements Parcelable {
    public String variantId;
    public String title;
    public int quantity;
    public BigDecimal price;
    public HashMap<String, String> customAttributes;
    public ImageInfo image;
    public List<Checkout2.DiscountAllocation> discountAllocations;

    public String sku;
    public String vendor;
    /**
     * Starts as an empty string. Neither constructor sets it from arguments, so a parcel carries
     * whatever value was assigned before writing.
     */
    public String variantTitle = "";

    /**
     * discountAllocations comes before price, and image before customAttributtes, which differs
     * from the field order. sku and vendor may be null.
     */
    public OrderLineItem(String variantId, String sku,  String title, String vendor, int qty, List<Checkout2.DiscountAllocation> discountAllocations, BigDecimal price,ImageInfo image, HashMap<String, String> customAttributtes) {
        this.variantId = ValidationUtils.checkNotNull(variantId, "variantId == null");
        this.title = ValidationUtils.checkNotNull(title, "title == null");
        this.quantity = qty;
        this.sku = sku;
        this.vendor = vendor;
        this.price = ValidationUtils.checkNotNull(price, "price == null");
        this.image = image;
        this.discountAllocations = discountAllocations;
        this.customAttributes = customAttributtes;
    }

    public String toString() {
        return "LineItem{variantId='" + this.variantId + '\'' + ", title='" + this.title + '\'' + ", quantity=" + this.quantity + ", price=" + this.price + '}';
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Order matters: the Parcel constructor reads these ten values back in this sequence.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.variantId);
        dest.writeString(this.title);
        dest.writeString(this.sku);
        dest.writeString(this.vendor);
        dest.writeInt(this.quantity);
        dest.writeSerializable(this.price);
        // The image is written with its own Parcelable form and read back with ImageInfo's class
        // loader.
        dest.writeParcelable(this.image, flags);
        dest.writeSerializable(this.customAttributes);
        dest.writeList(this.discountAllocations);
        dest.writeString(this.variantTitle);
    }

    /**
     * No null checks here, unlike the main constructor. Values are taken as read.
     */
    protected OrderLineItem(Parcel in) {
        this.variantId = in.readString();
        this.title = in.readString();
        this.sku = in.readString();
        this.vendor = in.readString();
        this.quantity = in.readInt();
        this.price = (BigDecimal) in.readSerializable();
        this.image = in.readParcelable(ImageInfo.class.getClassLoader());
        // Reads back the HashMap written by writeSerializable. A null map comes back as null.
        this.customAttributes = (HashMap<String, String>) in.readSerializable();
        // readList fills a list it is given, so an empty one is created first. A null list that
        // was written as length -1 therefore comes back as an empty list, not null.
        this.discountAllocations =new ArrayList<>();
        in.readList(this.discountAllocations, Checkout2.DiscountAllocation.class.getClassLoader());
        this.variantTitle = in.readString();
    }

    /**
     * Android uses this to rebuild lines and line arrays from a parcel. It delegates to the helper
     * methods below.
     */
    public static final Creator<OrderLineItem> CREATOR = new Creator() {
        @Override
        public OrderLineItem createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public OrderLineItem[] newArray(int size) {
            return createArray(size);
        }

        public OrderLineItem readFromParcel(Parcel in) {
            return new OrderLineItem(in);
        }

        public OrderLineItem[] createArray(int size) {
            return new OrderLineItem[size];
        }
    };
}
