package ecommerce.plobalapps.shopify.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card payment that needs the app's next step: url is the page the buyer must visit (3-D
 * Secure), else the payment is polled by checkoutId; after polling, orderId names the order.
 */
public class ApiError implements Parcelable {
    public String checkoutId;
    public String url;
    public String orderId;

    public ApiError(String checkoutId, String url, String orderId) {
        this.checkoutId = checkoutId;
        this.url = url;
        this.orderId = orderId;
    }

    protected ApiError(Parcel in) {
        // Reads in writeToParcel's order: checkoutId, url, orderId. Changing one order means
        // changing the other.
        this(in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(checkoutId);
        dest.writeString(url);
        dest.writeString(orderId);
    }

    @Override
    public int describeContents() {
        // No file descriptors in the parcel.
        return 0;
    }

    public static final Creator<ApiError> CREATOR = new Creator<ApiError>() {
        @Override
        public ApiError createFromParcel(Parcel in) {
            return new ApiError(in);
        }

        @Override
        public ApiError[] newArray(int size) {
            return new ApiError[size];
        }
    };
}
